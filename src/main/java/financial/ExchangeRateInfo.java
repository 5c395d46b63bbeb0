/*
 * Shows today's and tomorrow's exchange rates for USD, EUR and, in some countries, a third
 * currency against the national currency. It shows them as a compact HTML summary on a flat
 * button, and as a popup grid with coloured deltas plus, for Russia, a table of lanbevio rates.
 * start() first shows the rates already stored in the database, then schedules daily downloads.
 * Each load or download runs on a swing worker and ends in displayRates, which rewrites both the
 * summary and the grid. Failures are logged and hide the rates. The form is built in the
 * constructor, before any load can finish and use it.
 */
package financial;

import agent.Agent;
import agent.conf.SupportedCountry;

import bl.Configuration;

import com.google.common.base.Strings;

import common.base.Currency;
import common.base.Money;
import common.base.date.DateUtils;
import common.base.util.Match;
import common.db.Conn;
import common.swing.PopupWindow;
import common.swing.component.ContextMenuCustomizer;
import common.swing.component.MyFlatButton;
import common.swing.component.MyLabel;
import common.swing.component.MyStyledLabel;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.AppCore;
import core.ScheduledService;
import core.financial.CurrencyRateProvider;
import core.model.TourfxFeature;

import financial.dao.LanbevioRateDao;
import financial.model.RateValue;
import financial.model.LanbevioRate;

import forms.FormManager;

import java.awt.Color;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import util.CurrencyUtils;
import util.Log;
import util.Messenger;

/**
 * A single-constant enum, so SELF is the only instance and owns all the Swing components below.
 */
public enum ExchangeRateInfo {
	
	SELF;
	
	/**
	 * Refilled by updateInfo with today's date and weekday name.
	 */
	private final MyStyledLabel todayInfoLabel = MyStyledLabel.builder().append( "#" ).end();
	/**
	 * Carries the HTML summary built by updateInfo; clicking it opens the popup, or shows a
	 * free-license message when rates may not be shown.
	 */
	private final MyFlatButton infoButton = MyFlatButton.flatButton( " ", this::showRatesPopup );
	MyFlatButton todayFirstRate = MyFlatButton.flatButton( "" ).fontSize( 14 );
	MyLabel todayFirstDelta = MyLabel.create().fontSize( 14 );
	MyFlatButton todaySecondRate = MyFlatButton.flatButton( "" ).fontSize( 14 );
	MyLabel todaySecondDelta = MyLabel.create().fontSize( 14 );
	MyFlatButton tomorrowFirstRate = MyFlatButton.flatButton( "" ).fontSize( 14 );
	MyLabel tomorrowFirstDelta = MyLabel.create().fontSize( 14 );
	MyFlatButton tomorrowSecondRate = MyFlatButton.flatButton("").fontSize( 14 );
	MyLabel tomorrowSecondDelta = MyLabel.create().fontSize( 14 );
	/**
	 * The four third-currency components are created only when withThirdCurrency() is true and
	 * stay null otherwise; buildForm and displayRates check that same condition before touching
	 * them.
	 */
	MyFlatButton todayThirdRate;
	MyLabel todayThirdDelta;
	MyFlatButton tomorrowThirdRate;
	MyLabel tomorrowThirdDelta;
	LanbevioRateTable lanbevioRateTable = new LanbevioRateTable();
	PopupWindow ratesPopup;
	private FormBuilder form;
	/**
	 * Read once at construction; start() and downloadLanbevioRates call Agent.country() again
	 * instead of using this field.
	 */
	private SupportedCountry country = Agent.country();

