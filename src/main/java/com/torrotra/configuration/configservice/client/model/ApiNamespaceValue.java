package com.torrotra.configuration.configservice.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A value of a Configuration Service namespace, e.g. a tenant of the "tenants" namespace, with the
 * value it sits under (for a tenant, its platform).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiNamespaceValue {

  private String namespace;
  private String value;
  private String parent;

  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getParent() {
    return parent;
  }

  public void setParent(String parent) {
    this.parent = parent;
  }

}
