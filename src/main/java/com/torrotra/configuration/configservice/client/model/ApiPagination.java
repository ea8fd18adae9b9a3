package com.torrotra.configuration.configservice.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Paging of a list response: next is the link to the next page, blank on the last one, and the
 * after cursor is what the next request sends to get it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiPagination {

  private String next;
  private Cursors cursors = new Cursors();

  public String getNext() {
    return next;
  }

  public void setNext(String next) {
    this.next = next;
  }

  public Cursors getCursors() {
    return cursors;
  }

  public void setCursors(Cursors cursors) {
    this.cursors = cursors;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Cursors {

    private String after;

    public String getAfter() {
      return after;
    }

    public void setAfter(String after) {
      this.after = after;
    }
  }

}
