/*
 * Finds, on a background thread, the records that refer to given records of a main object or to
 * their subobject rows. doInBackground loads the subobject row ids, gets the reference-path map
 * from RefFinder, sums the progress total, then queries each referring top object once per source
 * object and gathers the results in a ReferenceHolder; the main records themselves are removed at
 * the end. If gatherDirectRefs was called before execution, each match also records the parent
 * record and field that hold the reference. setParent shows a wait cursor that done restores, and
 * done opens the preview form only for a non-empty, uncancelled result.
 */
package core.dependency;

import beans.progress.old.OldProgressManager;

import com.google.common.collect.Maps;

import common.db.Conn;
import common.db.SqlSelect;
import common.db.impl.ResultSet;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;
import common.swing.Resources;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.forms.AbstractForm;

import filter.model.ComplexFilter;
import filter.model.OldFilter;
import filter.model.ValueFilter;

import forms.FormContext;
import forms.FormManager;
import forms.FormMode;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;

import org.apache.log4j.Logger;

import util.Log;
import util.sql.OldSQLSelectBuilder;
import util.sql.SQL;

public class DependencyFinder extends MySwingWorker<ReferenceHolder> {

   private static final Logger log = Logger.getLogger (DependencyFinder.class);

   private ObjectSchema mainObject;
   private Collection<Integer> mainIds;
   /**
    * Subobject schema mapped to the ids of its rows that belong to the main records; filled at the
    * start of doInBackground.
    */
   private Map<ObjectSchema,Collection<Integer>> subobjectIds;
   /**
    * Built by RefFinder: source object, then referring top object, then path mapped to an array
    * index, or -1 for a single-reference field.
    */
   private Map<ObjectSchema, Map<ObjectSchema, Map<String, Integer>>> refMap;
   private Conn conn;

   /**
    * progress counts the referring objects handled across all source objects, and progressMax is
    * their total.
    */
   private int progress = 0;
   private int progressMax = 0;
   /**
    * Read by findReferences on the worker thread, so it has to be set before execution.
    */
   private boolean gatherDirectRefs;

   private AbstractForm parent;
   private Action runAction;

   public DependencyFinder (String mainObject, Collection<Integer> mainIds, Conn conn) {
      // no run action: the preview only shows the references
      this (DataSchema.get (mainObject), mainIds, conn, null);
   }

   public DependencyFinder (ObjectSchema mainObject, Collection<Integer> mainIds, Conn conn, Action runAction) {
      this.mainObject = mainObject;
      this.mainIds = mainIds;
      this.conn = conn;
      this.runAction = runAction;
   }

   @Override
   public ReferenceHolder doInBackground() throws Exception {
      ReferenceHolder result = new ReferenceHolder();
      this.subobjectIds = loadSubobjectIds();
      this.refMap = new RefFinder (mainObject).findRefs();
      // Sums the referring objects of every source: a main object referred to by 3 top objects and
      // a subobject referred to by 2 give 5.
      calcProgressMax();
      findReferences (mainObject, mainIds, result);
      for (ObjectSchema subobject : subobjectIds.keySet()) {
         findReferences (subobject, subobjectIds.get (subobject), result);
      }
      // Drops the searched main records from the result, so they are not listed as referring to
      // themselves.
      removeSelfReferences (result);
      setProgress (100);
      return result;
   }

   public void calcProgressMax() {
      for (ObjectSchema schema : refMap.keySet()) {
         progressMax += refMap.get (schema).size();
      }
   }

   private Map<ObjectSchema,Collection<Integer>> loadSubobjectIds() throws SQLException {
      Map<ObjectSchema,Collection<Integer>> result = Maps.newHashMap();
      for (ObjectSchema subobjectSchema : mainObject.getSubObjects()) {
         SqlSelect sql = new SqlSelect (subobjectSchema.getName(), conn);
         sql.select ("id");
         // Selects the subobject rows whose field pointing to the main object holds one of the
         // main ids.
         sql.condition (subobjectSchema.getFieldReferring (mainObject.getName()), mainIds);
         result.put (subobjectSchema, sql.getIntList ("id"));
      }
      return result;
   }

   private void removeSelfReferences (ReferenceHolder refs) {
      refs.remove (mainObject, mainIds);
   }

   public void gatherDirectRefs() {
      this.gatherDirectRefs = true;
   }

   /**
    * Pairs a path's selector column with the array index the reference must be in.
    */
   private class OffsetValue {
      public final String selectorPath;
      public final int    offset;

      public OffsetValue (String selectorPath, int offset) {
         this.selectorPath = selectorPath;
         this.offset = offset;
      }
   }

