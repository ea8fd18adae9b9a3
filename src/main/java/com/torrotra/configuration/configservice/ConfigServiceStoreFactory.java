/*
 * Builds a ConfigServiceStore from a Properties object after overlaying selected system properties
 * onto it; the object passed in is modified in place. When no tenant key list is given, it fills
 * one in from a JSON manifest. It then picks a GCP or AWS secrets client from the client cloud
 * setting and creates the Configuration Service client from the computed base URL. The TTL and
 * deployment file path are passed through to the store.
 */
package com.torrotra.configuration.configservice;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotra.configuration.api.store.ConfigurationStoreFactory;
import com.torrotra.configuration.api.store.DefaultProperties;
import com.torrotra.configuration.api.store.IConfigurationStore;
import com.torrotra.configuration.configservice.client.ConfigurationServiceClient;
import com.torrotra.configuration.configservice.client.GCPSecretsManagerClient;
import com.torrotra.configuration.configservice.client.SSMClient;
import com.torrotra.configuration.configservice.client.SecretsManagerClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigServiceStoreFactory implements ConfigurationStoreFactory.IConfigurationStoreFactory {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigServiceStoreFactory.class);

    private static final String TENANT_SPECIFIC_KEYS_LIST_ID = "tenant_specific_keys";
    private static final String DEFAULT_CONFIG_MANIFEST_JSON = "config_manifest.json";
    private static final String ICONFIGURATION_STORE_FILE_INIT_ERROR_MSG =
            "Failed to read configuration properties manifest to initialize IConfigurationStore";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Default tenant cache TTL of 3600 seconds, used when no TTL property is present.
     */
    private static final Integer ONE_HOUR_IN_SECONDS = 60 * 60;

    @Override
    public IConfigurationStore getImplementation(Properties properties) {
        //IConfigurationStore-specific parameters are gathered from system properties.
        addConfigurationServiceProperties(properties);
        // Runs after the overlay, so the address is computed from the merged properties.
        String baseUrl = DefaultProperties.computeAddressFromProperties(properties);

        String tenantKeyNames = properties.getProperty(ConfigServiceStoreProperties.KEY_NAMES_TENANT_MANIFEST);
        String tenantCacheTTL = properties.getProperty(ConfigServiceStoreProperties.TENANT_PROPERTIES_TTL,
                ONE_HOUR_IN_SECONDS.toString());
        String depPropsFilePath = properties.getProperty(
                ConfigServiceStoreProperties.DEPLOYMENT_PROPERTIES_FILE_PATH);
        SecretsManagerClient secretsManagerClient;
        // Defaults to "aws". The value is trimmed and compared without regard to case, so " Gcp "
        // selects the GCP client.
        String cloudType = properties.getProperty(ConfigServiceStoreProperties.CLIENT_CLOUD_PROPERTY,
                ConfigServiceStoreProperties.DEFAULT_CLIENT_CLOUD).trim();
        try {
            if ("GCP".equalsIgnoreCase(cloudType)) {
                secretsManagerClient = GCPSecretsManagerClient.defaultClient(properties);
            } else if ("AWS".equalsIgnoreCase(cloudType)) {
                secretsManagerClient = SSMClient.defaultClient(properties);
            } else {
                // This exception is thrown inside the try but is not caught by it, since only
                // IOException is wrapped.
                throw new IllegalArgumentException("Invalid value for "
                        + ConfigServiceStoreProperties.CLIENT_CLOUD_PROPERTY + ": " + cloudType);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Error creating " + cloudType + " secret manager client", e);
        }

        Client defaultClient = ConfigurationServiceClient.defaultClient();
        ConfigurationServiceClient cfgSvcClient = new ConfigurationServiceClient(baseUrl,
                defaultClient, properties);

        // A non-numeric TTL makes Long.parseLong throw NumberFormatException here.
        return new ConfigServiceStore(cfgSvcClient, secretsManagerClient, tenantKeyNames,
                Long.parseLong(tenantCacheTTL), depPropsFilePath);
    }

    /**
     * Non-blank system properties overwrite matching entries in the passed Properties; blank or
     * absent ones leave them as they are.
     */
    private void addConfigurationServiceProperties(Properties configuration) {
        setPropertyIfNotNullOrEmpty(configuration, ConfigServiceStoreProperties.SYM_AWS_REGION);
        setPropertyIfNotNullOrEmpty(configuration, ConfigServiceStoreProperties.SYM_SSM_ENDPOINT);
        setPropertyIfNotNullOrEmpty(configuration, ConfigServiceStoreProperties.DEPLOYMENT_PROPERTIES_FILE_PATH);
        setPropertyIfNotNullOrEmpty(configuration, ConfigServiceStoreProperties.TENANT_PROPERTIES_TTL);
        setPropertyIfNotNullOrEmpty(configuration, ConfigServiceStoreProperties.SERVER_CLOUD_PROPERTY);
        setPropertyIfNotNullOrEmpty(configuration, ConfigServiceStoreProperties.CLIENT_CLOUD_PROPERTY);
        setPropertyIfNotNullOrEmpty(configuration, ConfigServiceStoreProperties.SERVER_AWS_ROLE_ARN);

        // If not explicitly set, the tenant keys are loaded from the config manifest
        if (configuration.getProperty(ConfigServiceStoreProperties.KEY_NAMES_TENANT_MANIFEST) == null) {
            // The system property with this name is read here as a manifest path, not as a key
            // list, and falls back to the classpath resource config_manifest.json.
            String configManifestPath = System.getProperty(ConfigServiceStoreProperties.KEY_NAMES_TENANT_MANIFEST,
                    DEFAULT_CONFIG_MANIFEST_JSON);
            Map<String, List<String>> configPropertiesManifest = loadConfigManifest(configManifestPath);
            // get "tenant_specific_keys" list from file as a comma separated string
            List<String> tenantSpecificKeysList = configPropertiesManifest.get(TENANT_SPECIFIC_KEYS_LIST_ID);
            // Example: ["a.b", "c"] becomes "a.b,c". A missing or empty list gives "", which the
            // store constructor rejects as blank.
            String tenantSpecificKeys = (tenantSpecificKeysList != null && !tenantSpecificKeysList.isEmpty())
                    ? String.join(",", tenantSpecificKeysList)
                    : "";
            configuration.setProperty(ConfigServiceStoreProperties.KEY_NAMES_TENANT_MANIFEST, tenantSpecificKeys);
        }
    }

    private void setPropertyIfNotNullOrEmpty(Properties properties, String systemProperty) {
        String property = System.getProperty(systemProperty);
        if (property != null && !property.trim().isEmpty()) {
            properties.setProperty(systemProperty, property);
        }
    }

    // The default manifest is read from the classpath; any other path is read from the file system.
    private Map<String, List<String>> loadConfigManifest(String configManifestPath) {

        // A missing classpath resource yields a null stream, which try-with-resources accepts and
        // loadInputStream turns into an empty map.
        if (DEFAULT_CONFIG_MANIFEST_JSON.equals(configManifestPath)) {
            try (InputStream inputStream = this.getClass().getClassLoader()
                .getResourceAsStream(DEFAULT_CONFIG_MANIFEST_JSON)) {
                return loadInputStream(inputStream);
            } catch (IOException e) {
                throw new RuntimeException(ICONFIGURATION_STORE_FILE_INIT_ERROR_MSG, e);
            }
        } else {
            LOG.info("Overriding default config manifest for IConfigurationStore");
            // A missing file or unreadable path raises IOException, which is wrapped in a
            // RuntimeException.
            try (InputStream inputStream = Files.newInputStream(Paths.get(configManifestPath))) {
                return loadInputStream(inputStream);
            } catch (IOException e) {
                throw new RuntimeException(ICONFIGURATION_STORE_FILE_INIT_ERROR_MSG, e);
            }
        }

    }

    /**
     * Expects a JSON object whose values are lists of strings; malformed JSON or another shape
     * makes Jackson raise an IOException.
     */
    final Map<String, List<String>> loadInputStream(InputStream is) throws IOException {
        Map<String, List<String>> configPropertiesManifest = new HashMap<>();
        if (is == null) {
            return configPropertiesManifest;
        }
        // read the manifest as a map of key lists
        configPropertiesManifest = OBJECT_MAPPER.readValue(is,
            new TypeReference<Map<String, List<String>>>() {
            });
        LOG.info("Tenant Keys list loaded from file: {}", configPropertiesManifest.get(TENANT_SPECIFIC_KEYS_LIST_ID));
        return configPropertiesManifest;
    }

}
