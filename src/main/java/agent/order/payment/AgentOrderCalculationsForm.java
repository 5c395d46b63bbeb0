/*
 * Shows, in a form, the consolidated calculation rows of one traveler order and its profit,
 * expressed in the currency chosen in the combo box. init loads the currency list, selects the
 * national currency and runs loadCalculations, and the combo's change listener runs it again.
 * loadCalculations reads the order id from the form context, runs TravelerOrderCalculations for
 * that single order and passes the result to fillCalcTable. fillCalcTable rebuilds the columns and
 * adds one row per consolidated entry, then a highlighted profit row.
 */
package agent.order.payment;

import beans.combobox.DBComboBox;

import bl.Configuration;

import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;

import core.forms.Form;

import financial.calc.ConsolidationRow;
import financial.calc.OrderCalcRowType;
import financial.calc.OrderCalculatedAmounts;
import financial.calc.TravelerOrderCalculations;

import java.awt.Color;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JLabel;

import util.Curr;
import util.Log;

public class AgentOrderCalculationsForm extends Form {

  /**
   * The table's columns are rebuilt on every load, because the calc_amount header shows the
   * selected currency.
   */
  private MyTable<Row> calcTable = MyTable.create();
  JLabel profitLabel = createLabel("label.profit");
  JLabel profit = Swing.bold(new JLabel("0"));
  DBComboBox curr = new DBComboBox();

  private static final int CURR_WIDTH = 60;
  private static final Color DEBT_COLOR = Colors.MILD_BLUE;

  @Override
  protected JComponent build() {
    FormBuilder builder = new FormBuilder("fill:200dlu:grow");
    builder.panel(calcTable);
    builder.panel(profitLabel, FormBuilder.UNRELATED_GAP, profit, curr, FormBuilder.GLUE, createCloseButton());

    return builder.getPanel();
  }

  @Override
  public int getMinWidth() {
    return 650;
  }

  @Override
  public int getMinHeight() {
    return Swing.scaleByFontSize(250);
  }

  @Override
  protected void init() {
    curr.load("currencies", conn());
    Curr.setCurrencyComboboxWidth(curr);
    curr.setID(Configuration.getNationalCurrencyId());
    // The combo is disabled, so the user cannot change it and calculations stay in the national
    // currency unless code changes the selection.
    curr.setEnabled(false);
    // The listener is added after setID, so setting the initial currency cannot trigger a load
    // before the explicit call below.
    curr.addChangeListener(event -> loadCalculations());
    loadCalculations();
  }

  private void loadCalculations() {
    showWaitCursor();
    calcTable.clear();
    // fillCalcTable creates every column again, so both the rows and the column structure are
    // cleared first.
    calcTable.clearStructure();
    try {
      int traveler_order = formContext.getIntParam("traveler_order");
      // The calculation is given a one-element set of order ids and the currency id from the
      // combo.
      TravelerOrderCalculations calculations = new TravelerOrderCalculations(curr.getID(),
              Collections.singleton(traveler_order), conn()).calculate();
      fillCalcTable(calcTable, calculations.getCalc(traveler_order));
      profit.setText(Curr.format(calculations.getCalc(traveler_order).profit, 2));
    } catch (SQLException e) {
      Log.write(e);
    } finally {
      // The cursor is restored in finally, so it also comes back after a failure.
      showDefaultCursor();
    }
  }

  private void fillCalcTable(MyTable<Row> table, OrderCalculatedAmounts calculatedAmounts) {
    table.createColumn("service", String.class, getText("column.service"));
    table.createColumn("date", Date.class, getText("column.date"));
    table.createColumn("amount", BigDecimal.class, getText("column.amount"));
    table.createColumn("curr", String.class, getText("column.curr"));
    table.createColumn("equiv_amount", BigDecimal.class, getText("column.equivAmount"));
    table.createColumn("equiv_curr", String.class, getText("column.equivCurr"));
    // The header of the calc_amount column includes the currency text from the combo.
    table.createColumn("calc_amount", BigDecimal.class, getText("column.calcAmount", curr.getText()));
    table.setDefaultFixedColumnWidths();
    table.setFixedWidth("curr", CURR_WIDTH);
    table.setFixedWidth("equiv_curr", CURR_WIDTH);
    table.setRelativeWidth("service", 200);
    table.setRelativeWidth("amount", 50);
    table.setRelativeWidth("calc_amount", 50);
    // Column sizes are applied only after the fixed and relative widths are set.
    table.updateColumnSizes();

    final Collection<ConsolidationRow> consolidated = calculatedAmounts.getConsolidated();
    for (ConsolidationRow calcRow : consolidated) {
      table.addRow();
      table.setValue("service", calcRow.calcRow.description);
      table.setValue("date", calcRow.calcRow.date);
      table.setValue("amount", calcRow.calcRow.amount.amount);
      table.setValue("curr", calcRow.calcRow.amount.curr.code);
      table.setValue("equiv_amount", calcRow.calcRow.equiv.amount);
      table.setValue("equiv_curr", calcRow.calcRow.equiv.curr.code);
      table.setValue("calc_amount", calcRow.consolidatedBalance.amount);
      if (calcRow.calcRow.type == OrderCalcRowType.DEBT) {
        // Debt rows are drawn in the debt colour.
        table.setRowForeground(DEBT_COLOR);
      }
    }
    // The total row is added only when there is at least one consolidated row. It fills only
    // calc_amount, with the profit in bold on pale yellow.
    if (consolidated.size() > 0) {
      table.addRow();
      table.setRowBackground(Colors.PALE_YELLOW);
      table.setValue("calc_amount", calculatedAmounts.profit);
      table.setCellBoldFont("calc_amount", true);
    }
  }
}
