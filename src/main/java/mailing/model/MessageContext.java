/*
 * Says whether a message concerns a customer (id 1) or an order (id 2); getById passes Customer as
 * the default for other ids.
 */
package mailing.model;

import common.base.HasId;
import common.base.util.EnumUtils;

public enum MessageContext implements HasId {
  Customer(1),
  Order(2),
  ;

  public final int id;

  MessageContext(int _id) {
    id = _id;
  }

  @Override
  public int getId() {
    return id;
  }

  public static MessageContext getById(int id) {
    return EnumUtils.getById(id, values(), Customer);
  }
}
