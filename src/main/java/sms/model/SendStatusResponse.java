/*
 * Delivery status reply that pairs a status with a code and an error message, either given
 * directly or derived from the status.
 */
package sms.model;

public class SendStatusResponse {

  public final SendStatus status;
  public final String code;
  public final String errorMessage;

  public SendStatusResponse(SendStatus status, String code) {
    this.status = status;
    this.code = code;
    this.errorMessage = errorByStatus(status);
  }

  private String errorByStatus(SendStatus status) {
    // Only SMSCRejected and Failed yield their localized label as the error; every other status
    // gets an empty message, so toString prints just the status name.
    switch (status) {
      case SMSCRejected:
        return status.label;
      case Failed:
        return status.label;
      default:
        return "";
    }
  }

  public SendStatusResponse(SendStatus status, String code, String errorMessage) {
    this.status = status;
    this.code = code;
    this.errorMessage = errorMessage;
  }

  @Override
  public String toString() {
    return status.name() + (errorMessage.isEmpty() ? "" : ": " + errorMessage);
  }

}
