/*
 * Decides whether a client may take or keep the single active seat reservation of its user under
 * an LS_MANAGED license, and answers with a SimpleJsonResponse. prepareAndReserveSeat looks up the
 * user's active reservation and the lease of the client holding it. The holder only refreshes its
 * updatedAt, while another client can take over only on a first reserve request, through
 * doReserveSeat. doReserveSeat refuses while the holder has a current offline lease or reserved
 * less than an hour ago, and may first require email confirmation for NEW or TIMED_OUT clients.
 * Otherwise it revokes the old reservation and saves a new one.
 */
package com.talnolio.ls.util;

import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.dto.json.SimpleJsonResponse;
import com.talnolio.ls.enums.RebelClientState;
import com.talnolio.ls.util.email.MailServiceFactory;
import com.talnolio.ls.util.email.MailServiceNotConfiguredException;

import controllers.routes;

import java.util.Calendar;
import java.util.Date;

import models.AccessToken;
import models.Lease;
import models.RebelClient;
import models.RebelClientConfirmation;
import models.RebelUser;
import models.SeatReservation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.mvc.Http;

public class SeatReservationUtil {
  private static final Logger log = LoggerFactory.getLogger(SeatReservationUtil.class);

  /**
   * Test switches: the first skips the confirmation email step, and the second skips the one-hour
   * takeover rule.
   */
  private static boolean TEST_DISABLE_MAIL_CONFIRMATION = false;
  private static boolean TEST_DISABLE_TIME_VALIDATION = false;


  public static SimpleJsonResponse prepareAndReserveSeat(boolean isFirstReserveReq, AccessToken accessToken, RebelClient rebelClient) {
    // Seat reservation applies only to LS_MANAGED tokens; any other type throws instead of
    // returning a response.
    if (!LicenseType.LS_MANAGED.equals(accessToken.getLicenseType())) {
      throw new RuntimeException("can't reserve a seat for non managed license");
    }
    // A client awaiting email confirmation gets the pending response, and no reservation is
    // touched.
    if (RebelClientState.PENDING.equals(rebelClient.getState())) {
      return SimpleJsonResponse.getRebelClientPendingResponse();
    }
    RebelUser rebelUser = rebelClient.getRebelUser();
    SeatReservation activeSeatReservation = SeatReservation.findActive(rebelUser);

    // The lease belongs to the client holding the seat, not necessarily the requester; with no
    // reservation there is no lease to check.
    Lease activeLease = activeSeatReservation != null ? Lease.findUniqueActiveByRebel(activeSeatReservation.getRebelClient().getId()) : null;

    Calendar now = Calendar.getInstance();
    if (activeSeatReservation != null) {
      // Reloads the reservation so the client id and dates used below are current.
      activeSeatReservation.refresh();

      // The same client already holds the seat: only updatedAt changes and it keeps the seat.
      if (rebelClient.getId().equals(activeSeatReservation.getRebelClient().getId())) {
        activeSeatReservation.setUpdatedAt(new Date());
        activeSeatReservation.save();
        return SimpleJsonResponse.getSuccessResponse();
      }
      if (isFirstReserveReq) {
        return doReserveSeat(accessToken, rebelClient, rebelUser, activeSeatReservation, activeLease, now);
      }
    }
    else if (isFirstReserveReq) {
      return doReserveSeat(accessToken, rebelClient, rebelUser, activeSeatReservation, activeLease, now);
    }
    // Reached on any request that is not a first reserve request and is not from the holder,
    // whether or not anyone holds the seat; both cases get the seat-reserved response.
    return SimpleJsonResponse.getSeatReservedResponse();
  }


