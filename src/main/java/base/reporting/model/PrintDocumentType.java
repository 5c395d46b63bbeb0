/*
 * Printable document kinds with their stored numeric ids; getById maps an id back to a constant,
 * using Orders as the fallback, and toString returns the dictionary label.
 */
package base.reporting.model;

import base.Dict;

import common.base.HasId;
import common.base.util.EnumUtils;

public enum PrintDocumentType implements HasId {
  Orders(1),
  Contracts(2),
  Invoices(3),
  Pko(4),
  Rko(5),
  Reports(6);

  public final int id;
  public final String label;

  PrintDocumentType(int id) {
    this.id = id;
    this.label = EnumUtils.getLabel(this, Dict.get());
  }

  public static PrintDocumentType getById(int id) {
    return EnumUtils.getById(id, values(), PrintDocumentType.Orders);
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
