package com.talnolio.licensing;

/**
 * Stand-in for the licence type of the maker's licensing library, which can't be had here. Only the
 * value that this server's code names is present.
 */
public enum LicenseType {
  LS_MANAGED
}
