/*
 * Makes a combo box whose editor takes free text, with helpers that read and write the typed value
 * either as trimmed text or as a non-negative integer. The static factories create the box and
 * fill it from varargs. addAll keeps whatever the user typed when the model is refilled. withHint
 * wraps the box in a JIDE overlay that shows a gray hint label at its left edge, and the fluent
 * setters return the box so calls can be chained.
 */
package common.swing.component.combobox;

import com.google.common.base.CharMatcher;
import com.jidesoft.swing.DefaultOverlayable;

import common.swing.component.MyLabel;
import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;
import java.util.Collection;

import javax.swing.SwingConstants;

public class MyEditableCombobox<E> extends MyCombobox<E> {

  public MyEditableCombobox() {
    setEditable(true);
    setBackground(Color.WHITE);
  }

  public static <E> MyEditableCombobox<E> create() {
    return new MyEditableCombobox<>();
  }

  @SafeVarargs
  public static <E> MyEditableCombobox<E> of(E... elems) {
    MyEditableCombobox<E> c = create();
    c.addAll(elems);
    return c;
  }

  public DefaultOverlayable withHint(String hint) {
    MyLabel l = MyLabel.create(hint).foreground(Colors.GRAY);
    l.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    DefaultOverlayable o = new DefaultOverlayable(this, l, SwingConstants.WEST);
    o.setOverlayLocationInsets(new Insets(0, -6, 0, 0));
    Swing.installOverlayChangeListener(o);
    // The hint's starting visibility comes from the editor's current item: it shows only when that
    // item is null or an empty string.
    o.setOverlayVisible(getEditor().getItem() == null || "".equals(getEditor().getItem()));
    return o;
  }

  public String text() {
    Object obj = getEditor().getItem();
    // Null becomes an empty string. String items are trimmed, while any other item uses its
    // toString without trimming.
    return obj == null ? "" : obj instanceof String ? ((String) obj).trim() : obj.toString();
  }

  public int getInt() {
    String v = text();
    // Only all-digit text is parsed, so "-5", "12a" and "" all give 0. A digit run past the int
    // range, such as "99999999999", makes parseInt throw NumberFormatException.
    if (!v.isEmpty() && CharMatcher.DIGIT.matchesAllOf(v)) {
      return Integer.parseInt(v);
    } else {
      return 0;
    }
  }

  public void setText(String v) {
    getEditor().setItem(v);
  }

  public void setInt(int v) {
    // Zero is written as empty text, which getInt reads back as 0.
    setText(v == 0 ? "" : v+"");
  }

  public MyCombobox<E> addAll(Collection<E> items) {
    // The typed item is saved before the parent refills the model and put back afterwards. A null
    // item is not restored.
    Object obj = getEditor().getItem();
    super.addAll(items);
    if (obj != null) {
      getEditor().setItem(obj);
    }
    return this;
  }

  public MyEditableCombobox<E> onChange(Runnable onChange) {
    // Runs the callback on every item event, so changing the selection usually fires it twice:
    // once for the deselected item and once for the selected one.
    addItemListener(e -> onChange.run());
    return this;
  }

  public MyEditableCombobox<E> national() {
    super.national();
    return this;
  }

  public MyEditableCombobox<E> width(int width) {
    super.width(width);
    return this;
  }

  public MyEditableCombobox<E> hidden() {
    setVisible(false);
    return this;
  }
}
