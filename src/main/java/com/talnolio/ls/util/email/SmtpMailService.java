/*
 * Formats the three notification texts and delivers each as a plain-text mail through Commons
 * Email's SimpleEmail, using the host, port and sender fixed at construction. Every public method
 * funnels into send. A delivery failure becomes its exception message instead of an exception, so
 * callers check for the "SUCCESS" string.
 */
package com.talnolio.ls.util.email;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the server's mails as plain text through an SMTP server.
 */
public class SmtpMailService implements IMailService {
  private static final Logger log = LoggerFactory.getLogger(SmtpMailService.class);

  private final String host;
  private final int port;
  private final String from;

  public SmtpMailService(String host, int port, String from) {
    this.host = host;
    this.port = port;
    this.from = from;
  }

  @Override
  public String sendConfirmationMessage(String email, String firstname, String lastname, String installationGuid, String ip,
                                        String confirmationUrl, String adminEmail) {
    // Trimming the joined name drops the stray space when one part is empty: "Ann" with an empty
    // last name gives "Hello Ann,". Each %n becomes the platform line separator.
    String text = String.format("Hello %s,%n%n"
                                + "The client installation %s at %s asks to take over your seat. Open this link to confirm it:%n%s%n%n"
                                + "If you did not ask for this, contact your administrator at %s.%n",
                                (firstname + " " + lastname).trim(), installationGuid, ip, confirmationUrl, adminEmail);
    return send(email, "Confirm your seat", text);
  }

  @Override
  public String sendAllSeatsExhaustedNotification(String adminEmail) {
    return send(adminEmail, "All seats are taken",
                "All seats of the license server are taken: no further client gets a seat until one is released.\n");
  }

  @Override
  public String sendSeatsExhaustedSoonNotification(String adminEmail, int freeSeatsCount) {
    return send(adminEmail, "Seats are running out",
                String.format("Only %d seat(s) of the license server are still free.%n", freeSeatsCount));
  }

  private String send(String to, String subject, String text) {
    try {
      SimpleEmail email = new SimpleEmail();
      email.setHostName(host);
      email.setSmtpPort(port);
      email.setFrom(from);
      email.addTo(to);
      email.setSubject(subject);
      email.setMsg(text);
      email.send();
      return "SUCCESS";
    }
    catch (EmailException e) {
      // The failure is logged with its stack trace here, because the caller receives only the
      // message text.
      log.error("Sending '" + subject + "' to " + to + " failed", e);
      return e.getMessage();
    }
  }
}
