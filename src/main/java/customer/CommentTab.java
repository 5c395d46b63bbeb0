/*
 * Holds a comment text area shown on a pale-yellow tab; moveCursorInTheEnd focuses it and puts the
 * caret at the end.
 */
package customer;

import beans.field.TextArea;

import common.swing.form.FormBuilder;
import common.swing.util.Colors;

import javax.swing.JComponent;

public class CommentTab {
	TextArea comment = TextArea.create().ru();
	JComponent comp;
	
	public JComponent build() {
		// The cached panel is returned, so styling and layout run only on the first call.
		if (comp != null) return comp;
		comment.setBackground(Colors.PALE_YELLOW);
		final FormBuilder tabBuilder = new FormBuilder("fill:200px:grow");
		tabBuilder.panel(comment);
		comp = tabBuilder.getPanel();
		return comp;
	}
	
	public void moveCursorInTheEnd () {
		comment.requestFocusInWindow();
		comment.moveCursorToTheEnd();
	}
}
