/*
 * Marks components that handle Enter-as-focus-transfer themselves.
 */
package common.swing.util;

public interface FocusTransferByEnter {
	
	void setTransferFocusByEnter(boolean transferFocus);
	
}
