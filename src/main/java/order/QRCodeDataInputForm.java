/*
 * Reads a datasource and a callback from the form context. When the form opens it fills the
 * payment purpose from a template and the amount from a calculation. OK writes both values back
 * into the same datasource and then runs the callback and closes the form.
 */
package order;

import beans.field.CurrencyField;

import bl.calc.Processor;

import common.base.Money;
import common.swing.component.field.MyTextField;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import core.forms.Form;

import javax.swing.JComponent;

import report.model.BasicDatasource;

/**
 * Asks for payment purpose and amount, then runs the report callback.
 */
public class QRCodeDataInputForm extends Form {

  MyTextField paymentPurpose = MyTextField.create();
  CurrencyField paymentAmount = CurrencyField.create();



  @Override
  public int getMinWidth() {
    return 600;
  }



  @Override
  protected void formOpened() {
    BasicDatasource datasource = (BasicDatasource) formContext.getParam("datasource");

    String purposeStr = Processor.calculate(
        "Оплата за тур по Договору № [НомерЗаявки], [Страны], с [гг(НачалоТура)]," +
        " <<?{Туристы}[ФамилияИмя | ФИО]>>", datasource);
    // The amount is the total cost minus what has been paid, calculated from the datasource; if
    // that result cannot be parsed as money, the field shows zero.
    Money calculate = Money.tryParse(Processor.calculate(
        "[СтоимостьИтого - Оплачено]", datasource)).orElse(Money.zero());

    paymentPurpose.setText(purposeStr);
    // Moves the caret back to the start so a long purpose text shows its beginning.
    paymentPurpose.setCaretPosition(0);
    paymentAmount.setValue(calculate);
  }




  @Override
  protected JComponent build() {
    FormBuilder b = FormBuilder.oneFieldColumn();
    b.field(label("paymentPurpose"), paymentPurpose);
    b.complexField(label("amount"), paymentAmount);
    b.buttons(Swing.button("   OK   ", this::runReport), cancelButton());

    return b.getPanel();
  }



  private void runReport() {
    BasicDatasource datasource = (BasicDatasource) formContext.getParam("datasource");
    // The values must be stored before the callback runs, because it reads them from this shared
    // datasource.
    datasource.setValue("НазначениеПлатежа", paymentPurpose.text());
    datasource.setValue("СуммаПлатежа", paymentAmount.getValue());
    ((Runnable) formContext.getParam("callback")).run();
    close();
  }

}
