/*
 * The two states of a mailing list, each with a stored numeric id and a dictionary label that
 * toString() returns.
 */
package mailing.model;

import common.base.HasId;
import common.base.util.EnumUtils;

import mailing.Dict;

public enum MailingListState implements HasId {
  Active(0),
  Archived(1),
  ;

  public final int id;
  public final String label;

  MailingListState(int _id) {
    id = _id;
    label = EnumUtils.getLabel(this, Dict.get());
  }

  @Override
  public int getId() {
    return id;
  }

  /**
   * Passes Active as the default for ids with no matching state.
   */
  public static MailingListState get(int id) {
    return EnumUtils.getById(id, values(), Active);
  }

  @Override
  public String toString() {
    return label;
  }
}