	ExchangeRateInfo() {
		Swing.setMaxWidth( infoButton, Swing.scaleByFontSize( 350 ) );
		int popupWidth = 400;
		// The tall popup leaves room for the lanbevio table; without it only the two rate rows
		// are shown.
		int popupHeight = isShowLanbevioRatesTable() ? 500 : 100;
		// Third-currency components start hidden; displayRates makes them visible only once
		// today's third-currency rate is found.
		if( withThirdCurrency() ) {
			if( country == SupportedCountry.Belarus ) {
				popupWidth = 500;
			}
			todayThirdRate = MyFlatButton.flatButton( "" ).fontSize( 14 ).hidden();
			todayThirdDelta = MyLabel.create().fontSize( 14 ).hidden();
			tomorrowThirdRate = MyFlatButton.flatButton( "" ).fontSize( 14 ).hidden();
			tomorrowThirdDelta = MyLabel.create().fontSize( 14 ).hidden();
		}
		// The context menu is set up before the popup is built around the form that contains the
		// table.
		initLanbevioRatesContextMenu();
		// Width and height are scaled by font size, so 400x100 grows on larger fonts; Belarus with
		// the third column uses width 500.
		ratesPopup = new PopupWindow( buildForm(), infoButton, Swing.scaleByFontSize( popupWidth ), Swing.scaleByFontSize( popupHeight ), () -> {} );
		if( country == SupportedCountry.Belarus ) {
			lanbevioRateTable.setCurrencyPrecision( 4 );
		}
		// Any form event on the "currencies" object reloads the stored rates, so edits to
		// currencies show up without waiting for the schedule.
		FormManager.self().addFormListener( o -> {
			if( "currencies".equals( o.getObjectName() ) ) {
				loadRates( );
			}
		} );
	}

	private void initLanbevioRatesContextMenu() {
		ContextMenuCustomizer cmc = lanbevioRateTable.contextMenu();
		cmc.item( Dict.$( "copyRate" ) + " $", () -> copyRate( r -> r.usdRate ) );
		cmc.item( Dict.$( "copyRate" ) + " €", () -> copyRate( r -> r.eurRate ) );
		cmc.separator();
		cmc.existingItems();
		cmc.end();
	}

	/**
	 * Ukraine, Belarus and Azerbaijan get a third column; its currency is chosen by getExtraCurr.
	 */
	private boolean withThirdCurrency() {
		return country == SupportedCountry.Ukraine || country == SupportedCountry.Belarus || country == SupportedCountry.Azerbaijan;
	}

	private JPanel buildForm() {
		boolean hasExtraCurrency = withThirdCurrency();
		// One label column followed by rate/delta column pairs split by gaps: two pairs, or three
		// with the third currency, ending with a glue column.
		form = new FormBuilder( "left:pref, $fgap, right:pref, 2px, right:pref, $fgap, right:pref, 2px, right:pref, " +
				( hasExtraCurrency ? "$fgap, right:pref, 2px, right:pref," : "" )  +
				"0px, $glue"
		);
		form.setBorder( BorderFactory.createEmptyBorder( 0, 7, 7, 7 ) );
		if( hasExtraCurrency ) {
			// Rows get one rate button and one delta label per currency, in the same order as the
			// column pairs above.
			form.row( dayLabel( "today" ), todayFirstRate, todayFirstDelta, todaySecondRate, todaySecondDelta, todayThirdRate, todayThirdDelta );
			form.row( dayLabel( "tomorrow" ), tomorrowFirstRate, tomorrowFirstDelta, tomorrowSecondRate, tomorrowSecondDelta, tomorrowThirdRate, tomorrowThirdDelta );
		} else {
			form.row( dayLabel( "today" ), todayFirstRate, todayFirstDelta, todaySecondRate, todaySecondDelta );
			form.row( dayLabel( "tomorrow" ), tomorrowFirstRate, tomorrowFirstDelta, tomorrowSecondRate, tomorrowSecondDelta );
		}
		if( isShowLanbevioRatesTable() ) {
			// 25px separates the rate rows from the table heading; the gap drops back to 6px
			// between the heading and the table.
			form.setRowGap( "25px" );
			form.compositeFieldSpan( 6, MyLabel.create( Dict.$( "lanbevioExchangeRates" ) ).fontSize( 14 ) );
			form.setRowGap( "6px" );
			form.panel( lanbevioRateTable, hasExtraCurrency ? 8 : 6, 1 );
		}
		return form.getPanel();
	}

	private boolean isShowLanbevioRatesTable() {
		return country == SupportedCountry.Russia;
	}

