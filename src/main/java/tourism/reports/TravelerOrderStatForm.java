/*
 * Sets up the controls of an order statistics form: a country combo with a button for top
 * countries, a period, a statistic type defaulting to Profit, and a run button. buildTopPanel uses
 * topCountries, which only initControls assigns, so initControls must run first.
 */
package tourism.reports;

import beans.combobox.DBComboBox;

import common.base.util.Locales;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.form.FormBuilder;

import core.top.TopItems;

import javax.swing.JPanel;

import tourism.top.TopOrderCountries;

import util.swing.IntervalPanel;

public class TravelerOrderStatForm extends AbstractReportForm {

  DBComboBox country = new DBComboBox();
  IntervalPanel period = new IntervalPanel();
  MyCombobox<StatType> type = MyCombobox.of(StatType.values());
  MyTable<Row> table = MyTable.create();

  private TopItems topCountries;

  @Override
  protected JPanel buildTopPanel() {
    FormBuilder builder = new FormBuilder(
      "$label, $lcgap, 80dlu, 3px, pref, $fgap, $label, $lcgap, fill:pref, $fgap, $label, $lcgap, 100dlu, $fgap, "
        + "$label, $lcgap, 80dlu, $fgap, pref, 0px, $glue")
      .useEmptyBorder();

    builder.field(createLabel("label.country"), country);
    builder.nextFieldColumn();
    builder.field(topCountries.getTopButton());
    builder.nextColumn();

    builder.field(period);
    builder.nextFieldColumn();

    builder.field(createLabel("label.type"), type);
    builder.nextFieldColumn();
    builder.field(createRunButton());
    return builder.getPanel();
  }

  @Override
  protected void initControls() {
    // The combo is filled from the countries table before TopItems is attached to it below.
    country.load("countries", conn());
    country.setMyLocale(Locales.RU);
    type.setSelectedItem(StatType.Profit);
    // TopItems gets the frequent order countries and the country combo; buildTopPanel places its
    // button next to that combo.
    topCountries = new TopItems(TopOrderCountries.SELF.getTopCountries(conn()), country);
  }
}
