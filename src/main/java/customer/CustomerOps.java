/*
 * Customer editing helpers for Swing text fields. They add an inline button that copies a passport
 * number, an inline button that offers Latin transliterations of a Russian name, and a capitalizer
 * for names typed all in lowercase. Copying and transliteration are blocked in the free edition
 * through the showPaidOnlyMessage hook. The transliteration button keeps its target field and
 * current candidates in client properties. updateTransliterations fills these properties in and
 * the button's click handler reads them.
 */
package customer;

import agent.Agent;
import agent.conf.SupportedCountry;

import com.google.common.base.CharMatcher;
import com.google.common.collect.Lists;

import common.base.StreamUtils;
import common.base.util.StringUtils;
import common.swing.component.MyButton;
import common.swing.component.field.MyTextField;
import common.swing.util.Swing;

import core.AppCore;
import core.forms.FormOps;

import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;

import tourism.TransliteratorRuEn;

public interface CustomerOps {
  /**
   * A domestic number is 10 digits (4 series + 6 number); an international one is 9 digits (2
   * series + 7 number).
   */
  int RUS_DOMESTIC_SERIES_DIGIT_COUNT = 4;
  int RUS_DOMESTIC_DIGIT_COUNT = 10;
  int RUS_INTERNATIONAL_SERIES_DIGIT_COUNT = 2;
  int RUS_INTERNATIONAL_DIGIT_COUNT = 9;

  default void installCopyPassportNumber (MyTextField passField) {
    MyButton copyButton = MyButton.iconButton(FormOps.COPY_SMALL_ICON, common.base.dict.Dict.$("copyToClipboard"));
    copyButton.onClick(() -> copyPassportNumber(passField, copyButton));
    // The copy button shows only while the field has text.
    Swing.installInlineButton(copyButton, passField, f -> !passField.isEmpty());
  }

  /**
   * Implementers decide how to tell a free-edition user that a feature is paid-only.
   */
  void showPaidOnlyMessage ();
  
  static class Part {
    public final PartType type;
    public final String value;
    public Part (PartType type, String value) {
      this.type = type;
      this.value = value;
    }
  }
  
  static enum PartType {
    Full, Series, Number
  }
  
  default void copyPassportNumber (MyTextField passField, JComponent source) {
    if (AppCore.isFree()) {
      showPaidOnlyMessage();
      return;
    }
    String full = passField.text();
    if (full.isEmpty()) return;
    List<Part> parts = Lists.newArrayList(new Part(PartType.Full, full));
    // Russian passport numbers can also be copied as separate series and number
    if (Agent.country() == SupportedCountry.Russia) {
      // Non-digits are dropped before counting, e.g. "45 12 345678" becomes "4512345678". That is
      // 10 digits, which gives series "4512" and number "345678".
      String digits = CharMatcher.digit().retainFrom(full);
      if (digits.length() == RUS_INTERNATIONAL_DIGIT_COUNT) {
        String series = digits.substring(0, RUS_INTERNATIONAL_SERIES_DIGIT_COUNT);
        String subpart2 = digits.substring(RUS_INTERNATIONAL_SERIES_DIGIT_COUNT);
        parts.add(new Part(PartType.Series, series));
        parts.add(new Part(PartType.Number, subpart2));
      } else if (digits.length() == RUS_DOMESTIC_DIGIT_COUNT) {
        String series = digits.substring(0, RUS_DOMESTIC_SERIES_DIGIT_COUNT);
        String number = digits.substring(RUS_DOMESTIC_SERIES_DIGIT_COUNT);
        parts.add(new Part(PartType.Series, series));
        parts.add(new Part(PartType.Number, number));
      }
    }

    // A popup appears only when a series/number split was found. Otherwise the full text is copied
    // directly.
    if (parts.size() >= 2) {
      Swing.popupMenu(StreamUtils.map(parts, part -> Swing.menuItem(label(part), () -> {
        Swing.copyToClipboard(part.value);
      }))).show(source);
    } else {
      Swing.copyToClipboard(full);
    }
  }
  
  /**
   * Only input that is entirely lowercase is changed; a name with any capital letter is left as
   * typed.
   */
  default void capitalizeFullName (MyTextField nameField) {
    String name = nameField.text();
    if (!name.isEmpty() && name.toLowerCase().equals(name)) {
      name = StringUtils.capitalizeFully(name);
      nameField.setText(name);
    }
  }
  
  /**
   * Series and number items get a gray HTML prefix; the full-number item shows the raw text.
   */
  default String label (Part part) {
    switch (part.type) {
      case Series: return "<html><font color=gray>" + Dict.$("series") + ":</font> " + part.value;
      case Number: return "<html><font color=gray>" + Dict.$("number") + ":</font> " + part.value;
      default: return part.value;
    }
  }

  /**
   * Only for Russia. The button stays hidden until a change in the source field yields candidates
   * while the target is empty. After a candidate is applied, the button hides again.
   */
  default void installTransliterateButton (MyTextField sourceField, MyTextField targetField, boolean asSurname) {
    if (Agent.country() != SupportedCountry.Russia) return;
    MyButton transliterateButton = MyButton.create("...");
    transliterateButton.onClick(() -> {
      if (AppCore.isFree()) {
        showPaidOnlyMessage();
        return;
      }
      // Reads the list that updateTransliterations last stored on the button.
      List<String> transliterated = (List) transliterateButton.getClientProperty("transliterated");
      Consumer<String> handler = value -> {
        targetField.setText(value);
        transliterateButton.setVisible(false);
      };
      // One candidate is applied straight away; several open a menu to choose from; an empty list
      // does nothing.
      if (transliterated.size() == 1) {
        handler.accept(transliterated.get(0));
      } else if (transliterated.size() > 1) {
        Swing.popupMenu(StreamUtils.map(transliterated, v -> Swing.menuItem(v, () -> handler.accept(v)))).show(transliterateButton);
      }
    });
    transliterateButton.setVisible(false);
    transliterateButton.putClientProperty("field", targetField);
    Swing.installInlineButton(transliterateButton, targetField, true, f -> true);
    sourceField.onChange(val -> updateTransliterations(transliterateButton, val, asSurname));
    // Clearing the target brings the suggestions back from the current source text; typing into
    // the target hides them.
    targetField.onChange(val -> {
      if (val.isEmpty()) {
        updateTransliterations(transliterateButton, sourceField.getText(), asSurname);
      } else {
        transliterateButton.setVisible(false);
      }
    });
  }

  /**
   * Requires the "field" property that installTransliterateButton sets. With three candidates the
   * button reads the first one followed by a gray "+2". It is shown only while the target field is
   * empty.
   */
  default void updateTransliterations (MyButton transliterateButton, String value, boolean asSurname) {
    List<String> transliterated = TransliteratorRuEn.transliterate(value, asSurname);
    transliterateButton.putClientProperty("transliterated", transliterated);
    if (transliterated.isEmpty()) {
      transliterateButton.setVisible(false);
    } else {
      MyTextField targetField = (MyTextField) transliterateButton.getClientProperty("field");
      String buttonText = transliterated.get(0);
      if (transliterated.size() > 1) {
        buttonText = "<html>" + buttonText + "<font color=gray> +" + (transliterated.size() - 1);
      }
      transliterateButton.setText(buttonText);
      transliterateButton.setVisible(targetField.getText().isEmpty());
      Swing.updateInlineButtonBounds(transliterateButton, targetField);
    }
  }
}
