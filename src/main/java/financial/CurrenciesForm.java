/*
 * Shows the stored currencies and, for the selected one, its exchange rates: today's and
 * tomorrow's rates with their change from the previous day, and a table of rates over a chosen
 * period. Selecting a currency runs currencyChanged, then update, then updateRates. updateRates
 * loads the rates for a query interval, groups them by date, fills the header labels and passes
 * the map to fillTable, which builds RateRow entries with day-over-day deltas. When the national
 * currency is selected, each row and header holds two rates, USD and EUR; otherwise it holds one
 * rate for the selected code. List context menus offer adding or renaming currencies depending on
 * the country, and the table menu and double click let users input, edit or remove rates, after
 * which rows are patched locally or the rates are reloaded.
 */
package financial;

import agent.Agent;
import agent.conf.SupportedCountry;

import base.component.DateIntervalField;
import base.model.DateInterval;

import beans.field.CurrencyField;
import beans.field.DateField;

import bl.Configuration;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.jidesoft.swing.StyleRange;

import common.base.Currency;
import common.base.Money;
import common.base.StreamUtils;
import common.base.date.DateUtils;
import common.base.util.Pair;
import common.date.LocalDateInterval;
import common.date.OptDate;
import common.swing.component.ContextMenuCustomizer;
import common.swing.component.MyButton;
import common.swing.component.MyFlatButton;
import common.swing.component.MyLabel;
import common.swing.component.list.MyList;
import common.swing.component.table.MyTable;
import common.swing.component.table.renderer.MoneyRenderer;
import common.swing.form.FormBuilder;
import common.swing.quickedit.QuickEdit;
import common.swing.util.Colors;
import common.swing.util.Swing;
import common.swing.window.QuickEditCallback;

import core.AppCore;
import core.forms.FireOnClose;
import core.forms.Form;

import financial.dao.CurrencyDao;
import financial.model.RateValue;

import forms.FormClosedEvent;
import forms.FormManager;
import forms.FormMode;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

import util.Log;

public class CurrenciesForm extends Form implements FireOnClose {

	MyLabel currencyTitle = MyLabel.create().fontSize(18);
	/**
	 * Selecting an item calls currencyChanged, so each selection (the first item after loading, or
	 * a freshly added currency) reloads the title and rates.
	 */
	MyList<Currency> currencyList = MyList.create().render(renderCurrency()).onSelect(this::currencyChanged);
	/**
	 * Number of digits for the header rates and the table's currency columns; init sets 4 for
	 * Belarus and Azerbaijan and 2 otherwise.
	 */
	private int precision = 2;
	/**
	 * Set from Configuration in init and again after BYN is added or a currency code is replaced;
	 * comparing the selected item with it chooses the two-rate USD/EUR mode over the single-rate
	 * mode.
	 */
	private Currency nationalCurrency;

	/**
	 * Each list entry reads as the currency name, two spaces, then its code in gray.
	 */
	private MyList.StyledListRenderer<Currency> renderCurrency() {
		return (config, c) -> {
			config.append(c.name()).append("  ").append(c.code, Colors.GRAY);
		};
	}

	/**
	 * The "First" pair shows the USD rate and delta in national mode or the selected currency's
	 * rate otherwise; the "Second" pair shows EUR in national mode and is blanked otherwise.
	 */
	MyFlatButton todayFirstRate = MyFlatButton.flatButton("").fontSize(14);
	MyLabel todayFirstDelta = MyLabel.create().fontSize(14);
	MyFlatButton todaySecondRate = MyFlatButton.flatButton("").fontSize(14);
	MyLabel todaySecondDelta = MyLabel.create().fontSize(14);

	/**
	 * These are placed in the layout only when build shows the tomorrow row, though updateRates
	 * writes to them in every case.
	 */
	MyFlatButton tomorrowFirstRate = MyFlatButton.flatButton("").fontSize(14);
	MyLabel tomorrowFirstDelta = MyLabel.create().fontSize(14);
	MyFlatButton tomorrowSecondRate = MyFlatButton.flatButton("").fontSize(14);
	MyLabel tomorrowSecondDelta = MyLabel.create().fontSize(14);

	MyTable<RateRow> rateTable = MyTable.create();

	/**
	 * Starts at the last fortnight; each change of the interval reloads rates through updateRates.
	 */
	DateIntervalField ratesPeriod = DateIntervalField.create(DateInterval.LastFortnight, v -> updateRates());
	private static ImageIcon refreshIcon = new ImageIcon(CurrenciesForm.class.getResource("resources/download.png"));
	/**
	 * Shown only while the national currency is selected, as set in currencyChanged.
	 */
	MyFlatButton downloadRatesButton = MyFlatButton.flatIconButton(refreshIcon, Dict.$("downloadRates"), this::downloadRates);

