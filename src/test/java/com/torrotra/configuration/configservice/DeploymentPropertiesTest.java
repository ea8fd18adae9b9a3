/*
 * Each test builds its store through ConfigServiceStoreFactory from a Properties object naming
 * host localhost, port 1 and a deployment file freshly written into a temporary folder. The tenant
 * key names reach the factory in one of three ways, each covered by a test: the comma-separated
 * KEY_NAMES_TENANT_MANIFEST property, a manifest on the classpath when that property is absent, or
 * a JSON manifest file whose path is set as a system property of the same name. The before hook
 * resets the thread's tenant and rewrites the file, and the after hook removes the system property
 * again.
 */
package com.torrotra.configuration.configservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torrotra.configuration.api.exception.PropertyNotFoundException;
import com.torrotra.configuration.api.store.IConfigurationStore;
import com.torrotra.tenant.TenantContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The deployment-file jobs and the factory's tenant key rules, with no tenant in the context: a
 * tenant key is then refused for want of a tenant, while a deployment key reads from the file.
 */
class DeploymentPropertiesTest {

    @TempDir
    Path dir;
    private Path deploymentFile;

    @BeforeEach
    void writeDeploymentFile() throws Exception {
        // No tenant on this thread, which the IllegalStateException assertions on tenant keys
        // depend on.
        TenantContext.setExternalPodId(null);
        deploymentFile = dir.resolve("deployment.properties");
        // Four keys: log.level, two under the "mail" prefix for the map tests, and db.url, which
        // most tests name as the tenant key and one reads from the file.
        Files.writeString(deploymentFile, "log.level=INFO\nmail.host=smtp\nmail.port=25\ndb.url=from-file\n");
    }

    @AfterEach
    void clearManifestPath() {
        // A system property is shared by the whole JVM, so a manifest path left here would make a
        // later store(null, ...) read that manifest instead of the one on the classpath.
        System.clearProperty(ConfigServiceStoreProperties.KEY_NAMES_TENANT_MANIFEST);
    }

    /**
     * A null tenantKeyNames leaves the key list unset so the factory looks for a manifest; a null
     * ttl leaves the TTL unset; both are passed as raw strings so a bad value such as "1h" can be
     * tried.
     */
    private IConfigurationStore store(String tenantKeyNames, String ttl) {
        Properties properties = new Properties();
        properties.setProperty("host", "localhost");
        properties.setProperty("port", "1");
        properties.setProperty(ConfigServiceStoreProperties.DEPLOYMENT_PROPERTIES_FILE_PATH, deploymentFile.toString());
        if (tenantKeyNames != null) {
            properties.setProperty(ConfigServiceStoreProperties.KEY_NAMES_TENANT_MANIFEST, tenantKeyNames);
        }
        if (ttl != null) {
            properties.setProperty(ConfigServiceStoreProperties.TENANT_PROPERTIES_TTL, ttl);
        }
        // A new factory each call, so a second store reads the file on its own, which the write
        // test relies on.
        return new ConfigServiceStoreFactory().getImplementation(properties);
    }

    @Test
    void readsDeploymentProperty() throws Exception {
        IConfigurationStore store = store("db.url", null);

        // Only db.url is a tenant key here, so log.level is read from the file; a key the file
        // lacks throws PropertyNotFoundException instead of returning null.
        assertEquals("INFO", store.getProperty("log.level").getValue());
        assertThrows(PropertyNotFoundException.class, () -> store.getProperty("log.absent"));
    }

    @Test
    void readsDeploymentMap() throws Exception {
        // The "mail." prefix is cut off: mail.host becomes host and mail.port becomes port, while
        // db.url and log.level are left out.
        assertEquals(Map.of("host", "smtp", "port", "25"), store("db.url", null).getMap("mail"));
    }

    @Test
    void writesDeploymentPropertyAndMap() throws Exception {
        IConfigurationStore store = store("db.url", null);

        store.setProperty("log.level", "DEBUG");
        // The map write is expected to merge: mail.host stays smtp, port goes from 25 to 587 and
        // user is added.
        store.setProperty("mail", Map.of("port", "587", "user", "ops"));

        // A second store is read so the check covers the file itself and not just the first store.
        IConfigurationStore fresh = store("db.url", null);
        assertEquals("DEBUG", fresh.getProperty("log.level").getValue());
        assertEquals(Map.of("host", "smtp", "port", "587", "user", "ops"), fresh.getMap("mail"));
    }

    @Test
    void watcherHearsChangeOfTheFile() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        store("db.url", null).watchProperty("log.level", (key, value) -> heard.add(key + "=" + value.getValue()));

        Files.writeString(deploymentFile, "log.level=WARN\nmail.host=smtp\n");

        // Notice of the file change comes from another thread, so the test waits up to ten seconds
        // for it.
        assertEquals("log.level=WARN", heard.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void tenantKeysComeFromTheProperty() throws Exception {
        IConfigurationStore store = store("log.level", null);

        // With log.level named as the tenant key it is refused for lack of a tenant, while db.url,
        // no longer a tenant key, comes from the file.
        assertThrows(IllegalStateException.class, () -> store.getProperty("log.level"));
        assertEquals("from-file", store.getProperty("db.url").getValue());
    }

    @Test
    void tenantKeysComeFromTheClasspathManifest() throws Exception {
        IConfigurationStore store = store(null, null);

        // The test expects the classpath manifest to make the slash form "db/url" a tenant key and
        // to leave log.level out.
        assertThrows(IllegalStateException.class, () -> store.getProperty("db/url"));
        assertEquals("INFO", store.getProperty("log.level").getValue());
    }

    @Test
    void tenantKeysComeFromTheManifestFileNamedBySystemProperty() throws Exception {
        Path manifest = Files.writeString(dir.resolve("manifest.json"), "{\"tenant_specific_keys\":[\"mail.host\"]}");
        System.setProperty(ConfigServiceStoreProperties.KEY_NAMES_TENANT_MANIFEST, manifest.toString());
        IConfigurationStore store = store(null, null);

        assertThrows(IllegalStateException.class, () -> store.getProperty("mail.host"));
        // db.url, a tenant key under the classpath manifest at 294, is read from the file here, so
        // the manifest named by the system property is expected to be used in place of the
        // classpath one.
        assertEquals("from-file", store.getProperty("db.url").getValue());
    }

    @Test
    void refusesEmptyTenantKeyListAndNonNumericTtl() throws Exception {
        Path manifest = Files.writeString(dir.resolve("manifest.json"), "{\"tenant_specific_keys\":[]}");
        System.setProperty(ConfigServiceStoreProperties.KEY_NAMES_TENANT_MANIFEST, manifest.toString());

        // An empty tenant_specific_keys list is expected to fail when the store is built, not at
        // the first read.
        assertThrows(IllegalArgumentException.class, () -> store(null, null));
        // The TTL has to parse as a plain number; "1h" gives NumberFormatException.
        assertThrows(NumberFormatException.class, () -> store("db.url", "1h"));
    }
}
