/*
 * Immutable carrier of what sending mail needs: sender address, credentials, server settings,
 * signature and whether to send a copy to the sender.
 */
package common.mail.model;

public class UserOutgoingMailSettings {
  public final String email;
  public final String account;
  public final String password;
  public final MailServerSettings mailServer;
  public final String signature;
  public final boolean copyToMyself;

  /**
   * The server settings come last in the argument list, after signature and copyToMyself, unlike
   * the field order.
   */
  public UserOutgoingMailSettings(String email, String account, String password,
                                  String signature,
                                  boolean copyToMyself,
                                  MailServerSettings mailServer) {
    this.email = email;
    this.account = account;
    this.password = password;
    this.mailServer = mailServer;
    this.signature = signature;
    this.copyToMyself = copyToMyself;
  }
}