	/**
	 * Writes one rate cell and its delta. The rate is formatted to the given precision, optionally
	 * behind a grey symbol. The delta is rate minus previousRate: a negative one is green, a
	 * positive one red with a "+" prefix. Zero, or a missing rate or previous rate, clears the
	 * delta label. Example: rate 92.50, previous 92.10 gives a red "+0.40" at precision 2.
	 */
	public static void outputRate( Optional<RateValue> rate, Optional<RateValue> previousRate, MyFlatButton rateButton,
								   MyLabel deltaLabel, int precision, boolean showCurrencySymbol ) {
		String rateAmount = rate.map( r -> r.value.format( precision ) ).orElse( "" );
		if( showCurrencySymbol ) {
			String symbol = rate.map( r -> r.symbol ).orElse( "" );
			rateButton.setText( String.format( "<html><font color=\"#%s\">%s</font> %s", Colors.toHex( Colors.GRAY_DARKER ), symbol, rateAmount ) );
		} else {
			rateButton.setText( rateAmount );
		}
		// With a rate, clicking copies its value formatted to 4 decimals whatever the display
		// precision; without one, the button's action listeners are removed.
		Match.match( rate ).some( r -> rateButton.onClick( () -> Swing.copyToClipboard( r.value.format( 4 ) ) ) )
				.none( () -> Swing.removeActionListeners( rateButton ) );
		Match.match( rate.flatMap( r -> previousRate.map( r2 -> r.value.subtract( r2.value ) ) ) ).some( delta -> {
			if( delta.signum() == -1 ) {
				deltaLabel.setText( delta.format( precision ) );
				deltaLabel.setForeground( Colors.darker( Colors.PALE_GREEN_DARKER, 0.8 ) );
			} else if( delta.signum() == 1 ) {
				deltaLabel.setText( "+" + delta.format( precision ) );
				deltaLabel.setForeground( Colors.darker( Colors.RICH_RED, 0.85 ) );
			} else {
				deltaLabel.setText( "" );
			}
		} ).none( () -> deltaLabel.setText( "" ) );
	}

	public JLabel label() {
		return todayInfoLabel;
	}

	/**
	 * Immutable snapshot of nine optional rates (USD, EUR, extra for yesterday, today and
	 * tomorrow) plus the date they were read for; an empty value means the provider had no rate.
	 */
	private static class Rates {
		public final LocalDate date;
		public final Optional<BigDecimal> todayUsd;
		public final Optional<BigDecimal> todayEur;
		public final Optional<BigDecimal> todayExtra;
		public final Optional<BigDecimal> tomorrowUsd;
		public final Optional<BigDecimal> tomorrowEur;
		public final Optional<BigDecimal> tomorrowExtra;
		public final Optional<BigDecimal> yesterdayUsd;
		public final Optional<BigDecimal> yesterdayEur;
		public final Optional<BigDecimal> yesterdayExtra;

		public Rates( LocalDate date, Optional<BigDecimal> todayUsd, Optional<BigDecimal> todayEur, Optional<BigDecimal> todayExtra,
					  Optional<BigDecimal> tomorrowUsd, Optional<BigDecimal> tomorrowEur, Optional<BigDecimal> tomorrowExtra,
					  Optional<BigDecimal> yesterdayUsd, Optional<BigDecimal> yesterdayEur, Optional<BigDecimal> yesterdayExtra ) {
			this.date = date;
			this.todayEur = todayEur;
			this.todayUsd = todayUsd;
			this.todayExtra = todayExtra;
			this.tomorrowUsd = tomorrowUsd;
			this.tomorrowEur = tomorrowEur;
			this.tomorrowExtra = tomorrowExtra;
			this.yesterdayUsd = yesterdayUsd;
			this.yesterdayEur = yesterdayEur;
			this.yesterdayExtra = yesterdayExtra;
		}
	}

	/**
	 * Stored rates are shown at once, before any download finishes.
	 */
	public void start() {
		loadRates();
		ScheduledService ss = AppCore.scheduledService();
		ss.executeNowAndEveryday( this::downloadRates, 7 );
		// The lanbevio download is scheduled at 11:05 only for Belarus.
		if( Agent.country() == SupportedCountry.Belarus ) {
			ss.executeEveryday( this::downloadLanbevioRates, LocalTime.of( 11, 5 ) );
		}
		// At 14:05 only tomorrow's national bank rates are fetched; this path retries while they
		// are missing.
		ss.executeEveryday( () -> downloadNationalBankRates( Days.Tomorrow ), LocalTime.of( 14, 5 ) );
		// The midnight reload moves the display to the new day, since "today", "tomorrow" and
		// "yesterday" are worked out again on each read.
		ss.executeEveryday( this::loadRates, LocalTime.of( 0, 0 ) );
	}

