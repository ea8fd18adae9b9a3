package com.torrotra.configuration.configservice.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torrotra.configuration.api.IProperty;

/**
 * A key's value in one namespace of the Configuration Service. For a "secret" key the service holds
 * a reference to the secret: once resolved, the value is the secret and secretReference the
 * reference.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiKeyValue implements IProperty {

  private String namespace;
  private String namespaceValue;
  private String key;
  private String value;
  private String type;
  private String eTag;
  private String secretReference;

  public ApiKeyValue() {
  }

  /**
   * A value-only property, with no key or namespace.
   */
  public ApiKeyValue(String value) {
    this.value = value;
  }

  public ApiKeyValue(ApiKeyValue other) {
    this.namespace = other.namespace;
    this.namespaceValue = other.namespaceValue;
    this.key = other.key;
    this.value = other.value;
    this.type = other.type;
    this.eTag = other.eTag;
    this.secretReference = other.secretReference;
  }

  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  public String getNamespaceValue() {
    return namespaceValue;
  }

  public void setNamespaceValue(String namespaceValue) {
    this.namespaceValue = namespaceValue;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  @Override
  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String geteTag() {
    return eTag;
  }

  public void seteTag(String eTag) {
    this.eTag = eTag;
  }

  public String getSecretReference() {
    return secretReference;
  }

  public void setSecretReference(String secretReference) {
    this.secretReference = secretReference;
  }

}
