/*
 * Catalog of currencies showing each currency's code, name and today's exchange rate. It has a
 * button that downloads today's rates and an administrator checkbox stored in the configuration
 * table. init reads the checkbox from configuration row 1, and switchRatesAutoUpdate writes every
 * change back, undoing the tick when the write fails. loadTable fills rows from two queries: first
 * today's rates keyed by currency id, then the currency records. downloadRates runs
 * CurrencyRateDownloader in the background and refreshes the table when it succeeds.
 */
package financial;

import agent.conf.SupportedCountry;

import bl.BL;
import bl.Configuration;

import catalog.CatalogForm;
import catalog.SelectionMode;

import com.google.common.collect.Maps;

import common.base.Currency;
import common.base.date.DateUtils;
import common.db.SqlSelect;
import common.swing.component.MyButton;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.MySwingWorker;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import util.Log;
import util.Messenger;
import util.sql.SqlUpdate;

public class CurrencyCatalogForm extends CatalogForm {
    MyButton downloadRatesButton = buttonDict("downloadRates", this::downloadRates);
    JCheckBox ratesAutoUpdate = createCheckbox("checkbox.ratesAutoDownload");
    /**
     * Set while the checkbox is reverted in code, so the item event that the revert fires does not
     * write the reverted value back.
     */
    private boolean ratesAutoUpdateSwitchLock = false;

    @Override
    protected JPanel createTopPanel() {
        SupportedCountry country = SupportedCountry.getById(Configuration.self().getInt("company_country"));
        // The add button is left out when the configured company country is Russia. Edit and
        // update are always shown.
        return ComponentBar.of(
                FormBuilder.conditional(country != SupportedCountry.Russia, createButton("add")),
                createButton("edit"), FormBuilder.GLUE, createButton("update"));
    }

    @Override
    protected ComponentBar createBottomPanel() {
        // The auto-download checkbox appears only for administrators. The selection hint and
        // select button appear only when the catalog is opened in a selection mode.
        return ComponentBar.of(
                downloadRatesButton, FormBuilder.UNRELATED_GAP,
                FormBuilder.conditional(BL.isAdministrator(), ratesAutoUpdate),
                FormBuilder.GLUE,
                messenger.getLabel(),
                FormBuilder.GLUE,
                FormBuilder.conditional(selectionMode != SelectionMode.None, messenger.getLabel("select")),
                FormBuilder.conditional(selectionMode != SelectionMode.None, FormBuilder.UNRELATED_GAP),
                FormBuilder.conditional(selectionMode != SelectionMode.None, createButton("select")),
                createCloseButton());
    }

    @Override
    public int getMinWidth() {
        return 560;
    }

    @Override
    protected void init() {
        // инициализируем состояние checkbox
        SqlSelect query = new SqlSelect("configuration", conn());
        query.select("rates_auto_update");
        query.condition("id", 1);
        // If the setting cannot be read, the checkbox is disabled, so the user cannot change a
        // value whose stored state is unknown.
        try {
            ratesAutoUpdate.setSelected(query.getBoolean("rates_auto_update"));
        } catch (SQLException ex) {
            Log.write(ex);
            ratesAutoUpdate.setEnabled(false);
        }
        // The listener is added after the initial setSelected, so loading the stored value does
        // not trigger a write.
        ratesAutoUpdate.addItemListener(e -> switchRatesAutoUpdate());
    }

    private void switchRatesAutoUpdate() {
        // Returns early while the revert below is in progress.
        if (ratesAutoUpdateSwitchLock)
            return;

        SqlUpdate query = new SqlUpdate("configuration", conn());
        query.set("rates_auto_update", ratesAutoUpdate.isSelected());
        query.condition("id", 1);
        try {
            query.update();
        } catch (SQLException ex) {
            Log.write(ex);
            // откат состояния чекбокса
            ratesAutoUpdateSwitchLock = true;
            ratesAutoUpdate.setSelected(!ratesAutoUpdate.isSelected());
            ratesAutoUpdateSwitchLock = false;
        }
    }

    @Override
    protected MyTable<Row> createTable() {
        MyTable<Row> table = MyTable.create();
        table.setColumnLabelProvider(CurrencyCatalogForm.class);
        table.createColumn("code", String.class);
        table.createColumn("name", String.class);
        table.createColumn("exchange_rate", BigDecimal.class);
        table.setCurrencyPrecision(4);
        return table;
    }

    @Override
    protected void loadTable(Collection<Integer> inactiveIds) throws SQLException {
        // Only rates dated today are collected. A currency without one gets a null exchange_rate
        // cell.
        Map<Integer, BigDecimal> rates = Maps.newHashMap();
        SqlSelect query = new SqlSelect("currencies_rates", conn());
        query.select("currency");
        query.select("rate");
        query.condition("date", DateUtils.javaToday());
        while(query.next()) {
            rates.put(query.getInt("currency"), query.getBigDecimal("rate"));
        }

        query = new SqlSelect("currencies", conn());
        query.select("id");
        query.select("name");
        // Rows are restricted to the ids passed in as inactiveIds.
        query.condition("id", inactiveIds);
        while(query.next()) {
            Row row = getRowTable().addRow();
            int id = query.getInt("id");
            String name = query.getString("name");
            row.setId(id);
            row.setValue("code", name);
            // The code column shows the stored name value, while the name column is derived
            // through Currency.of(id, name).
            row.setValue("name", Currency.of(id, name).name());
            row.setValue("exchange_rate", rates.get(id));
        }
    }


    // Загружаем курсы валют на сегодня
    public void downloadRates() {
        // The button stays disabled from here until onDone, whether the download succeeds or
        // fails, so this button cannot start overlapping downloads.
        downloadRatesButton.setEnabled(false);
        showMessageText(Dict.$("msg.ratesDownloading"));
        MySwingWorker.exec(
                () -> CurrencyRateDownloader.download(LocalDate.now())
        ).onSuccess( s -> {
            // On success the table is reloaded so the new rates appear in the exchange_rate
            // column.
            showMessageText(Dict.$("msg.ratesDownloaded"));
            update();
        }).onFailure(e -> {
            showMessageText("");
            Log.write(e);
            Messenger.error(Dict.$("error.ratesDownload"), this);
        }).onDone(() ->
            downloadRatesButton.setEnabled(true)
        );
    }

}