	/**
	 * Pairs the national bank rates with the lanbevio rows so a single worker result can feed both
	 * displays.
	 */
	private static class PersistedRates {
		public final Rates rates;
		public final List<LanbevioRate> lanbevioRates;

		public PersistedRates( Rates rates, List<LanbevioRate> lanbevioRates ) {
			this.rates = rates;
			this.lanbevioRates = lanbevioRates;
		}
	}

	private void loadRates( ) {
		// The database read runs on the worker; display and table update run in the success
		// callback.
		MySwingWorker.exec( this::loadPersistedRates ).onSuccess( rates -> {
			displayRates( rates.rates, Configuration.getNationalCurrency() );
			putLanbevioRateRows( rates.lanbevioRates );
		} ).onFailure( this::handleFailure );
	}

	/**
	 * Runs on a worker thread. Lanbevio rates are read only when the ext_lanbevio_rates
	 * object is configured; otherwise the list is empty.
	 */
	private PersistedRates loadPersistedRates( ) throws SQLException {
		try( Conn conn = Conn.create() ) {
			Rates rates = getRates( new CurrencyRateProvider(), conn );
			List<LanbevioRate> lanbevioRates = Collections.emptyList();

			if( AppCore.conf().containsObject( "ext_lanbevio_rates" ) ) {
				lanbevioRates = LanbevioRateDao.load( DateUtils.today(), conn );
			}
			return new PersistedRates( rates, lanbevioRates );
		}
	}

	/**
	 * Lanbevio rates are downloaded only once per day: a failed presence check counts as
	 * absent and starts a download.
	 */
	private void downloadRates( ) {
		// The connection serves only the presence check; the national bank download opens its own
		// connection on a worker.
		try( Conn conn = Conn.create() ) {
			if( isLanbevioRatesDownloadable() ) {
				if( !isLanbevioRatesPresent( conn ) ) {
					downloadLanbevioRates();
				}
			}
			downloadNationalBankRates( Days.TodayAndTomorrow );
		}
	}

	private boolean isLanbevioRatesDownloadable( ) {
		return country.isLanbevioRatesSupported();
	}

	private enum Days { TodayAndTomorrow, Tomorrow }

	/**
	 * TodayAndTomorrow downloads today's rates, and tomorrow's too when the hour is 14 or later;
	 * Tomorrow always downloads tomorrow's. Either way all nine rates are then read back and
	 * displayed. Example: a 09:00 TodayAndTomorrow run fetches only today's rates.
	 */
	private void downloadNationalBankRates( Days days ) {
		CurrencyRateProvider rateProvider = new CurrencyRateProvider();
		Currency nc = rateProvider.nationalCurrency();
		MySwingWorker.exec( () -> {
			try( Conn c = Conn.create() ) {
				if( days == Days.TodayAndTomorrow ) {
					new CurrencyRateDownloader().downloadRates( nc, DateUtils.today(), c );
				}
				if( days == Days.Tomorrow || LocalTime.now().getHour() >= 14 ) {
					CurrencyRateDownloader downloader = new CurrencyRateDownloader();
					downloader.downloadRates( nc, DateUtils.tomorrow(), c );
				}
				return getRates( rateProvider, c );
			}
		} ).onSuccess( r -> {
			displayRates( r, nc );
			// Tomorrow's rates may not be published yet; retry until 16:00
			if( days == Days.Tomorrow && !r.tomorrowUsd.isPresent() && LocalTime.now().getHour() < 16 ) {
				// Re-queues the same Tomorrow download after a delay, so it repeats until
				// tomorrow's USD rate appears or the hour reaches 16.
				AppCore.scheduledService().executeAfterDelay( () -> downloadNationalBankRates( Days.Tomorrow ), 10 );
			}
		} )
				.onFailure( this::handleFailure );
	}

	/**
	 * Any load or download error ends here: logged, then the summary is cleared and the tomorrow
	 * row hidden.
	 */
	private void handleFailure( Throwable e ) {
		Log.write( e );
		hideRates();
	}

	/**
	 * Only Russia has a lanbevio downloader here; other countries do nothing.
	 */
	private void downloadLanbevioRates( ) {
		switch( Agent.country() ) {
			case Russia:
				// The download completes asynchronously; a right result is displayed and saved, a
				// left result is only logged.
				new TourboxRateDownloader().download( LocalDate.now() )
						.thenAccept( lr -> lr
								.withRight( this::lanbevioRatesDownloaded )
								.withLeft( Log::write ) );
				break;
		}
	}

