/*
 * Turns a list of items into mutually exclusive radio buttons, one per item and labelled by its
 * toString, and maps the selected button back to its item. The button list and the button-to-item
 * map are built once and never change. Listeners receive the selected item each time a button
 * becomes selected, whether by the user or by setSelected. createBar lays the buttons out in
 * order.
 */
package beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import common.base.IdLabelSupport;
import common.swing.form.ComponentBar;
import common.swing.util.Swing;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JRadioButton;

/**
 * Группа переключателей.
 * Группирует радиокнопки.
 *
 * @param <E> тип элемента группы
 */
public class RadioGroup<E extends IdLabelSupport> {

    private final List<JRadioButton> radioButtons;
    private final Map<JRadioButton, E> itemMap;
    private List<Listener<E>> listeners = Lists.newArrayList();

    /**
     * With no items, getSelected throws IndexOutOfBoundsException, because it falls back to the
     * first button.
     */
    public static <E extends IdLabelSupport> RadioGroup<E> of(E... items) {
        return new RadioGroup<>(items);
    }

    private RadioGroup(E... items) {
        ImmutableList.Builder<JRadioButton> buttons = ImmutableList.builder();
        ImmutableMap.Builder<JRadioButton, E> itemsMap = ImmutableMap.builder();
        for (E item : items) {
            JRadioButton radioButton = new JRadioButton(item.toString());
            radioButton.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Only the SELECTED event is used, so one switch, which also deselects the old
                    // button, notifies the listeners once.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        fireRadioSwitched();
                    }
                }
            });
            buttons.add(radioButton);
            itemsMap.put(radioButton, item);
        }
        radioButtons = buttons.build();
        itemMap = itemsMap.build();
        Swing.createButtonGroup(radioButtons);
    }

    public static void attachAction(Action action, JRadioButton... buttons) {
        Swing.createButtonGroup(buttons);
        for (JRadioButton button : buttons) {
            String text = button.getText();
            // setAction replaces the button text with the action name, so the original text is
            // saved first and restored here.
            button.setAction(action);
            button.setText(text);
        }
    }

    private void fireRadioSwitched() {
        for (Listener<E> listener : listeners) {
            listener.radioSwitched(getSelected());
        }
    }

    public ComponentBar createBar() {
        ComponentBar bar = new ComponentBar();
        for (JRadioButton button : radioButtons) {
            if (button != radioButtons.get(0)) {
                bar.addRelatedGap();
            }
            bar.addFixed(button);
        }
        return bar;
    }

    public E getSelected() {
        for (JRadioButton button : radioButtons) {
            if (button.isSelected()) {
                return itemMap.get(button);
            }
        }
        // When no button is selected the first item is returned, so a non-empty group always
        // yields an item.
        return itemMap.get(radioButtons.get(0));
    }

    public void setSelected(E item) {
        for (JRadioButton button : radioButtons) {
            // Compares by identity, so an item not in the group changes nothing. Selecting a
            // button that was not selected fires the listeners.
            if (itemMap.get(button) == item) {
                button.setSelected(true);
                break;
            }
        }
    }

    public void addListener(Listener<E> listener) {
        listeners.add(listener);
    }

    public interface Listener<E> {
        void radioSwitched(E value);
    }
}
