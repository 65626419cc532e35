package com.talnolio.ls.util.email;

/**
 * Sends the server's mails. Each method returns "SUCCESS", or the reason why the mail was not sent.
 */
public interface IMailService {

  String sendConfirmationMessage(String email, String firstname, String lastname, String installationGuid, String ip,
                                 String confirmationUrl, String adminEmail);

  String sendAllSeatsExhaustedNotification(String adminEmail);

  String sendSeatsExhaustedSoonNotification(String adminEmail, int freeSeatsCount);
}
