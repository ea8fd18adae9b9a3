/*
 * Serves configuration lookups by routing each key. Keys found in the tenant key set are read from
 * and written to the Configuration Service; other keys go to a file-backed store built from the
 * deployment properties path, and map lookups can merge the two sources. Keys have '/' replaced by
 * '.' before routing. Tenant values are loaded per external pod id from the thread's TenantContext
 * into a loading cache that expires after the configured TTL, and secret-typed values are resolved
 * through the secrets client during that load. Writes go to the service or the secrets client and
 * then patch the cached map, so reads see them before the entry expires.
 */
package com.torrotra.configuration.configservice;

import com.amazonaws.services.simplesystemsmanagement.model.AWSSimpleSystemsManagementException;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ExecutionError;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.torrotra.configuration.api.IProperty;
import com.torrotra.configuration.api.IPropertyWatcher;
import com.torrotra.configuration.api.exception.ConfigurationException;
import com.torrotra.configuration.api.exception.PropertyNotFoundException;
import com.torrotra.configuration.api.store.IConfigurationStore;
import com.torrotra.configuration.configservice.client.ConfigurationServiceClient;
import com.torrotra.configuration.configservice.client.SSMClient;
import com.torrotra.configuration.configservice.client.SecretsManagerClient;
import com.torrotra.configuration.configservice.client.model.ApiKeyValue;
import com.torrotra.configuration.file.FileConfigurationStoreFactory;
import com.torrotra.tenant.TenantContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.ws.rs.ProcessingException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of IConfigurationStore which uses the Configuration Service to store tenant-specific
 * configuration, i.e. properties which have a value that may change from tenant to tenant; secret values are
 * resolved through a SecretsManagerClient. Deployment properties are instead read from a properties file on disk.
 * @see ConfigurationServiceClient
 */
