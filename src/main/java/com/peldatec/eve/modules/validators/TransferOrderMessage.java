/*
 * A fixed set of transfer-order rejection reasons, each pairing an HTTP status with a user-facing
 * message. Access failures carry FORBIDDEN and wrong-status failures carry BAD_REQUEST. Callers
 * either throw toException() or read getMessage() for the text alone.
 */
package com.peldatec.eve.modules.validators;

import com.peldatec.common.exceptions.FBRestException;

import org.springframework.http.HttpStatus;

public enum TransferOrderMessage {
  NO_LOCATION_GROUP_ACCESS(HttpStatus.FORBIDDEN,
      "Access denied. User does not have access to the transfer order's location groups."),
  BOTH_MUST_ISSUE(HttpStatus.FORBIDDEN,
      "Access denied. Users with access to both location groups must issue the transfer order instead."),
  ONLY_OWNER_CAN_REQUEST(HttpStatus.FORBIDDEN,
      "Access denied. Only the owner location group can request a transfer order."),
  MUST_BE_ENTERED_TO_REQUEST(HttpStatus.BAD_REQUEST,
      "Transfer order must have a status of Entered to be requested."),
  BOTH_CANNOT_UNREQUEST(HttpStatus.FORBIDDEN,
      "Access denied. Users with access to both location groups cannot unrequest the transfer order."),
  ONLY_OWNER_CAN_UNREQUEST(HttpStatus.FORBIDDEN,
      "Access denied. Only the owner location group can unrequest a transfer order."),
  MUST_BE_REQUEST_TO_UNREQUEST(HttpStatus.BAD_REQUEST,
      "Transfer order must have a status of Request to be unrequested."),
  OWNER_ALONE_CANNOT_ISSUE(HttpStatus.FORBIDDEN,
      "Access denied. The owner location group alone cannot issue a transfer order."),
  /**
   * This is the wider of the two issue-status checks: it accepts Entered or Requested, where the
   * next constant accepts Request alone.
   */
  MUST_BE_ENTERED_OR_REQUEST_TO_ISSUE(HttpStatus.BAD_REQUEST,
      "Transfer order must have a status of Entered or Requested to be issued."),
  MUST_BE_REQUEST_TO_ISSUE(HttpStatus.BAD_REQUEST,
      "Transfer order must have a status of Request to be issued."),
  ONLY_OWNER_CAN_UNISSUE(HttpStatus.FORBIDDEN,
      "Access denied. Only the owner location group can unissue a transfer order."),
  MUST_BE_ISSUED_TO_UNISSUE(HttpStatus.BAD_REQUEST,
      "The Transfer Order status must be Issued in order to be Unissued.");

  /**
   * The status can only be reached through toException, since there is no getter for it.
   */
  private final HttpStatus status;
  private final String message;

  TransferOrderMessage(HttpStatus status, String message) {
    this.status = status;
    this.message = message;
  }

  /**
   * Builds a new exception on each call from this constant's status and message.
   */
  public FBRestException toException() {
    return new FBRestException(status, message);
  }

  /**
   * Returns only the text; the status stays inside toException.
   */
  public String getMessage() {
    return message;
  }
}
