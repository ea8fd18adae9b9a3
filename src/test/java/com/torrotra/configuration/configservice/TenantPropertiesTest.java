/*
 * Each test reads the seed afresh and starts new ConfigServiceStandIn, SsmStandIn and
 * SecretManagerStandIn servers on ports the system picks (port 0), sets tenant t1 on the test
 * thread, and stops the servers and clears the tenant afterwards. properties() points the store at
 * the Configuration Service and SSM servers, gives a deployment file holding db.pool.size and
 * names db.url, db.password and feature.beta as tenant keys; gcpProperties adds the GCP client
 * settings on top of these. Stores come fresh from ConfigServiceStoreFactory on every call, and
 * several tests build a second store to check that a write reached the servers rather than only
 * the first store. The last tests drive ConfigurationServiceClient, SSMClient and
 * GCPSecretsManagerClient directly.
 */
package com.torrotra.configuration.configservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.simplesystemsmanagement.model.Parameter;
import com.amazonaws.services.simplesystemsmanagement.model.ParameterNotFoundException;
import com.fasterxml.jackson.databind.JsonNode;
import com.torrotra.configuration.api.exception.ConfigurationException;
import com.torrotra.configuration.api.exception.PropertyNotFoundException;
import com.torrotra.configuration.configservice.client.ConfigurationServiceClient;
import com.torrotra.configuration.configservice.client.GCPSecretsManagerClient;
import com.torrotra.configuration.configservice.client.SSMClient;
import com.torrotra.configuration.configservice.client.model.ApiKeyValue;
import com.torrotra.configuration.configservice.client.model.ApiNamespaceValue;
import com.torrotra.tenant.TenantContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ConfigServiceStandIn;
import standin.SecretManagerStandIn;
import standin.SsmStandIn;
import standin.StandIns;

/**
 * The tenant jobs through ConfigServiceStoreFactory, against the stand-ins of stubs/seed.json
 * started on free ports.
 */
class TenantPropertiesTest {

    @TempDir
    Path dir;
    private Path deploymentFile;
    private ConfigServiceStandIn configService;
    private SsmStandIn ssm;
    private SecretManagerStandIn secretManager;

    @BeforeEach
    void startStandIns() throws Exception {
        JsonNode seed = StandIns.seed("stubs/seed.json");
        // ConfigServiceStandIn checks each request's SigV4 signature against the aws.secretKey
        // system property and answers 403 otherwise, so the store's requests pass only when signed
        // with that same secret key.
        configService = new ConfigServiceStandIn(0, seed, StandIns.sslContext(), System.getProperty("aws.secretKey"));
        ssm = new SsmStandIn(0, seed);
        secretManager = new SecretManagerStandIn(0, seed, StandIns.keyManagers());
        // db.pool.size is the only deployment key under the db prefix, and it is not a tenant key.
        deploymentFile = Files.writeString(dir.resolve("deployment.properties"), "db.pool.size=10\n");
        // Tests that need another tenant set it themselves before building their store.
        TenantContext.setExternalPodId("t1");
    }

    @AfterEach
    void stopStandIns() {
        configService.stop();
        ssm.stop();
        secretManager.stop();
        TenantContext.setExternalPodId(null);
    }

    private Properties properties() {
        Properties properties = new Properties();
        properties.setProperty("host", "localhost");
        // The real port has to be read back because the server was bound to port 0.
        properties.setProperty("port", String.valueOf(configService.port()));
        properties.setProperty(ConfigServiceStoreProperties.SYM_SSM_ENDPOINT, "http://localhost:" + ssm.port());
        properties.setProperty(ConfigServiceStoreProperties.DEPLOYMENT_PROPERTIES_FILE_PATH, deploymentFile.toString());
        // db.pool.size is not in this list, so it is read from the deployment file.
        properties.setProperty(ConfigServiceStoreProperties.KEY_NAMES_TENANT_MANIFEST, "db.url,db.password,feature.beta");
        return properties;
    }

    private ConfigServiceStore store() {
        // A new store per call, so two calls give two stores with their own state, as the stale
        // eTag test needs.
        return (ConfigServiceStore) new ConfigServiceStoreFactory().getImplementation(properties());
    }

