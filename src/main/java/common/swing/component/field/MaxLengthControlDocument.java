/*
 * Plain document that caps the text length. An over-long insert is cut to the space left and a
 * beep sounds; inserts that fit can optionally be uppercased.
 */
package common.swing.component.field;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

public class MaxLengthControlDocument extends MyPlainDocument {
  private final int maxLen;
  private final boolean uppercase;

  public MaxLengthControlDocument(int maxLen, boolean uppercase, JTextComponent editorComponent) {
    super(TextInputDelegate.getInstance(), editorComponent);
    this.maxLen = maxLen;
    this.uppercase = uppercase;
  }

  public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
    if (str != null) {
      if (getLength() + str.length() > maxLen) {
        // For example, with a maximum of 10 and a current length of 8, inserting "abcd" keeps only
        // "ab" and beeps; the cut text is not uppercased. A null insert is ignored.
        super.insertString(offset, str.substring(0, maxLen - getLength()), a);
        Toolkit.getDefaultToolkit().beep();
      } else {
        super.insertString(offset, uppercase ? str.toUpperCase() : str, a);
      }
    }
  }
}
