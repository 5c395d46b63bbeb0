/*
 * Channel choice for a mailing: email, SMS, or Any for both. It converts to and from a pair of
 * boolean flags.
 */
package mailing.model;

import common.base.HasId;
import common.base.util.EnumUtils;

import mailing.Dict;

public enum MailingType implements HasId {
  Any(0),
  Email(1),
  Sms(2),
  ;

  public final int id;
  public final String label;

  MailingType(int _id) {
    id = _id;
    label = EnumUtils.getLabel(this, Dict.get());
  }

  @Override
  public int getId() {
    return id;
  }

  public static MailingType getById(int id) {
    // Passes Email, not Any, as the default for unmatched ids.
    return EnumUtils.getById(id, values(), Email);
  }

  public boolean withSms() {
    return this == Any || this == Sms;
  }

  public boolean withEmail() {
    return this == Any || this == Email;
  }

  /**
   * (true,true) gives Any and (false,true) gives Sms. Both (true,false) and (false,false) give
   * Email, so passing no flags still means email.
   */
  public static MailingType get(boolean email, boolean sms) {
    if (email && sms) {
      return Any;
    }
    else if (sms) {
      return Sms;
    }
    else {
      return Email;
    }
  }
}
