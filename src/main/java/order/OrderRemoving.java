/*
 * Deletes a set of orders together with their sub-objects and every record found to refer to them,
 * in one transaction on a Swing background worker. confirmAndRun asks the user and then starts the
 * worker, whose doInBackground calls remove. remove first loads the ids of the order's
 * sub-objects, then uses the RefFinder link map and findReferences to collect referring ids per
 * schema. It then batch-deletes every collected id schema by schema and commits. The order schema
 * and the order ids given to the constructor are shared by all of these steps.
 */
package order;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import common.db.Conn;
import common.db.SqlSelect;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;
import common.swing.util.MySwingWorker;
import common.swing.window.Dialogs;

import core.dependency.RefFinder;

import filter.model.ComplexFilter;
import filter.model.OldFilter;
import filter.model.ValueFilter;

import java.awt.Component;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import util.sql.OldSQLSelectBuilder;
import util.sql.SQL;
import util.sql.SqlUpdate;

public class OrderRemoving extends MySwingWorker<Integer> {

  private final Collection<Integer> orderIds;
  private final ObjectSchema orderSchema;


  public OrderRemoving(Collection<Integer> orderIds) {
    this.orderIds = orderIds;
    orderSchema = DataSchema.get("traveler_order");
  }



  /**
   * The question shows how many ids were passed in, and execute runs only if the user picks the
   * remove button; cancelling leaves the database untouched.
   */
  public void confirmAndRun(Component parent) {
    int cnt = orderIds.size();
    if (Dialogs.ask(Dict.$("msg.willBeRemovedOrders", cnt) + " " + Dict.$("msg.orderRemovingInfo"),
        Dict.$("remove"), Dict.$("cancel"), parent)) {
      execute();
    }
  }



  @Override
  protected Integer doInBackground() throws Exception {
    return remove();
  }



  /** Returns count of removed orders */
  private int remove() throws SQLException {
    // Auto-commit is switched off by begin and put back in finally, so the connection is returned
    // in its usual mode whether or not the deletes succeed.
    Conn conn = Conn.create();
    try {
      conn.begin();
      // Sub-object ids are loaded before anything is deleted, while their reference field still
      // points at the orders.
      Multimap<ObjectSchema, Integer> determ = loadSubobjectIds(conn);
      Map<ObjectSchema, Map<ObjectSchema, Map<String, Integer>>> refs = new RefFinder(orderSchema).findRefs();
      Multimap<ObjectSchema, Integer> ids = HashMultimap.create();
      ids.putAll(findReferences(orderSchema, orderIds, refs, conn));
      for (ObjectSchema determSchema: determ.keySet()) {
        Collection<Integer> determIds = determ.get(determSchema);
        ids.putAll(findReferences(determSchema, determIds, refs, conn));
        // Dropping this schema's entries and re-adding the loaded ids makes the set for a
        // sub-object schema exactly its own loaded ids, even if some of them were also collected
        // as referrers earlier.
        ids.removeAll(determSchema);
        ids.putAll(determSchema, determIds);
      }
      // The same replacement for orders: whatever was collected under the order schema, only the
      // requested order ids remain.
      ids.removeAll(orderSchema);
      ids.putAll(orderSchema, orderIds);
      // delete
      for (ObjectSchema objectSchema: ids.keySet()) {
        Collection<Integer> objectIds = ids.get(objectSchema);
        // One batched delete per schema, with one "id" condition per batch entry, and the
        // changelog switched off for these statements.
        SqlUpdate delete = new SqlUpdate(objectSchema.getName(), conn).disableChangelog();
        for (int id: objectIds) {
          delete.condition("id", id);
          delete.addBatch();
        }
        delete.delete();
      }
      conn.commit();
      // The result counts distinct ids, because HashMultimap drops duplicates; for order ids 5, 5,
      // 7 it returns 2.
      return ids.get(orderSchema).size();
    } catch (SQLException ex) {
      // On any SQL failure the whole removal is undone, and the exception is rethrown so the
      // worker reports it.
      conn.rollback();
      throw ex;
    } finally {
      conn.restoreAutoCommit();
      Conn.close(conn);
    }
  }



