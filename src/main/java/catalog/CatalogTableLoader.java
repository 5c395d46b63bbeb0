/*
 * Builds and runs one DISTINCT select for a schema object and turns each result row into a table
 * Row. The select covers id, the object schema's selectors and the display paths of each field
 * view being loaded. Filters become conditions, and ordering comes from the object view with
 * fallbacks. Each field's value is built by its ValueConstructor from the whole result map.
 * setFields, called before load, narrows which field views are filled.
 */
package catalog;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import common.db.Conn;
import common.db.Filter;
import common.db.SqlSelect;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;
import common.swing.component.table.Row;
import common.swing.component.table.model.Columns;

import config.Schema;

import core.utils.ValueConstructor;
import core.utils.ValueConstructors;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import view.schema.FieldView;
import view.schema.ObjectView;

/**
 * A table loader to load Catalog-mode object view.
 */
public class CatalogTableLoader {

  private final String object;
  private final Conn conn;
  /**
   * Optional list of field names to load; while null, every field view is loaded.
   */
  private Iterable<String> fields;
  private Collection<? extends Filter> filters;
  private Collection<FieldView> fieldViews;

  /**
   * Only stores its arguments; the query runs in load.
   */
  public CatalogTableLoader(String object, Conn conn, Collection<? extends Filter> filters, Collection<FieldView> fieldViews) throws SQLException {
    this.object = object;
    this.conn = conn;
    this.filters = filters;
    this.fieldViews = fieldViews;
  }

  public CatalogTableLoader(String object, Conn conn, Filter... filters) throws SQLException {
    // Defaults to the object view's table fields.
    this(object, conn, Arrays.asList(filters), Schema.view.get(object).getFieldsInTable());
  }

  public CatalogTableLoader setFields(Iterable<String> fields) {
    this.fields = fields;
    return this;
  }

  public Collection<Row> load() throws SQLException {

    List<Row> result = Lists.newArrayList();

    // The LinkedHashSet keeps field order, which becomes the Row's column order, and drops
    // repeated names. A name from setFields that matches no field view still becomes a Row column
    // but gets no value.
    Set<String> fieldsToLoad = Sets.newLinkedHashSet(getColumnNames(fieldViews));

    // select
    SqlSelect select = new SqlSelect(object, conn);
    select.distinct();
    select.select("id");
    select.select(getObjectSchema().getSelectors());
    for (FieldView fv : fieldViews) {
      if (fieldsToLoad.contains(fv.getName())) {
        select.select(fv.getDisplayPaths());
      }
    }
    // conditions
    for (Filter f : filters) {
      select.condition(f);
    }
    List<String> orderByPaths = getObjectView().getOrderByPaths();
    Set<String> orderByDescPaths = getObjectView().getOrderByDescPaths();
    select.orderBy(orderByPaths);
    select.orderByDesc(orderByDescPaths);
    // Fallbacks apply only when the view defines no order: priority descending if the schema has
    // that field, else name, else id. priority is looked up on the schema and the other two on the
    // view.
    if (orderByPaths.isEmpty() && orderByDescPaths.isEmpty()) {
      if (getObjectSchema().hasField("priority")) {
        select.orderByDesc("priority");
      } else if (getObjectView().hasField("name")) {
        select.orderBy("name");
      } else if (getObjectView().hasField("id")) {
        select.orderBy("id");
      }
    }

    ValueConstructors vc = new ValueConstructors(fieldViews);

    while (select.next()) {
      Row row = new Row(Columns.create(fieldsToLoad));
      // id is kept both as an invisible value and as the row id; CatalogTableBindings and
      // CatalogTableUtils read it through getId.
      row.setInvisibleValue("id", select.getInt("id"));
      row.setId(select.getInt("id"));
      Map<String, Object> dataSet = select.getValues();
      for (FieldView fieldView : fieldViews) {
        if (!fieldsToLoad.contains(fieldView.getName())) {
          continue;
        }
        ValueConstructor handler = vc.getValueConstructor(fieldView);
        int selectedId = 0;
        // Only non-virtual fields with more than one reference pass the id read from their
        // selector to the constructor; all others pass 0.
        if (!fieldView.isVirtualField() && fieldView.getFieldSchema().getRefCount() > 1) {
          selectedId = select.getInt(fieldView.getFieldSchema().getSelector());
        }
        // Each constructor receives the whole row map, not just its own column.
        Object value = handler.constructValue(dataSet, null, selectedId);
        row.setValue(fieldView.getName(), value);
      }
      result.add(row);
    }

    return result;
  }

  private Iterable<String> getColumnNames(Collection<FieldView> fieldViews) {
    // Names from setFields win even though fieldViews is given.
    if (fields != null) {
      return fields;
    }

    List<String> columnNames = Lists.newArrayListWithCapacity(fieldViews.size());
    for (FieldView fv : fieldViews) {
      columnNames.add(fv.getName());
    }
    return columnNames;
  }

  private ObjectSchema getObjectSchema() {
    return DataSchema.get(object);
  }

  private ObjectView getObjectView() {
    return Schema.view.get(object);
  }

}
