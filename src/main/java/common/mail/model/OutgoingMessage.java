package common.mail.model;

import java.util.List;

/**
 * A message to send. Each recipient field holds a single address or is empty (bcc may be null);
 * attachments are file paths and may be null.
 */
public class OutgoingMessage {
  public final String to;
  public final String cc;
  public final String bcc;
  public final String subject;
  public final String text;
  public final List<String> attachments;

  public OutgoingMessage(String to, String cc, String bcc, String subject, String text, List<String> attachments) {
    this.to = to;
    this.cc = cc;
    this.bcc = bcc;
    this.subject = subject;
    this.text = text;
    this.attachments = attachments;
  }
}
