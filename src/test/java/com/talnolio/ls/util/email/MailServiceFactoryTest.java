/*
 * Starts a fake Play application per test with SMTP settings pointing at a local GreenMail server
 * on port 3025. It then checks what MailServiceFactory and the notification service do with those
 * settings. startApp must run before any factory call, because both read the running application's
 * configuration, and stopApp shuts that application down after each test. Delivery is verified by
 * reading the messages GreenMail received.
 */
package com.talnolio.ls.util.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.fakeApplication;
import static play.test.Helpers.inMemoryDatabase;
import static play.test.Helpers.start;
import static play.test.Helpers.stop;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;
import com.talnolio.ls.service.SeatsExhaustedMailService;

import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import models.Setting;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import play.test.FakeApplication;

public class MailServiceFactoryTest
{
    @Rule
    public final GreenMailRule smtpServer = new GreenMailRule( new ServerSetup( 3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP ) );

    private FakeApplication app;

    @After
    public void stopApp()
    {
        stop( app );
    }

    @Test
    public void theThreeMessagesArriveThroughTheSmtpServer() throws Exception
    {
        startApp( "127.0.0.1" );
        IMailService mailService = MailServiceFactory.getService();

        // Each of the three sends must return the literal SUCCESS before the received mails are
        // inspected.
        assertEquals( "SUCCESS", mailService.sendConfirmationMessage( "ann@example.com", "Ann", "", "guid-1", "10.0.0.1",
                                                                      "http://ls.example.com/rebels/activate/abc", "admin@example.com" ) );
        assertEquals( "SUCCESS", mailService.sendAllSeatsExhaustedNotification( "admin@example.com" ) );
        assertEquals( "SUCCESS", mailService.sendSeatsExhaustedSoonNotification( "admin@example.com", 3 ) );

        MimeMessage[] messages = smtpServer.getReceivedMessages();
        // The checks rely on messages being indexed in sending order: index 0 is the confirmation,
        // and index 2 is the seats-running-out notice, whose text must contain the count 3 set off
        // by spaces.
        assertEquals( 3, messages.length );
        assertEquals( "ann@example.com", messages[0].getAllRecipients()[0].toString() );
        assertEquals( "ls@example.com", messages[0].getFrom()[0].toString() );
        assertTrue( messages[0].getContent().toString().contains( "http://ls.example.com/rebels/activate/abc" ) );
        assertTrue( messages[0].getContent().toString().contains( "admin@example.com" ) );
        assertEquals( "admin@example.com", messages[1].getAllRecipients()[0].toString() );
        assertEquals( "admin@example.com", messages[2].getAllRecipients()[0].toString() );
        assertTrue( messages[2].getContent().toString().contains( " 3 " ) );
    }

    @Test(expected = MailServiceNotConfiguredException.class)
    public void withoutSmtpHostThereIsNoMailService() throws Exception
    {
        // Passing null leaves smtp.host out entirely, so getService must throw.
        startApp( null );
        MailServiceFactory.getService();
    }

    @Test
    public void seatNotificationsStopAtTheActivationCheck()
    {
        startApp( "127.0.0.1" );
        SeatsExhaustedMailService.sendAllSeatsExhaustedNotification();
        SeatsExhaustedMailService.sendSeatsExhaustedSoonNotification( 2, 5 );

        // This configuration does not set sendEmailWhenSeatsRunningOut, so both notifications are
        // expected to stop before mailing. Nothing reaches GreenMail within 1.5 s, and neither
        // timestamp Setting is written.
        assertFalse( smtpServer.waitForIncomingEmail( 1500, 1 ) );
        assertNull( Setting.getLastNotificationTimestampAllSeatsExhausted() );
        assertNull( Setting.getLastNotificationTimestampSeatsExhaustedSoon() );
    }

    private void startApp( final String smtpHost )
    {
        // Copies the in-memory database settings into a mutable map so the SMTP keys can be added.
        Map<String, String> config = new HashMap<String, String>( inMemoryDatabase() );
        if(smtpHost != null)
            config.put( "smtp.host", smtpHost );
        config.put( "smtp.port", "3025" );
        config.put( "smtp.from", "ls@example.com" );
        app = fakeApplication( config );
        start( app );
    }
}
