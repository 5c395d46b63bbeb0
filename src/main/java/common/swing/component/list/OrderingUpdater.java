package common.swing.component.list;

/**
 * Receives a drag-and-drop reordering: the item at fromIndex is moved to toIndex.
 */
public interface OrderingUpdater {

  void reorder(int fromIndex, int toIndex);

}
