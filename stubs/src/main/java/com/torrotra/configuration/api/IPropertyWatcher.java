package com.torrotra.configuration.api;

/**
 * Stand-in for the configuration framework's watcher: told by a store of each new value of the
 * property it watches.
 */
public interface IPropertyWatcher {

    void onChange(String propertyKey, IProperty newValue);
}
