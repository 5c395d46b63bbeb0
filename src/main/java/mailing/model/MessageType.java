/*
 * Four message categories, each with an id, a singular label from the enum lookup and a plural
 * label looked up by the given key.
 */
package mailing.model;

import common.base.HasId;
import common.base.util.EnumUtils;

import mailing.Dict;

public enum MessageType implements HasId {
  Reminder(1, "reminders"),
  Notification(2, "notifications"),
  Greeting(3, "greetings"),
  Mailing(4, "mailings")
  ;

  public final int id;
  public final String label;
  public final String pluralLabel;

  MessageType(int _id, String pluralKey) {
    id = _id;
    label = EnumUtils.getLabel(this, Dict.get());
    // Resolved once, when the constant is built, from keys such as "reminders".
    pluralLabel = Dict.$(pluralKey);
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public String toString() {
    return label;
  }

  public static MessageType getById(int id) {
    // Passes Notification as the default for unmatched ids.
    return EnumUtils.getById(id, values(), Notification);
  }
}
