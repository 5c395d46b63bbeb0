package common.swing.component.list;

import com.jidesoft.swing.CheckBoxList;

import common.swing.component.list.MyList.StyledListRenderer;
import common.swing.component.list.renderer.MyListRenderer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Check box list over a {@link MyListModel}; "checked" items are the ones with a ticked box,
 * independent of the row selection.
 */
public class MyCheckboxList<E> extends CheckBoxList {

  public MyCheckboxList() {
    super(new MyListModel<E>());
  }

  public static <E> MyCheckboxList<E> create() {
    return new MyCheckboxList<>();
  }

  @SuppressWarnings("unchecked")
  private MyListModel<E> myModel() {
    return (MyListModel<E>) getModel();
  }

  public void addAll(Collection<? extends E> items) {
    myModel().addAll(items);
  }

  public void setAll(Collection<? extends E> items) {
    clear();
    addAll(items);
  }

  public void clear() {
    myModel().clear();
  }

  /**
   * Puts newItem in the place of oldItem, keeping its check box state.
   */
  public void replace(E oldItem, E newItem) {
    int index = myModel().indexOf(oldItem);
    if (index != -1)
      myModel().set(index, newItem);
  }

  /**
   * addAll already reports the new rows; this refreshes the last count rows after a batch was
   * added.
   */
  public void fireAdded(int count) {
    int size = myModel().getSize();
    myModel().fireChanged(size - count, size - 1);
  }

  /**
   * Tells the views that filling is over, so they re-measure all rows.
   */
  public void fireFillCompleted() {
    myModel().fireChanged(0, myModel().getSize() - 1);
  }

  public List<E> getItems() {
    return Collections.unmodifiableList(myModel().items);
  }

  @SuppressWarnings("unchecked")
  public List<E> getChecked() {
    return (List<E>) Collections.unmodifiableList(Arrays.asList(getCheckBoxListSelectedValues()));
  }

  /**
   * With nothing checked, all items count as checked.
   */
  public List<E> getCheckedOrAll() {
    List<E> checked = getChecked();
    return checked.isEmpty() ? getItems() : checked;
  }

  /**
   * Checks the given items in addition to the already checked ones.
   */
  public void selectAll(Collection<E> items) {
    addCheckBoxListSelectedValues(items.toArray());
  }

  /**
   * Checks exactly the given items.
   */
  public void setSelected(Collection<E> items) {
    clearCheckBoxListSelection();
    selectAll(items);
  }

  /**
   * Called when a check box is ticked or cleared. Returns this list typed by the target, so that
   * {@code MyCheckboxList.create().onSelectionChange(r)} can be assigned to a typed field.
   */
  @SuppressWarnings("unchecked")
  public <L> MyCheckboxList<L> onSelectionChange(Runnable runnable) {
    getCheckBoxListSelectionModel().addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting())
        runnable.run();
    });
    return (MyCheckboxList<L>) this;
  }

  public void renderer(StyledListRenderer<E> renderer) {
    setCellRenderer(new MyListRenderer<>(MyList.styled(renderer)));
  }
}
