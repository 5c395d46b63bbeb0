package common.swing.component.field;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document for whole numbers: digits, plus one leading minus unless non-negative, optionally
 * capped at a number of characters. An insert that would break the rule is refused with a beep.
 */
public class NumberDocument extends PlainDocument {
  private final boolean nonNegative;
  private final int maxLength;

  private NumberDocument(boolean nonNegative, int maxLength) {
    this.nonNegative = nonNegative;
    this.maxLength = maxLength;
  }

  /**
   * A new document with the default settings: signed, no length limit.
   */
  public static NumberDocument getDefault() {
    return builder().build();
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
    if (str == null || str.isEmpty())
      return;
    String text = getText(0, getLength());
    String result = text.substring(0, offs) + str + text.substring(offs);
    if (isValid(result))
      super.insertString(offs, str, a);
    else
      Toolkit.getDefaultToolkit().beep();
  }

  private boolean isValid(String s) {
    if (maxLength > 0 && s.length() > maxLength)
      return false;
    String digits = !nonNegative && s.startsWith("-") ? s.substring(1) : s;
    return digits.chars().allMatch(Character::isDigit);
  }

  public static class Builder {
    private boolean nonNegative;
    private int maxLength;

    public Builder setNonNegative(boolean nonNegative) {
      this.nonNegative = nonNegative;
      return this;
    }

    public Builder nonNegative() {
      return setNonNegative(true);
    }

    /**
     * 0 means no limit.
     */
    public Builder setMaxLength(int maxLength) {
      this.maxLength = maxLength;
      return this;
    }

    public NumberDocument build() {
      return new NumberDocument(nonNegative, maxLength);
    }
  }
}
