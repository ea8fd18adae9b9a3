/*
 * Jackson-bound response holding one page of ApiNamespaceValue entries and its pagination details,
 * ignoring unknown JSON properties.
 */
package com.torrotra.configuration.configservice.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiNamespaceValueResponse {
  
  /**
   * Initialized so that a response missing data or pagination yields an empty list and a default
   * ApiPagination rather than null.
   */
  private List<ApiNamespaceValue> data = new ArrayList<>();
  private ApiPagination pagination = new ApiPagination();

  public List<ApiNamespaceValue> getData() {
    return data;
  }

  public void setData(List<ApiNamespaceValue> data) {
    this.data = data;
  }

  public ApiPagination getPagination() {
    return pagination;
  }

  public void setPagination(ApiPagination pagination) {
    this.pagination = pagination;
  }

}
