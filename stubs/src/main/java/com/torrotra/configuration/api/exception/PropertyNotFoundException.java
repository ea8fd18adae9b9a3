package com.torrotra.configuration.api.exception;

/**
 * Stand-in for the configuration framework's exception for a property a store does not hold.
 */
public class PropertyNotFoundException extends ConfigurationException {

    public PropertyNotFoundException(String message) {
        super(message);
    }

    public PropertyNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
