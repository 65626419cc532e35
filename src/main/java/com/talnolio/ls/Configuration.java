/*
 * Reads the sendEmailWhenSeatsRunningOut switch from the Play application configuration,
 * defaulting to false when it is not set.
 */
package com.talnolio.ls;

import play.Play;

/**
 * The server's settings from application.conf.
 */
public class Configuration {

  public static boolean isSendEmailWhenSeatsRunningOutEnabled() {
    return Play.application().configuration().getBoolean("sendEmailWhenSeatsRunningOut", false);
  }
}
