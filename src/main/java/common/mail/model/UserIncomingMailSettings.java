/*
 * Immutable carrier of the address, account, password and incoming server settings needed to read
 * one user's mail; it only holds values.
 */
package common.mail.model;

/**
 User settings for incoming mail server
 */
public class UserIncomingMailSettings {
  public final String email;
  public final String account;
  public final String password;
  public final MailServerSettings incomingServerSettings;

  public UserIncomingMailSettings(String email, String account, String password, MailServerSettings incomingServerSettings) {
    this.email = email;
    this.account = account;
    this.password = password;
    this.incomingServerSettings = incomingServerSettings;
  }
}
