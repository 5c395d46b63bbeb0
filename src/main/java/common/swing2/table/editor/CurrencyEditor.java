/*
 * Converts the cell's BigDecimal to compact text and edits it in one static text field that every
 * instance shares. The field's document drops any inserted string that fails the pattern.
 * Committing goes through an optional interceptor that can keep the editor open.
 */
package common.swing2.table.editor;

import common.swing.component.table.editor.MyTableCellEditor;
import common.swing.component.table.editor.StopCellEditingInterceptor;

import java.awt.Component;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import util.CurrencyUtils;

/**
 * Редактор валюты для таблицы
 * Разрешает ввод только арифм. выражений
 * Убирает конечные нули в дробной части
 */
public class CurrencyEditor extends DefaultCellEditor implements MyTableCellEditor {

  private StopCellEditingInterceptor stopCellEditingInterceptor;

  private static JTextField currencyField = new JTextField() {
    public void setText(String text) {
      // Only text containing a point is trimmed. "12.0000" loses the whole ".0000" and becomes
      // "12", while "12.5000" loses only its trailing zeros and becomes "12.5". A result of "0" is
      // shown as an empty field.
      if (text.contains(".")) {
        if (text.contains(".0000"))
          text = text.replace(".0000", "");
        else text = text.replaceAll("0+$", "");
      }
      if ("0".equals(text))
        text = "";
      super.setText(text);
    }
  };

  static {
    // Runs once when the class loads, so the filtering document is installed before any editor
    // uses the shared field.
    currencyField.setDocument(new CurrencyDocument());
  }

  /**
   * The default locale's grouping separator, added to the allowed characters so grouped numbers
   * are accepted.
   */
  private final static char groupingSeparator = new DecimalFormat().getDecimalFormatSymbols().getGroupingSeparator();

  private final static Pattern pat = Pattern.compile("([\\d| |" + groupingSeparator + "|\\(|\\)|,|.|+|\\-|/|\\*|%])*");

  private static final class CurrencyDocument extends PlainDocument {
    /**
     * The pattern must match the whole string, so a paste containing one rejected character
     * inserts nothing at all.
     */
    public void insertString(int i, String s, AttributeSet attributeset) throws BadLocationException {
      if (isCorrectText(s))
        super.insertString(i, s, attributeset);
    }
  }

  private static boolean isCorrectText(String text) {
    return pat.matcher(text).matches();
  }

  public CurrencyEditor() {
    super(currencyField);
  }

  @Override
  public boolean stopCellEditing() {
    // When the interceptor returns false, the editor stays active and the value is not committed
    // to the table.
    if (stopCellEditingInterceptor != null && !stopCellEditingInterceptor.commitCellEditing(getCellEditorValue()))
      return false;
    return super.stopCellEditing();
  }

  @Override
  public void setStopCellEditingInterceptor(StopCellEditingInterceptor stopCellEditingInterceptor) {
    this.stopCellEditingInterceptor = stopCellEditingInterceptor;
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                                               int row, int column) {
    // Any value other than a BigDecimal, including null, opens as an empty field.
    String text = value instanceof BigDecimal ? CurrencyUtils.compactFormat((BigDecimal) value) : "";
    return super.getTableCellEditorComponent(table, text, isSelected, row, column);

  }
}
