/*
 * Adds a multi-selection mode to MyCombobox, in which the chosen items live in an
 * insertion-ordered set apart from the combo's own selected item. updateUI installs a plain
 * renderer for single-select mode. For multi-select mode it installs a checkbox renderer, a mouse
 * action listener and a Space key binding, and both input routes toggle an entry through
 * updateItem while the popup is open. The keepOpen flag is set by the mouse listener and consumed
 * by setPopupVisible, so the popup stays open after a click.
 */
package common.swing.component.combobox;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import common.swing.component.MyLabel;
import common.swing.util.Colors;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.accessibility.Accessible;
import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.basic.ComboPopup;

/**
 * This combobox supports multiple-selection by rendering every item as a checkbox. To toggle element selection,
 * user must use Space key instead of Enter.
 * When popup is not displayed default value shows a coma-separated list of selected elements or the default label
 * or even can act as a single-selection combo.
 * Some people call it as a CheckBox Combobox.
 */
public class CheckCombobox<E> extends MyCombobox<E> {
    private String defaultLabel = " ";
    private boolean keepOpen;
    /**
     * Multi-select state kept apart from the model's single selection; insertion order is what
     * getMultiSelected and setSingleSelectMode see, while the displayed text is sorted separately.
     */
    private Set<E> selectedItems = Sets.newLinkedHashSet();
    /**
     * Kept in a field so updateUI can unregister the previous listener first; otherwise every mode
     * switch or look-and-feel change would add another toggling listener.
     */
    private transient ActionListener listener;
    private boolean singleSelectMode;


    public static <E> CheckCombobox<E> of(E... elements) {
        final CheckCombobox combobox = new CheckCombobox<>(ImmutableList.copyOf(elements));

        if (elements.length > 0)
            combobox.setMaximumRowCount(elements.length);

        return combobox;
    }

    public CheckCombobox() {
        super(new MyComboboxModel());
    }

    public CheckCombobox(List<E> elements) {
        super(new MyComboboxModel(elements));
    }

    @Override
    public void updateUI() {
        setRenderer(null);
        removeActionListener(listener);

        super.updateUI();

        if (singleSelectMode) {
            setRenderer(new DefaultListCellRenderer());
        } else {
            // Only action events carrying the left-mouse modifier, that is clicks on a popup row,
            // toggle the item; keepOpen then makes the hide request that follows the click be
            // ignored once.
            listener = e -> {
                if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) {
                    updateItem(getSelectedIndex());
                    keepOpen = true;
                }
            };

            setRenderer(new CheckBoxCellRenderer());
            addActionListener(listener);

            // Bind space key for listener in this class
            getInputMap(WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),
                "checkbox-select");