	/**
	 * One table row per date. In national mode rateId and rate2Id are the stored USD and EUR rate
	 * ids; in single mode rate2Id is 0. An id of 0 means no stored rate: removeRate(int) skips it
	 * and withSelectedRate ignores rows where both ids are 0.
	 */
	private static class RateRow {
		public final LocalDate date;
		public final int rateId;
		public final Money rate;
		public final Money delta;
		public final int rate2Id;
		public final Money rate2;
		public final Money delta2;

		public RateRow(LocalDate date, int rateId, Money rate, Money delta, int rate2Id, Money rate2, Money delta2) {
			this.date = date;
			this.rateId = rateId;
			this.rate = rate;
			this.delta = delta;
			this.rate2Id = rate2Id;
			this.rate2 = rate2;
			this.delta2 = delta2;
		}

		/**
		 * The new delta is the old delta plus newRate minus the old rate, which equals newRate
		 * minus the previous day's rate. Example: rate 2.50, delta 0.10 (previous 2.40), edited to
		 * 2.55 gives 0.10 + 2.55 − 2.50 = 0.15.
		 */
		public RateRow withRates(Money newRate, Money newRate2) {
			Money newDelta = delta.add(newRate).subtract(rate);
			Money newDelta2 = delta2.add(newRate2).subtract(rate2);
			return new RateRow(date, rateId, newRate, newDelta, rate2Id, newRate2, newDelta2);
		}
	}

	@Override
	public int getMinWidth() {
		return 640;
	}

	@Override
	public int getMinHeight() {
		return 520;
	}

	@Override
	protected JComponent build() {
		// Read once when the form is built: after 14:00 local time a tomorrow row is added and the
		// list panel spans 5 rows instead of 4 so it stays beside all header rows.
		boolean outputTomorrowRate = outputTomorrowRate();

		// After the 150px list column come the day label and then a rate/delta column pair for
		// each of the two currencies; fields spanning 6 cover the columns to the right of the
		// list.
		FormBuilder builder = new FormBuilder("fill:150px, $fgap, left:pref, $fgap, right:pref, 5px, right:pref, $fgap, right:pref, 5px, right:pref, 0px, $glue");
		builder.setRowGap("4px");
		builder.panel(currencyList, 1, 4 + (outputTomorrowRate ? 1 : 0));
		builder.nextColumn();
		builder.field(currencyTitle, 6);

		builder.setRowGap("15px");
		builder.row(dayLabel("today"), todayFirstRate, todayFirstDelta, todaySecondRate, todaySecondDelta);
		if (outputTomorrowRate) {
			builder.row(dayLabel("tomorrow"), tomorrowFirstRate, tomorrowFirstDelta, tomorrowSecondRate, tomorrowSecondDelta);
		}

		builder.setRowGap("25px");
		// Title row: a caption, the period picker, then glue that pushes the download button to
		// the right edge.
		builder.compositeFieldSpan(6, MyLabel.create(Dict.$("exchangeRates")).fontSize(14), 15, ratesPeriod, FormBuilder.GLUE, downloadRatesButton);

		builder.setRowGap("6px");
		builder.panel(rateTable, 6, 1);
		// When the form is opened for picking a currency, a select button stores the choice in
		// formContext before closing.
		if (formContext.isFormOpenedForSelecting()) {
			builder.panel(FormBuilder.GLUE, selectButton(), closeButton());
		} else {
			builder.buttons(closeButton());
		}
		return builder.getPanel();
	}

	@Override
	protected void init() {
		SupportedCountry country = Agent.country();
		nationalCurrency = Configuration.getNationalCurrency();
		// The same precision rule is repeated in addBYN and replaceWithNationalCurrency after the
		// configuration reloads.
		precision = country == SupportedCountry.Belarus || country == SupportedCountry.Azerbaijan ? 4 : 2;
		// Runs after precision is set because the table takes the precision, and before load so
		// columns exist when the first selection fills rows.
		initRateTable();
		load(country);
	}

