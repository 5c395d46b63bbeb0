/*
 * Callback that receives an AWT event when an item is triggered.
 */
package beans.combobox;

import java.awt.Event;

public interface ItemSelectedListener {
    public void itemTriggered(Event ev);
}