    /**
     * A null roleArn leaves SERVER_AWS_ROLE_ARN unset, which the factory is expected to refuse for
     * a GCP client.
     */
    private Properties gcpProperties(String roleArn) {
        Properties properties = properties();
        properties.setProperty(ConfigServiceStoreProperties.CLIENT_CLOUD_PROPERTY, "gcp");
        properties.setProperty(ConfigServiceStoreProperties.SERVER_CLOUD_PROPERTY, "aws");
        properties.setProperty(ConfigServiceStoreProperties.SYM_GCP_SM_ENDPOINT, "localhost:" + secretManager.port());
        if (roleArn != null) {
            properties.setProperty(ConfigServiceStoreProperties.SERVER_AWS_ROLE_ARN, roleArn);
        }
        return properties;
    }

    private ConfigServiceStore gcpStore() {
        return (ConfigServiceStore) new ConfigServiceStoreFactory()
                .getImplementation(gcpProperties("arn:aws:iam::000000000000:role/reader"));
    }

    @Test
    void readsPlainAndSecretTenantProperties() throws Exception {
        ConfigServiceStore store = store();

        assertEquals("jdbc:postgresql://db1/t1", store.getProperty("db.url").getValue());
        // The secret is read through the slash form of the key; feature.beta is expected as an
        // empty string, not as missing.
        assertEquals("t1-password", store.getProperty("db/password").getValue());
        assertEquals("", store.getProperty("feature.beta").getValue());
    }

    @Test
    void mapMergesTenantAndDeploymentKeys() throws Exception {
        // url and password come from the tenant's values and pool.size from the deployment file,
        // each with its "db." prefix cut off.
        assertEquals(Map.of("url", "jdbc:postgresql://db1/t1", "password", "t1-password", "pool.size", "10"),
                store().getMap("db"));
    }

    @Test
    void containsTenantAndDeploymentProperties() throws Exception {
        ConfigServiceStore store = store();

        assertTrue(store.containsProperty("db.url"));
        assertTrue(store.containsProperty("db.pool.size"));
        // A key found nowhere gives false rather than an exception.
        assertFalse(store.containsProperty("db.absent"));
    }

    @Test
    void writesPlainTenantPropertyAndRefusesStaleETag() throws Exception {
        ConfigServiceStore store = store();
        ConfigServiceStore staleStore = store();
        // Reading first leaves staleStore holding db.url's eTag from before the write below;
        // ConfigServiceStandIn gives each write a new eTag and answers a PUT whose If-Match
        // differs with 412, so staleStore's later write is expected to fail with
        // IllegalStateException.
        staleStore.getProperty("db.url");

        store.setProperty("db.url", "jdbc:postgresql://db9/t1");

        assertEquals("jdbc:postgresql://db9/t1", store.getProperty("db.url").getValue());
        // A new store sees the written value, so the write reached ConfigServiceStandIn.
        assertEquals("jdbc:postgresql://db9/t1", store().getProperty("db.url").getValue());
        assertThrows(IllegalStateException.class, () -> staleStore.setProperty("db.url", "jdbc:postgresql://db0/t1"));
        assertThrows(ConfigurationException.class, () -> store.setProperty("feature.beta", "on"));
    }

    @Test
    void writesSecretTenantPropertyThroughSsm() throws Exception {
        ConfigServiceStore store = store();

        store.setProperty("db.password", "rotated");

        assertEquals("rotated", store.getProperty("db.password").getValue());
        assertEquals("rotated", store().getProperty("db.password").getValue());
        // For tenant t1 and key db.password the expected secret reference is /t1/db/password, read
        // from a third store.
        assertEquals("/t1/db/password", ((ApiKeyValue) store().getProperty("db.password")).getSecretReference());
    }

    @Test
    void writesMapUnderTenantPrefix() throws Exception {
        store().setProperty("db", Map.of("url", "jdbc:x", "pool.size", "20"));

        // url is a tenant key and pool.size a deployment key, so one map write is expected to
        // update both places, 10 becoming 20 in the file, and to leave password as it was.
        assertEquals(Map.of("url", "jdbc:x", "password", "t1-password", "pool.size", "20"), store().getMap("db"));
    }

