/*
 * Builds one checkbox per item in argument order and keeps a fixed map from each checkbox back to
 * its item. Every state change is reported to the listeners as that item. createBar lays the boxes
 * out in a row, and getSelected and setSelected translate between checkbox state and items.
 */
package beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import common.base.IdLabelSupport;
import common.swing.form.ComponentBar;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;

/**
 * Grouped checkbox bar wrapper.
 */
public class CheckboxGroup<E extends IdLabelSupport> {

    /**
     * Immutable and kept in the order the items were passed; that order drives both the bar layout
     * and getSelected.
     */
    private final List<JCheckBox> checkboxes;
    /**
     * Keys are distinct new checkboxes, so equal items may appear twice, and setSelected then
     * ticks both.
     */
    private final Map<JCheckBox, E> itemMap;

    /**
     * Listeners are called in registration order and cannot be removed.
     */
    private List<Listener<E>> listeners = Lists.newArrayList();

    /** Creates and orders checkboxes. */
    public static <E extends IdLabelSupport> CheckboxGroup<E> of(E...items) {
        return new CheckboxGroup<E>(items);
    }

    private CheckboxGroup(E...items) {
        ImmutableList.Builder<JCheckBox> cb = ImmutableList.builder();
        ImmutableMap.Builder<JCheckBox, E> map = ImmutableMap.builder();
        for (final E item: items) {
            final JCheckBox checkbox = new JCheckBox(item.toString());
            // Item events fire on both selecting and deselecting, including changes made by
            // setSelected. Listeners get only the item, not its new state.
            checkbox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fireCheckboxChanged(checkbox);
                }
            });
            cb.add(checkbox);
            map.put(checkbox, item);
        }

        this.checkboxes = cb.build();
        this.itemMap = map.build();
    }

    private void fireCheckboxChanged(JCheckBox checkbox) {
        for (Listener<E> listener : listeners) {
            listener.checkboxSwitched(itemMap.get(checkbox));
        }
    }

    /** Gridded checkboxes. */
    public ComponentBar createBar() {
        ComponentBar bar = new ComponentBar();
        for (JCheckBox cb : checkboxes) {
            // The identity check against the first box puts gaps only between boxes. With no items
            // the loop never runs, so get(0) is never reached.
            if (cb != checkboxes.get(0))
                bar.addRelatedGap();
            bar.addFixed(cb);
        }
        return bar;
    }

    /** Selected items in ordered collection. */
    public Collection<E> getSelected() {
        List<E> selected = Lists.newArrayList();
        for (JCheckBox cb : checkboxes) {
            if (cb.isSelected())
                selected.add(itemMap.get(cb));
        }
        return selected;
    }

    /** Selects the given items and deselects all others. */
    public void setSelected(@SuppressWarnings("unchecked") E...items) {
        // Matching uses the items' equals and hashCode. Calling with no items deselects every box,
        // and a null item makes ImmutableSet.copyOf throw NullPointerException.
        Set<E> set = ImmutableSet.copyOf(items);
        for (JCheckBox cb : checkboxes) {
            if (set.contains(itemMap.get(cb))) {
                cb.setSelected(true);
            } else {
                cb.setSelected(false);
            }
        }
    }

    public void addListener(Listener<E> listener) {
        listeners.add(listener);
    }

    /** Checkboxes state update listener. */
    public static interface Listener<E> {
        /** Item state switched. */
        void checkboxSwitched(E switched);
    }
}
