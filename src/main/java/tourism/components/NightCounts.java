/*
 * Keeps one checkbox per night count across a min–max range, plus min and max fields and an update
 * button that rebuilds the range. Both init and update build the boxes through createCheckboxes
 * and carry the current selection over. update then hands the new boxes to the listener so it can
 * lay them out again. The listener also acts as the parent form for validation messages.
 */
package tourism.components;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.swing.Resources;
import beans.field.NumberField;
import common.swing.form.ComponentBar;

import core.forms.AbstractForm;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Action;

import util.Messenger;

public class NightCounts {

    /**
     * Default bounds. init only widens this range to cover the given nights and never narrows it.
     */
    private static final int MIN_VALUE = 7;
    private static final int MAX_VALUE = 14;

    NumberField min = NumberField.withNonNegativeInts();
    NumberField max = NumberField.withNonNegativeInts();
    JButton updateButton = Resources.createButton("update", this);
    JButton selectAllButton  = Resources.createButton("invert", this);
    /**
     * The linked map keeps the boxes in ascending night order, because they are inserted from min
     * up to max.
     */
    Map<Integer, JCheckBox> checkboxes = Maps.newLinkedHashMap();

    NightCountsListener redrawer;


    public NightCounts(NightCountsListener redrawer) {
        this.redrawer = redrawer;
        min.setColumns(2);
        max.setColumns(2);
    }

    public static NightCounts create(NightCountsListener redrawer) {
        return new NightCounts(redrawer).init(Collections.emptyList());
    }

    /**
     * Example: nights [5, 10] give the range 5..14, with boxes 5 and 10 checked. create calls this
     * on a fresh instance with an empty list, which gives 7..14 with nothing checked.
     */
    public NightCounts init(List<Integer> nights) {
        int minValue = MIN_VALUE;
        int maxValue = MAX_VALUE;
        for (Integer n : nights) {
            minValue = Math.min(minValue, n);
            maxValue  = Math.max(maxValue, n);
        }
        createCheckboxes(minValue, maxValue, nights);
        min.setText(String.valueOf(minValue));
        max.setText(String.valueOf(maxValue));
        return this;
    }

    public List<Integer> getSelectedNights() {
        List<Integer> selected = Lists.newArrayList();
        for (Map.Entry<Integer, JCheckBox> cb : checkboxes.entrySet()) {
            if (cb.getValue().isSelected())
                selected.add(cb.getKey());
        }
        return selected;
    }

    @Action
    public void update() {
        int minValue = min.getInt();
        int maxValue = max.getInt();
        StringBuilder messages = new StringBuilder();
        if (minValue == 0)
            messages.append(Resources.getText("message.minEqualsZero", NightCounts.class)).append("\n");
        // Both messages can be collected and shown together.
        if (maxValue < minValue)
            messages.append(Resources.getText("message.maxMustNotBeLessThenMin", NightCounts.class));
        if (messages.length() == 0) {
            // The selection is read before the map is cleared so that it survives the rebuild.
            // Nights outside the new range are dropped. Example: with 7 and 12 selected, a new
            // range of 10..20 keeps only 12 checked.
            List<Integer> selectedNights = getSelectedNights();
            checkboxes.clear();
            createCheckboxes(minValue, maxValue, selectedNights);
            redrawer.redrawNightComponents(checkboxes.values());
        }
        else
            Messenger.message(messages.toString(), (AbstractForm) redrawer);
    }

    @Action
    public void selectAll() {
        // Acts as a toggle. If every box is selected, all are cleared; otherwise all are selected.
        // With no boxes the flag stays true and nothing changes.
        boolean allIsSelected = true;
        for (JCheckBox cb : checkboxes.values()) {
            allIsSelected &= cb.isSelected();
        }
        for (JCheckBox cb : checkboxes.values())
            cb.setSelected(!allIsSelected);
    }

    private void createCheckboxes(int minValue, int maxValue, List<Integer> selectedNights) {
        for (int n = minValue; n <= maxValue; n++) {
            JCheckBox cb = new JCheckBox(String.valueOf(n));
            checkboxes.put(n, cb);
            cb.setSelected(selectedNights.contains(n));
        }
    }

    public Iterable<? extends JCheckBox> getCheckboxes() {
        return checkboxes.values();
    }

    public JLabel getNightsLabel() {
        return Resources.createLabel("label.nights", NightCounts.class);
    }

    /**
     * Each call builds a new bar, but it holds the same min, max and update button instances.
     */
    public JPanel getMinMaxPanel() {
        return new ComponentBar(
                Resources.createLabel("label.min", NightCounts.class),
                min,
                Resources.createLabel("label.max", NightCounts.class),
                max,
                updateButton
        );
    }

    /**
     * Only checks boxes and never unchecks any. Values with no box in the current range are
     * ignored.
     */
    public void setSelectedNights(Iterable<Integer> selectedNights) {
        for (int value : selectedNights) {
            JCheckBox cb = checkboxes.get(value);
            if (cb != null)
                cb.setSelected(true);
        }
    }

}