            getActionMap().put("checkbox-select", new AbstractAction() {
                public void actionPerformed(ActionEvent evt) {
                    // Accessible child 0 is taken as the popup, and the highlighted row of its
                    // list, not the combo's selected index, decides which item Space toggles.
                    Accessible a = getAccessibleContext().getAccessibleChild(0);
                    if (a instanceof ComboPopup) {
                        updateItem(((ComboPopup) a).getList().getSelectedIndex());
                    }
                }
            });
        }
    }

    private void toggle(E item) {
        if (selectedItems.contains(item))
            selectedItems.remove(item);
        else
            selectedItems.add(item);
    }

    /**
     * Acts only while the popup is showing. Clearing to -1 before selecting o forces the model's
     * selected item to change even when o was already selected, because MyComboboxModel fires only
     * on a differing value; the closed display then repaints with the updated set.
     */
    protected void updateItem(int index) {
        if (isPopupVisible()) {
            Object o = getItemAt(index);

            toggle((E) o);
            setSelectedIndex(-1);
            setSelectedItem(o);
        }
    }

    /**
     * Single-select mode answers from the combo's own selection, or an empty list when there is
     * none; otherwise an immutable snapshot of the set in insertion order.
     */
    public Collection<E> getMultiSelected() {
        if (singleSelectMode) {
            Object selected = getSelected();
            return selected == null ? Collections.emptyList() : Collections.singletonList((E) selected);
        }

        return ImmutableList.copyOf(selectedItems);
    }

    /**
     * In single-select mode the combo's selection goes through MyCombobox and the set shrinks to
     * that one item; in multi-select mode the item is only added to the set, leaving earlier
     * checked items and the combo's selection untouched.
     */
    @Override
    public MyCombobox<E> setSelected(E obj) {
        if (singleSelectMode) {
            super.setSelected(obj);
            selectedItems.clear();
        }
        selectedItems.add(obj);
        return this;
    }

    public CheckCombobox<E> singleSelect() {
        setSingleSelectMode(true);
        return this;
    }

    /**
     * Switching to single-select takes the set's first item in insertion order, or null, as the
     * combo selection; switching back adds the current combo selection to the set. updateUI then
     * swaps the renderer and input handling.
     */
    public void setSingleSelectMode(boolean singleSelectMode) {
        this.singleSelectMode = singleSelectMode;

        if (singleSelectMode) {
            if (selectedItems.isEmpty())
                setSelectedItem(null);
            else
                setSelectedItem(selectedItems.iterator().next());
        }
        else {
            Object obj = getSelectedItem();
            if (obj != null) {
                selectedItems.add((E) obj);
            }
        }

        updateUI();
    }

    public boolean isSingleSelectMode() {
        return singleSelectMode;
    }

    public CheckCombobox<E> unselectedHint(String defaultLabel) {
        this.defaultLabel = defaultLabel;
        return this;
    }

    class CheckBoxCellRenderer implements ListCellRenderer<E> {
        private final MyLabel label = MyLabel.create(defaultLabel);
        private final JCheckBox check = new JCheckBox(" ");

        public CheckBoxCellRenderer() {
            check.setBorderPaintedFlat(true);
        }

        public Component getListCellRendererComponent(JList<? extends E> list, E value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            // Index below zero is the closed display: sorted names joined by commas, or
            // defaultLabel in dark gray when the set is empty. setForeground reaches the enclosing
            // combo because the renderer is no component, and an empty hint becomes null so the
            // tooltips on label, combo and arrow button are removed.
            if (index < 0) {
                String checkedItemText = getCheckedItemText();
                String checkedItemHtmlHint = getCheckedItemHtmlHint();
                Color foreground = checkedItemText.isEmpty() ? Colors.GRAY_DARKER : Color.BLACK;
                setForeground(foreground);
                label.color(foreground);
                label.setText(checkedItemText.isEmpty() ? defaultLabel : checkedItemText);
                label.setToolTipText(Strings.emptyToNull(checkedItemHtmlHint));
                CheckCombobox.this.setToolTipText(Strings.emptyToNull(checkedItemHtmlHint));

                JButton button = getButton();
                if (button != null) {
                    button.setToolTipText(Strings.emptyToNull(checkedItemHtmlHint));
                }

                return label;
            }

            check.setText(Objects.toString(value, ""));
            check.setSelected(selectedItems.contains(value));
            if (isSelected) {
                check.setBackground(list.getSelectionBackground());
                check.setForeground(list.getSelectionForeground());
            } else {
                check.setBackground(list.getBackground());
                check.setForeground(Color.BLACK);
            }
            return check;
        }

        /**
         * Sorted by string, so checking b and then a shows "a, b".
         */
        private String getCheckedItemText() {
            return selectedItems.stream().map(Objects::toString).sorted()
                .collect(Collectors.joining(", "));
        }

        /**
         * One name per line, e.g. "<html>a<br>b"; an empty set stays empty so callers can turn it
         * into null.
         */
        private String getCheckedItemHtmlHint() {
            String string = selectedItems.stream().map(Objects::toString).sorted()
                    .collect(Collectors.joining("<br>"));
            return string.isEmpty() ? string : "<html>" + string;
        }
    }

    // workaround to postpone popup hiding from comboBox
    @Override
    public void setPopupVisible(boolean visible) {
        // keepOpen swallows exactly one show or hide request and resets itself; in single-select
        // mode every request passes through.
        if (keepOpen && !singleSelectMode) {
            keepOpen = false;
        } else {
            super.setPopupVisible(visible);
        }
    }

    // key events are only processed in single-select mode
    @Override
    public void processKeyEvent(KeyEvent event) {
        // In multi-select mode every key event reaching here is dropped without being passed to
        // JComboBox.
        if (singleSelectMode) {
            super.processKeyEvent(event);
        }
    }


    protected JButton getButton() {
        JButton b = null;
        for (int i = 0; i < getComponentCount(); i++) {
            Component m = getComponent(i);
            if (m instanceof JButton) {
                b = (JButton) m;
                break;
            }
        }
        return b;
    }
}