   /**
    * Runs one DISTINCT query per referring top object. Its filter combines one condition per path:
    * the path value is in objectIds, and for array paths the selector also equals the index.
    * Matching ids, or with direct gathering the per-field references, go into result.
    */
   private void findReferences (ObjectSchema object, Collection<Integer> objectIds, ReferenceHolder result) throws SQLException {
      // With no ids nothing is queried, and progress is not advanced for this source's referring
      // objects.
      if (objectIds.isEmpty()) return;
      Map<ObjectSchema, Map<String, Integer>> refs = refMap.get (object);
      Map<String, OffsetValue> pathOffset = Maps.newHashMap();
      Map<String, ObjectSchema> pathParent = Maps.newHashMap();
      Set<Integer> oIds = new HashSet<>(objectIds);
      for (Map.Entry<ObjectSchema, Map<String, Integer>> entry : refs.entrySet()) {
         // Cancellation is checked once per referring object; whatever was gathered so far stays
         // in result.
         if (isCancelled()) break;
         progress++;
         ObjectSchema referringObject = entry.getKey();
         Map<String, Integer> paths = entry.getValue();
         pathOffset.clear();
         // A referring object with no id field is not queried but is still counted in progress.
         if (paths.size() > 0 && referringObject.hasField ("id")) {
            OldSQLSelectBuilder sql = new OldSQLSelectBuilder (referringObject, conn);
            sql.distinct();
            sql.select ("id");
            if (gatherDirectRefs) {
               sql.select (paths.keySet());
            }
            ComplexFilter referringFilter = new ComplexFilter();
            referringFilter.setWeak (true);
            for (String path : paths.keySet()) {
               OldFilter filter = new ValueFilter (path, objectIds);
               int offset = paths.get (path);
               // An index of -1 marks a single-reference field. An index of 2 also selects the
               // selector column and requires it to equal 2, so only references in that slot
               // match.
               if (offset != -1) {
                  String selector = getSelectorPath (referringObject, path);
                  sql.select (selector);
                  pathOffset.put (path, new OffsetValue (selector, offset));
                  filter = new ComplexFilter (ComplexFilter.Logic.AND, filter);
                  ((ComplexFilter) filter).add (new ValueFilter (selector, offset));
               }
               // For a one-node path the top object is the parent and the row id is the parent id.
               // For a longer path the parent is the last-but-one object, and its id column is
               // selected so the parent id can be read: a path "items.product" also selects
               // "items.id".
               if (PathUtils.isSingleNode (path)) {
                  pathParent.put (path, referringObject);
               } else {
                  // path is referenced from a subtable and joinable
                  pathParent.put (path, PathUtils.lastButOneObject (referringObject, path));
                  sql.select (PathUtils.subpathWithoutLast (path) + ".id");
               }
               referringFilter.add (filter);
            }
            sql.filter (referringFilter);
            try {
               if (gatherDirectRefs) {
                  ResultSet rs = new ResultSet (sql);
                  while (rs.next()) {
                     result.addTop (referringObject, rs.getInt ("id"));
                     for (String path : paths.keySet()) {
                        // A row matched through another path is skipped for this array path when
                        // its index column differs from the expected one.
                        if (pathOffset.containsKey (path)) {
                           OffsetValue offsetValue = pathOffset.get (path);
                           if (rs.getInt (offsetValue.selectorPath) != offsetValue.offset) {
                              continue;
                           }
                        }
                        int refId = rs.getInt (path);
                        // The row may have matched through another path, so only references to the
                        // source ids are recorded.
                        if (oIds.contains (refId)) {
                           ObjectSchema parentSchema = pathParent.get (path);
                           String field = PathUtils.lastNode (path);
                           int parentId;
                           if (PathUtils.isMultiNode (path)) {
                              parentId = rs.getInt (PathUtils.subpathWithoutLast (path) + ".id");
                           } else {
                              parentId = rs.getInt ("id");
                           }
                           result.addDirect (parentSchema, parentId, field, refId);
                        }
                     }
                  }
               } else {
                  result.addTop (referringObject, SQL.getInts (sql));
               }
            } catch (SQLException e) {
               // The error is logged with the statement and rethrown, which ends the worker; done
               // then gets the exception and opens nothing.
               Log.handleException (log, e, sql.getStatement(), Resources.getText ("error.dependencyAnalysis", DependencyFinder.class));
               throw e;
            }
         }
         // Reports a percentage of the total: 3 of 5 referring objects handled gives the share
         // that OldProgressManager.percent computes.
         setProgress (OldProgressManager.percent (progress, progressMax));
      }
   }

   /**
    * Joins the path without its last node, a dot when that prefix is not empty, and the field's
    * selector: a path "items.x" gives "items." followed by the selector of x.
    */
   private String getSelectorPath (ObjectSchema schema, String path) {
      StringBuilder sb = new StringBuilder();
      sb.append (PathUtils.subpathWithoutLast (path));
      if (sb.length() > 0) {
         sb.append (".");
      }
      sb.append (schema.getFieldByPathIncludingSubs (path).getSelector());
      return sb.toString();
   }

   public void setParent (AbstractForm parent) {
      this.parent = parent;
      if (parent != null) {
         Swing.showWaitCursor (parent.getComponent());
      }
   }

   @Override
   protected void done (ReferenceHolder result, Exception e) {
      if (parent != null) {
         Swing.showDefaultCursor (parent.getComponent());
      }
      // A cancelled run, a run that failed, or an empty result opens no preview.
      if (isCancelled()) return;
      if (e == null) {
         if (result.notEmpty()) {
            showPreview (result);
         }
      }
   }

   private void showPreview (ReferenceHolder preview) {
      // The "run-action" and "preview" keys match the ones CatalogPreviewForm.createForm takes,
      // and the run action may be null.
      FormContext context = new FormContext (parent, conn);
      context.setParam ("run-action", runAction);
      context.setParam ("preview", preview);
      FormManager.self.openForm ("catalog_preview", FormMode.FORM, 0, context);
   }

   public static final String RUN_ACTION = "run-action";
}
