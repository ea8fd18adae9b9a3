package com.torrotra.configuration.file;

import com.torrotra.configuration.api.IProperty;
import com.torrotra.configuration.api.IPropertyWatcher;
import com.torrotra.configuration.api.exception.ConfigurationException;
import com.torrotra.configuration.api.exception.PropertyNotFoundException;
import com.torrotra.configuration.api.store.ConfigurationStoreFactory;
import com.torrotra.configuration.api.store.IConfigurationStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the configuration framework's file store: a store on the properties file named by
 * the "uri" property ("file://" followed by the file's path). Every read loads the file; every write
 * replaces it; a change of the file on disk, whoever made it, reaches the watchers of the keys whose
 * value changed.
 */
public class FileConfigurationStoreFactory implements ConfigurationStoreFactory.IConfigurationStoreFactory {

    private static final String FILE_SCHEME = "file://";

    @Override
    public IConfigurationStore getImplementation(Properties properties) {
        return new FileConfigurationStore(Paths.get(properties.getProperty("uri").substring(FILE_SCHEME.length())));
    }

    private static class FileConfigurationStore implements IConfigurationStore {

        private final Path file;
        private final Map<String, List<IPropertyWatcher>> watchers = new ConcurrentHashMap<>();
        private final Map<String, String> watchedValues = new ConcurrentHashMap<>();
        private WatchService watchService;

        FileConfigurationStore(Path file) {
            this.file = file.toAbsolutePath();
        }

        @Override
        public IProperty getProperty(String propertyKey) throws ConfigurationException {
            String value = load().getProperty(propertyKey);
            if (value == null) {
                throw new PropertyNotFoundException(String.format("No property '%s' in %s", propertyKey, file));
            }
            return () -> value;
        }

        @Override
        public Map<String, String> getMap(String propertyKey) throws ConfigurationException {
            String prefix = propertyKey + ".";
            Map<String, String> map = new HashMap<>();
            Properties properties = load();
            for (String name : properties.stringPropertyNames()) {
                if (name.startsWith(prefix)) {
                    map.put(name.substring(prefix.length()), properties.getProperty(name));
                }
            }
            return map;
        }

        @Override
        public synchronized void setProperty(String propertyKey, String value) throws ConfigurationException {
            Properties properties = load();
            properties.setProperty(propertyKey, value);
            store(properties);
        }

        @Override
        public synchronized void setProperty(String propertyKey, Map<String, String> value)
                throws ConfigurationException {
            Properties properties = load();
            value.forEach((key, entryValue) -> properties.setProperty(propertyKey + "." + key, entryValue));
            store(properties);
        }

        @Override
        public synchronized void watchProperty(String propertyKey, IPropertyWatcher watcher)
                throws ConfigurationException {
            String current = load().getProperty(propertyKey);
            if (current != null) {
                watchedValues.putIfAbsent(propertyKey, current);
            }
            watchers.computeIfAbsent(propertyKey, key -> new CopyOnWriteArrayList<>()).add(watcher);
            if (watchService == null) {
                try {
                    watchService = FileSystems.getDefault().newWatchService();
                    file.getParent().register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                            StandardWatchEventKinds.ENTRY_MODIFY);
                } catch (IOException e) {
                    throw new ConfigurationException("Failed to watch " + file, e);
                }
                Thread thread = new Thread(this::watchFile, "watch-" + file.getFileName());
                thread.setDaemon(true);
                thread.start();
            }
        }

        @Override
        public boolean isHealthy() {
            return Files.isReadable(file);
        }

        private void watchFile() {
            while (true) {
                WatchKey key;
                try {
                    key = watchService.take();
                } catch (InterruptedException e) {
                    return;
                }
                boolean fileChanged = key.pollEvents().stream()
                        .anyMatch(event -> file.getFileName().equals(event.context()));
                key.reset();
                if (fileChanged) {
                    tellWatchers();
                }
            }
        }

        private void tellWatchers() {
            Properties properties;
            try {
                properties = load();
            } catch (ConfigurationException e) {
                return;
            }
            watchers.forEach((propertyKey, keyWatchers) -> {
                String value = properties.getProperty(propertyKey);
                if (value != null && !value.equals(watchedValues.put(propertyKey, value))) {
                    keyWatchers.forEach(watcher -> watcher.onChange(propertyKey, () -> value));
                }
            });
        }

        private void store(Properties properties) throws ConfigurationException {
            try {
                // Written beside the file and moved over it, so a reader never sees half a file.
                Path written = Files.createTempFile(file.getParent(), ".props", ".tmp");
                try (OutputStream out = Files.newOutputStream(written)) {
                    properties.store(out, null);
                }
                Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new ConfigurationException("Failed to write " + file, e);
            }
        }

        private Properties load() throws ConfigurationException {
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new ConfigurationException("Failed to read " + file, e);
            }
            return properties;
        }
    }
}
