package com.torrotra.configuration.api.exception;

/**
 * Stand-in for the configuration framework's base exception.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