	/**
	 * Builds the list's context menu from the loaded currencies. Each later setContextMenu call
	 * replaces the earlier menu, so the Belarus and Ukraine branches override the generic menu
	 * when they apply.
	 */
	private void initListContextMenu(SupportedCountry country, List<Currency> list) {
		ImmutableSet<String> codes = ImmutableSet.copyOf(SupportedCountry.getCurrencyCodes());
		// True when any listed currency has the country's own currency code.
		boolean countryHasAssignedCurrency = !list.stream().noneMatch(c -> c.code.equals(country.currencyCode));
		// The first listed currency whose code belongs to any supported country becomes the
		// candidate for renaming to the national code.
		Optional<Currency> firstCurrency = list.stream().filter(c -> codes.contains(c.code)).findFirst(); // Find any currency of a supported country
		if (!countryHasAssignedCurrency) {

			Swing.MyPopupMenu menu;
			JMenuItem addCurrencyItem = Swing.menuItem(Dict.$("addCurrency", country.currencyCode), () -> addCurrency(country.currencyCode));
			// A replace item is offered when such a candidate exists or BYR is listed; the
			// candidate takes priority over BYR.
			if (firstCurrency.isPresent() || exists("BYR", list)) {
				Currency currency = firstCurrency.isPresent() ? firstCurrency.get() : find("BYR", list).get();
				JMenuItem replaceCurrencyItem = Swing.menuItem(Dict.$("replaceWithNationalCurrency", currency.code, country.currencyCode), () -> replaceWithNationalCurrency(currency, country.currencyCode));
				menu = Swing.popupMenu(addCurrencyItem, replaceCurrencyItem);
			} else {
				menu = Swing.popupMenu(addCurrencyItem);
			}
			currencyList.setContextMenu(menu);
		}
		// For Belarus with BYR but no BYN, the menu offers to replace BYR or add BYN, plus adding
		// RUB when RUB is missing; if that case does not apply, only a missing RUB is offered.
		if (country == SupportedCountry.Belarus) {
			Optional<Currency> byr = find("BYR", list);
			Optional<Currency> byn = find("BYN", list);
			Optional<Currency> rub = find("RUB", list);
			if (byr.isPresent() && !byn.isPresent()) {
				JMenuItem replaceBYRItem = Swing.menuItem(Dict.$("replaceBYRWithBYN"), () -> replaceWithNationalCurrency(byr.get(), country.currencyCode));
				JMenuItem addBYNItem = Swing.menuItem(Dict.$("addCurrency", "BYN"), this::addBYN);
				Swing.MyPopupMenu menu;
				if (rub.isPresent())
					menu = Swing.popupMenu(replaceBYRItem, addBYNItem);
				else
					menu = Swing.popupMenu(replaceBYRItem, addBYNItem, null, addRubItem());
				currencyList.setContextMenu(menu);
			} else if (!rub.isPresent()) {
				currencyList.setContextMenu(Swing.popupMenu(addRubItem()));
			}
		}
		// For Ukraine, a PLN add item replaces any menu set above whenever PLN is not listed.
		if (country == SupportedCountry.Ukraine) {
			if (!exists("PLN", list)) {
				JMenuItem addPlnItem = Swing.menuItem(Dict.$("addCurrency", "PLN"), () -> addCurrency("PLN"));
				currencyList.setContextMenu(Swing.popupMenu(addPlnItem));
			}
		}
	}

	/**
	 * Builds a fresh item each call because it may be placed in two different menus.
	 */
	private JMenuItem addRubItem() {
		return Swing.menuItem(Dict.$("addCurrency", "RUB"), () -> addCurrency("RUB"));
	}

	private boolean exists(String code, List<Currency> list) {
		return list.stream().anyMatch(c -> code.equals(c.code));
	}

	private Optional<Currency> find(String code, List<Currency> list) {
		return list.stream().filter(c -> code.equals(c.code)).findFirst();
	}

	/**
	 * Inserts BYN as the national currency; on success it re-reads the configuration,
	 * nationalCurrency and precision, drops the list menu so the offer disappears, and selects the
	 * new entry, which runs currencyChanged.
	 */
	private void addBYN() {
		exec(() -> CurrencyDao.insertAndSetAsNational("BYN", conn()))
				.onSuccess(newCurrency -> {
					currencyList.append(newCurrency);
					Configuration.self().reloadConfiguration();
					SupportedCountry country = Agent.country();
					nationalCurrency = Configuration.getNationalCurrency();
					precision = country == SupportedCountry.Belarus || country == SupportedCountry.Azerbaijan ? 4 : 2;
					currencyList.removeContextMenu();
					currencyList.select(newCurrency);
				});
	}

	/**
	 * Inserts the code as a plain currency, then appends and selects it and removes the list menu.
	 */
	private void addCurrency(String newCode) {
		exec(() -> CurrencyDao.insert(newCode, conn()))
				.onSuccess(newCurrency -> {
					currencyList.append(newCurrency);
					currencyList.removeContextMenu();
					currencyList.select(newCurrency);
				});
	}

	/**
	 * Renames an existing currency's code; for MDL this does nothing without a paid license. On
	 * success the list entry is swapped in place and the configuration, nationalCurrency and
	 * precision are refreshed. The header is then cleared and rates reloaded directly, since the
	 * list selection is not changed here.
	 */
	private void replaceWithNationalCurrency(Currency currency, String newCode) {
		if ("MDL".equals(newCode) && !hasPaidLicense())
			return;
		exec(() -> CurrencyDao.changeCurrencyCode(currency, newCode, conn()))
				.onSuccess(newCurrency -> {
			currencyList.replace(currency, newCurrency);
			Configuration.self().reloadConfiguration();
					SupportedCountry country = Agent.country();
					nationalCurrency = Configuration.getNationalCurrency();
					precision = country == SupportedCountry.Belarus || country == SupportedCountry.Azerbaijan ? 4 : 2;
					currencyList.removeContextMenu();
			clearTopRates();
			updateRates();
		});
	}