	/**
	 * A database error is logged and reported as absent, which leads downloadRates to download
	 * again.
	 */
	private boolean isLanbevioRatesPresent( Conn conn ) {
		try {
			return LanbevioRateDao.isRatesPresentOn( DateUtils.today(), conn );
		} catch( SQLException e ) {
			Log.write( e );
			return false;
		}
	}

	/**
	 * Rows are shown at once; only a non-empty list is saved for today, and the rows are put again
	 * after a successful save.
	 */
	private void lanbevioRatesDownloaded( List<LanbevioRate> rates ) {
		putLanbevioRateRows( rates );
		if( rates.size() > 0 ) {
			MySwingWorker.exec( () -> {
				Conn.execute( conn -> LanbevioRateDao.save( rates, DateUtils.today(), conn ) );
			} ).onSuccess( $ -> putLanbevioRateRows( rates ) )
					.onFailure( Log::write );
		}
	}

	private void putLanbevioRateRows( List<LanbevioRate> rates ) {
		// May be called from the download future's thread or a worker callback, so the table
		// update is moved onto the event dispatch thread.
		Swing.ensureEDT( () -> lanbevioRateTable.setRows( rates ) );
	}

	/**
	 * Nine provider lookups, each currency for yesterday, today and tomorrow against the national
	 * currency code. The dates come from LocalDate.now(), while other methods use
	 * DateUtils.today().
	 */
	public Rates getRates( CurrencyRateProvider rateProvider, Conn c ) {
		Currency nc = rateProvider.nationalCurrency();
		String extraCurrency = getExtraCurr();
		LocalDate today = LocalDate.now();
		LocalDate tomorrow = today.plusDays( 1 );
		LocalDate yesterday = today.minusDays( 1 );

		Optional<BigDecimal> todayUsd = rateProvider.getRate( "USD", nc.code, today, c );
		Optional<BigDecimal> todayEur = rateProvider.getRate( "EUR", nc.code, today, c );
		Optional<BigDecimal> todayExtra = rateProvider.getRate( extraCurrency, nc.code, today, c );
		Optional<BigDecimal> tomorrowUsd = rateProvider.getRate( "USD", nc.code, tomorrow, c );
		Optional<BigDecimal> tomorrowEur = rateProvider.getRate( "EUR", nc.code, tomorrow, c );
		Optional<BigDecimal> tomorrowExtra = rateProvider.getRate( extraCurrency, nc.code, tomorrow, c );
		Optional<BigDecimal> yesterdayUsd = rateProvider.getRate( "USD", nc.code, yesterday, c );
		Optional<BigDecimal> yesterdayEur = rateProvider.getRate( "EUR", nc.code, yesterday, c );
		Optional<BigDecimal> yesterdayExtra = rateProvider.getRate( extraCurrency, nc.code, yesterday, c );
		return new Rates( today, todayUsd, todayEur, todayExtra, tomorrowUsd, tomorrowEur, tomorrowExtra,
				yesterdayUsd, yesterdayEur, yesterdayExtra );
	}

	private String getExtraCurr() {
		// PLN for Ukraine and RUB for every other country, Belarus and Azerbaijan included.
		return country == SupportedCountry.Ukraine ? "PLN" : "RUB";
	}

	/**
	 * Hiding the row that holds tomorrowFirstRate hides tomorrow's rates in the popup; today's row
	 * stays.
	 */
	private void hideRates( ) {
		infoButton.setText( " " );
		form.setRowVisibleWithComponent( tomorrowFirstRate, false );
	}

