package com.torrotra.configuration.api.store;

import java.util.Properties;

/**
 * Stand-in for the configuration framework's factory holder: the interface a store plug-in's
 * factory implements, which the host calls with the store's properties.
 */
public final class ConfigurationStoreFactory {

    private ConfigurationStoreFactory() {
    }

    public interface IConfigurationStoreFactory {

        IConfigurationStore getImplementation(Properties properties);
    }
}