  private static SimpleJsonResponse doReserveSeat(AccessToken accessToken, RebelClient rebelClient, RebelUser rebelUser, SeatReservation activeSeatReservation, Lease activeLease, Calendar now) {
    if (isValidLeaseForSeatReservation(activeLease, now)) {
      // Takeover is allowed when nobody holds the seat, when time validation is disabled, or when
      // the current reservation is older than 1000*60*60 = 3,600,000 ms (one hour); otherwise it
      // is refused.
      if (activeSeatReservation == null || TEST_DISABLE_TIME_VALIDATION) {
        // ok - reserve seat
      }
      else if (now.getTimeInMillis() - activeSeatReservation.getReservedAt().getTime() > 1000 * 60 * 60) {
        // ok - reserve seat
      }
      else {
        log.warn("can't reserve seat: the seat was reserved less than a hour ago for user {}", rebelUser.getEmail());
        return SimpleJsonResponse.getSeatReservedLessThanHourAgoResponse();
      }

      RebelClientState state = rebelClient.getState();

      if (activeSeatReservation != null) {
        if (TEST_DISABLE_MAIL_CONFIRMATION) {
          log.warn("Mail confirmation disabled!!!");
        }
        // A NEW or TIMED_OUT client taking another client's seat must confirm by email first: the
        // old reservation stays active and this client becomes PENDING. If the mail fails, its
        // state is left unchanged.
        if ((RebelClientState.NEW.equals(state) || RebelClientState.TIMED_OUT.equals(state)) && !TEST_DISABLE_MAIL_CONFIRMATION) {
          boolean isSent = createAndSendCofirmationEmail(rebelClient);
          if (!isSent) {
            return getMailConfirmationErrorResponse();
          }
          rebelClient.updateState(RebelClientState.PENDING);
          return SimpleJsonResponse.getRebelClientPendingResponse();
        }
        // The old reservation is revoked before the new one is saved, so on this path the user
        // keeps one active reservation.
        activeSeatReservation.revoke(); // revoke current seat
      }

      // reserve new seat
      SeatReservation reservation = new SeatReservation();
      reservation.setRebelClient(rebelClient);
      reservation.setRebelUser(rebelUser);
      reservation.setAccessToken(accessToken);
      reservation.setIsActive(true);
      reservation.setReservedAt(new Date());
      // updatedAt starts equal to reservedAt; later requests from the same client move only
      // updatedAt.
      reservation.setUpdatedAt(reservation.getReservedAt());
      reservation.save();

      return SimpleJsonResponse.getSuccessResponse();
    }
    else {
      log.warn("can't reserve seat: client has offline seat active", rebelUser.getEmail());
      return SimpleJsonResponse.getSeatReservedOfflineLeaseExistsResponse();
    }
  }


  /**
   * @return <code>true</code> if lease is not exists, it's not offline, or offline lease has expired
   */
  private static boolean isValidLeaseForSeatReservation(Lease activeLease, Calendar now) {
    if (activeLease == null) {
      return true;
    }
    else if (activeLease.getOffline() && now.after(activeLease.getValidUntil())) {
      return true;
    }
    else if (activeLease.getOffline()) {
      return false;
    }

    return true;
  }


  private static boolean createAndSendCofirmationEmail(RebelClient rebelClient) {
    // The confirmation row is saved first so its token exists when the emailed link is used; it
    // stays saved even if sending fails.
    RebelClientConfirmation confirmation = new RebelClientConfirmation(rebelClient);
    confirmation.save();

    String firstname = rebelClient.getUsername();
    String userEmail = rebelClient.getRebelUser().getEmail();
    String userGuid = rebelClient.getInstallationGuid();
    String userIP = rebelClient.getIp();

    // The absolute link is built from the current Play request, so this needs an active HTTP
    // context; createTokenUrl then adds the confirmation token.
    String URL = routes.RebelUsers.activateRebelClient("").absoluteURL(Http.Context.current().request());
    String confirmationUrl = MiscUtil.createTokenUrl(URL, confirmation.getConfirmationToken());
    log.debug("sending confirmation email confirmation url: '{}'", confirmationUrl);

    try {
      String result = MailServiceFactory.getService().sendConfirmationMessage(userEmail, firstname, "", userGuid, userIP, confirmationUrl, ActivationStore.loadAndValidate().getEmail());
      // Only a SUCCESS reply counts as sent. A mail service that is not configured also yields
      // false, while other exceptions reach the caller.
      if (!"SUCCESS".equals(result)) {
        return false;
      }
    }
    catch (MailServiceNotConfiguredException e) {
      log.error("Mail service is not configured", e);
      return false;
    }
    return true;
  }

  /**
   * The failure response carries a fixed contact address for the user.
   */
  private static SimpleJsonResponse getMailConfirmationErrorResponse() {
    String adminEmail = "admin@company.example";
    return SimpleJsonResponse.getConfirmationMailFailed(adminEmail);
  }
}
