/*
 * Immutable guid-and-name pair identifying a database, written as an update's sourceDb.
 */
package common.base.model;

import common.base.Guid;

public class DbId {
  public final Guid guid;
  public final String name;

  public DbId(Guid guid, String name) {
    this.guid = guid;
    this.name = name;
  }
}
