package common.swing.component.table;

import javax.swing.JPopupMenu;

/**
 * Called right before the table's context menu is shown, so items can be updated.
 */
@FunctionalInterface
public interface ContextMenuListener {
    void beforeShowContextMenu(JPopupMenu menu);
}
