/*
 * Immutable record tying a stored id and object name to column attributes; changes always return
 * new instances.
 */
package catalog.model;

import common.base.Equivalence;
import common.swing.component.table.model.ColumnAttrs;

public class CatalogColumnAttrs implements Equivalence<CatalogColumnAttrs> {
  public final int id;
  public final String objectName;
  public final ColumnAttrs columnAttrs;

  public CatalogColumnAttrs(int id, String objectName, ColumnAttrs columnAttrs) {
    this.id = id;
    this.objectName = objectName;
    this.columnAttrs = columnAttrs;
  }

  /**
   * Only the column attributes are compared, so records with different ids or object names can
   * still be equivalent.
   */
  @Override
  public boolean equalsTo(CatalogColumnAttrs a) {
    return columnAttrs.equalsTo(a.columnAttrs);
  }

  public CatalogColumnAttrs with(ColumnAttrs columnAttrs) {
    return new CatalogColumnAttrs(id, objectName, columnAttrs);
  }

  public CatalogColumnAttrs withId(int id) {
    if (id == this.id) {
      return this;
    }
    return new CatalogColumnAttrs(id, objectName, columnAttrs);
  }

  /**
   * Calls mergeFrom on other with the stored attributes and keeps the result, leaving id and
   * object name unchanged.
   */
  public CatalogColumnAttrs completeWith(ColumnAttrs other) {
    return new CatalogColumnAttrs(id, objectName, other.mergeFrom(columnAttrs));
  }
}
