/*
 * Lists the built-in message kinds, each with a numeric id, a MessageType category and a label
 * looked up in the dictionary when the enum loads. Six kinds form the order-related set, and
 * membership in that set decides whether a kind works in the Order or the Customer context. Undef,
 * with id 0, is the fallback kind.
 */
package mailing.model;

import common.base.HasId;
import common.base.util.EnumUtils;

import java.util.EnumSet;

import mailing.Dict;

public enum IntrinsicMessage implements HasId {
  Undef(0, MessageType.Notification),

  TourConfirmation(1, MessageType.Notification),
  PaymentReminder(2, MessageType.Reminder),
  VisaDocsReminder(3, MessageType.Reminder),
  TourDocsReady(4, MessageType.Notification),
  FlightInfo(5, MessageType.Notification),
  WelcomeBack(6, MessageType.Notification),

  HappyBirthday(7, MessageType.Greeting),
  HappyNewYear(8, MessageType.Greeting),
  HappyFebruary23(9, MessageType.Greeting),
  HappyMarch8(10, MessageType.Greeting),
  PassportExpire(11, MessageType.Reminder),
  ManagerCard(12, MessageType.Notification),
  MeetingReminder(13, MessageType.Reminder)
  ;

  public final int id;
  public final MessageType type;
  public final String label;

  /**
   * isOrderMessage() and context() read this set on each call, so its contents decide the context
   * of every kind.
   */
  public static EnumSet<IntrinsicMessage> orderMessageTypes = EnumSet.of(TourConfirmation, PaymentReminder, VisaDocsReminder,
      TourDocsReady, FlightInfo, WelcomeBack);

  IntrinsicMessage(int _id, MessageType _type) {
    id = _id;
    type = _type;
    label = EnumUtils.getLabel(this, Dict.get());
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public String toString() {
    return label;
  }

  public boolean isOrderMessage() {
    return orderMessageTypes.contains(this);
  }

  /**
   * Passes Undef as the default for ids with no matching constant.
   */
  public static IntrinsicMessage getById(int id) {
    return EnumUtils.getById(id, values(), Undef);
  }

  /**
   * Example: PaymentReminder is in orderMessageTypes and gives Order, while HappyBirthday is not
   * and gives Customer.
   */
  public MessageContext context() {
    return isOrderMessage() ? MessageContext.Order : MessageContext.Customer;
  }
}
