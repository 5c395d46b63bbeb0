/*
 * Delivery statuses with stable numeric ids and localized labels, computed once when the enum is
 * created.
 */
package sms.model;

import common.base.HasId;
import common.base.util.EnumUtils;

import mailing.Dict;

public enum SendStatus implements HasId {
  Delivered(1),
  Failed(2),
  SMSCSubmitted(3),
  SMSCRejected(4),
  Queued(5),
  Pending(6)
  ;

  public final int id;
  public final String label;

  private SendStatus(int id) {
    this.id = id;
    this.label = EnumUtils.getLabel(this, Dict.get());
  }

  @Override
  public int getId() {
    return id;
  }

  public static SendStatus getById(int id) {
    // An unknown id falls back to Pending instead of failing.
    return EnumUtils.getById(id, SendStatus.values(), Pending);
  }

}
