/*
 * Set of selected row ids in insertion order, via LinkedHashSet; selecting an id twice keeps one
 * entry.
 */
package catalog.model;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class CatalogSelectionModel {
  Set<Integer> selectedIds = new LinkedHashSet<>();

  public void select(int id) {
    selectedIds.add(id);
  }

  public void select(Collection<Integer> ids) {
    selectedIds.addAll(ids);
  }

  public void deselect(int id) {
    selectedIds.remove(id);
  }

  /**
   * Toggles one id: a selected id is removed, any other id is added.
   */
  public void invert(int id) {
    if (selectedIds.contains(id)) {
      selectedIds.remove(id);
    } else {
      selectedIds.add(id);
    }
  }

  public void clear() {
    selectedIds.clear();
  }

  /**
   * Returns the live set, so a caller that deselects while iterating must copy it first, as
   * checkSelectedIds does.
   */
  public Collection<Integer> getSelected() {
    return selectedIds;
  }

  public boolean isSelected(int id) {
    return selectedIds.contains(id);
  }
}
