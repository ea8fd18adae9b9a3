package com.torrotra.configuration.api;

/**
 * Stand-in for the configuration framework's property type: a property's value.
 */
public interface IProperty {

    String getValue();
}
