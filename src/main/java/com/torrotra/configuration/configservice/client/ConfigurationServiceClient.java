package com.torrotra.configuration.configservice.client;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.simplesystemsmanagement.model.AWSSimpleSystemsManagementException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.torrotra.auth.GcpInterconnectCredentialsProvider;
import com.torrotra.configuration.configservice.ConfigServiceStoreProperties;
import com.torrotra.configuration.configservice.client.model.ApiKeyValue;
import com.torrotra.configuration.configservice.client.model.ApiKeyValueListResponse;
import com.torrotra.configuration.configservice.client.model.ApiNamespaceValue;
import com.torrotra.configuration.configservice.client.model.ApiNamespaceValueResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Make calls to Configuration Service and retrieve tenant-specific keys
 *
 */
public class ConfigurationServiceClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationServiceClient.class);

    private static final String UPDATE_KEY_PATH = "v1/kvs/%s/%s/%s";
    private static final String GET_ALL_KEYS_PATH = "v1/kvs";
    private static final String GET_ALL_VALUES_FOR_KEY_PATH = "v1/kvs/%s";
    private static final String GET_HEALTH_PATH = "v1/health";
    private static final String GET_TENANTS_NAMESPACES_PATH = "v1/namespaces/tenants";

    private static final String CONFIG_SERVICE_REQUEST_FAILED_ERROR_MSG = "Couldn't conclude request to Configuration Service successfully at '%s'";
    private static final String DEFAULT_AWS_REGION = "us-east-1";
    public static final String CONFIG_SERVICE_NON_OK_STATUS_ON_QUERY = "ConfigService returned NON-OK status on query. Code '{}', Body '{}'";

    private final WebTarget configServiceTarget;
    private final Client configServiceClient;

    /**
     * Construct a new instance of the Customer Config Client
     *
     * @param baseConfigServiceURI Pass the base config service host, without
     *                             scheme; "https://" is prepended to it
     */
    public ConfigurationServiceClient(final String baseConfigServiceURI, Client configServiceClient, Properties properties) {

        if (properties == null) {
            throw new IllegalArgumentException("ConfigurationServiceClient properties were not provided.");
        }

        // Region and both cloud types are trimmed, so stray whitespace in the properties is
        // ignored. The role ARN is not trimmed and is only checked for blankness.
        final String awsRegion = properties.getProperty(ConfigServiceStoreProperties.SYM_AWS_REGION, DEFAULT_AWS_REGION).trim();
        final String serverCloudType = properties.getProperty(ConfigServiceStoreProperties.SERVER_CLOUD_PROPERTY,
                ConfigServiceStoreProperties.DEFAULT_SERVER_CLOUD).trim();
        final String clientCloudType = properties.getProperty(ConfigServiceStoreProperties.CLIENT_CLOUD_PROPERTY,
                ConfigServiceStoreProperties.DEFAULT_CLIENT_CLOUD).trim();
        final String awsRoleArn = properties.getProperty(ConfigServiceStoreProperties.SERVER_AWS_ROLE_ARN);
        final String configServiceURL = "https://" + baseConfigServiceURI;

        if (Strings.isNullOrEmpty(baseConfigServiceURI)) {
            throw new IllegalArgumentException("Configuration Service URL must be set!");
        } else if (configServiceClient == null) {
            throw new IllegalArgumentException("A Client to access ConfigService was not provided.");
        } else if ("gcp".equalsIgnoreCase(clientCloudType) && "aws".equalsIgnoreCase(serverCloudType)
                && StringUtils.isBlank(awsRoleArn)) {
            throw new IllegalArgumentException(
                    "config.store.server.aws.roleArn must be specified when config.store.server.cloud=\"aws\" and config.store.client.cloud=\"gcp\".");
        }

        this.configServiceClient = configServiceClient;
        this.configServiceTarget = configServiceClient.target(configServiceURL);

        /**
         * Create an HTTP request filter based on the Client Cloud and Server Cloud types.
         * 1) If the Client resides in AWS then the AWS SDK will have access to the instance credentials and
         * we use those for signing the request to config-service.
         * 2) If the Client resides in GCP and the Server in AWS, we register a filter that assumes the AWS
         * role configured by the user before computing the signature and sending the request to config-service.
         * Note the AWS Role must have read access to the configuration store.
         */
        switch (clientCloudType.toLowerCase(Locale.ROOT)) {
            case "aws":
                LOGGER.info("Initializing ConfigService client for AWS.");
                // The signing region comes from aws.region, falling back to us-east-1.
                configServiceTarget.register(new AwsSig4RequestFilter(awsRegion));
                return;
            case "gcp":
                switch (serverCloudType.toLowerCase(Locale.ROOT)) {
                    case "aws":
                        LOGGER.info("Initializing ConfigService client for GCP.");
                        // awsRoleArn is known to be non-blank here because of the check above.
                        final AWSCredentialsProvider gcpCredentialsProvider = new GcpInterconnectCredentialsProvider(
                                awsRoleArn,
                                awsRegion
                        );

                        configServiceTarget.register(new AwsSig4RequestFilter(awsRegion, gcpCredentialsProvider));
                        return;
                    default:
                        throw new IllegalArgumentException("Invalid value for config.store.server.cloud: " + serverCloudType);
                }
            default:
                throw new IllegalArgumentException("Invalid value for config.store.client.cloud: " + clientCloudType);
        }
    }

    /**
     * @return A default Client with no auth config built in.
     */
    public static Client defaultClient() {
        return ClientBuilder.newClient();
    }

    /**
     * Makes a call to config-service to retrieve all the known values for the keys passed for the given tenant.
     *
     * @param tenantId The identifier of the tenant to resolve keys.
     * @param keyNameSet A Set of key names to resolve.
     * @return A List of ApiKeyValue objects
     */
    public List<ApiKeyValue> queryTenantKeys(String tenantId, Set<String> keyNameSet) {
        // Environment, region and platform are sent as explicit empty parameters, so only the
        // tenant and the key list vary. Keys are comma-joined in the Set's iteration order, e.g.
        // {"a","b"} gives keys=a,b.
        final WebTarget getTenantKeysTarget = this.configServiceTarget.path(GET_ALL_KEYS_PATH)
                .queryParam("environment", "")
                .queryParam("region", "")
                .queryParam("platform", "")
                .queryParam("tenant", tenantId)
                .queryParam("keys", String.join(",", keyNameSet));

        LOGGER.info("Calling config service to retrieve tenant keys. Tenant: '{}', Resolved URL: '{}'",
                tenantId,
                getTenantKeysTarget.getUri()
        );

        // try-with-resources closes the response on every path. Non-200 replies are logged and
        // thrown by the parser, so only transport and SSM exceptions are logged here.
        try(final Response response = getTenantKeysTarget.request(MediaType.APPLICATION_JSON_TYPE).buildGet().invoke()) {

            return parseApiKeyValuesFromResponse(response, tenantId);
        } catch (ProcessingException | AWSSimpleSystemsManagementException e) {
            LOGGER.warn(String.format(CONFIG_SERVICE_REQUEST_FAILED_ERROR_MSG, getTenantKeysTarget.getUri().toString()), e);
            throw e;
        }
    }

    /**
     * The value is set on the caller's object before the request, so that object is changed even
     * when the update fails. The eTag goes out as If-Match. Any status other than exactly 200,
     * including a rejected precondition, ends in IllegalStateException.
     */
    public ApiKeyValue updateKeyValue(ApiKeyValue keyToUpdate, String value) {

        keyToUpdate.setValue(value);

        try(final Response response = this.configServiceTarget.path(String.format(UPDATE_KEY_PATH, keyToUpdate.getNamespace(), keyToUpdate.getNamespaceValue(), keyToUpdate.getKey()))
                .request(MediaType.APPLICATION_JSON_TYPE)
                .header("If-Match", keyToUpdate.geteTag())
                .buildPut(Entity.entity(keyToUpdate, MediaType.APPLICATION_JSON_TYPE)).invoke()) {

            if (Response.Status.OK.equals(response.getStatusInfo().toEnum())) {
                return response.readEntity(ApiKeyValue.class);
            } else {
                final int status = response.getStatus();
                final String body = response.readEntity(String.class);
                LOGGER.error("ConfigService returned NON-OK status when trying to update a key. Code '{}', Body '{}'", status, body);
                throw new IllegalStateException(String.format("Failed to update key '%s' on Configuration Service. Code '%s', Body '%s'", keyToUpdate.getKey(), status, body));
            }
        } catch (ProcessingException e) {
            // The URI is rebuilt from the key fields only for this log message.
            LOGGER.warn(String.format(CONFIG_SERVICE_REQUEST_FAILED_ERROR_MSG, this.configServiceTarget.path(String.format(UPDATE_KEY_PATH, keyToUpdate.getNamespace(), keyToUpdate.getNamespaceValue(), keyToUpdate.getKey())).getUri().toString()), e);
            throw e;
        }
    }

    /*
     * Execute a call to Configuration Service's "healthcheck" endpoint. The endpoint should return a JSON response
     * (like the example below), where "status" field is either "UP" or "DOWN".
     *
     *  {
     *      "status": "UP",
     *      ...
     *  }
     *
     * @return If any errors occur, or ConfigService returns a status that's different than 200 OK, then we return false.
     * If status is UP, returns true (200 OK HTTP status and a JSON object with field "status" being "UP");
     */
    public boolean isHealthy() {
        final WebTarget getHealthTarget = this.configServiceTarget.path(GET_HEALTH_PATH);
        try(final Response response = getHealthTarget.request(MediaType.APPLICATION_JSON_TYPE).buildGet().invoke()) {

            // Only exactly 200 counts as healthy; other 2xx statuses return false. A missing
            // "status" field reads as "" through path().asText(""), which also gives false.
            if (Response.Status.OK.equals(response.getStatusInfo().toEnum())) {
                final JsonNode jsonResponse = response.readEntity(JsonNode.class);
                return "UP".equals(jsonResponse.path("status").asText(""));
            } else {
                LOGGER.warn("Configuration Service returned status '{}' during healthcheck: '{}'", response.getStatus(), response.readEntity(String.class));
                return false;
            }
        } catch (ProcessingException e) {
            LOGGER.warn(String.format(CONFIG_SERVICE_REQUEST_FAILED_ERROR_MSG, getHealthTarget.getUri().toString()), e);
            return false;
        }
    }


    /**
     * Makes a call to config-service to retrieve all tenants(pod, pad) for a given platform.
     *
     * @param platformName the platform to get all tenants of.
     * @return List of ApiNamespaceValue. Each item represents a tenant name. It can be for a pod or pad.
     */
    public List<ApiNamespaceValue> getTenantsPerPlatform(String platformName) {
        List<ApiNamespaceValue> allTenantsUnderPlatform = new ArrayList<>();
        ApiNamespaceValueResponse apiResponse;
        String after = null;
        LOGGER.info("Calling config service to retrieve all tenants on platform '{}'", platformName);

        // Pages are requested until the response has a blank next link, or a next link with a
        // blank after cursor. A page with no data adds nothing but does not stop the loop.
        do {
            apiResponse = getTenantsPerPlatformPaginated(platformName, after);
            if (!apiResponse.getData().isEmpty()) {
                allTenantsUnderPlatform.addAll(apiResponse.getData());
            }

            if (StringUtils.isNotBlank(apiResponse.getPagination().getNext())) {
                after = apiResponse.getPagination().getCursors().getAfter();
            } else {
                after = null;
            }
        } while (StringUtils.isNotBlank(after));
        return allTenantsUnderPlatform;
    }

    /**
     * Method to fetch all values of a key, by fetching each page from config-service.
     *
     * @param keyName Name of the key to fetch values for
     * @param ql      The query string to send to config-service apis
     * @return List of ApiKeyValue object(s) considering all pages from the query result.
     */
    public List<ApiKeyValue> getAllKeyValuesForKey(String keyName, String ql) {
        List<ApiKeyValue> allKeyValuesForKey = new ArrayList<>();
        ApiKeyValueListResponse apiResponse;
        String after = null;

        // Same paging rule as getTenantsPerPlatform: continue only while both next and the after
        // cursor are non-blank.
        do {
            apiResponse = getAllKeyValuesForKeyPaginated(keyName, ql, after);
            if (!apiResponse.getData().isEmpty()) {
                allKeyValuesForKey.addAll(apiResponse.getData());
            }

            if (StringUtils.isNotBlank(apiResponse.getPagination().getNext())) {
                after = apiResponse.getPagination().getCursors().getAfter();
            } else {
                after = null;
            }
        } while (StringUtils.isNotBlank(after));

        return allKeyValuesForKey;
    }

    /**
     * Close the HTTP client
     */
    public void close() {
        // The Client passed in is closed here, so a Client shared with other code stops working
        // after this call.
        if (this.configServiceClient != null) {
            this.configServiceClient.close();
        }
    }

    /**
     * In the shown caller errorMessageContext is the tenant id. It is used only in the exception
     * message.
     */
    private List<ApiKeyValue> parseApiKeyValuesFromResponse(Response response, String errorMessageContext) {
        if (Response.Status.OK.equals(response.getStatusInfo().toEnum())) {
            return response.readEntity(new GenericType<List<ApiKeyValue>>() {
            });
        } else {
            final String responseBody = response.readEntity(String.class);
            final String errorMsg = String.format("An error occurred when trying to retrieve keys for the tenant '%s'. Msg: '%s'", errorMessageContext, responseBody);

            LOGGER.error(CONFIG_SERVICE_NON_OK_STATUS_ON_QUERY, response.getStatus(), responseBody);
            throw new IllegalStateException(errorMsg);
        }
    }

    private ApiNamespaceValueResponse getTenantsPerPlatformPaginated(String platformName, String after) {
        final WebTarget getTenantsPerPlatTarget = this.configServiceTarget.path(GET_TENANTS_NAMESPACES_PATH)
                .queryParam("ql", "parent==" + platformName)
                .queryParam("after", after);
        try (final Response response = getTenantsPerPlatTarget.request(MediaType.APPLICATION_JSON_TYPE).buildGet().invoke()) {
            if (!Response.Status.OK.equals(response.getStatusInfo().toEnum())) {
                final String responseBody = response.readEntity(String.class);
                final String errorMsg = String.format("An error occurred when trying to retrieve all tenants on platform '%s', API Response: %s",
                        platformName, responseBody);

                LOGGER.error(CONFIG_SERVICE_NON_OK_STATUS_ON_QUERY, response.getStatus(), responseBody);
                throw new IllegalStateException(errorMsg);
            } else {
                return response.readEntity(ApiNamespaceValueResponse.class);
            }
        } catch (ProcessingException | AWSSimpleSystemsManagementException e) {
            LOGGER.warn(String.format(CONFIG_SERVICE_REQUEST_FAILED_ERROR_MSG, getTenantsPerPlatTarget.getUri().toString()), e);
            throw e;
        }
    }

    private ApiKeyValueListResponse getAllKeyValuesForKeyPaginated(String keyName, String ql, String after) {
        // keyName is placed in the path and ql is passed as given. A null after leaves the cursor
        // off the first request.
        final WebTarget getAllValuesForKey = this.configServiceTarget.path(String.format(GET_ALL_VALUES_FOR_KEY_PATH, keyName)).queryParam("ql", ql).queryParam("after", after);
        LOGGER.info("Calling config service to retrieve all key values for the key '{}'. Resolved URL: '{}'", keyName, getAllValuesForKey.getUri());
        try (final Response response = getAllValuesForKey.request(MediaType.APPLICATION_JSON_TYPE).buildGet().invoke()) {
            if (!Response.Status.OK.equals(response.getStatusInfo().toEnum())) {
                final String responseBody = response.readEntity(String.class);
                final String errorMsg = String.format("An error occurred when trying to retrieve all key values for the key '%s', API Response: %s", keyName, responseBody);

                LOGGER.error(CONFIG_SERVICE_NON_OK_STATUS_ON_QUERY, response.getStatus(), responseBody);
                throw new IllegalStateException(errorMsg);
            } else {
                return response.readEntity(ApiKeyValueListResponse.class);
            }
        } catch (ProcessingException e) {
            LOGGER.warn(String.format(CONFIG_SERVICE_REQUEST_FAILED_ERROR_MSG, getAllValuesForKey.getUri().toString()), e);
            throw e;
        }
    }
}
