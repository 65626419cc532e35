package com.talnolio.ls.util.email;

import play.Configuration;
import play.Play;

public class MailServiceFactory {

  /**
   * @return an SMTP mail service set from smtp.host, smtp.port and smtp.from
   * @throws MailServiceNotConfiguredException while smtp.host is not set
   */
  public static IMailService getService() throws MailServiceNotConfiguredException {
    Configuration config = Play.application().configuration();
    String host = config.getString("smtp.host");
    if (host == null || host.isEmpty()) {
      throw new MailServiceNotConfiguredException("smtp.host is not set");
    }
    return new SmtpMailService(host, config.getInt("smtp.port", 25), config.getString("smtp.from"));
  }
}
