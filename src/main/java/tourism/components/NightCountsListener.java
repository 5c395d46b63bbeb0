/*
 * Callback that NightCounts.update uses to lay out the rebuilt checkboxes again.
 */
package tourism.components;

import java.util.Collection;

import javax.swing.JCheckBox;

public interface NightCountsListener {
    void redrawNightComponents(Collection<JCheckBox> checkboxes);
}
