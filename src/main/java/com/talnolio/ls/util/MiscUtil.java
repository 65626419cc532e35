package com.talnolio.ls.util;

public class MiscUtil {

  /**
   * @param url the activation URL built for an empty token
   * @return the activation URL of the given token
   */
  public static String createTokenUrl(String url, String token) {
    return url + token;
  }
}
