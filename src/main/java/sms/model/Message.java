/*
 * Immutable SMS message whose phone is normalized when it is built. scheduledOn and withMailing
 * return copies that change one field and keep every other one.
 */
package sms.model;

import base.util.PhoneParser;
import base.util.PhoneParts;

import java.time.LocalDateTime;
import java.util.Optional;

import mailing.model.IntrinsicMessage;

public class Message {

  public final String phone;
  public final String text;
  public final Optional<LocalDateTime> datetime;
  public final int mailingId;
  public final String recipientName;
  public final int customerId;
  public final Optional<IntrinsicMessage> intrinsicMessage;
  
  public final static Message EMPTY=new Message("", "");

  public Message(String phone, String text) {
    this(phone, text, Optional.empty(), 0, "", 0, Optional.empty());
  }

  public Message(String phone, String text, Optional<LocalDateTime> datetime, int mailingId,
      String recipientName, int customerId, Optional<IntrinsicMessage> intrinsicMessage) {
    // The phone is parsed and reduced to its SMS form; input that cannot be parsed becomes an
    // empty string, which isValid then rejects.
    this.phone = PhoneParser.parsePhone(phone).map(PhoneParts::sms).orElse("");
    this.text = text;
    this.datetime = datetime;
    this.mailingId = mailingId;
    this.recipientName = recipientName;
    this.customerId = customerId;
    this.intrinsicMessage = intrinsicMessage;
  }
  
  public static Message empty() {
    return EMPTY;
  }

  public boolean isValid() {
    // Accepts normalized phones of 11 or 12 characters and text longer than five characters, so
    // six characters is the shortest valid text.
    return (phone.length() == 11 || phone.length() == 12) && text.length() > 5;
  }

  public Message scheduledOn(LocalDateTime datetime) {
    return new Message(phone, text, Optional.of(datetime), mailingId, recipientName, customerId,
        intrinsicMessage);
  }

  public Message withMailing(int mailingId) {
    return new Message(phone, text, this.datetime, mailingId, recipientName, customerId,
        intrinsicMessage);
  }

}