public class ConfigServiceStore implements IConfigurationStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigServiceStore.class);
    private static final String KEY_PATH_DELIMITER = ".";
    // The key is the tenant id and the value maps each property key to its ApiKeyValue object
    private final LoadingCache<String, Map<String, ApiKeyValue>> tenantKeysCache;
    /**
     * Holds one entry under IS_HEALTHY_CACHE_KEY, so the combined health result, true or false, is
     * reused for one minute after it is computed.
     */
    private final Cache<String, Boolean> isHealthyCache;

    private final ConfigurationServiceClient configServiceClient;
    private final SecretsManagerClient secretsManagerClient;
    private final long tenantCacheTTLInSeconds;
    private final IConfigurationStore deploymentPropsStore;
    /**
     * Exact-match set of dot-separated tenant key names, split from the constructor string on
     * commas without trimming, so "a.b, c.d" stores " c.d" with a leading space.
     */
    private final Set<String> tenantKeyNames;
    private static final String KEY_TYPE_SECRET = "secret";
    private static final String IS_HEALTHY_CACHE_KEY = "isHealthy";

    public ConfigServiceStore(ConfigurationServiceClient configServiceClient, SecretsManagerClient secretsManagerClient,
                              String tenantKeyNames, long tenantCacheTTLInSeconds,
                              String deploymentPropertiesFileName) {
        // Runs before split, so a null or blank key list raises IllegalArgumentException rather
        // than a NullPointerException.
        validateRequiredParams(configServiceClient, secretsManagerClient, tenantKeyNames,
                deploymentPropertiesFileName);

        this.tenantKeyNames = new HashSet<>(Arrays.asList(tenantKeyNames.split(",")));
        this.configServiceClient = configServiceClient;
        this.tenantCacheTTLInSeconds = tenantCacheTTLInSeconds;
        this.secretsManagerClient = secretsManagerClient;
        // Must stay after the TTL assignment, since buildTenantCacheLoader reads
        // tenantCacheTTLInSeconds to set the expiry.
        this.tenantKeysCache = buildTenantCacheLoader();
        this.isHealthyCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();
        // Construction fails with IllegalStateException if the file store cannot be created.
        this.deploymentPropsStore = buildDeploymentPropertiesStore(deploymentPropertiesFileName);
    }

    /**
     * Same wiring as the other constructor, with the SSMClient used as the SecretsManagerClient
     * for both validation and secret handling.
     */
    @Deprecated
    public ConfigServiceStore(ConfigurationServiceClient configServiceClient, SSMClient ssmClient,
                              String tenantKeyNames, long tenantCacheTTLInSeconds,
                              String deploymentPropertiesFileName) {
        validateRequiredParams(configServiceClient, ssmClient, tenantKeyNames,
                deploymentPropertiesFileName);

        this.tenantKeyNames = new HashSet<>(Arrays.asList(tenantKeyNames.split(",")));
        this.configServiceClient = configServiceClient;
        this.tenantCacheTTLInSeconds = tenantCacheTTLInSeconds;
        this.secretsManagerClient = ssmClient;
        this.tenantKeysCache = buildTenantCacheLoader();
        this.isHealthyCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();
        this.deploymentPropsStore = buildDeploymentPropertiesStore(deploymentPropertiesFileName);
    }

    /**
     * Tenant keys are looked up in the current tenant's cached map, and the result is a new
     * ApiKeyValue built from the cached entry rather than the cached instance itself. Non-tenant
     * keys go to the deployment store with the untranslated key.
     */
    @Override
    public IProperty getProperty(String propertyKey) throws PropertyNotFoundException, ConfigurationException {
        String translatedPropertyKey = translate(propertyKey);
        if (isTenantSpecificProperty(translatedPropertyKey)) {
            // Cache load failures surface here as PropertyNotFoundException from
            // getCacheForProperty, while a missing tenant context raises IllegalStateException.
            ApiKeyValue apiKeyValue = getCacheForProperty(translatedPropertyKey).get(translatedPropertyKey);

            if (apiKeyValue == null) { //Key not found on ConfigService; logging debug message and returning empty IProperty
                LOGGER.debug("The property '{}' has no KeyValue on Configuration Service", propertyKey);
                return new ApiKeyValue("");
            } else {
                return new ApiKeyValue(apiKeyValue);
            }

        } else {
            return deploymentPropsStore.getProperty(propertyKey);
        }
    }

    @Override
    public Map<String, String> getMap(String propertyKey) throws PropertyNotFoundException, ConfigurationException {
        // Example: "mail/smtp" gives the prefix "mail.smtp."; with tenant key "mail.smtp.host" the
        // result holds "host" from the service plus whatever the deployment store returns for
        // "mail/smtp".
        String keyPrefix = translate(propertyKey) + KEY_PATH_DELIMITER;
        // The list of all tenant keys is filtered to match the prefix we need.

        // Check if any of the TenantKeys have the prefix.
        // If they do, also fetch everything under the same prefix from PropertiesFile.
        if (isTenantSpecificPropertyForMapping(keyPrefix)) {
            Map<String, String> allTenantResults = getAllPrefixedKeysFromTenantList(keyPrefix);
            Map<String, String> allDeploymentResults = deploymentPropsStore.getMap(propertyKey);
            HashMap<String, String> allResults = new HashMap<>();
            allResults.putAll(allTenantResults);
            // Deployment entries are added last, so they override a tenant value that has the same
            // sub-key.
            allResults.putAll(allDeploymentResults);
            return allResults;
        } else {
            return deploymentPropsStore.getMap(propertyKey);
        }
    }

    /**
     * Reports presence by attempting a full lookup; the second translation inside getProperty
     * changes nothing. Service call failures and cache load failures are logged and reported as
     * absent.
     */
    public boolean containsProperty(String propertyKey) throws ConfigurationException {
        try {
            getProperty(translate(propertyKey));
            return true;
        } catch (PropertyNotFoundException e) {
            return false;
        } catch (ProcessingException | UncheckedExecutionException e) {
            LOGGER.error(String.format("Caught exception while checking the property '%s' on ConfigService", propertyKey),
                    e);
            return false;
        }
    }

    /**
     * Tenant keys are updated remotely and then in the tenant cache, and each failure type is
     * logged and rethrown as ConfigurationException. Non-tenant keys are written to the deployment
     * store.
     */
    @Override
    public void setProperty(String propertyKey, String value) throws ConfigurationException {
        LOGGER.info("Trying to set a new value for property: '{}'", propertyKey);
        String translatedKey = translate(propertyKey);

        if (isTenantSpecificProperty(translatedKey)) {
            try {
                ApiKeyValue cachedProperty = (ApiKeyValue) getProperty(translatedKey);
                // A tenant key the Configuration Service did not return has no key value to update.
                if (cachedProperty.getKey() == null) {
                    throw new PropertyNotFoundException(String.format("No KeyValue for the property '%s'.", propertyKey));
                }
                ApiKeyValue apiKeyValue;
                // For secrets the service entry is left unchanged: the new value is written under
                // the stored secret reference, and the copy's value becomes whatever setSecret
                // returns.
                if (KEY_TYPE_SECRET.equals(cachedProperty.getType())) {
                    apiKeyValue = new ApiKeyValue(cachedProperty);
                    String secretValue = secretsManagerClient.setSecret(apiKeyValue.getSecretReference(),
                            value);
                    apiKeyValue.setValue(secretValue);
                } else {
                    // Plain values are updated on the Configuration Service, and the entry it
                    // returns is the one placed in the cache.
                    apiKeyValue = configServiceClient.updateKeyValue(cachedProperty, value);
                }
                // Replaces the entry in the tenant's cached map, so later reads return the new
                // value until the entry expires and is reloaded.
                updateCache(apiKeyValue);
            } catch (PropertyNotFoundException e) {
                LOGGER.error(String.format("Failed to recover ApiKeyValue for property '%s'", propertyKey));
                throw new ConfigurationException(String.format(
                        "A Key-Value backing the property '%s' must exist prior to this operation",
                        propertyKey));
            } catch (IllegalArgumentException e) {
                LOGGER.error(String.format("Illegal argument supplied for property '%s' to secret manager client",
                        propertyKey), e);
                throw new ConfigurationException(String.format(
                        "Illegal argument supplied for property '%s' to secret manager client", propertyKey));
            } catch (AWSSimpleSystemsManagementException e) {
                LOGGER.error(String.format("Caught exception while setting the property '%s' on secret manager",
                        propertyKey), e);
                throw new ConfigurationException(String.format(
                        "Couldn't set secret property '%s' to secret manager client", propertyKey));
            }
        } else {
            deploymentPropsStore.setProperty(propertyKey, value);
        }
    }

    /**
     * Example: "mail/smtp" with {"host": "x"} calls setProperty("mail.smtp.host", "x"). A map key
     * that is not a tenant key falls through to the deployment store under its full dotted key. A
     * failure partway leaves the earlier entries written.
     */
    @Override
    public void setProperty(String propertyKey, Map<String, String> value) throws ConfigurationException {
        LOGGER.info("Trying to set new values for properties under: '{}'", propertyKey);

        String keyPrefix = translate(propertyKey) + KEY_PATH_DELIMITER;
        if (isTenantSpecificPropertyForMapping(keyPrefix)) {
            for (Map.Entry<String, String> property : value.entrySet())
                 setProperty(keyPrefix + property.getKey(), property.getValue());
        } else {
            deploymentPropsStore.setProperty(propertyKey, value);
        }
    }

    /**
     * Watching is not supported for tenant-specific properties: a warning is logged instead.
     * Other properties are watched on the deployment properties store.
     */
    @Override
    public void watchProperty(String propertyKey, IPropertyWatcher watcher) throws ConfigurationException {
        if (isTenantSpecificProperty(translate(propertyKey))) {
            LOGGER.warn("Called watchProperty on property: '{}', functionality not supported on ConfigService",
                    propertyKey);
        } else {
            deploymentPropsStore.watchProperty(propertyKey, watcher);
        }
    }

    @Override
    public boolean isHealthy() {
        // A false result is cached for the minute just like a true one; only a thrown exception
        // skips caching.
        try {
            // The deployment store is checked only if the Configuration Service reports healthy. A
            // failure yields false and is not cached.
            return isHealthyCache.get(IS_HEALTHY_CACHE_KEY, () ->
                    configServiceClient.isHealthy() && deploymentPropsStore.isHealthy()
            );
        } catch (ExecutionException | UncheckedExecutionException e) {
            LOGGER.error("Failed check on Configuration Service health", e);
            return false;
        }
    }

    /**
     * Returns "ConfigServiceStore", or the simple name of a subclass.
     */
    public String getName() {
        return getClass().getSimpleName();
    }

    public void close() {
        //Nothing to release, so close is empty.
    }

    /**
     * Builds a tenant's key map on a cache miss, which happens on the first lookup for a tenant
     * and again after each expiry.
     */
    private class TenantCacheLoader extends CacheLoader<String, Map<String, ApiKeyValue>> {
        /**
         * Asks the service only for the configured key names, resolves secrets in place, then
         * indexes the entries by key. Duplicate keys make toConcurrentMap throw
         * IllegalStateException, and the ConcurrentHashMap it fills rejects null keys or values;
         * the cache wraps either failure in UncheckedExecutionException.
         */
        @Override
        public Map<String, ApiKeyValue> load(@ParametersAreNonnullByDefault String tenantId) {
            List<ApiKeyValue> keyValues = configServiceClient.queryTenantKeys(tenantId,
                    tenantKeyNames);
            translateSecretKeyValuesInList(keyValues);
            return keyValues.stream()
                    .collect(Collectors.toConcurrentMap(ApiKeyValue::getKey, Function.identity()));
        }

        /**
         * Secret-typed entries arrive holding a secret reference as their value. Example: key
         * "db.password" with value "ref1" and secrets {"ref1": "pw"} ends with secretReference
         * "ref1" and value "pw". All references are fetched in one getSecrets call, and a missing
         * one fails the whole load.
         */
        private void translateSecretKeyValuesInList(List<ApiKeyValue> apiKeyValues) {
            // Collectors.toMap throws on a duplicate secret key and on a null reference value.
            Map<String, String> keysToUpdate = apiKeyValues.stream()
                    .filter(key -> (KEY_TYPE_SECRET.equals(key.getType())))
                    .collect(Collectors.toMap(ApiKeyValue::getKey, ApiKeyValue::getValue));

            if (!keysToUpdate.isEmpty()) {
                Map<String, String> secrets = secretsManagerClient.getSecrets(new HashSet<>(keysToUpdate.values()));
                apiKeyValues.forEach((key) -> {
                    if (keysToUpdate.containsKey(key.getKey())) {
                        if (secrets.containsKey(key.getValue())) {
                            key.setSecretReference(key.getValue());
                            key.setValue(secrets.get(key.getValue()));
                        } else {
                            throw new IllegalStateException(
                                    String.format("Couldn't retrieve secret value for key '%s', not found!",
                                            key.getKey()));
                        }
                    }
                });
            }
        }
    }

    /**
     * Entries expire a fixed TTL after they are loaded, not after last access; updateCache changes
     * the cached map in place and so does not reset that timer.
     */
    private LoadingCache<String, Map<String, ApiKeyValue>> buildTenantCacheLoader() {
        return CacheBuilder.newBuilder()
                .expireAfterWrite(tenantCacheTTLInSeconds, TimeUnit.SECONDS)
                .build(new TenantCacheLoader());
    }

    /**
     * propertyKey is used only in messages; the whole map for the current tenant is returned.
     * Loader failures are unwrapped to their cause when there is one. An IllegalStateException
     * from getCurrentThreadTenantId is not caught here.
     */
    private Map<String, ApiKeyValue> getCacheForProperty(String propertyKey) throws PropertyNotFoundException {
        try {
            return tenantKeysCache.get(getCurrentThreadTenantId());
        } catch (ExecutionException | UncheckedExecutionException | ExecutionError e) {
            LOGGER.error(String.format("Failed to recover KeyValue cache for property '%s'", propertyKey));
            throw new PropertyNotFoundException(String.format("Failed to retrieve a value for the property '%s'.",
                    propertyKey), (e.getCause() != null ? e.getCause() : e));
        }
    }

    /**
     * Goes through the cache, so if the tenant entry has expired a fresh load runs before the put.
     */
    private void updateCache(ApiKeyValue updatedKey) throws PropertyNotFoundException {
        Map<String, ApiKeyValue> cacheForProperty = getCacheForProperty(updatedKey.getKey());

        //Only update the tenant cache when one is available.
        if (cacheForProperty != null) {
            cacheForProperty.put(updatedKey.getKey(), updatedKey);
        }
    }

    private void validateRequiredParams(ConfigurationServiceClient configServiceClient,
                                        SecretsManagerClient secretsManagerClient, String tenantKeyNames,
                                        String deploymentPropertiesFileName) {
        // The blank checks come before the client checks, so with several problems the first one
        // in this order is reported.
        if (StringUtils.isBlank(tenantKeyNames)) {
            throw new IllegalArgumentException(
                    "Configuration Service Store requires a valid list of tenant keys to manage.");
        }

        if (StringUtils.isBlank(deploymentPropertiesFileName)) {
            throw new IllegalArgumentException(
                    "Configuration Service Store requires a valid deployment properties file name.");
        }

        if (configServiceClient == null) {
            throw new IllegalArgumentException("Configuration Service Store requires a non-null "
                    + "ConfigurationServiceClient instance.");
        }
        if (secretsManagerClient == null) {
            throw new IllegalArgumentException("Secret Manager Client was not provided.");
        }
    }

    private IConfigurationStore buildDeploymentPropertiesStore(String deploymentPropertiesAbsoluteFilePath) {
        Properties fileProperties = new Properties();
        String uri = "file://" + deploymentPropertiesAbsoluteFilePath;

        fileProperties.setProperty("uri", uri);
        fileProperties.setProperty("namespace", "symphony");

        try {
            return new FileConfigurationStoreFactory()
                    .getImplementation(fileProperties);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to initialize ConfigServiceStore's internal deployment "
                    + "properties store", e);
        }
    }

    /**
     * Example: prefix "mail.smtp." and tenant key "mail.smtp.host" yield the entry "host" with the
     * value from getProperty, which is empty when the service has no such key.
     */
    private Map<String, String> getAllPrefixedKeysFromTenantList(String keyPrefix)
            throws ConfigurationException, PropertyNotFoundException {
        Map<String, String> keysToReturn = new HashMap<>();
        for (String keyName: tenantKeyNames) {
            if (keyName.startsWith(keyPrefix)) {
                IProperty property = getProperty(keyName);
                keysToReturn.put(keyName.substring(keyPrefix.length()), property.getValue());
            }
        }
        return keysToReturn;
    }

    /**
     * Called on every tenant lookup. The cache is keyed by the external pod id string, so threads
     * with the same id share one map.
     */
    private String getCurrentThreadTenantId() {
        if (TenantContext.getExternalPodId() != null) {
            return TenantContext.getExternalPodId().toString();
        } else {
            throw new IllegalStateException("Can't determine External Pod ID from tenant context");
        }
    }

    /**
     * Example: "mail/smtp/host" becomes "mail.smtp.host", and null stays null.
     */
    private String translate(String name) {
        return name != null ? name.replace('/', '.') : null;
    }

    private boolean isTenantSpecificProperty(String propertyKey) {
        return tenantKeyNames.contains(propertyKey);
    }

    /**
     * Prefix match for the map operations: "mail.smtp." matches "mail.smtp.host", and the trailing
     * dot keeps it from matching "mail.smtpx".
     */
    private boolean isTenantSpecificPropertyForMapping(String propertyPrefix) {
        for (String tenantKeyName : tenantKeyNames) {
            if (tenantKeyName.startsWith(propertyPrefix)) return true;
        }
        return false;
    }
}
