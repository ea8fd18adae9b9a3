/*
 * Declares single-value and map reads and writes, watcher registration and a health check.
 */
package com.torrotra.configuration.api.store;

import com.torrotra.configuration.api.IProperty;
import com.torrotra.configuration.api.IPropertyWatcher;
import com.torrotra.configuration.api.exception.ConfigurationException;
import com.torrotra.configuration.api.exception.PropertyNotFoundException;

import java.util.Map;

/**
 * Stand-in for the configuration framework's store interface, with the methods its stores implement.
 */
public interface IConfigurationStore {

    IProperty getProperty(String propertyKey) throws PropertyNotFoundException, ConfigurationException;

    Map<String, String> getMap(String propertyKey) throws PropertyNotFoundException, ConfigurationException;

    void setProperty(String propertyKey, String value) throws ConfigurationException;

    void setProperty(String propertyKey, Map<String, String> value) throws ConfigurationException;

    void watchProperty(String propertyKey, IPropertyWatcher watcher) throws ConfigurationException;

    boolean isHealthy();
}
