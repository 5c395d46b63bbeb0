/*
 * A text pane that treats bracketed spans such as [x] as whole tags. A caret listener moves the
 * caret over a tag so it never rests inside one. A document filter deletes a whole tag when its
 * closing bracket is removed. Every insert or replace is styled bold when the inserted text is
 * itself one complete tag. The pane owns its own DefaultStyledDocument, which both the listener
 * and the filter read directly. lastCaretPosiotion carries the previous caret position from one
 * caret event to the next, so the direction of movement can be told.
 */
package beans.expr;

import javax.swing.JTextPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ExpressionField extends JTextPane {

	private StyledDocument doc = new DefaultStyledDocument();
	private int lastCaretPosiotion;

	private CaretListener caretListener = new CaretListener() {
		@Override
		public void caretUpdate(CaretEvent e) {
			int dot = e.getDot();

			// Only a plain caret is adjusted; while a selection exists, dot and mark differ and
			// nothing moves.
			if (dot == e.getMark()) {
				try {
					String text = doc.getText(0, doc.getLength());
					int bracketBegin = -1;
					int bracketEnd = -1;

					// Finds the last '[' before the caret that has not been closed before the
					// caret, and the first ']' at or after the caret. For "a[bc]d" with the caret
					// at 3, '[' at 1 gives begin 1 and ']' at 4 gives end 4, so the caret is
					// inside a tag. For "a[b]c" with the caret at 4, the ']' at 3 lies before the
					// caret and resets begin to -1, so nothing moves.
					for (int i = 0; i < text.length(); i++) {
						if (text.charAt(i) == '[' && i < dot)
							bracketBegin = i;
						else if (bracketBegin != -1 && text.charAt(i) == ']'
								&& i >= dot && bracketEnd == -1)
							bracketEnd = i;
						else if (bracketBegin != -1 && text.charAt(i) == ']'
								&& i < dot)
							bracketBegin = -1;
					}
					if (bracketBegin != -1 && bracketEnd != -1) {
						// Moving right lands just past the closing bracket and moving left lands
						// on the opening bracket. In "a[bc]d", a caret arriving at 3 from 2 goes
						// to 5. The nested caret event this causes finds no enclosing tag and
						// stops.
						if (dot > lastCaretPosiotion) // слева направо
							setCaretPosition(bracketEnd + 1);
						else
							// справа налево
							setCaretPosition(bracketBegin);
					}
				} catch (BadLocationException ex) {
					ex.printStackTrace();
				}
			}
			// Recorded after any jump, so the next event compares against the adjusted position.
			lastCaretPosiotion = getCaretPosition();
		}
	};

	private DocumentFilter documentFilter = new DocumentFilter() {
		@Override
		public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
			// If the character at a nonzero offset is ']', the deletion is widened back to the
			// nearest '[' and the requested length is ignored. Removing offset 4 in "a[bc]d"
			// deletes 1..4 and leaves "ad". If no '[' is found, start stays -1 and the requested
			// range is removed as asked.
			int start = -1;

			// удаление закрывающей скобки удаляет весь тэг
			if (offset != 0 && doc.getText(offset, 1).equals("]"))
				for (int i = offset - 1; i >= 0; i--) {
					if (doc.getText(i, 1).equals("[")) {
						start = i;
						break;
					}
				}
			if (start != -1)
				super.remove(fb, start, offset - start + 1);
			else
				super.remove(fb, offset, length);
		}

		@Override
		public void insertString(FilterBypass fb, int offset, String string,
				AttributeSet attr) throws BadLocationException {
			// The caller's attributes are swapped for a style whose bold flag says whether the
			// inserted string is a whole tag.
			super.insertString(fb, offset, string, getStyle(attr, string));
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length,
				String text, AttributeSet attrs) throws BadLocationException {
			super.replace(fb, offset, length, text, getStyle(attrs, text));
		}
	};

	/**
	 * Reuses the given attributes when they are already a Style, changing its bold flag in place.
	 * Otherwise it adds a new unnamed style to the document. "[abc]" comes out bold, while "x[a]"
	 * does not.
	 */
	private Style getStyle(AttributeSet attr, String text) {
		Style style = null;
		
		if (attr instanceof Style)
			style = (Style) attr;
		else
			style = doc.addStyle(null, null);
		
		StyleConstants.setBold(style, isTagExpression(text));
		
		return style;
	}

	/**
	 * Needs at least three characters, so "[]" is not a tag but "[a]" is; null gives false.
	 */
	private boolean isTagExpression(String str) {
		return str != null && str.length() > 2 && str.charAt(0) == '['
				&& str.charAt(str.length() - 1) == ']';
	}

	/**
	 * The cast to AbstractDocument holds because doc is always a DefaultStyledDocument.
	 */
	public ExpressionField() {
		setDocument(doc);
		addCaretListener(caretListener);
		((AbstractDocument) doc).setDocumentFilter(documentFilter);
	}

	public void setExpression(String expression) {
	}
}
