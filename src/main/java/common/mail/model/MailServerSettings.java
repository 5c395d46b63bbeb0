/*
 * Immutable value for one mail server (address, port, SSL flag) that compares field by field
 * through EqChain and turns its own problems into localized error text. checkSettings returns an
 * empty string when the settings are valid, and check() only tests for that empty string.
 */
package common.mail.model;

import common.base.EqChain;
import common.base.Equivalence;
import common.swing.Resources;

import common.base.util.StringUtils;

/**
 Incoming or outcoming server settings
 */
public class MailServerSettings implements Equivalence<MailServerSettings> {
  public final String address;
  public final int port;
  public final boolean ssl;

  public MailServerSettings(String address, int port, boolean ssl) {
    this.address = address;
    this.port = port;
    this.ssl = ssl;
  }

  public boolean isEmpty() {
    return address.isEmpty() || port == 0;
  }

  public String checkSettings() {
    return checkSettings("");
  }

  /**
   * Each problem gets its own prefix. For example, prefix "SMTP" with an empty address and port 0
   * yields "SMTP: " + address error + "\n" + "SMTP: " + port error, with no newline after the port
   * message.
   */
  public String checkSettings(String prefix) {
    StringBuilder sb = new StringBuilder();
    if (StringUtils.isEmpty(address)) {
      addServer(sb, prefix);
      sb.append(getText("error.emptyAddress")).append("\n");
    }
    if (port <= 0) {
      addServer(sb, prefix);
      sb.append(getText("error.wrongPortNumber"));
    }
    return sb.toString();
  }

  private void addServer(StringBuilder sb, String prefix) {
    if (StringUtils.notEmpty(prefix)) {
      sb.append(prefix).append(": ");
    }
  }

  public boolean check() {
    return checkSettings().length() == 0;
  }

  private static String getText(String key) {
    return Resources.getText(key, MailServerSettings.class);
  }

  public boolean equalsTo(MailServerSettings other) {
    return EqChain.start()
        .eq(address, other.address)
        .eq(port, other.port)
        .eq(ssl, other.ssl)
        .result();
  }
}