	private void displayRates( Rates rates, Currency nationalCurrency ) {
		// Without the right license, only a red free-version notice replaces the summary and the
		// grid is left untouched.
		if( !canShowRates() ) {
			displayFreeVersion();
			return;
		}
		int precision = nationalCurrency.precision();
		String extraCurrencySymbol = country == SupportedCountry.Ukraine ? "zł" : "RUB";
		updateInfo( rates, precision );
		Optional<RateValue> todayUsd = rates.todayUsd.map( r -> new RateValue( r, "$" ) );
		Optional<RateValue> tomorrowUsd = rates.tomorrowUsd.map( r -> new RateValue( r, "$" ) );
		Optional<RateValue> yesterdayUsd = rates.yesterdayUsd.map( r -> new RateValue( r, "$" ) );
		Optional<RateValue> todayEur = rates.todayEur.map( r -> new RateValue( r, "€" ) );
		Optional<RateValue> tomorrowEur = rates.tomorrowEur.map( r -> new RateValue( r, "€" ) );
		Optional<RateValue> yesterdayEur = rates.yesterdayEur.map( r -> new RateValue( r, "€" ) );
		Optional<RateValue> todayExtra = rates.todayExtra.map( r -> new RateValue( r, extraCurrencySymbol ) );
		Optional<RateValue> tomorrowExtra = rates.tomorrowExtra.map( r -> new RateValue( r, extraCurrencySymbol ) );
		Optional<RateValue> yesterdayExtra = rates.yesterdayExtra.map( r -> new RateValue( r, extraCurrencySymbol ) );
		// Today is compared with yesterday and tomorrow with today, so each delta shows the change
		// into that day.
		outputRate( todayUsd, yesterdayUsd, todayFirstRate, todayFirstDelta, precision, true );
		outputRate( tomorrowUsd, todayUsd, tomorrowFirstRate, tomorrowFirstDelta, precision, true );
		outputRate( todayEur, yesterdayEur, todaySecondRate, todaySecondDelta, precision, true );
		outputRate( tomorrowEur, todayEur, tomorrowSecondRate, tomorrowSecondDelta, precision, true );
		// Once shown, the third-currency components are never hidden again by later calls.
		if( todayExtra.isPresent() && withThirdCurrency() ) {
			Stream.of( new JComponent[] { todayThirdRate, tomorrowThirdRate, todayThirdDelta, tomorrowThirdDelta } ).forEach( c -> c.setVisible( true ) );
			outputRate( todayExtra, yesterdayExtra, todayThirdRate, todayThirdDelta, precision, true );
			outputRate( tomorrowExtra, todayExtra, tomorrowThirdRate, tomorrowThirdDelta, precision, true );
		}
		// The tomorrow row's visibility follows the USD rate only.
		form.setRowVisibleWithComponent( tomorrowFirstRate, tomorrowUsd.isPresent() );
	}

	/**
	 * The yesterday delta shows only when neither tomorrow rate exists. The tomorrow section shows
	 * when a tomorrow rate exists and the country is Ukraine or the day is a weekday. Example: on
	 * a Saturday in Russia with tomorrow's rates stored, only today's amounts appear, with no
	 * deltas at all.
	 */
	private void updateInfo( Rates rates, int precision ) {
		LocalDate today = DateUtils.today();
		// The weekday comes from the "eeee" pattern in the default locale and is appended in grey
		// after the date.
		todayInfoLabel.append( DateUtils.formatDMMM( today ) );
		todayInfoLabel.appendGrayed( "  ", today.format( DateTimeFormatter.ofPattern( "eeee" ) ) );
		todayInfoLabel.end();
		StringBuilder text = new StringBuilder();
		boolean isTomorrowRubExists = rates.tomorrowUsd.isPresent() || rates.tomorrowEur.isPresent();
		if( rates.todayUsd.isPresent() || rates.todayEur.isPresent() ) {
			text.append("<html>");
			if( rates.todayUsd.isPresent() ) {
				outputGrayed("$", text);
				outputAmount( rates.todayUsd, precision, text );

				if( !isTomorrowRubExists && rates.yesterdayUsd.isPresent() ) {
					outputDelta( rates.yesterdayUsd, rates.todayUsd, precision, text );
				}
				outputSpaces( 2, text );
			}
			if( rates.todayEur.isPresent() ) {
				outputGrayed("€", text);
				outputAmount( rates.todayEur, precision, text );

				if( !isTomorrowRubExists && rates.yesterdayEur.isPresent() ) {
					outputDelta( rates.yesterdayEur, rates.todayEur, precision, text );
				}
			}
			if( isTomorrowRubExists && ( country == SupportedCountry.Ukraine || !isSaturdayOrSunday( today ) ) ) {
				outputSpaces( 5, text );
				outputGrayed( Dict.$( "tomorrow" ).toLowerCase(), text );
				if( rates.tomorrowUsd.isPresent() ) {
					outputGrayed( "$", text );
					outputAmount( rates.tomorrowUsd, precision, text );
					outputDelta( rates.todayUsd, rates.tomorrowUsd, precision, text );
					outputSpaces( 1, text );
				}
				if( rates.tomorrowEur.isPresent() ) {
					outputGrayed( "€", text );
					outputAmount( rates.tomorrowEur, precision, text );
					outputDelta( rates.todayEur, rates.tomorrowEur, precision, text );
				}
			}
		}
		infoButton.setText( text.toString() );
	}

