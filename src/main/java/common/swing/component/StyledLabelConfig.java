/*
 * Collects text runs with plain, bold, colored or grayed styles in a StyledLabelBuilder and writes
 * them to a styled label on demand. Empty strings are skipped everywhere, and the empty flag
 * records whether anything has been added, so separators go only between parts.
 */
package common.swing.component;

import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import common.swing.util.Colors;

import java.awt.Color;
import java.awt.Font;

public class StyledLabelConfig<L extends StyledLabel> {

  private final L label;
  private final StyledLabelBuilder builder = new StyledLabelBuilder();
  private boolean empty = true;

  public StyledLabelConfig(L l) {
    label = l;
  }

  public StyledLabelConfig() {
    label = null;
  }

  public static <L extends StyledLabel> StyledLabelConfig<L> start() {
    return new StyledLabelConfig<L>();
  }

  public L end() {
    return applyTo(label);
  }

  /**
   * Clears the label's existing text and style ranges before configuring, then empties the builder
   * so further appends start a new run list.
   */
  public L applyTo(L l) {
    l.clearStyleRanges();
    l.setText("");
    builder.configure(l);
    builder.clear();
    return l;
  }

  public StyledLabelConfig<L> append(String text) {
    if (!text.isEmpty()) {
      builder.add(text);
      empty = false;
    }
    return this;
  }

  public StyledLabelConfig<L> appendBold(String text) {
    if (!text.isEmpty()) {
      builder.add(text, Font.BOLD);
      empty = false;
    }
    return this;
  }

  public StyledLabelConfig<L> append(String text, Color color) {
    if (!text.isEmpty()) {
      builder.add(text, color);
      empty = false;
    }
    return this;
  }

  public StyledLabelConfig<L> appendGrayed(String text) {
    return append(text, Colors.GRAY_DARKER);
  }

  public boolean isEmpty() {
    return empty;
  }

  /**
   * The separator is grayed and added only when text is non-empty and something came before:
   * appendSep(", ", "a") then appendSep(", ", "b") gives a, a grayed comma, then b.
   */
  public StyledLabelConfig<L> appendSep(String sep, String text) {
    if (!text.isEmpty()) {
      if (!empty)
        appendGrayed(sep);
      append(text);
    }
    return this;
  }

  /**
   * All three parts are skipped when value is empty; first is grayed, second and value plain.
   */
  public StyledLabelConfig<L> appendLabeled(String first, String second, String value) {
    if (!value.isEmpty()) {
      appendGrayed(first);
      append(second);
      append(value);
    }
    return this;
  }
}