	/**
	 * Only the first pair is cleared; updateRates, called right after in
	 * replaceWithNationalCurrency, rewrites all four header pairs.
	 */
	private void clearTopRates() {
		todayFirstRate.setText("");
		todayFirstDelta.setText("");
		tomorrowFirstRate.setText("");
		tomorrowFirstDelta.setText("");
	}

	private void currencyChanged(Currency currency) {
		downloadRatesButton.setVisible(currency.equals(nationalCurrency));
		update(currency);
	}

	/**
	 * Loads all currencies, fills the list and selects the first item, which loads its rates, then
	 * builds the list menu from the same currency list.
	 */
	private void load(SupportedCountry country) {
		load(() -> new CurrencyDao().load(conn()))
				.onSuccess(currencies -> {
					currencyList.setAll(currencies);
			currencyList.selectFirstItem();
			initListContextMenu(country, currencies);
				});
	}

	private void initRateTable() {
		rateTable.setCurrencyPrecision(precision);
		rateTable.column("date", LocalDate.class, Dict.$("date"));
		rateTable.column("rate", Money.class, Dict.$("rate"));
		rateTable.column("delta", Money.class, Dict.$("delta"));
		// rate2 and delta2 share the plain headers; fillTable relabels column 1, renames column 3
		// and shows or hides columns 3 and 4 by index, so this column order must stay as declared.
		rateTable.column("rate2", Money.class, Dict.$("rate"));
		rateTable.column("delta2", Money.class, Dict.$("delta"));
		rateTable.updateStructure();
		// Maps column names to RateRow fields; an unknown name yields null.
		rateTable.setColumnValueAdapter((row, columnName) -> {
			switch (columnName) {
			case "date":
				return row.date;
			case "rate":
				return row.rate;
			case "rate2":
				return row.rate2;
			case "delta":
				return row.delta;
			case "delta2":
				return row.delta2;
			default:
				return null;
			}
		});

		// Delta cells use 4 digits whatever the precision: positive gets a "+" and red, zero shows
		// empty, negative dark green. Example: 0.0150 renders as "+0.0150" in red.
		MoneyRenderer mr = new MoneyRenderer() {
			@Override
			protected String formatMoney(Money value) {
				String text = value.format(4);
				if (value.isPositive()) {
					text = "+" + text;
					setStyle(new StyleRange(Colors.RED));
				} else if (value.isZero()) {
					text = "";
					clearStyle();
				} else {
					setStyle(new StyleRange(Colors.DARK_GREEN));
				}
				return text;
			}
		};
		rateTable.setRenderer("delta", mr);
		rateTable.setRenderer("delta2", mr);

		// Permissions on "currencies_rates": add allows the input item; edit allows double-click
		// editing and the remove item.
		boolean canInsert = AppCore.accessControl().canAdd("currencies_rates");
		boolean canEdit = AppCore.accessControl().canEdit("currencies_rates");

		if (canEdit)
			rateTable.onDoubleClick(this::editRate);

		ContextMenuCustomizer menu = rateTable.contextMenu();
		if (canInsert)
			menu.item(() -> Swing.menuItem(Dict.$("inputRate"), this::inputRate));
		if (canEdit)
			menu.item(() -> Swing.menuItem(Dict.$("remove"), this::removeRate));
		// The custom items come first, then a separator and the table's existing menu items.
		menu.separator().existingItems();
		menu.end();
	}

	private void inputRate() {
		if (isNationalCurrency()) {
			inputTwoRates();
		} else {
			inputOneRate();
		}
	}

