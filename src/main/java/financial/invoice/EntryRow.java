/*
 * Binds one invoice entry to a row of Swing fields: putData shows an entry and keeps it, and
 * getData builds a new InvoiceEntry from what the fields hold. Values the row doesn't edit, such
 * as id, service type and cost id, come from the kept entry, so a row never given putData yields
 * id 0 and no service type.
 */
package financial.invoice;

import beans.field.CurrencyField;

import bl.Configuration;

import common.db.Conn;
import common.swing.component.MyLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.MyTextField;
import beans.field.NumberField;
import common.swing.util.Swing;

import java.util.Optional;

import javax.swing.SwingConstants;

public class EntryRow {

  MyLabel number = MyLabel.create();
  MyTextField name = MyTextField.create();
  MyCombobox<InvoiceEntry.Unit> unit = MyCombobox.of(InvoiceEntry.Unit.values());
  NumberField quantity = NumberField.create();
  CurrencyField price = CurrencyField.create("price");
  public final CurrencyField amount = CurrencyField.create("amount");
  private Optional<InvoiceEntry> storedEntry = Optional.empty();

  public EntryRow(int row, Conn conn) {
    // The row number is shown in the label and parsed back by getData as the entry number, so the
    // label text must stay numeric.
    number.setText(String.valueOf(row));
    quantity.setName("quantity");
    Swing.setWidth(quantity, 30);
    quantity.setHorizontalAlignment(SwingConstants.CENTER);
  }

  public void putData(InvoiceEntry entry) {
    storedEntry = Optional.of(entry);
    name.setText(entry.name);
    // Moves the caret to the start so a long name shows its beginning.
    name.setCaretPosition(0);
    unit.setSelected(entry.unit);
    quantity.setInt(entry.quantity);
    amount.setValue(entry.amount);
    price.setValue(entry.price());
  }

  public InvoiceEntry getData() {
    return new InvoiceEntry(
        storedEntry.map(entry -> entry.id).orElse(0),
        Integer.parseInt(number.getText()),
        storedEntry.flatMap(entry -> entry.serviceType),
        name.text(),
        unit.getSelected(),
        quantity.getInt(),
        amount.getMoney(),
        amount.getMoney(),
        Configuration.getNationalCurrency(),
        storedEntry.map(entry -> entry.orderCostId).orElse(0));
  }
}
