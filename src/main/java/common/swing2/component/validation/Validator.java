/*
 * Colours required Swing fields when they are empty: text and date fields must hold content, and
 * combo boxes must have a selection. Listeners attached in the constructor re-check a field on
 * each edit or selection change. Those checks do nothing until the first call to validate()
 * switches checking on, so edits before that change no colours. Each field's background is cached
 * as a client property the first time it is checked, and it is restored once the field is valid.
 */
package common.swing2.component.validation;

import com.google.common.collect.Lists;

import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.date.BasicDateField;
import common.swing.util.Colors;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class Validator {

  private List<JComponent> components;
  private Color requiredBackground = Colors.PALE_RED;
  /**
   * Stays false until validate() runs, and nothing in this class resets it afterwards. While it is
   * false, per-component checks report valid and leave colours untouched.
   */
  private boolean enabled;

  public boolean notValidated() {
    return !validate();
  }

  private class TextComponentListener implements DocumentListener {
    private final JTextComponent component;

    public TextComponentListener(JTextComponent component) {
      this.component = component;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
      validate(component);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
      validate(component);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
      validate(component);
    }
  }

  public Validator(JComponent... components) {
    this.components = Lists.newArrayList(components);
    attachListeners();
  }

  public static Validator on(JComponent... components) {
    return new Validator(components);
  }

  public boolean validate() {
    enabled = true;
    boolean result = true;
    for (JComponent c : components) {
      // Uses &= rather than && so every component is checked and coloured, even after one has
      // already failed.
      result &= validate(c);
    }
    return result;
  }

  private boolean validate(JComponent component) {
    if (!enabled) {
      return true;
    }
    // Read before the background is changed, so the cached colour is the one the component had on
    // its first check.
    Color normalBackground = getNormalBackground(component);
    boolean valid = true;
    // BasicDateField is tested first, so a date field is judged by isClear() rather than by its
    // text. Component types not listed here always count as valid.
    if (component instanceof BasicDateField)
      valid = isValidDate((BasicDateField) component);
    else if (component instanceof JTextComponent)
      valid = isValidText((JTextComponent) component);
    else if (component instanceof MyCombobox)
      valid = ((MyCombobox) component).isSelected();
    component.setBackground(valid ? normalBackground : getRequiredBackground());
    return valid;
  }

  private void attachListeners() {
    for (JComponent component : components) {
      if (component instanceof JTextComponent) {
        JTextComponent textComponent = (JTextComponent) component;
        textComponent.getDocument().addDocumentListener(new TextComponentListener(textComponent));
      } else if (component instanceof MyCombobox) {
        final MyCombobox combo = (MyCombobox) component;
        combo.addItemListener(new ItemListener() {
          @Override
          public void itemStateChanged(ItemEvent e) {
            validate(combo);
          }
        });
      }
    }
  }

  private boolean isValidText(JTextComponent component) {
    return !"".equals(component.getText());
  }

  private boolean isValidDate(BasicDateField component) {
    return !component.isClear();
  }

  private Color getRequiredBackground() {
    return requiredBackground;
  }

  private Color getNormalBackground(JComponent component) {
    Color clientProperty = (Color) component.getClientProperty("normal-background");
    if (clientProperty == null) {
      clientProperty = component.getBackground();
      component.putClientProperty("normal-background", clientProperty);
    }
    return clientProperty;
  }
}