	/**
	 * Needs both USD and EUR in the list and returns silently otherwise. Picking a date prefills
	 * both fields from downloaded rates. On confirm both rates are stored for the date and a row
	 * is appended with zero deltas.
	 */
	private void inputTwoRates() {
		Optional<Currency> usd = StreamUtils.streamOf(currencyList.getItems()).filter(c -> "USD".equals(c.code)).findFirst();
		Optional<Currency> eur = StreamUtils.streamOf(currencyList.getItems()).filter(c -> "EUR".equals(c.code)).findFirst();
		if (!usd.isPresent() || !eur.isPresent())
			return;

		DateField datefield = DateField.create();
		CurrencyField usdField = CurrencyField.create().precision(4);
		CurrencyField eurField = CurrencyField.create().precision(4);
		datefield.onChange(() -> {
			datefield.getLocalDate().ifPresent(d -> fetchRates(d, usdField, eurField));
		});
		FormBuilder fb = new FormBuilder("$label, $lcgap, $field").usePreciseLayout();
		fb.field(label("date"), datefield);
		fb.field(MyLabel.create("$"), usdField);
		fb.field(MyLabel.create("€"), eurField);
		fb.gapRow();

		Supplier<Optional<String>> validation = () -> {
			if (datefield.isClear())
				return Optional.of(Dict.$("msg.inputDate"));
			if (usdField.isUndefined())
				return Optional.of(Dict.$("msg.inputRate"));
			return Optional.empty();
		};
		QuickEditCallback callback = () -> {
			Money usdRate = usdField.getMoney();
			Money eurRate = eurField.getMoney();
			LocalDate date = datefield.getLocalDate().get();
			exec(() -> {
				int usdId = CurrencyDao.addRate(usdRate, usd.get(), date, conn());
				int eurId = CurrencyDao.addRate(eurRate, eur.get(), date, conn());
				return Pair.of(usdId, eurId);
			}).onSuccess(id -> {
				// Deltas start at zero; true values appear only after a reload through
				// updateRates.
				RateRow row = new RateRow(date, id.value1, usdRate, Money.ZERO, id.value2, eurRate, Money.ZERO);
				rateTable.addRow(row);
				updateIfTodaysRateInTable();
			});
		};
		QuickEdit.quickEdit(fb, currencyTitle, callback)
				.validation(validation).width(120).position(QuickEdit.Position.Center)
				.show(rateTable.getScrollPane());
	}

	/**
	 * Reloads only when some row is dated today, so the header picks up a rate entered for today.
	 */
	private void updateIfTodaysRateInTable() {
		LocalDate today = DateUtils.today();
		if (rateTable.getRows().stream().anyMatch(row -> row.date.isEqual(today)))
			updateRates();
	}

	/**
	 * Same flow as inputTwoRates for the selected currency alone; the new row carries rate2Id 0
	 * and zero second values.
	 */
	private void inputOneRate() {
		Currency currency = currencyList.getSelectedItem();
		DateField datefield = DateField.create();
		CurrencyField rateField = CurrencyField.create().precision(4);
		datefield.onChange(() -> {
			datefield.getLocalDate().ifPresent(d -> fetchRate(currency, d, rateField));
		});
		FormBuilder fb = new FormBuilder("$label, $lcgap, $field").usePreciseLayout();
		fb.field(label("date"), datefield);
		fb.field(label("rate"), rateField);
		fb.gapRow();

		Supplier<Optional<String>> validation = () -> {
			if (datefield.isClear())
				return Optional.of(Dict.$("msg.inputDate"));
			if (rateField.isUndefined())
				return Optional.of(Dict.$("msg.inputRate"));
			return Optional.empty();
		};
		QuickEditCallback callback = () -> {
			Money rate = rateField.getMoney();
			LocalDate date = datefield.getLocalDate().get();
			exec(() -> CurrencyDao.addRate(rate, currency, date, conn()))
					.onSuccess(id -> {
						RateRow row = new RateRow(date, id, rate, Money.ZERO, 0, Money.ZERO, Money.ZERO);
						rateTable.addRow(row);
						updateIfTodaysRateInTable();
					});
		};
		QuickEdit.quickEdit(fb, currencyTitle, callback)
				.validation(validation).width(120).position(QuickEdit.Position.Center)
				.show(rateTable.getScrollPane());
	}

	/**
	 * Downloads the currency's rate against the national currency for the date; if the code is
	 * missing from the result the field is left as it was, and failures are only logged.
	 */
	private void fetchRate(Currency currency, LocalDate date, CurrencyField rateField) {
		exec(() -> {
			ImmutableSet<String> currencyCodes = ImmutableSet.of(currency.code);
			Map<String, BigDecimal> rates = new CurrencyRateDownloader().downloadRates(nationalCurrency, date, currencyCodes);
			return (rates.containsKey(currency.code)) ? Optional.of(Money.valueOf(rates.get(currency.code))) : Optional.<Money> empty();
		}).onSuccess(value -> {
			value.ifPresent(rateField::setValue);
		}).onFailure(Log::write);
	}

	/**
	 * Each of USD and EUR is written only if the downloaded map holds that code; failures are only
	 * logged.
	 */
	private void fetchRates(LocalDate date, CurrencyField usdField, CurrencyField eurField) {
		exec(() -> {
			ImmutableSet<String> currencyCodes = ImmutableSet.of("USD", "EUR");
			return new CurrencyRateDownloader().downloadRates(nationalCurrency, date, currencyCodes);
		}).onSuccess(rates -> {
			if (rates.containsKey("USD")) {
				usdField.setValue(rates.get("USD"));
			}
			if (rates.containsKey("EUR")) {
				eurField.setValue(rates.get("EUR"));
			}
		}).onFailure(Log::write);
	}