	private boolean isSaturdayOrSunday( LocalDate date ) {
		DayOfWeek dayOfWeek = date.getDayOfWeek();
		return dayOfWeek == DayOfWeek.SATURDAY || dayOfWeek == DayOfWeek.SUNDAY;
	}

	/**
	 * Appends value2 minus value1, with a leading space: red with "+" when positive, green when
	 * negative, nothing when zero or value1 is empty. value2 must be present; every caller passes
	 * a rate it has already checked.
	 */
	private void outputDelta( Optional<BigDecimal> value1, Optional<BigDecimal> value2, int precision, StringBuilder text ) {
		if( value1.isPresent() ) {
			BigDecimal todayRate = value1.get();
			BigDecimal delta = value2.get().subtract( todayRate );
			if( delta.signum() != 0 ) {
				Color color = delta.signum() > 0 ?
						Colors.darker( Colors.RICH_RED, 0.85 ) : Colors.darker( Colors.PALE_GREEN_DARKER, 0.85 );
				String s = CurrencyUtils.formatCurrency( delta, precision, false );
				if( delta.signum() > 0 ) {
					s = "+" + s;
				}
				outputSpaces( 1, text );
				output( s, color, text );
			}
		}
	}

	public void outputAmount( Optional<BigDecimal> rate, int precision, StringBuilder text ) {
		rate.ifPresent( v -> text.append( CurrencyUtils.formatCurrency( v, precision, false ) ) );
	}

	public void outputSpaces( int count, StringBuilder text ) {
		// Non-breaking entities keep the HTML label from collapsing the spacing into one blank.
		text.append( Strings.repeat( "&nbsp;", count ) );
	}

	public void outputGrayed( String s, StringBuilder text ) {
		output( s, Colors.GRAY_DARKER, text );
	}

	/**
	 * Each fragment gets its own font tag and a trailing plain space, so consecutive outputs never
	 * run together.
	 */
	private void output( String s, Color color, StringBuilder text ) {
		text.append( "<font color=\"#" ).append( Colors.toHex( color ) ).append( "\">" )
				.append( s ).append( "</font> " );
	}

	private void showRatesPopup( ) {
		if( canShowRates() ) {
			ratesPopup.showDownLeft();
		} else {
			Messenger.message( common.base.dict.Dict.getBase().get( "message.freeLicense" ) );
		}
	}

	/**
	 * Rates are shown with a paid license, with no license at all, or when the LanbevioRates
	 * feature is granted.
	 */
	private boolean canShowRates( ) {
		// The negated isLicensed check means an unlicensed install also sees the rates.
		return AppCore.hasPaidLicense() || !AppCore.isLicensed() || AppCore.isGranted( TourfxFeature.LanbevioRates );
	}

	private MyLabel dayLabel( String text ) {
		return MyLabel.create( Dict.$( text ) ).grayed().fontSize( 14 );
	}

	public MyFlatButton button() {
		return infoButton;
	}

	/**
	 * Copies the chosen money column of the selected lanbevio row, with trailing fractional zeros
	 * cut; with no selection nothing is copied.
	 */
	private void copyRate( Function<LanbevioRate, Money> function ) {
		lanbevioRateTable.selected().map( function )
				.map( Money::formatWithLastFractionalZeroCut )
				.ifPresent( Swing::copyToClipboard );
	}

	/**
	 * Public entry for a reload from the database, without downloading.
	 */
	public void update() {
		loadRates();
	}

	/**
	 * The date label is cleared so only the upper-case free-version notice remains visible.
	 */
	private void displayFreeVersion() {
		todayInfoLabel.setText( "" );
		infoButton.setText( "<html><font color=red><b>" + Dict.$( "freeVersion" ).toUpperCase() );
	}

}