  /** Returns a map of object schemas and theirs ids associated with orders */
  private Multimap<ObjectSchema, Integer> loadSubobjectIds(Conn conn) throws SQLException {
    // For each sub-object schema, selects the ids of rows whose field that refers to the order
    // schema holds one of the order ids.
    Multimap<ObjectSchema, Integer> result = ArrayListMultimap.create();
    for (ObjectSchema schema: orderSchema.getSubObjects()) {
      String refName = schema.getFieldReferring(orderSchema.getName());
      SqlSelect sql = new SqlSelect(schema.getName(), conn);
      sql.select("id");
      sql.condition(refName, orderIds);
      result.putAll(schema, sql.getIntList("id"));
    }
    return result;
  }



  /** Finds ids of objects referring to the given object ids */
  private Multimap<ObjectSchema, Integer> findReferences(
      ObjectSchema objectSchema,
      Collection<Integer> objectIds,
      Map<ObjectSchema, Map<ObjectSchema, Map<String, Integer>>> refs, Conn conn) throws SQLException {
    Multimap<ObjectSchema, Integer> result = HashMultimap.create();
    // With no ids the method returns at once, so no query is built with an empty value list.
    if (objectIds.isEmpty()) {
      return result;
    }
    // refs maps each target schema to the schemas that link to it, and each of those to its link
    // paths; each path maps to a link type, where -1 means no selector check is added.
    Map<ObjectSchema, Map<String, Integer>> anotherRefs = refs.get(objectSchema);
    Map<String, ObjectSchema> pathObjects = Maps.newHashMap();
    for (Map.Entry<ObjectSchema, Map<String, Integer>> e: anotherRefs.entrySet()) {
      ObjectSchema anotherObject = e.getKey();
      Map<String, Integer> anotherPaths = e.getValue();
      // Referring schemas with no link paths or with no "id" field are skipped, since only ids are
      // collected.
      if (anotherPaths.size() > 0 && anotherObject.hasField("id")) {
        OldSQLSelectBuilder builder = new OldSQLSelectBuilder(anotherObject, conn);
        builder.distinct();
        builder.select("id");
        ComplexFilter f = new ComplexFilter();
        f.setWeak(true);
        for (String linkPath: anotherPaths.keySet()) {
          // Each path becomes one condition: the path value is among the target ids, and when the
          // link type is not -1 the selector at that path must also equal the link type.
          OldFilter control = new ValueFilter(linkPath, objectIds);
          int anotherLinkType = anotherPaths.get(linkPath);
          if (anotherLinkType != -1) {
            String selectorPath = getSelectorPath(anotherObject, linkPath);
            builder.select(selectorPath);
            control = new ComplexFilter(ComplexFilter.Logic.AND, control);
            ((ComplexFilter) control).add(new ValueFilter(selectorPath, anotherLinkType));
          }
          if (PathUtils.isSingleNode(linkPath)) {
            pathObjects.put(linkPath, anotherObject);
          } else {
            pathObjects.put(linkPath, PathUtils.lastButOneObject(anotherObject, linkPath));
            // For a multi-node path, the id of the object that holds the last node is selected as
            // well.
            builder.select(PathUtils.subpathWithoutLast(linkPath)+".id");
          }
          f.add(control);
        }
        builder.filter(f);
        result.putAll(anotherObject, SQL.getInts(builder));
      }
    }
    return result;
  }



  /** Builds the path to the selector of the last node of the link path */
  private String getSelectorPath(ObjectSchema anotherObject, String linkPath) {
    // The selector name of the last node's field is appended to the path prefix, with a dot only
    // when the prefix is non-empty; for a single-node path the result is just the selector name.
    StringBuilder result = new StringBuilder();
    result.append(PathUtils.subpathWithoutLast(linkPath));
    if (result.length() > 0) {
      result.append(".");
    }
    result.append(anotherObject.getFieldByPathIncludingSubs(linkPath).getSelector());
    return result.toString();
  }

}