	/**
	 * Deletes both stored rates of the selected row, then drops the row and reloads so
	 * neighbouring deltas and the header reflect the removal.
	 */
	private void removeRate() {
		withSelectedRate(row -> {
			execute(() -> {
				removeRate(row.rateId);
				removeRate(row.rate2Id);
			}).onSuccess(v -> {
				rateTable.removeSelected();
				updateRates();
			});
		});
	}

	/**
	 * An id of 0 marks an absent rate, such as rate2Id in single mode, and is skipped.
	 */
	private void removeRate(int rateId) throws SQLException {
		if (rateId != 0)
			CurrencyDao.deleteRate(rateId, conn());
	}

	/**
	 * Rows with neither id set are ignored, so the action never runs for them.
	 */
	private void withSelectedRate(Consumer<RateRow> action) {
		rateTable.selected()
				.filter(r -> r.rateId != 0 || r.rate2Id != 0)
				.ifPresent(action);
	}

	private void editRate() {
		withSelectedRate(row -> {
			if (isNationalCurrency())
				editTwoRates(row);
			else
				editRate(row);
		});
	}

	private boolean isNationalCurrency() {
		return currencyList.getSelectedItem().equals(nationalCurrency);
	}

	/**
	 * Prefills both fields from the row; on confirm only changed values are written, and the row
	 * is replaced with deltas recomputed by withRates.
	 */
	private void editTwoRates(RateRow row) {
		CurrencyField usdField = CurrencyField.create().precision(4);
		CurrencyField eurField = CurrencyField.create().precision(4);
		usdField.setValue(row.rate);
		eurField.setValue(row.rate2);

		FormBuilder fb = new FormBuilder("$label, $lcgap, $field").usePreciseLayout();
		fb.fullSpanField(MyLabel.create(Dict.$("rateOn", DateUtils.formatYYYY(row.date))).fontSize(14));
		fb.field(MyLabel.create("$"), usdField);
		fb.field(MyLabel.create("€"), eurField);

		Supplier<Optional<String>> validation = () -> {
			if (usdField.isUndefined())
				return Optional.of(Dict.$("msg.inputUsdRate"));
			if (eurField.isUndefined())
				return Optional.of(Dict.$("msg.inputEurRate"));
			return Optional.empty();
		};
		QuickEditCallback callback = () -> {
			Money usdEdited = usdField.getMoney();
			Money newEur = eurField.getMoney();
			// Unchanged values are compared so nothing is written when neither rate was edited.
			boolean isUsdUpdated = !usdEdited.equals(row.rate);
			boolean isEurUpdated = !newEur.equals(row.rate2);
			if (isUsdUpdated || isEurUpdated) {
				execute(() -> {
					if (isUsdUpdated)
						CurrencyDao.updateRate(row.rateId, usdEdited, conn());
					if (isEurUpdated)
						CurrencyDao.updateRate(row.rate2Id, newEur, conn());
				}).onSuccess(v -> {
					rateTable.replaceRow(row, row.withRates(usdEdited, newEur));
				});
			}
		};
		QuickEdit.quickEdit(fb, currencyTitle, callback)
				.validation(validation)
				.width(130).position(QuickEdit.Position.Center)
				.show(rateTable.getScrollPane());
	}

	/**
	 * Single-rate variant: the update runs only if the value changed, and the row keeps its second
	 * rate.
	 */
	private void editRate(RateRow row) {
		CurrencyField rateField = CurrencyField.create().precision(4);
		rateField.setValue(row.rate);

		FormBuilder fb = new FormBuilder("$label, $lcgap, $field").usePreciseLayout();
		fb.field(MyLabel.create(Dict.$("rateOn", DateUtils.formatYYYY(row.date))), rateField);
		fb.gapRow();

		Supplier<Optional<String>> validation = () -> {
			if (rateField.isUndefined())
				return Optional.of(Dict.$("msg.inputRate"));
			return Optional.empty();
		};
		QuickEditCallback callback = () -> {
			Money newRate = rateField.getMoney();
			if (!newRate.equals(row.rate)) {
				execute(() -> CurrencyDao.updateRate(row.rateId, newRate, conn()))
						.onSuccess(v -> {
							rateTable.replaceRow(row, row.withRates(newRate, row.rate2));
						});
			}
		};
		QuickEdit.quickEdit(fb, currencyTitle, callback)
				.validation(validation).width(200).position(QuickEdit.Position.Center)
				.show(rateTable.getScrollPane());
	}

	private MyLabel dayLabel(String nameKey) {
		return label(nameKey).grayed().fontSize(14);
	}

	/**
	 * True after 14:00 local time.
	 */
	private boolean outputTomorrowRate() {
		return LocalTime.now().isAfter(LocalTime.of(14, 0)); // 14:00
	}

	private void update(Currency currency) {
		currencyTitle.setText(currency.name());
		updateRates();
	}

