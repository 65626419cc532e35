package com.talnolio.ls.commons;

/**
 * Stand-in for this server's activation store, the maker's licence check, which can't be had here.
 * It always refuses: this server is not activated, so no caller ever gets the admin's address.
 */
public class ActivationStore {

  private String email;

  public static ActivationStore loadAndValidate() {
    throw new IllegalStateException("This license server is not activated");
  }

  public String getEmail() {
    return email;
  }
}
