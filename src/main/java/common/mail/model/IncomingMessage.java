package common.mail.model;

import java.util.Date;

/**
 * A received message as listed in the mail catalog.
 */
public class IncomingMessage {
  public final String from;
  public final String subject;
  public final Date date;
  public final String text;

  public IncomingMessage(String from, String subject, Date date, String text) {
    this.from = from;
    this.subject = subject;
    this.date = date;
    this.text = text;
  }
}