	/**
	 * Loads rates for queryInterval, fills the header rates and rebuilds the table for
	 * displayInterval.
	 */
	private void updateRates() {
		LocalDateInterval showRatesPeriod = displayInterval();
		LocalDateInterval loadRatesPeriod = queryInterval();
		load(() -> new CurrencyDao().loadRates(loadRatesPeriod, conn()))
				.onSuccess(rates -> {
					// Rates grouped by date; today, tomorrow and yesterday are taken from the
					// system date.
					Multimap<LocalDate, Currency.Rate> map = StreamUtils.multimap(rates, r -> r.date);
					LocalDate today = LocalDate.now();
					LocalDate tomorrow = today.plusDays(1);
					LocalDate yesterday = today.minusDays(1);
					// With no selection the code is empty, which takes the single-rate path and
					// finds no rates.
					String selectedCode = currencyList.selected().map(c -> c.code).orElse("");
					if (selectedCode.equals(nationalCurrency.code)) { // National currency
						Optional<RateValue> usdToday = findRate("USD", today, map);
						Optional<RateValue> usdTomorrow = findRate("USD", tomorrow, map);
						Optional<RateValue> usdYesterday = findRate("USD", yesterday, map);
						Optional<RateValue> eurToday = findRate("EUR", today, map);
						Optional<RateValue> eurTomorrow = findRate("EUR", tomorrow, map);
						Optional<RateValue> eurYesterday = findRate("EUR", yesterday, map);
						// Today's delta compares with yesterday, tomorrow's with today.
						ExchangeRateInfo.outputRate(usdToday, usdYesterday, todayFirstRate, todayFirstDelta, precision, true);
						ExchangeRateInfo.outputRate(eurToday, eurYesterday, todaySecondRate, todaySecondDelta, precision, true);
						ExchangeRateInfo.outputRate(usdTomorrow, usdToday, tomorrowFirstRate, tomorrowFirstDelta, precision, true);
						ExchangeRateInfo.outputRate(eurTomorrow, eurToday, tomorrowSecondRate, tomorrowSecondDelta, precision, true);
						fillTable(map, nationalCurrency.code, showRatesPeriod);
					} else {
						Optional<RateValue> todayRate = findRate(selectedCode, today, map);
						Optional<RateValue> tomorrowRate = findRate(selectedCode, tomorrow, map);
						Optional<RateValue> yesterdayRate = findRate(selectedCode, yesterday, map);
						ExchangeRateInfo.outputRate(todayRate, yesterdayRate, todayFirstRate, todayFirstDelta, precision, false);
						// Empty values blank the second pair in single mode.
						ExchangeRateInfo.outputRate(Optional.empty(), Optional.empty(), todaySecondRate, todaySecondDelta, precision, false);
						ExchangeRateInfo.outputRate(tomorrowRate, todayRate, tomorrowFirstRate, tomorrowFirstDelta, precision, false);
						ExchangeRateInfo.outputRate(Optional.empty(), Optional.empty(), tomorrowSecondRate, tomorrowSecondDelta, precision, false);
						fillTable(map, selectedCode, showRatesPeriod);
					}
		});
	}

	// If the period ends today, extend it to include tomorrow
	private LocalDateInterval displayInterval() {
		// Example: a 14-day period ending today is shown as 15 days through tomorrow, so
		// tomorrow's rate, if stored, gets a row.
		LocalDateInterval period = ratesPeriod.getLocalDateInterval();
		return period.end.isEqual(LocalDate.now())
				? new LocalDateInterval(period.start, period.end.plusDays(1)) : period;
	}

	// If the period ends today, also load the day before the start and tomorrow
	private LocalDateInterval queryInterval() {
		// Loading the day before the start lets the first displayed row get a delta from it.
		LocalDateInterval period = ratesPeriod.getLocalDateInterval();
		return period.end.isEqual(LocalDate.now())
				? new LocalDateInterval(period.start.minusDays(1), period.end.plusDays(1)) : period;
	}

