package common.swing.component.list;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * List-backed model; every change fires the matching list data event. The super type is raw so
 * that subclasses can also implement the raw ComboBoxModel.
 */
public class MyListModel<E> extends AbstractListModel {

  protected final List<E> items;

  public MyListModel() {
    this(Collections.emptyList());
  }

  public MyListModel(Collection<? extends E> items) {
    this.items = Lists.newArrayList(items);
  }

  public static <E> MyListModel<E> of(List<E> items) {
    return new MyListModel<>(items);
  }

  @Override
  public int getSize() {
    return items.size();
  }

  @Override
  public E getElementAt(int index) {
    return items.get(index);
  }

  public int indexOf(Object item) {
    return items.indexOf(item);
  }

  public void add(E item) {
    items.add(item);
    fireIntervalAdded(this, items.size() - 1, items.size() - 1);
  }

  public void addAll(Collection<? extends E> newItems) {
    if (newItems.isEmpty())
      return;
    int first = items.size();
    items.addAll(newItems);
    fireIntervalAdded(this, first, items.size() - 1);
  }

  public void set(int index, E item) {
    items.set(index, item);
    fireContentsChanged(this, index, index);
  }

  public void remove(int index) {
    items.remove(index);
    fireIntervalRemoved(this, index, index);
  }

  public void clear() {
    if (items.isEmpty())
      return;
    int last = items.size() - 1;
    items.clear();
    fireIntervalRemoved(this, 0, last);
  }

  /**
   * Reports rows from..to (inclusive) as changed so views repaint and re-measure them; an empty
   * range fires nothing.
   */
  public void fireChanged(int from, int to) {
    if (from <= to && from >= 0)
      fireContentsChanged(this, from, to);
  }
}
