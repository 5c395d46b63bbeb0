/*
 * Loads one object type's records from the database into a read-only table and lets the displayed
 * rows be narrowed by case-insensitive prefix patterns. load runs the query from getSQL: visible
 * fields not excluded by the view manager, plus id, polymorphic type selectors, loading-handler
 * extra paths and required paths, filtered and ordered. Each result becomes a CatalogRow, built
 * either by the row constructor or from field display values. Two index-aligned pairs of lists
 * hold the full loaded rows and ids and the currently displayed ones. Setters take effect on the
 * next load.
 */
package catalog.model;

import beans.tf.Table;
import beans.tf.TableViewManager;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import common.db.Conn;
import common.db.SimpleResultSet;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;

import filter.model.ObjectFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import common.base.util.StringUtils;
import util.sql.OldSQLSelectBuilder;

import view.schema.FieldView;
import view.schema.ObjectView;

public class OldCatalogTableModel extends Table {

  private ObjectFilter filters;

  // Contains the real ids of the rows we are displaying (rather that just the row indices)
  protected List<Integer> ids = new ArrayList<Integer>();
  
  /**
   * Maps each id to its position in ids; it is rebuilt only by load, so after a pattern selection
   * it still holds positions in the loaded list.
   */
  protected Map<Integer, Integer> idToRow = new HashMap<Integer, Integer>();

  /**
   * Full ids of the last load; ids points either to this same list or to a filtered subset.
   */
  protected List<Integer> loadedIDs = new ArrayList<Integer>();

  /**
   * Displayed rows, index-aligned with ids.
   */
  protected List<CatalogRow> rows = Lists.newArrayList();

  protected List<CatalogRow> loadedRows = Lists.newArrayList();

  /**
   * Column numbers count only fields not excluded by the view manager, in table field order;
   * entries are overwritten but never removed between loads.
   */
  protected Map<String, Integer> fieldToColumn = new HashMap<String, Integer>();
  protected Map<Integer, String> columnToField = new HashMap<Integer, String>();

  private Logger log = Logger.getLogger(OldCatalogTableModel.class);

  /**
   * When set, load hands it each result map instead of building per-field display values.
   */
  protected RowConstructor rowConstructor = null;

  private TableViewManager viewManager;

  private LoadingHandler loadingHandler;

  /**
   * Extra paths fetched for every row and kept on the row by path rather than as columns; null
   * until the first addRequiredPath.
   */
  private Set<String> requiredPaths;

  public OldCatalogTableModel(ObjectSchema schema, ObjectFilter filters) {
    super(schema);
    this.filters = filters;
  }

  public OldCatalogTableModel(ObjectSchema schema, ObjectView view, ObjectFilter filters) {
    super(schema, view);
    this.filters = filters;
  }

  public OldCatalogTableModel(String schemaName, ObjectFilter filter) {
    this(DataSchema.get(schemaName), filter);
  }

  public void setRowConstructor(RowConstructor rowConstructor) {
    this.rowConstructor = rowConstructor;
  }

  public int size() {
    return rows.size();
  }

  public int getColumnCount() {
    // Counts every table field, including any the view manager keeps out of loaded rows.
    return objectView.getFieldsInTable().size();
  }

