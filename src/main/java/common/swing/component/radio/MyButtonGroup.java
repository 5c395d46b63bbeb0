package common.swing.component.radio;

import com.google.common.collect.Lists;

import common.base.util.Option;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;

/**
 * Group of state radio buttons. In "all" mode the selected button can be deselected (by a click or
 * setSelected(false)); no selection then stands for "all states".
 */
public class MyButtonGroup<T> extends ButtonGroup {

  private final List<MyStateRadioButton<T>> radios = Lists.newArrayList();
  private boolean allMode;

  @SafeVarargs
  public static <T> MyButtonGroup<T> create(MyStateRadioButton<T>... radios) {
    MyButtonGroup<T> group = new MyButtonGroup<>();
    for (MyStateRadioButton<T> radio : radios) {
      group.radios.add(radio);
      group.add(radio);
    }
    return group;
  }

  @SafeVarargs
  public static <T> MyButtonGroup<T> createWithAll(MyStateRadioButton<T>... radios) {
    MyButtonGroup<T> group = create(radios);
    group.allMode = true;
    return group;
  }

  public static <T> MyButtonGroup<T> withAll() {
    MyButtonGroup<T> group = new MyButtonGroup<>();
    group.allMode = true;
    return group;
  }

  public void setAllMode(boolean allMode) {
    this.allMode = allMode;
  }

  @Override
  public void setSelected(ButtonModel model, boolean selected) {
    if (!selected && allMode && isSelected(model))
      clearSelection();
    else
      super.setSelected(model, selected);
  }

  public Optional<T> selected() {
    return radios.stream().filter(AbstractButton::isSelected).map(MyStateRadioButton::getState).findFirst();
  }

  public Option<T> getSelected() {
    return Option.of(selected().orElse(null));
  }

  /**
   * Selects the button of the given state; a state without a button clears the selection.
   */
  public MyButtonGroup<T> setSelected(T state) {
    Optional<MyStateRadioButton<T>> radio = radios.stream().filter(r -> Objects.equals(r.getState(), state)).findFirst();
    if (radio.isPresent())
      radio.get().setSelected(true);
    else
      clearSelection();
    return this;
  }

  public MyButtonGroup<T> selectFirst() {
    if (!radios.isEmpty())
      radios.get(0).setSelected(true);
    return this;
  }

  /**
   * Disables all buttons, so the current choice can no longer be changed.
   */
  public void lock() {
    for (AbstractButton button : Collections.list(getElements()))
      button.setEnabled(false);
  }

  /**
   * Runs when another state is chosen, and when the selection is cleared (the deselection of the
   * previous button while switching is not reported).
   */
  public MyButtonGroup<T> onSelect(Runnable runnable) {
    for (MyStateRadioButton<T> radio : radios) {
      radio.addItemListener(e -> {
        if (e.getStateChange() == ItemEvent.SELECTED || getSelection() == null)
          runnable.run();
      });
    }
    return this;
  }

  public MyButtonGroup<T> withAction(Action action) {
    return onSelect(() -> action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "")));
  }
}
