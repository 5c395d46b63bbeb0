/*
 * Caches name-to-id lookups for the objects, fields, hosts and ips tables of the changelog
 * database, all loaded in the constructor over a short-lived connection. Object and field lookups
 * are read-only, and unknown names give 0. Host and ip lookups grow: a missing name is inserted
 * into its table through the caller's connection, and the new id is cached for later calls.
 */
package changelog;

import com.google.common.collect.ImmutableMap;

import common.db.Conn;
import common.db.Databases;
import common.db.schema.DataSchema;

import java.sql.SQLException;
import java.util.Map;

import util.sql.OldSQLSelectBuilder;
import util.sql.SQL;
import util.sql.SqlUpdate;

public class ChangelogIndex {
  
  private ImmutableMap<String, Integer> objectIndex;
  private ImmutableMap<String, Integer> fieldIndex;
  /**
   * These two maps are not wrapped as immutable, because host and ip put new entries into them.
   */
  private Map<String, Integer> hostIndex;
  private Map<String, Integer> ipIndex;
  
  private final DataSchema dataSchema;
  
  public ChangelogIndex(DataSchema dataSchema) throws SQLException {
    this.dataSchema = dataSchema;
    
    Conn conn = Conn.create(Databases.Changelog);
    try {
      objectIndex = ImmutableMap.copyOf(SQL.getStringToInt(createIndexSQL("objects", conn)));
      fieldIndex = ImmutableMap.copyOf(SQL.getStringToInt(createIndexSQL("fields", conn)));
      hostIndex = SQL.getStringToInt(createIndexSQL("hosts", conn));
      ipIndex = SQL.getStringToInt(createIndexSQL("ips", conn));
    } finally {
      // The load connection is closed even if a query fails, and that failure propagates from the
      // constructor.
      Conn.close(conn);
    }
  }
  
  private OldSQLSelectBuilder createIndexSQL(String tableName, Conn conn) {
    OldSQLSelectBuilder select = new OldSQLSelectBuilder(tableName, conn, dataSchema);
    // The ips table is keyed by its ip column; the other three tables are keyed by name.
    select.select("ips".equals(tableName) ? "ip" : "name");
    select.select("id");
    return select;
  }

  public int object(String name) {
    return index(name, objectIndex);
  }
  
  public int field(String name) {
    return index(name, fieldIndex);
  }
  
  public int host(String name, Conn conn) throws SQLException {
    int id = index(name, hostIndex);
    // An id of 0 means the name is not cached. The row is inserted, and its generated id is read
    // back from the same connection, so conn must be the one that ran the insert.
    if (id == 0) {
      SqlUpdate update = new SqlUpdate("hosts", conn);
      update.set("name", name);
      update.insert();
      id = conn.getLastInsertedID("hosts");
      hostIndex.put(name, id);
    }
    return id;
  }
  
  public int ip(String name, Conn conn) throws SQLException {
    int id = index(name, ipIndex);
    if (id == 0) {
      SqlUpdate update = new SqlUpdate("ips", conn);
      update.set("ip", name);
      update.insert();
      id = conn.getLastInsertedID("ips");
      ipIndex.put(name, id);
    }
    return id;
  }
  
  /**
   * Returns 0 for a missing key, and object and field pass that 0 on as the id.
   */
  private int index(String key, Map<String, Integer> index) {
    return (index.containsKey(key) ? index.get(key) : 0);
  }
  
}
