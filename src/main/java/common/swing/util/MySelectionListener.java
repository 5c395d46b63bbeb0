/*
 * Callback for a single row being selected or deselected in SimpleSelectionModel.
 */
package common.swing.util;

public interface MySelectionListener<R> {
	
	void selectedRow(R row);
	void deselected(R row);
	
}