    @Test
    void healthFollowsTheConfigurationService() {
        ConfigServiceStore store = store();
        assertTrue(store.isHealthy());

        configService.stop();
        // The check after the stop uses a new store, so no earlier result of the first store can
        // count.
        assertFalse(store().isHealthy());
    }

    @Test
    void tenantKeyIsNotWatched() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        store().watchProperty("db.url", (key, value) -> heard.add(value.getValue()));

        Files.writeString(deploymentFile, "db.url=changed\n");

        // Writing db.url into the deployment file must not reach a watcher of the tenant key; one
        // second of silence is taken as proof.
        assertNull(heard.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void secretMissingFromSsmFailsTheRead() {
        TenantContext.setExternalPodId("t3");

        // Tenant t3's secret is not in SSM, and that is expected to fail the whole read of db.url
        // with PropertyNotFoundException.
        assertThrows(PropertyNotFoundException.class, () -> store().getProperty("db.url"));
    }

    @Test
    void clientPagesThroughTenantsAndKeyValues() {
        ConfigurationServiceClient client = new ConfigurationServiceClient("localhost:" + configService.port(),
                ConfigurationServiceClient.defaultClient(), properties());

        // ConfigServiceStandIn serves two rows a page, so getting all three tenants shows the
        // client followed the after cursor to a second page; the key values of 509 span two pages
        // the same way.
        assertEquals(Set.of("t1", "t2", "t3"), client.getTenantsPerPlatform("pods").stream()
                .map(ApiNamespaceValue::getValue).collect(Collectors.toSet()));
        assertEquals(Set.of("jdbc:postgresql://db1/t1", "jdbc:postgresql://db1/t2", "jdbc:postgresql://db2/t3"),
                client.getAllKeyValuesForKey("db.url", "namespace==tenants").stream()
                        .map(ApiKeyValue::getValue).collect(Collectors.toSet()));
    }

    @Test
    void ssmClientReadsAndWritesParametersInBatches() {
        SSMClient client = SSMClient.defaultClient(properties());
        Set<String> names = new HashSet<>();
        // Eleven parameters are written and each write is expected to return the value it set; one
        // name that was never written is added to the read set.
        for (int i = 0; i < 11; i++) {
            assertEquals("value" + i, client.setParameter("/batch/" + i, "value" + i).getValue());
            names.add("/batch/" + i);
        }
        names.add("/batch/absent");

        // The read of twelve names is expected to give back the eleven that exist, once each,
        // without failing on the absent one, while getParameter on that name at 527 throws.
        assertEquals(11, client.getParameters(names).stream().map(Parameter::getName).distinct().count());
        assertEquals("t1-password", client.getSecrets(Set.of("/t1/db/password")).get("/t1/db/password"));
        assertEquals("new", client.setSecret("/t1/db/password", "new"));
        assertThrows(ParameterNotFoundException.class, () -> client.getParameter("/batch/absent"));
    }

    @Test
    void readsAndWritesSecretThroughGcpSecretManager() throws Exception {
        // Tenant t2 is set before the GCP store is built; its secret is read and then rewritten
        // through SecretManagerStandIn.
        TenantContext.setExternalPodId("t2");
        ConfigServiceStore store = gcpStore();
        assertEquals("t2-password", store.getProperty("db.password").getValue());

        store.setProperty("db.password", "rotated");

        assertEquals("rotated", store.getProperty("db.password").getValue());
        assertEquals("rotated", gcpStore().getProperty("db.password").getValue());
        // The client built directly accepts properties without a role ARN, unlike the factory at
        // 550.
        assertEquals("created", GCPSecretsManagerClient.defaultClient(gcpProperties(null))
                .setSecret("projects/demo/secrets/new-secret/versions/latest", "created"));
    }

    @Test
    void refusesGcpClientWithoutRoleArnAndUnknownCloud() {
        ConfigServiceStoreFactory factory = new ConfigServiceStoreFactory();
        Properties unknownCloud = properties();
        unknownCloud.setProperty(ConfigServiceStoreProperties.CLIENT_CLOUD_PROPERTY, "azure");

        assertThrows(IllegalArgumentException.class, () -> factory.getImplementation(gcpProperties(null)));
        // A client cloud of "azure" is also refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> factory.getImplementation(unknownCloud));
    }
}
