package common.swing.component.field;

import javax.swing.text.JTextComponent;

/**
 * Filters text on its way into a MyPlainDocument. The base class lets every string through;
 * subclasses change or reject it (an empty result inserts nothing).
 */
public class TextInputDelegate {
  private static final TextInputDelegate instance = new TextInputDelegate();

  public static TextInputDelegate getInstance() {
    return instance;
  }

  public String handleString(String str, JTextComponent component) {
    return str;
  }
}
