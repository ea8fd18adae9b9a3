package com.torrotra.configuration.api.store;

import java.util.Properties;

/**
 * Stand-in for the configuration framework's store property helpers.
 */
public final class DefaultProperties {

    private DefaultProperties() {
    }

    /**
     * @return the service address without scheme: "host", or "host:port" when a port is set.
     */
    public static String computeAddressFromProperties(Properties properties) {
        String host = properties.getProperty("host");
        String port = properties.getProperty("port");
        return port == null || port.isBlank() ? host : host + ":" + port.trim();
    }
}
