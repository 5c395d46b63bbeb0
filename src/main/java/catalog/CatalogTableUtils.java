/*
 * Keeps a DocumentList's id field in step with the rows selected in a CatalogTable, and selects
 * the table rows whose ids are in a given set.
 */
package catalog;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import common.swing.component.table.Row;

import document.model.Document;
import document.model.DocumentList;

import java.util.List;
import java.util.Set;

/**
 * Утилиты для проецирования таблиц справочников на таблицы документов.
 */
public class CatalogTableUtils {

  /**
   * An empty table returns at once, leaving the list untouched. Otherwise ids held by documents
   * but not selected are removed, along with every document holding them, and each selected id not
   * yet held gets a new document with idField set. Example: held {1, 2} and selected {2, 3} remove
   * the documents for 1 and add one for 3.
   */
  public static void syncSelection(CatalogTable table, DocumentList list, String idField) {
    if (table.isEmpty()) {
      return;
    }
    // Fill set of linked items
    Set<Integer> linked = Sets.newHashSet();
    for (Document d : list) {
      linked.add(d.getInt(idField));
    }

    // Find selected rows
    Set<Integer> selectedRows = Sets.newHashSet();

    for (Row r : table.getSelection().getSelected()) {
      selectedRows.add(r.getId());
    }

    // Find items to be removed:
    Set<Integer> toBeRemoved = Sets.difference(linked, selectedRows);
    // Documents are collected first and then removed in one call, not removed while iterating the
    // list.
    if (toBeRemoved.size() > 0) {

      List<Document> docsToBeRemoved = Lists.newArrayList();

      for (Document d : list) {
        if (toBeRemoved.contains(d.getInt(idField))) {
          docsToBeRemoved.add(d);
        }
      }

      list.removeAll(docsToBeRemoved);
    }

    // Find items to be added:
    for (int id : Sets.difference(selectedRows, linked)) {
      list.addDocument().setValue(idField, Integer.valueOf(id));
    }
  }

  public static void initSelection(CatalogTable table, Set<Integer> dataSet) {
    // An empty set returns without touching the current selection; otherwise all matching rows are
    // selected in one call.
    if (dataSet.isEmpty()) {
      return;
    }

    List<Row> selRows = Lists.newArrayList();

    for (Row r : table) {
      if (dataSet.contains(r.getId())) {
        selRows.add(r);
      }
    }

    table.getSelection().select(selRows);
  }

}
