/*
 * Supplies the Window associated with a form's caller.
 */
package common.swing.form;

import java.awt.Window;

public interface FormCaller {
	Window getWindow();
}