  public void load(Conn conn) {
    // The loaded lists are cleared in place; when no pattern selection is active, they are also
    // the displayed lists.
    ids.clear();
    loadedIDs.clear();
    loadedRows.clear();

    SimpleResultSet rs = new SimpleResultSet(getSQL(conn), log);
    Map<String, Object> values = new HashMap<String, Object>();
    int colCount = objectView.getFieldsInTable().size();

    // Numbers the non-excluded fields consecutively, e.g. fields A, B (excluded) and C get columns
    // 0 and 1, and caches each field's destination schema for the polymorphism check.
    int columnSpace = 0;
    Map<FieldView, FieldSchema> fieldViewToRefField = new HashMap<FieldView, FieldSchema>();
    for (FieldView fieldView : objectView.getFieldsInTable()) {
      if (viewManager != null && !viewManager.notExcluded(fieldView.getName())) {
        continue;
      }

      FieldSchema refField = fieldView.getDestinationFieldSchema();

      if (refField != null) {
        fieldViewToRefField.put(fieldView, refField);
      }

      fieldToColumn.put(fieldView.getName(), columnSpace);
      columnToField.put(columnSpace, fieldView.getName());
      columnSpace++;
    }

    while (rs.next()) {
      CatalogRow row = new CatalogRow(colCount);
      values.clear();

      for (int col = 1; col <= rs.getColumnCount(); col++) {
        values.put(rs.getPath(col), rs.getObject(col));
      }

      // The cast needs the id column to be an Integer; if no id was selected, null is added, which
      // getID reports as 0.
      loadedIDs.add((Integer) values.get("id"));

      if (requiredPaths != null) {
        for (String requiredPath : requiredPaths) {
          // Read from the result by path and stored on the row for getPathValue, apart from the
          // column values.
          row.setPathValue(requiredPath, rs.getObject(requiredPath));
        }
      }

      if (rowConstructor != null) {
        rowConstructor.loadRow(row, objectView, values);
      } else {
        for (FieldView fieldView : objectView.getFieldsInTable()) {
          if (viewManager == null || viewManager.notExcluded(fieldView.getName())) {
            // Check for polymorphic types
            FieldSchema refField = fieldViewToRefField.get(fieldView);
            int refTypeID = 0;
            if (refField != null) {
              // A reference with more than one target type: its selector column, selected in
              // getSQL, holds the type id passed to getDisplayValue; in all other cases 0 is
              // passed.
              if (refField.isReference() && refField.getRefCount() > 1) {
                Object oid = values.get(refField.getSelector());
                if (oid instanceof Integer) {
                  refTypeID = (Integer) oid;
                }
              }
            }
            Object val = fieldView.getDisplayValue(values, null, refTypeID);

            // The handler may replace the display value, using the extra paths it asked getSQL to
            // select.
            if (loadingHandler != null) {
              val = loadingHandler.getValue(fieldView, values, val);
            }

            // Appended in the same order as the column numbering above, so position i matches the
            // column in fieldToColumn.
            row.add(val);
          }
        }
      }
      loadedRows.add(row);
    }

    // The new result replaces both the loaded and the displayed sets, dropping any pattern
    // selection.
    rows = loadedRows;
    ids = loadedIDs;
    indexID();

    rs.close();
  }
  
  /**
   * For duplicate ids, the last row position wins.
   */
  private void indexID() {
    idToRow.clear();
    for (int i = 0; i < ids.size(); i++) {
      idToRow.put(ids.get(i), i);
    }
  }

  public OldSQLSelectBuilder getSQL(Conn conn) {
    OldSQLSelectBuilder builder = new OldSQLSelectBuilder(objectSchema, conn);
    builder.distinct();

    // Add ID to query if it isn't in the select paths and it exists in the
    // schema.
    if (!(objectView.hasFieldByPath("id") && objectView.getField("id").isVisibleInTable())
        && objectSchema.hasFieldByPath("id")) {
      // Makes values.get("id") readable in load even when id is not a visible table field.
      builder.select("id");
    }

    for (FieldView fieldView : objectView.getFieldsInTable()) {
      if (viewManager != null && !viewManager.notExcluded(fieldView.getName())) {
        continue;
      }

      if (fieldView.getDisplayPaths().size() > 0) {
        builder.select(fieldView.getDisplayPaths());
      }
    }

    // Add paths to allow polymorphic types
    for (FieldSchema refField : objectSchema.getRefFieldsExcludingToParent()) {
      // Selectors are fetched for every multi-target reference of the schema, not only the shown
      // ones; a null or empty selector is skipped.
      if (refField.getRefCount() > 1) {
        if (refField.getSelector() != null && !refField.getSelector().equals("")) {
          builder.select(refField.getSelector());
        }
      }
    }

    if (loadingHandler != null) {
      builder.select(loadingHandler.getExtraPaths());
    }
    
    if (requiredPaths != null) {
      builder.select(requiredPaths);
    }

    // Cleared filters add no restriction.
    if (filters != null && !filters.areClear()) {
      builder.setFilters(filters);
    }

    builder.orderBy(objectView.getOrderByPaths());
    builder.orderByDesc(objectView.getOrderByDescPaths());

    return builder;
  }

  public Object getValueAt(int rowIndex, int colIndex) {
    return rows.get(rowIndex).getValue(colIndex);
  }

  public void setValueAt(Object value, int rowIndex, int colIndex) {
    rows.get(rowIndex).setValue(colIndex, value);
  }

  public int getID(int rowIndex) {
    // Returns 0 for an empty table, a schema without id, or a null id; otherwise the id at that
    // displayed position.
    if (size() != 0 && objectSchema.hasFieldByPath("id")) {
      Integer i = ids.get(rowIndex);
      return i == null ? 0 : i;
    }

    return 0;
  }

