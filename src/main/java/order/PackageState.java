/*
 * Package states, each stored as a numeric id and shown by its label.
 */
package order;

import common.base.HasId;
import common.base.util.EnumUtils;

public enum PackageState implements HasId {

  Undefined(0),

  Booked(1),

  Confirmed(2),

  /**
   * Declared before id 3, so declaration order and id order differ.
   */
  DocumentsReady(4),

  DocumentsGiven(3),

  ;

  private final int id;
  public final String label;

  PackageState(int id) {
    this.id = id;
    this.label = EnumUtils.getLabel(this);
  }

  @Override
  public int getId() {
    return id;
  }


  @Override
  public String toString() {
    return label;
  }

}
