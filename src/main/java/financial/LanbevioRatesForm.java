/*
 * Shows the rates stored for one chosen date, filling gaps by downloading. A date change or the
 * first init calls update, which reads the database through the DAO. An empty result may trigger
 * tryDownload. That method saves the downloaded list for the date and only then puts the rows into
 * the table on the event thread. The context-menu Update item calls reload, which skips the
 * database and downloads straight away. The copy buttons put the selected row's dollar or euro
 * rate on the clipboard.
 */
package financial;

import agent.Agent;
import agent.conf.SupportedCountry;

import beans.field.DateField;

import common.base.Either;
import common.base.Money;
import common.base.date.DateUtils;
import common.db.Conn;
import common.swing.component.ContextMenuCustomizer;
import common.swing.component.MyButton;
import common.swing.component.MyLabel;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import core.forms.Form;
import core.model.TourfxFeature;

import financial.dao.LanbevioRateDao;
import financial.model.LanbevioRate;

import java.time.LocalDate;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JComponent;

import util.Log;
import util.Messenger;

public class LanbevioRatesForm extends Form {

    LanbevioRateTable lanbevioRateTable = new LanbevioRateTable();
    /**
     * Every change of the date calls update, so picking a date reloads from the database and may
     * start a download.
     */
    DateField rateDate = new DateField().today().onChange(this::update);
    MyLabel copyRateLabel = MyLabel.label(Dict.$("copyRate") + ":").grayed();
    MyButton copyUsdButton = MyButton.button("$", this::copyUsdRate).narrow();
    MyButton copyEurButton = MyButton.button("\u20ac", this::copyEurRate).narrow();

    @Override
    public int getMinWidth() {
        return 450;
    }

    @Override
    public int getMinHeight() {
        return 560;
    }

    @Override
    protected JComponent build() {
        FormBuilder builder = new FormBuilder("fill:100dlu:grow");

        builder.compositeField(label("date"), rateDate);
        builder.setRowGap("6px");
        builder.panel(lanbevioRateTable);
        builder.panel(copyRateLabel, copyUsdButton, copyEurButton, FormBuilder.RELATED_GAP, messageLabel(),
                FormBuilder.GLUE, closeButton());

        messenger.setBoundControls(copyRateLabel, copyUsdButton, copyEurButton);

        return builder.getPanel();
    }

    @Override
    protected void init() {
        // For Belarus the table shows currency values with four decimal places. Other countries
        // keep the table's default precision.
        if (Agent.country() == SupportedCountry.Belarus) {
            lanbevioRateTable.setCurrencyPrecision(4);
        }
        ContextMenuCustomizer customizer = lanbevioRateTable.contextMenu();
        // The Update entry goes to reload rather than update, so it downloads even when rows for
        // the date are already stored.
        customizer.item(Dict.$("update"), this::reload);
        customizer.separator();
        customizer.existingItems();
        customizer.end();

        // Runs the first load for the date the field starts with, which is today.
        update();
    }

    /**
     * For a supported country and a date that is not in the future, always downloads and saves,
     * whatever the database already holds. Unsupported countries only get a message, and the table
     * is left as it is.
     */
    private void reload() {
        if (Agent.country().isLanbevioRatesSupported()) {
            LocalDate date = selectedDate();

            if (date.isAfter(DateUtils.today())) {
                showMessageText(Dict.$("msg.cantShowRatesOnFutureDate"));
                lanbevioRateTable.clear();
            } else {
                tryDownload(date);
            }
        } else {
            showMessageText(Dict.$("msg.internalRatesSupportedCountries"));
        }
    }

    private void update() {
        LocalDate date = selectedDate();

        // Future dates are never queried. For example, picking tomorrow clears whatever rows were
        // shown and displays a message instead.
        if (date.isAfter(DateUtils.today())) {
            showMessageText(Dict.$("msg.cantShowRatesOnFutureDate"));
            lanbevioRateTable.clear();
        } else {
            load(date, list ->
                    {
                        // An empty stored list leads to a download only for countries that support
                        // it. Otherwise the empty list goes to ratesLoaded.
                        if (list.isEmpty() && Agent.country().isLanbevioRatesSupported()) {
                            tryDownload(date);
                        } else {
                            ratesLoaded(list);
                        }
                    }
            );
        }
    }

    /**
     * Runs the DAO query through exec and passes the list to consumer on success. On failure it
     * logs the error and clears the table without showing a message.
     */
    private void load(LocalDate date, Consumer<List<LanbevioRate>> consumer) {
        exec(() -> LanbevioRateDao.load(date, conn())).onSuccess(consumer)
                .onFailure(e -> {
                    Log.write(e);
                    lanbevioRateTable.clear();
                });
    }

    private void tryDownload(LocalDate date) {
        lanbevioRateTable.clear();
        // The progress message is shown permanently. It is hidden only on the success path below.
        showMessageTextPermanently(Dict.$("msg.downloadingLanbevioRates"));

        // The save runs inside flatMap, so rows are shown only after they were stored. A failed
        // save turns the result into a left value.
        lanbevioRateDownloader().download(date).thenApply(either -> either.flatMap(list -> {
            Either<Throwable, List<LanbevioRate>> result;
            try {
                // Saves through Conn.execute with its own connection, not the form's conn().
                Conn.execute(conn -> LanbevioRateDao.save(list, date, conn));
                result = Either.right(list);
            } catch (Exception e) {
                result = Either.left(e);
            }
            return result;
        })).thenAccept(either -> either.withRight(list -> Swing.ensureEDT(() -> {
                    lanbevioRateTable.setRows(list);
                    messenger.hide();
                })).withLeft(e -> Swing.ensureEDT(() -> Messenger.error(Dict.$("error.ratesDownload", e.getMessage()), getComponent())))
        );
    }

    private LanbevioRateDownloader lanbevioRateDownloader() {
        // Belarus uses BelRateDownloader and every other country uses TourboxRateDownloader. A new
        // instance is created on each call.
        return Agent.country() == SupportedCountry.Belarus ? new BelRateDownloader() : new TourboxRateDownloader();
    }

    private void ratesLoaded(List<LanbevioRate> list) {
        // Without the LanbevioRates feature the list is dropped and the table keeps its current
        // rows. With it, the first row is selected so the copy buttons have a target.
        if (features(TourfxFeature.LanbevioRates)) {
            lanbevioRateTable.setRows(list);
            lanbevioRateTable.selectFirstRow();
            lanbevioRateTable.requestFocusInWindow();
        }
    }

    private LocalDate selectedDate() {
        // Falls back to today when the field is empty, so the load and download paths always
        // receive a date.
        return rateDate.getLocalDate().orElseGet(DateUtils::today);
    }

    private void copyRate(Function<LanbevioRate, Money> function) {
        // Does nothing when no row is selected. Otherwise it formats the chosen rate with
        // formatWithLastFractionalZeroCut before copying it and confirming with a message.
        lanbevioRateTable.selected().map(function)
                .map(Money::formatWithLastFractionalZeroCut)
                .ifPresent(s -> {
                    Swing.copyToClipboard(s);
                    showMessageText(Dict.$("msg.rateCopiedToClipboard"));
                });
    }

    private void copyUsdRate() {
        copyRate(rate -> rate.usdRate);
    }

    private void copyEurRate() {
        copyRate(rate -> rate.eurRate);
    }
}
