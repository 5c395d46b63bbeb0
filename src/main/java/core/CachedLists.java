/*
 * Keeps cached lists by name so they can be looked up, tested for, reloaded one at a time or
 * iterated over together.
 */
package core;

import com.google.common.collect.Maps;

import common.db.Conn;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import util.Log;

public class CachedLists implements Iterable<CachedList> {
  private final Map<String, CachedList> lists = Maps.newHashMap();

  public void register(CachedList list, String name) {
    // Registering a name again replaces the earlier list.
    lists.put(name, list);
  }

  protected void reload(String name) {
    try (Conn conn = Conn.create()) {
      reload(name, conn);
    } catch (SQLException ex) {
      Log.write(ex);
    }
  }

  public void reload(String name, Conn c) throws SQLException {
    // For an unregistered name get returns null, so this call throws NullPointerException.
    lists.get(name).reload(c);
  }

  public boolean isCached(String name) {
    return lists.containsKey(name);
  }

  public CachedList<?> get(String name) {
    return lists.get(name);
  }

  @Override
  public Iterator<CachedList> iterator() {
    return lists.values().iterator();
  }
}
