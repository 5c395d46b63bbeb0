/*
 * Caches database rows in a Glazed Lists EventList and takes the list's write lock for every
 * change. Subclasses supply the query in load(Conn) and decide whether preload fills the list
 * eagerly. reload clears and refills the list, set replaces its contents and invalidate empties
 * it. list(Supplier, Consumer) starts one background load on its first call.
 */
package core;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;

import com.google.common.base.Preconditions;

import common.base.util.Log;
import common.db.Conn;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

public abstract class CachedList<T> {
  private final EventList<T> items = new BasicEventList<>();
  /**
   * Set by the first call to list(Supplier, Consumer) before the background load starts, so later
   * calls skip loading whatever that load's outcome.
   */
  private AtomicBoolean inited = new AtomicBoolean(false);

  protected abstract List<T> load(Conn conn) throws SQLException;

  protected abstract boolean isPreloaded();

  public void preload(Conn conn) throws SQLException {
    // Throws IllegalStateException if anything has already been loaded or set.
    Preconditions.checkState(isEmpty());
    if (isPreloaded()) {
      load(false, conn);
    }
  }

  public void reload(Conn conn) throws SQLException {
    load(true, conn);
  }

  public void set(List<T> list) {
    writeLock();
    try {
      items.clear();
      items.addAll(list);
    } finally {
      writeUnlock();
    }
  }

  public EventList<T> list() {
    Swing.checkEDT();
    return items;
  }

  public EventList<T> list(Supplier<Conn> c, Consumer<List<T>> done) {
    if (!inited.getAndSet(true)) {
      MySwingWorker.exec(() -> load(c.get())).onSuccess(list -> {
        // An empty result leaves the current contents untouched, but done still receives it.
        if (!list.isEmpty()) {
          set(list);
        }
        done.accept(list);
      }).onFailure(Log::write);
    }
    return list();
  }

  public void invalidate() {
    writeLock();
    try {
      items.clear();
    } finally {
      writeUnlock();
    }
  }

  private boolean isEmpty() {
    items.getReadWriteLock().readLock().lock();
    try {
      return items.isEmpty();
    } finally {
      items.getReadWriteLock().readLock().unlock();
    }
  }

  private void writeUnlock() {
    items.getReadWriteLock().writeLock().unlock();
  }

  private void load(boolean clean, Conn c) throws SQLException {
    writeLock();
    try {
      // With clean false, a list that is already filled is left as is, so preload never duplicates
      // items. With clean true the list is cleared first, and it stays empty if load(c) throws.
      if (clean || isEmpty()) {
        if (clean) {
          items.clear();
        }
        List<T> list = load(c);
        items.addAll(list);
      }
    } finally {
      writeUnlock();
    }
  }

  private void writeLock() {
    items.getReadWriteLock().writeLock().lock();
  }
}
