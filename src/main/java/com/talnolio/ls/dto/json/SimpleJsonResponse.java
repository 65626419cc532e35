/*
 * Immutable status-and-message pair returned for seat reservation requests. Instances come only
 * from the static factories, because the constructor is private. Each factory pairs one STATUS_
 * constant with a null message, except the confirmation-mail failure, which carries a text naming
 * the administrator's address.
 */
package com.talnolio.ls.dto.json;

/**
 * The answer to a seat reservation request: a status and, where one is needed, a message.
 */
public class SimpleJsonResponse {
  public static final String STATUS_SUCCESS = "SUCCESS";
  public static final String STATUS_REBEL_CLIENT_PENDING = "REBEL_CLIENT_PENDING";
  public static final String STATUS_SEAT_RESERVED = "SEAT_RESERVED";
  public static final String STATUS_SEAT_RESERVED_LESS_THAN_HOUR_AGO = "SEAT_RESERVED_LESS_THAN_HOUR_AGO";
  public static final String STATUS_SEAT_RESERVED_OFFLINE_LEASE_EXISTS = "SEAT_RESERVED_OFFLINE_LEASE_EXISTS";
  public static final String STATUS_CONFIRMATION_MAIL_FAILED = "CONFIRMATION_MAIL_FAILED";

  private final String status;
  private final String message;

  /**
   * Private so that every instance comes from a factory and carries one of the status constants
   * above.
   */
  private SimpleJsonResponse(String status, String message) {
    this.status = status;
    this.message = message;
  }

  public String getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }

  public static SimpleJsonResponse getSuccessResponse() {
    return new SimpleJsonResponse(STATUS_SUCCESS, null);
  }

  public static SimpleJsonResponse getRebelClientPendingResponse() {
    return new SimpleJsonResponse(STATUS_REBEL_CLIENT_PENDING, null);
  }

  public static SimpleJsonResponse getSeatReservedResponse() {
    return new SimpleJsonResponse(STATUS_SEAT_RESERVED, null);
  }

  public static SimpleJsonResponse getSeatReservedLessThanHourAgoResponse() {
    return new SimpleJsonResponse(STATUS_SEAT_RESERVED_LESS_THAN_HOUR_AGO, null);
  }

  public static SimpleJsonResponse getSeatReservedOfflineLeaseExistsResponse() {
    return new SimpleJsonResponse(STATUS_SEAT_RESERVED_OFFLINE_LEASE_EXISTS, null);
  }

  /**
   * Builds the message by plain concatenation, so the given address ends the sentence as passed,
   * and a null adminEmail appears in it as the text "null".
   */
  public static SimpleJsonResponse getConfirmationMailFailed(String adminEmail) {
    return new SimpleJsonResponse(STATUS_CONFIRMATION_MAIL_FAILED,
                                  "The confirmation email could not be sent. Please contact your administrator at " + adminEmail);
  }
}
