/*
 * Sends admin email warnings about seat usage on a shared thread pool, so callers never wait for
 * mail delivery. Each public entry point first checks the configuration flag, and the
 * exhausted-soon warning also checks that the free seat count has hit its threshold; then it
 * queues a Runnable. Each Runnable runs under its own lock and opens an Ebean transaction. It
 * skips sending if its stored last-sent timestamp is recent (14 days for all-exhausted, 30 for
 * exhausted-soon), and on a SUCCESS reply stores a new timestamp that becomes durable only at
 * commit. The shared static helpers map each Setting.Key to its getter and setter.
 */
package com.talnolio.ls.service;

import com.avaje.ebean.Ebean;
import com.talnolio.ls.Configuration;
import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.util.email.IMailService;
import com.talnolio.ls.util.email.MailServiceFactory;
import com.talnolio.ls.util.email.MailServiceNotConfiguredException;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import models.Setting;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeatsExhaustedMailService {

  private static final Logger log = LoggerFactory.getLogger(SeatsExhaustedMailService.class);

  /**
   * Shared by both notification kinds; a cached pool starts a new thread when none is idle, so
   * queued sends only wait on each other through the per-class locks.
   */
  private static ExecutorService executor = Executors.newCachedThreadPool();


  /**
   * Asynchronously notifies the admin that all seats are exhausted.
   */
  public static void sendAllSeatsExhaustedNotification() {
    if (Configuration.isSendEmailWhenSeatsRunningOutEnabled() == false) {
      log.debug("SeatsExhaustedMailService: Config setting 'sendEmailWhenSeatsRunningOut' is disabled");
      return;
    }

    // execute can throw RejectedExecutionException, for example once the pool is shut down; it is
    // logged and that notification is dropped.
    try {
      executor.execute(new SendAllSeatsExhaustedNotification());
    }
    catch (RejectedExecutionException ex) {
      log.error("Error executing sendAllSeatsExhaustedNotification", ex);
    }
  }

  private static final class SendAllSeatsExhaustedNotification implements Runnable {

    /**
     * Static lock for this Runnable class only: two all-exhausted sends never overlap, so the
     * second sees the timestamp the first committed, but they can run alongside exhausted-soon
     * sends, which have their own lock.
     */
    private static final Object sync = new Object();

    @Override
    public void run() {
      synchronized (sync) {
        // The transaction wraps the timestamp check and update; an early return or exception skips
        // the commit, and endTransaction in finally closes it without saving a new timestamp.
        Ebean.beginTransaction();
        try {
          if (wasNotificationSentWithinLastDays(Setting.Key.LAST_NOTIFICATION_TIMESTAMP_ALL_SEATS_EXHAUSTED, 14)) {
            return;
          }

          sendNotificationEmail();

          // Commit runs whatever the mail result was; only a SUCCESS result wrote a new timestamp,
          // so a failed send keeps the old one and the next trigger tries again.
          Ebean.commitTransaction();
        }
        catch (MailServiceNotConfiguredException e) {
          // Logged without a stack trace; nothing is committed.
          log.error("MailServiceNotConfiguredException in SendAllSeatsExhaustedNotification");
        }
        catch (Exception e) {
          log.error("Exception in SendAllSeatsExhaustedNotification", e);
        }
        finally {
          Ebean.endTransaction();
        }
      }
    }

    private void sendNotificationEmail() throws MailServiceNotConfiguredException {
      IMailService mailService = MailServiceFactory.getService();
      String adminEmail = getAdminEmailWhoActivatedLs();
      String result = mailService.sendAllSeatsExhaustedNotification(adminEmail);
      // The mail service reports its outcome as a string, and only exactly SUCCESS counts as sent.
      if ("SUCCESS".equals(result)) {
        updateLastNotificationTimestampForSeatsExhausted(Setting.Key.LAST_NOTIFICATION_TIMESTAMP_ALL_SEATS_EXHAUSTED);
        log.debug("Sent all seats exhausted notification to admin " + adminEmail);
      }
      else {
        log.error("Error sending all seats exhausted notification to LS admin: " + result);
      }
    }
  }


  /**
   * Example: last sent at day 0 with days=14 returns true until day 14 and false from then on. A
   * null timestamp (never sent) returns false, so the first notification goes out.
   */
  private static boolean wasNotificationSentWithinLastDays(Setting.Key lastNotificationTimestampKey, int days) {
    Date lastNotifiedAt = getLastSentDateForSeatsExhaustedNotification(lastNotificationTimestampKey);
    if (log.isDebugEnabled() && lastNotifiedAt != null) {
      String msg = String.format("Last notification (%s) sent at %s",
                                 lastNotificationTimestampKey.toString(), lastNotifiedAt.toString());
      log.debug(msg);
    }
    if (lastNotifiedAt == null) {
      return false;
    }

    return (new Date()).before(DateUtils.addDays(lastNotifiedAt, days));
  }

  /**
   * Returns null when the setting holds no value. Any failure, including an unsupported key, is
   * treated as if a mail was sent just now, so the caller suppresses sending.
   */
  private static Date getLastSentDateForSeatsExhaustedNotification(Setting.Key lastNotificationTimestampKey) {
    Long lastNotificationTimestamp;

    try {
      switch (lastNotificationTimestampKey) {
        case LAST_NOTIFICATION_TIMESTAMP_ALL_SEATS_EXHAUSTED:
          lastNotificationTimestamp = Setting.getLastNotificationTimestampAllSeatsExhausted();
          break;
        case LAST_NOTIFICATION_TIMESTAMP_SEATS_EXHAUSTED_SOON:
          lastNotificationTimestamp = Setting.getLastNotificationTimestampSeatsExhaustedSoon();
          break;
        default:
          throw new IllegalArgumentException(
            "Wrong Setting.Key for last notification timestamp: " + lastNotificationTimestampKey);
      }
    }
    catch (Exception e) {
      log.error("Unable to check last notification timestamp for notify-seats-exhausted", e);
      lastNotificationTimestamp = System.currentTimeMillis();
    }

    return lastNotificationTimestamp != null ? new Date(lastNotificationTimestamp) : null;
  }

  /**
   * The recipient is the email stored with the activation, loaded and validated again on every
   * send.
   */
  private static String getAdminEmailWhoActivatedLs() {
    return ActivationStore.loadAndValidate().getEmail();
  }

  /**
   * Stores the current time in milliseconds under the setting matching the key; any other key
   * throws, and run() logs that exception.
   */
  private static void updateLastNotificationTimestampForSeatsExhausted(Setting.Key lastNotificationTimestampKey) {
    switch (lastNotificationTimestampKey) {
      case LAST_NOTIFICATION_TIMESTAMP_ALL_SEATS_EXHAUSTED:
        Setting.setLastNotificationTimestampAllSeatsExhausted(System.currentTimeMillis());
        break;
      case LAST_NOTIFICATION_TIMESTAMP_SEATS_EXHAUSTED_SOON:
        Setting.setLastNotificationTimestampSeatsExhaustedSoon(System.currentTimeMillis());
        break;
      default:
        throw new IllegalArgumentException(
          "Wrong Setting.Key for last notification timestamp: " + lastNotificationTimestampKey);
    }
  }


  /**
   * Asynchronously notifies the admin when the number of free seats left reaches the warning threshold.
   */
  public static void sendSeatsExhaustedSoonNotification(int freeSeatsCountBeforeAcquiringLease, int totalSeatsCount) {
    if (log.isDebugEnabled()) {
      log.debug("sendSeatsExhaustedSoonNotification: freeSeatsCountBeforeAcquiringLease=" + freeSeatsCountBeforeAcquiringLease
                + ", totalSeatsCount=" + totalSeatsCount);
    }


    if (Configuration.isSendEmailWhenSeatsRunningOutEnabled() == false) {
      log.debug("SeatsExhaustedMailService: Config setting 'sendEmailWhenSeatsRunningOut' is disabled");
      return;
    }

    // The caller passes the count from before the lease was taken, so one is subtracted to get the
    // count after it, clamped at zero. Example: 6 free before gives 5.
    int freeSeats = freeSeatsCountBeforeAcquiringLease - 1; // note the minus 1
    if (freeSeats <= 0) {
      freeSeats = 0;
    }

    if (!areSeatsExhaustedSoon(freeSeats, totalSeatsCount)) {
      return;
    }


    try {
      executor.execute(new SendSeatsExhaustedSoonNotification(freeSeats));
    }
    catch (RejectedExecutionException ex) {
      log.error("Error executing sendAllSeatsExhaustedNotification", ex);
    }
  }

  /**
   * Fires only at the exact threshold, not below it. For 10 or more seats the threshold is the
   * total minus 90% of it, truncated to an int: total 50 gives 50 - 45 = 5 free seats. With fewer
   * than 10 seats it fires at exactly one free seat.
   */
  private static boolean areSeatsExhaustedSoon(int freeSeatsCount, int totalSeatsCount) {
    // notify about exhausted seats if total free count is 10-percent of total seats
    if (totalSeatsCount >= 10) {
      return freeSeatsCount == (totalSeatsCount - (int) (0.9f * totalSeatsCount));
    }
    // notify about exhausted seats if there is single seat left
    else {
      return freeSeatsCount == 1;
    }
  }


  private static final class SendSeatsExhaustedSoonNotification implements Runnable {

    /**
     * Free seat count after the lease, captured when the task is queued and passed into the email.
     */
    private final int freeSeatsCount;

    public SendSeatsExhaustedSoonNotification(int freeSeatsCount) {
      this.freeSeatsCount = freeSeatsCount;
    }

    private static final Object sync = new Object();

    @Override
    public void run() {
      synchronized (sync) {
        Ebean.beginTransaction();
        try {
          // The window here is 30 days, against 14 for the all-exhausted notification.
          if (wasNotificationSentWithinLastDays(Setting.Key.LAST_NOTIFICATION_TIMESTAMP_SEATS_EXHAUSTED_SOON, 30)) {
            return;
          }

          sendNotificationEmail();

          Ebean.commitTransaction();
        }
        catch (MailServiceNotConfiguredException e) {
          log.error("MailServiceNotConfiguredException in SendSeatsExhaustedSoonNotification");
        }
        catch (Exception e) {
          log.error("Exception in SendSeatsExhaustedSoonNotification", e);
        }
        finally {
          Ebean.endTransaction();
        }
      }
    }

    private void sendNotificationEmail() throws MailServiceNotConfiguredException {
      IMailService mailService = MailServiceFactory.getService();
      String adminEmail = getAdminEmailWhoActivatedLs();
      String result = mailService.sendSeatsExhaustedSoonNotification(adminEmail, freeSeatsCount);
      if ("SUCCESS".equals(result)) {
        updateLastNotificationTimestampForSeatsExhausted(Setting.Key.LAST_NOTIFICATION_TIMESTAMP_SEATS_EXHAUSTED_SOON);
        log.debug("Sent seats exhausted soon notification to admin " + adminEmail);
      }
      else {
        log.error("Error sending seats exhausted soon notification to LS admin: " + result);
      }
    }
  }

}
