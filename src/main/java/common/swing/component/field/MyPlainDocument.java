/*
 * Routes every insert through a TextInputDelegate, which may rewrite or drop the text before it is
 * stored, and tells the delegate which component the text is for.
 */
package common.swing.component.field;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * Plain document that passes every inserted string through a TextInputDelegate first.
 */
public class MyPlainDocument extends PlainDocument {
  private final TextInputDelegate delegate;
  private final JTextComponent component;

  public MyPlainDocument(TextInputDelegate delegate, JTextComponent component) {
    this.delegate = delegate;
    this.component = component;
  }

  @Override
  public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
    // Null input is dropped here, so the delegate is never called with null.
    if (str == null)
      return;
    String s = delegate.handleString(str, component);
    // A null or empty result inserts nothing, so a delegate can reject input entirely.
    if (s != null && !s.isEmpty())
      super.insertString(offs, s, a);
  }
}