  public boolean isCellEditable(int rowIndex, int colIndex) {
    return false;
  }

  /*
   * Selects the rows whose column values start with the given patterns
   * (case-insensitive, all non-empty patterns must match). NOTE: the displayed
   * rows and ids are replaced by the matches, so the previous selection is lost.
   * 
   * boolean loaded indicates if we wish to use the entire loaded data set or
   * just that pertaining to the current view.
   */
  public int selectRowsMatchingPattern(Map<Integer, String> patterns, boolean loaded) {

    // 0 when the displayed set is replaced (restored or narrowed). -1 when it is left as is: all
    // patterns are empty and the loaded set is already shown, or no row matches.
    int matchedRow = -1;

    if (allPatternsAreEmpty(patterns)) {
      // Reference check; an active selection is dropped by pointing back at the loaded lists.
      if (rows != loadedRows) {
        rows = loadedRows;
        ids = loadedIDs;

        matchedRow = 0;
      } 
    } else {
      // TODO: Naive implementation - there are probably faster ways to do
      // this!
      List<CatalogRow> matchedRows = Lists.newArrayList();
      List<Integer> matchedIDs = new ArrayList<Integer>();
      // Advanced in step with the row list it is aligned with; with loaded false, the search
      // narrows the current selection further.
      Iterator<Integer> idIterator = (loaded ? loadedIDs : ids).iterator();
      
      nextRow: for (CatalogRow row : (loaded ? loadedRows : rows)) {
        boolean matchAllColumns = true;
        Integer id = idIterator.next();
        
        nextPattern: for (Integer colIndex : patterns.keySet()) {
          String pattern = patterns.get(colIndex);

          // Ignore empty patterns
          if (!StringUtils.notEmpty(pattern)) {
            continue nextPattern;
          }
          
          if (row.getValue(colIndex) != null) {
            // Prefix test on lower-cased text, e.g. pattern "ab" matches "Abc" but not "xab"; a
            // null cell fails the row.
            matchAllColumns = matchAllColumns && row.getValue(colIndex).toString().toLowerCase().startsWith(pattern.toLowerCase());
          } else {
            matchAllColumns = false;
          }
          
          // If not matching break out as we do not match everything
          if (!matchAllColumns) {
            break nextPattern;
          }
        }

        if (matchAllColumns) {
          matchedRows.add(row);
          matchedIDs.add(id);
        }
      }
      // With no matches, the previous display is kept.
      if (matchedRows.size() > 0) {
        rows = matchedRows;
        ids = matchedIDs;
        
        matchedRow = 0;
      }
    }

    return matchedRow;
  }

  /*
   * Utility method returning true if none of the patterns in the map is
   * non-null and non-empty
   */
  private boolean allPatternsAreEmpty(Map<Integer, String> patterns) {
    boolean empty = true;
    for (String pattern : patterns.values()) {
      // A whitespace-only pattern counts as non-empty here.
      if (pattern != null && !"".equals(pattern)) {
        empty = false;
        break;
      }
    }
    return empty;
  }

  public int getColumn(String path) {
    // -1 for a path with no column.
    return fieldToColumn.containsKey(path) ? fieldToColumn.get(path) : -1;
  }
  
  public String getField(int column) {
    return columnToField.get(column);
  }

  public int getRow(int objectID) {
    // -1 when the id was not in the last load.
    return idToRow.containsKey(objectID) ? idToRow.get(objectID) : -1;
  }
  
  public void setViewManager(TableViewManager viewManager) { 
    this.viewManager = viewManager;
  }
  
  public void setFilters(ObjectFilter filters) {
    this.filters = filters;
  }

  public void setLoadingHandler(LoadingHandler loadingHandler) {
    this.loadingHandler = loadingHandler;
  }
  
  public void addRequiredPath(String requiredPath) {
    // Created on first use; the set ignores duplicate paths.
    if (requiredPaths == null) requiredPaths = Sets.newHashSet();
    requiredPaths.add(requiredPath);
  }
  
  public Object getPathValue(int objectID, String path) {
    // objectID is used as a position in the displayed rows, not looked up through idToRow.
    return rows.get(objectID).getPathValue(path);
  }
  
  public boolean containsId(int objectID) {
    // Linear search of the displayed ids.
    return ids.contains(objectID);
  }
}
