/*
 * A subclass implements only updated(), which runs alike for inserts, removals and attribute
 * changes, and receives no event.
 */
package beans;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Вспомогательный класс, сводящий все 3 метода DocumentListener'а к одному updated().
 */
public abstract class MyDocumentListener implements DocumentListener {

	@Override
	public void insertUpdate(DocumentEvent e) {
		updated();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		updated();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		updated();
	}

	/**
	 * Gets no DocumentEvent, so an implementation must read the document itself if it needs the
	 * new text.
	 */
	public abstract void updated();
}