	/**
	 * Walks the loaded dates in ascending order; in single mode each date's rates are first
	 * narrowed to the selected code. A delta is set only when the previously processed date is
	 * exactly the day before and both rates are positive, otherwise it stays zero and renders
	 * blank. Example: USD 2.40 then 2.45 on the next day gives a delta of 0.05; with a day missing
	 * between them the delta is 0.
	 */
	private void fillTable(Multimap<LocalDate, Currency.Rate> rateMap, String selectedCode, LocalDateInterval showRatesPeriod) {
		boolean isNationalCurrency = selectedCode.equals(nationalCurrency.code);
		List<RateRow> rateRows = Lists.newArrayList();
		List<LocalDate> keys = Ordering.natural().sortedCopy(rateMap.keySet());
		if (keys.size() > 0) {
			Money prev1 = Money.ZERO;
			Money prev2 = Money.ZERO;
			OptDate prevDate = OptDate.noDate();
			for (LocalDate date : keys) {
				Collection<Currency.Rate> current = rateMap.get(date);
				if (!isNationalCurrency)
					current = StreamUtils.filter(current, r -> r.currency.code.equals(selectedCode));
				// Dates with no matching rate are skipped and leave prevDate unchanged, so the
				// next found date fails the day-before check.
				if (!current.isEmpty()) {
					int id1 = 0;
					int id2 = 0;
					Money rate1 = Money.ZERO;
					Money rate2 = Money.ZERO;
					Money delta1 = Money.ZERO;
					Money delta2 = Money.ZERO;
					if (isNationalCurrency) {
						Optional<Currency.Rate> usd = findRate("USD", current);
						Optional<Currency.Rate> eur = findRate("EUR", current);
						id1 = usd.map(r -> r.id).orElse(0);
						rate1 = usd.map(r -> r.value).orElse(Money.ZERO);
						id2 = eur.map(r -> r.id).orElse(0);
						rate2 = eur.map(r -> r.value).orElse(Money.ZERO);
						if (prevDate.is(date.minusDays(1))) {
							if (rate1.isPositive() && prev1.isPositive())
								delta1 = rate1.subtract(prev1);
							if (rate2.isPositive() && prev2.isPositive())
								delta2 = rate2.subtract(prev2);
						}
					} else {
						Optional<Currency.Rate> opt = findRate(selectedCode, current);
						if (opt.isPresent()) {
							id1 = opt.get().id;
							rate1 = opt.get().value;
							if (prevDate.is(date.minusDays(1))) {
								if (rate1.isPositive() && prev1.isPositive())
									delta1 = rate1.subtract(prev1);
							}
						}
					}
					// Only dates inside the display period become rows; the extra earlier day
					// still seeds prev1 and prev2 through the lines below.
					if (showRatesPeriod.contains(date))
						rateRows.add(new RateRow(date, id1, rate1, delta1, id2, rate2, delta2));
					prev1 = rate1;
					prev2 = rate2;
					prevDate = OptDate.optDate(date);
				}
			}
		}
		String rateText = Dict.$("rate");
		// In national mode the headers read "rate USD" and "rate EUR" and columns 3 and 4 are
		// fixed at 80px; otherwise they are collapsed to width 0.
		rateTable.getColumnModel().getColumn(1).setHeaderValue(isNationalCurrency ? rateText + " USD" : rateText);
		rateTable.getColumnModel().getColumn(3).setHeaderValue(isNationalCurrency ? rateText + " EUR" : "");
		rateTable.getColumnModel().getColumn(3).setMinWidth(isNationalCurrency ? 80 : 0);
		rateTable.getColumnModel().getColumn(3).setMaxWidth(isNationalCurrency ? 80 : 0);
		rateTable.getColumnModel().getColumn(4).setMinWidth(isNationalCurrency ? 80 : 0);
		rateTable.getColumnModel().getColumn(4).setMaxWidth(isNationalCurrency ? 80 : 0);

		// Replaces the whole content and scrolls to the latest date.
		rateTable.clear();
		rateTable.addAll(rateRows);
		rateTable.scrollToTheEnd();
	}

	/**
	 * Header lookup for one date, wrapped as RateValue; empty when that date has no rate for the
	 * code.
	 */
	private Optional<RateValue> findRate(String code, LocalDate date, Multimap<LocalDate, Currency.Rate> map) {
		return findRate(code, map.get(date)).map(RateValue::of);
	}

	/**
	 * First rate whose currency code matches, if any.
	 */
	private Optional<Currency.Rate> findRate(String code, Collection<Currency.Rate> current) {
		return current.stream().filter(r -> r.currency.code.equals(code)).findFirst();
	}

	/**
	 * Downloads today's rates for the national currency with the form's connection, then reloads
	 * the title, header and table.
	 */
	private void downloadRates() {
		execute(() -> {
			new CurrencyRateDownloader().downloadRates(nationalCurrency, DateUtils.today(), conn());
		}).onSuccess(v -> {
			update(nationalCurrency);
		});
	}

	private MyButton selectButton() {
		return MyButton.create(Dict.$("select")).onClick(this::select);
	}

	/**
	 * Does nothing without a selection; otherwise stores the currency's id and object in
	 * formContext, closes and announces the close.
	 */
	private void select() {
		currencyList.selected().ifPresent(c -> {
			formContext.addSelectedId(c.getId());
			formContext.setSelectedItem(c);
			close();
			fireCatalogFormClosed();
		});
	}

	/**
	 * Signals that this form closed in catalog mode, with its formContext.
	 */
	protected void fireCatalogFormClosed() {
		FormManager.self().fireFormClosed(new FormClosedEvent(getObjectName(), FormMode.CATALOG, 0, null, formContext));
	}
}
