/*
 * Retypes text entered in the wrong keyboard layout. After Alt+Backspace on the component, it
 * switches the input method to the locale returned by Locales.invert and maps each character
 * between the Latin and Cyrillic key positions. The context it chose is kept, and LocaleTextField
 * reports it from then on. convert pairs characters by their index in the two key strings.
 */
package common.swing.component.field;

import common.base.util.Locales;

import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.im.InputContext;

import javax.swing.text.JTextComponent;

public class LanguageCorrector {

  private InputContext ic;
  private JTextComponent comp;

  /**
   * The same index in both strings is the same physical key, so the two must keep equal length and
   * the same order; each currently holds 38 characters.
   */
  final static String engLetters =
      "qwertyuiop[]asdfghjkl;'zxcvbnm,./$^&@#";

  final static String rusLetters =
      "йцукенгшщзхъфывапролджэячсмитьбю.;:?\"№";

  public LanguageCorrector(JTextComponent comp) {
    this.comp = comp;
    comp.addKeyListener(new KeyAdapter() {
        public void keyReleased(KeyEvent keyEvent) {
          correctInput(keyEvent);
        }
      }
    );
  }

  // Alt+Backspace switches the keyboard layout and retypes the text in it
  private void correctInput(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE
        && (e.getModifiers() & InputEvent.ALT_MASK) == InputEvent.ALT_MASK) {
      ic = InputContext.getInstance();
      // The locale is read from the context just obtained, so the switch goes to the inversion of
      // the layout currently active.
      ic.selectInputMethod(Locales.invert(getInputContext().getLocale()));
      comp.getParent().requestFocus();
      comp.requestFocus();
      convertText();
    }
  }

  public InputContext getInputContext() {
    return ic;
  }

  private void convertText() {
    // The language after the switch decides the direction: "ru" maps Latin to Cyrillic, and "en"
    // maps the reverse.
    String lang = getInputContext().getLocale().getLanguage();
    comp.setText(convert(comp.getText(), lang));
  }

  public static String convert(String text, String lang) {
    String fromLetters = null;
    String toLetters = null;

    // For any other language both tables stay null. Empty text then returns empty, while any other
    // text stops with a NullPointerException at indexOf.
    if ("ru".equals(lang)) {
      fromLetters = engLetters;
      toLetters = rusLetters;
    } else if ("en".equals(lang)) {
      fromLetters = rusLetters;
      toLetters = engLetters;
    }

    StringBuilder converted = new StringBuilder();

    for (char ch : text.toCharArray()) {
      // On one physical key, Shift gives a double quote in the Latin layout and Э in the Cyrillic
      // one. The lowercase tables cannot express this pair, so it is mapped directly before the
      // lookup.
      if (ch == '\"' && fromLetters == engLetters) {
        converted.append("Э");
      } else if (ch == 'Э' && fromLetters == rusLetters) {
        converted.append('\"');
      } else {
        char lowerCaseCh = Character.toLowerCase(ch);
        // Case is restored after the lookup. For example, 'Q' lowercases to 'q', maps to 'й' and
        // comes back as 'Й'.
        boolean isUpperCase = ch != lowerCaseCh;

        int charIndex = fromLetters.indexOf(lowerCaseCh);
        if (charIndex != -1) {
          char newChar = toLetters.charAt(charIndex);
          converted.append(isUpperCase ? Character.toUpperCase(newChar) : newChar);
        } else converted.append(ch);
      }
    }
    return converted.toString();
  }

}
