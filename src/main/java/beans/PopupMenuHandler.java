/*
 * Callback interface that is handed a JPopupMenu to work on.
 */
package beans;

import javax.swing.JPopupMenu;

public interface PopupMenuHandler {
	public void handlePopupMenu(JPopupMenu popupMenu);
}
