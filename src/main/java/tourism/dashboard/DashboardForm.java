/*
 * Builds a dashboard form with today's, yesterday's and this month's order figures, a comparison
 * of the last two months, and four ranking blocks that each show up to five entries. build lays
 * out three stacked panels whose value labels start with loading text. load resets them and starts
 * a DashboardLoader, whose process callback hands data chunks to processChunks; that method
 * dispatches each chunk by type to a process overload that fills the labels. Each ranking block
 * has a split button whose chosen ValueType is kept as a client property. switchValueType sets
 * that property and re-sorts the block's cached rows, while loadParameters and saveParameters read
 * and write the per-user choice through UserParams.
 */
package tourism.dashboard;

import bl.Configuration;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Ordering;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;

import common.db.Conn;
import common.swing.component.SolidLineSeparator;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;

import core.forms.Form;

import forms.FormContext;
import forms.FormManager;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.jdesktop.application.Action;

import tourism.UserParams;

import util.Curr;

import static common.date.Date.today;
import static common.swing.form.FormBuilder.GLUE;
import static common.swing.form.FormBuilder.__;
import static common.swing.util.Colors.DARK_GREEN;
import static common.swing.util.Colors.RED;
import static common.swing.util.Swing.bold;
import static common.swing.util.Swing.changeFontSize;
import static common.swing.util.Swing.scaleByFontSize;
import static java.awt.Color.BLACK;
import static java.math.BigDecimal.ZERO;
import static tourism.dashboard.DashboardLoader.getReportFrom;
import static tourism.dashboard.DashboardLoader.getReportUntil;

/**
 * Form subclass: the base class calls build, init, formCreated and the parameter hooks; this class
 * only fills in those steps and its actions.
 */
public class DashboardForm extends Form {

	/**
	 * Today's figures are filled by process(QuickInfo); the counts are printed as plain numbers
	 * and the money values go through format.
	 */
	JLabel todayOrders = createLabel("label.loading");
	JLabel todayTourists = createLabel("label.loading");
	JLabel todayProfitPrognosis = createLabel("label.loading");
	JLabel todayIncome = createLabel("label.loading");
	JLabel todayExpenditure = createLabel("label.loading");

	/**
	 * Its title text is replaced by process(QuickInfo), which on a Monday can say Saturday or
	 * Friday instead of yesterday.
	 */
	JLabel yesterdayTitleLabel = createLabel("label.yesterday");
	JLabel yesterdayOrders = createLabel("label.loading");
	JLabel yesterdayTourists = createLabel("label.loading");
	JLabel yesterdayProfitPrognosis = createLabel("label.loading");
	JLabel yesterdayIncome = createLabel("label.loading");
	JLabel yesterdayExpenditure = createLabel("label.loading");

	/**
	 * This month's figures are filled by process(ThisMonthInfo).
	 */
	JLabel periodOrders = createLabel("label.loading");
	JLabel periodTourists = createLabel("label.loading");
	JLabel periodCost = createLabel("label.loading");
	JLabel periodDiscount = createLabel("label.loading");
	JLabel periodProfit = createLabel("label.loading");

	/**
	 * Column headers of the delta panel; they are not in values, so load never resets them.
	 */
	JLabel lastMonthPeriod = createLabel("label.lastMonth");
	JLabel beforeLastMonthPeriod = createLabel("label.beforeLastMonth");
	JLabel deltaAbs = createLabel("label.deltaAbs");
	JLabel deltaPercent = createLabel("label.deltaPercent");

	/**
	 * Last month's and the month before's figures come from process(DeltaInfo).
	 */
	JLabel lastOrders = createLabel("label.loading");
	JLabel lastCost = createLabel("label.loading");
	JLabel lastDiscount = createLabel("label.loading");
	JLabel lastProfit = createLabel("label.loading");

	JLabel lastButOneOrders = createLabel("label.loading");
	JLabel lastButOneCost = createLabel("label.loading");
	JLabel lastButOneDiscount = createLabel("label.loading");
	JLabel lastButOneProfit = createLabel("label.loading");

	/**
	 * Delta labels are coloured by the sign of the difference through setForeground.
	 */
	JLabel deltaAbsOrders = createLabel("label.loading");
	JLabel deltaAbsCost = createLabel("label.loading");
	JLabel deltaAbsProfit = createLabel("label.loading");

	JLabel deltaPercentOrders = createLabel("label.loading");
	JLabel deltaPercentCost = createLabel("label.loading");
	JLabel deltaPercentProfit = createLabel("label.loading");

	/**
	 * outputReportBlock fills each array with five row controls during build; updateReport indexes
	 * into them, so a block shows at most five entries.
	 */
	ReportRowControls[] countryRows = new ReportRowControls[5];
	ReportRowControls[] lanbevioRows = new ReportRowControls[5];
	ReportRowControls[] advRows = new ReportRowControls[5];
	ReportRowControls[] managerRows = new ReportRowControls[5];

	/**
	 * Each split button keeps its chosen ValueType as a client property under VALUE_TYPE_PROPERTY,
	 * and that property is the only place the current choice is read from.
	 */
	JideSplitButton countryValueTypeButton = new JideSplitButton();
	JideSplitButton lanbevioValueTypeButton = new JideSplitButton();
	JideSplitButton advValueTypeButton = new JideSplitButton();
	JideSplitButton managerValueTypeButton = new JideSplitButton();
	/**
	 * init walks this array to fill each button's drop-down menu.
	 */
	JideSplitButton[] splitButtons = {countryValueTypeButton, lanbevioValueTypeButton, advValueTypeButton, managerValueTypeButton};


	/**
	 * Every label load resets to loading text and init makes bold; yesterdayTitleLabel and the
	 * header labels are left out, so they keep their own text and font.
	 */
	JLabel[] values = {
			todayOrders, todayTourists, todayProfitPrognosis, todayIncome, todayExpenditure,
			yesterdayOrders, yesterdayTourists, yesterdayProfitPrognosis, yesterdayIncome, yesterdayExpenditure,
			periodOrders, periodTourists, periodCost, periodDiscount, periodProfit,
			lastOrders, lastCost, lastDiscount, lastProfit,
			lastButOneOrders, lastButOneCost, lastButOneDiscount, lastButOneProfit,
			deltaAbsOrders, deltaAbsCost, deltaAbsProfit, deltaPercentOrders, deltaPercentCost, deltaPercentProfit
	};

	/**
	 * National currency code, read once when the form is constructed and used by getCurrLabel.
	 */
	private String nc = Configuration.getNationalCurrencyCode();

	/**
	 * Last rows chunk received for each block, cached so a value-type switch can re-sort without
	 * reloading; each stays null until its chunk arrives, and updateReport does nothing while it
	 * is null.
	 */
	private ReportRows countryReportRows;

	private ReportRows lanbevioReportRows;

	private ReportRows advReportRows;

	private ReportRows managerReportRows;

	/**
	 * Keys under which UserParams stores each block's chosen ValueType; loadParameters and
	 * saveParameters use the same four keys.
	 */
	private static final String DASHBOARD_COUNRY_STAT_VALUE = "dashboard-counry-stat-value";

	private static final String DASHBOARD_LANBEVIO_STAT_VALUE = "dashboard-lanbevio-stat-value";

	private static final String DASHBOARD_ADV_STAT_VALUE = "dashboard-adv-stat-value";

	private static final String DASHBOARD_MANAGER_STAT_VALUE = "dashboard-manager-stat-value";

	/**
	 * Values used when nothing is stored; the lanbevio block defaults to Cost, and init gives its
	 * button no Profit item.
	 */
	private ValueType defaultCountryStatValue = ValueType.Profit;

	private ValueType defaultLanbevioStatValue = ValueType.Cost;

	private ValueType defaultAdvStatValue = ValueType.Profit;

	private ValueType defaultManagerStatValue = ValueType.Profit;

	/**
	 * Stored choices as read by loadParameters, where Undef means nothing is stored;
	 * saveParameters compares the button values against these to decide whether to write or
	 * remove.
	 */
	private ValueType countryStatValue = ValueType.Undef;

	private ValueType lanbevioStatValue = ValueType.Undef;

	private ValueType advStatValue = ValueType.Undef;

	private ValueType managerStatValue = ValueType.Undef;

	@Override
	protected JComponent build() {
		// One growing column holding the control, delta and report panels in that order, with a
		// gap and separator between each pair.
		FormBuilder builder = new FormBuilder("fill:100dlu:grow");
		builder.panel(getControlPanel());
		builder.gapRow();
		builder.separator();
		builder.gapRow();
		builder.panel(getDeltaPanel());
		builder.gapRow();
		builder.separator();
		builder.gapRow();
		builder.panel(getReportPanel());
		return builder.getPanel();
	}

	/**
	 * Three groups side by side, each with a label column, a right-aligned value column scaled by
	 * font size and a unit column; the trailing glue column takes the load button.
	 */
	private JPanel getControlPanel() {
		FormBuilder builder = new FormBuilder("left:pref, 9px," +
				" right:" + scaleByFontSize(70) + "px, 5px, pref,60px," +
				"left:pref, 9px," +
				" right:" + scaleByFontSize(70) + "px, 5px, pref,60px," +
				"left:pref, 9px," +
				" right:" + scaleByFontSize(70) + "px, 5px, pref,0px, $glue");
		builder.compositeFieldSpan(3, changeFontSize(createLabel("label.today"), 3));
		builder.setRowGap("3px");
		builder.separator(new SolidLineSeparator(Colors.GRAY), 2);
		builder.field(createLabel("label.todayOrders"), todayOrders);
		builder.field(createLabel("label.tourists"), todayTourists);
		builder.field(createLabel("label.profitPrognosis"), todayProfitPrognosis);
		builder.field(createLabel("label.income"), todayIncome);
		builder.field(createLabel("label.exprenditure"), todayExpenditure);
		builder.nextFieldColumn();

		// The last three fields of the group hold money amounts (profit prognosis, income,
		// expenditure) while orders and tourists are counts, so the unit column skips rows before
		// placing three currency labels.
		builder.skipRows(3);
		builder.field(createCurrLabel());
		builder.field(createCurrLabel());
		builder.field(createCurrLabel());

		builder.nextColumn();
		builder.compositeFieldSpan(3, changeFontSize(yesterdayTitleLabel, 3));
		builder.separator(new SolidLineSeparator(Colors.GRAY), 2);
		builder.field(createLabel("label.orders"), yesterdayOrders);
		builder.field(createLabel("label.tourists"), yesterdayTourists);
		builder.field(createLabel("label.profitPrognosis"), yesterdayProfitPrognosis);
		builder.field(createLabel("label.income"), yesterdayIncome);
		builder.field(createLabel("label.exprenditure"), yesterdayExpenditure);
		builder.nextFieldColumn();

		builder.skipRows(3);
		builder.field(createCurrLabel());
		builder.field(createCurrLabel());
		builder.field(createCurrLabel());

		builder.nextColumn();
		builder.compositeFieldSpan(3, changeFontSize(createLabel("label.thisMonth"), 3));
		builder.separator(new SolidLineSeparator(Colors.GRAY), 2);
		builder.field(createLabel("label.orders"), periodOrders);
		builder.field(createLabel("label.tourists"), periodTourists);
		builder.field(createLabel("label.cost"), periodCost);
		builder.field(createLabel("label.discount"), periodDiscount);
		builder.field(createLabel("label.profit"), periodProfit);
		builder.nextFieldColumn();

		builder.skipRows(3);
		builder.field(createCurrLabel());
		builder.field(createCurrLabel());
		builder.field(createCurrLabel());

		builder.nextColumn();
		// GLUE in front of the button in the composite pushes the load button to the far side of
		// its cell.
		builder.field(builder.composite(GLUE, createButton("load")), 1, 4);
		
		return builder.getPanel();
	}

	/**
	 * A new label is made for every use because a Swing component can belong to only one parent at
	 * a time.
	 */
	private JLabel createCurrLabel(){
		return new JLabel(getCurrLabel());
	}

	private String getCurrLabel(){
		// Rubles show the localized label text; any other code is shown as is, for example "EUR".
		return "RUB".equals(nc) ? getText("label.rub") : nc;
	}

	/**
	 * Four value groups (last month, the month before, absolute delta, percent delta), each a
	 * right-aligned value column followed by a unit column and a spacer.
	 */
	private JPanel getDeltaPanel() {
		FormBuilder builder = new FormBuilder("left:pref, 15px," +
				" right:" + scaleByFontSize(90) + "px, 4px, pref,"+scaleByFontSize(20)+"px," +
				"right:" + scaleByFontSize(120) + "px, 4px, pref,"+scaleByFontSize(30)+"px," +
				"right:" + scaleByFontSize(90) + "px, 4px, pref,"+scaleByFontSize(30)+"px," +
				"right:" + scaleByFontSize(80) + "px");

		// The first column holds the row captions, so the header row starts one column later; each
		// __ skips the unit and spacer columns between headers.
		builder.nextColumn();
		builder.row(lastMonthPeriod, __, beforeLastMonthPeriod, __, deltaAbs, __, deltaPercent);

		builder.setRowGap("4px");
		builder.separator(SolidLineSeparator.gray());
		builder.field(createLabel("label.orders"));
		builder.field(createLabel("label.cost"));
		builder.field(createLabel("label.profit"));

		builder.nextColumn();
		builder.field(lastOrders);
		builder.field(lastCost);
		builder.field(lastProfit);
		builder.nextColumn();
		// Orders is a count with no currency, so the currency labels start one row down, beside
		// cost and profit.
		builder.skipRows(1);
		builder.field(createCurrLabel());
		builder.field(createCurrLabel());
		builder.nextColumn();
		builder.field(lastButOneOrders);
		builder.field(lastButOneCost);
		builder.field(lastButOneProfit);
		builder.nextColumn();
		builder.skipRows(1);
		builder.field(createCurrLabel());
		builder.field(createCurrLabel());
		builder.nextColumn();
		builder.field(deltaAbsOrders);
		builder.field(deltaAbsCost);
		builder.field(deltaAbsProfit);
		builder.nextColumn();
		builder.skipRows(1);
		builder.field(createCurrLabel());
		builder.field(createCurrLabel());
		builder.nextColumn();
		builder.field(deltaPercentOrders);
		builder.field(deltaPercentCost);
		builder.field(deltaPercentProfit);

		return builder.getPanel();
	}

	/**
	 * Four report blocks side by side, each a name column with a minimum width and a right-aligned
	 * value column.
	 */
	private JPanel getReportPanel() {
		FormBuilder builder = new FormBuilder("left:max(pref;80px), 9px," +
				" right:" + scaleByFontSize(70) + "px, 50px, " +
				"left:max(pref;125px), 9px," +
				" right:" + scaleByFontSize(70) + "px, 50px, " +
				"left:max(pref;120px), 9px," +
				" right:" + scaleByFontSize(70) + "px, 50px, " +
				"left:max(pref;100px), 9px," +
				" right:" + scaleByFontSize(70) + "px");
		
		outputReportBlock(builder, "label.byCountry", "openCountryStat", countryValueTypeButton, countryRows);
		outputReportBlock(builder, "label.byLanbevio", "openLanbevioStat", lanbevioValueTypeButton, lanbevioRows);
		outputReportBlock(builder, "label.byAdv", "openAdvStat", advValueTypeButton, advRows);
		outputReportBlock(builder, "label.byManager", "openManagerStat", managerValueTypeButton, managerRows);

		return builder.getPanel();
	}

	/**
	 * Adds one block: a link button named after the detail action that opens the full statistics
	 * form, the value-type button beside it, a separator and five empty rows whose controls are
	 * stored into rowControls. skipColumns(2) then moves the builder to the next block's columns.
	 * Because the arrays are filled here, build must run before any report data is shown.
	 */
	private void outputReportBlock(FormBuilder builder, String titleKey, String actionName, JideSplitButton valueTypeButton, ReportRowControls[] rowControls) {
		JideButton linkButton = createLinkButton(actionName);
		linkButton.setText(getText(titleKey));
		linkButton.setAlwaysShowHyperlink(false);
		linkButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
		
		builder.field(Swing.changeFontSize(linkButton, 3), valueTypeButton);
		builder.setRowGap("3px");
		builder.separator(new SolidLineSeparator(Colors.GRAY), 2);

		builder.setRowGap("9px");

		for(int i = 0; i < 5; i++){
			final ReportRowControls controls = new ReportRowControls();
			rowControls[i] = controls;
			builder.field(controls.name, controls.value);
		}

		builder.skipColumns(2);
	}


	@Override
	protected void init() {
		// Each menu item captures its button and type, so a click calls switchValueType for
		// exactly that block.
		for(JLabel label : values){
			bold(label);
		}
		for(final JideSplitButton btn : splitButtons){
			btn.setAlwaysDropdown(true);

			for (final ValueType t : ValueType.values()) {
				// Undef only marks an unset choice and is never offered, and the lanbevio block is
				// never offered Profit.
				if(t == ValueType.Undef) continue;
				if(btn == lanbevioValueTypeButton && t == ValueType.Profit) continue;

				JMenuItem item = new JMenuItem(t.toString());
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						switchValueType(btn, t);
					}
				});

				btn.add(item);
			}
		}
	}

	@Override
	public void formCreated() {
		// Starts the first data load as soon as the form exists.
		load();
	}

	@Override
	protected void loadParameters() throws SQLException {
		// All four keys are fetched in one UserParams call; ValueType.get turns each stored string
		// into a ValueType, and a result of Undef is treated as no stored choice.
		UserParams userParams = UserParams.get(conn(), DASHBOARD_COUNRY_STAT_VALUE, DASHBOARD_LANBEVIO_STAT_VALUE, DASHBOARD_ADV_STAT_VALUE, DASHBOARD_MANAGER_STAT_VALUE);
		countryStatValue = ValueType.get(userParams.getString(DASHBOARD_COUNRY_STAT_VALUE));
		lanbevioStatValue = ValueType.get(userParams.getString(DASHBOARD_LANBEVIO_STAT_VALUE));
		advStatValue = ValueType.get(userParams.getString(DASHBOARD_ADV_STAT_VALUE));
		managerStatValue = ValueType.get(userParams.getString(DASHBOARD_MANAGER_STAT_VALUE));

		// Applying stored or default values
		final ValueType countryVT = countryStatValue == ValueType.Undef ? defaultCountryStatValue : countryStatValue;
		// switchValueType sets each button's text and property here; when no rows are cached yet,
		// its redraw returns early, and the later rows chunk is drawn with this choice.
		final ValueType lanbevioVT = lanbevioStatValue == ValueType.Undef ? defaultLanbevioStatValue : lanbevioStatValue;
		final ValueType advVT = advStatValue == ValueType.Undef ? defaultAdvStatValue : advStatValue;
		final ValueType managerVT = managerStatValue == ValueType.Undef ? defaultManagerStatValue : managerStatValue;
		switchValueType(countryValueTypeButton, countryVT);
		switchValueType(lanbevioValueTypeButton, lanbevioVT);
		switchValueType(advValueTypeButton, advVT);
		switchValueType(managerValueTypeButton, managerVT);
	}

	@Override
	protected void saveParameters() throws SQLException {
		// Each block is saved on its own, using the stored value captured by loadParameters and
		// its default.
		saveValueIfChanged(countryValueTypeButton, countryStatValue, defaultCountryStatValue, DASHBOARD_COUNRY_STAT_VALUE);
		saveValueIfChanged(lanbevioValueTypeButton, lanbevioStatValue, defaultLanbevioStatValue, DASHBOARD_LANBEVIO_STAT_VALUE);
		saveValueIfChanged(advValueTypeButton, advStatValue, defaultAdvStatValue, DASHBOARD_ADV_STAT_VALUE);
		saveValueIfChanged(managerValueTypeButton, managerStatValue, defaultManagerStatValue, DASHBOARD_MANAGER_STAT_VALUE);
	}

	private static final String VALUE_TYPE_PROPERTY = "valueType";

	private void saveValueIfChanged(JideSplitButton button, ValueType oldValue, ValueType defaultValue, String key) throws SQLException {
		// The property is null if switchValueType never ran for this button, which is treated like
		// Undef.
		ValueType value = (ValueType)button.getClientProperty(VALUE_TYPE_PROPERTY); //UI button value
		if(value == null) value = ValueType.Undef;

		// Writes when the button holds a non-default choice, or when a stored value exists and the
		// button now differs from it. Example with default Profit: nothing stored and Cost chosen
		// stores "Cost"; Cost stored and Profit chosen removes the key; Cost stored and Cost
		// chosen, or nothing stored and Profit chosen, writes nothing.
		if(
				(!((value == ValueType.Undef) || (value == defaultValue)) || (oldValue != ValueType.Undef && value != oldValue)) // non-default chosen or stored value changed
		){
			if(value == defaultValue && oldValue != ValueType.Undef){ // changed to default - remove
				UserParams.removeParam(key, conn());
			}else{
				UserParams.setParam(key, value.name(), conn());
			}
		}
	}

	/**
	 * While loading, the first row of each block shows loading text and the other rows and all
	 * values are blanked; the first row is recognized by identity with rowControls[0].
	 */
	private void clearReportControls(){
		for(ReportRowControls[] rowControls : ImmutableList.of(countryRows, lanbevioRows, advRows, managerRows)){
			for(ReportRowControls controls : rowControls){
				if(controls == rowControls[0]) controls.name.setText(getText("label.loading"));
				else                           controls.name.setText("");
				controls.value.setText("");
			}
		}
	}

	@Override
	public int getMinWidth() {
		return 600;
	}

	@Action
	public void load() {
		// All value labels show loading text until their chunk arrives, so partly loaded data is
		// easy to tell apart.
		String txt = getText("label.loading");
		for(JLabel label : values){
			label.setText(txt);
		}
		clearReportControls();

		// The anonymous loader only forwards the delivered chunks; execute starts it, and each
		// call to load makes a new loader.
		new DashboardLoader(){
			@Override
			protected void process(List<DashboardDataChunk> chunks) {
				processChunks(chunks);
			}
		}.execute();
	}

	/**
	 * Chunks are handled in list order, and a chunk of any type not listed here is ignored.
	 */
	private void processChunks(List<DashboardDataChunk> chunks){
		for(DashboardDataChunk chunk : chunks){
			if(chunk instanceof QuickInfo){
				process((QuickInfo)chunk);
			}else if(chunk instanceof ThisMonthInfo){
				process((ThisMonthInfo) chunk);
			}else if(chunk instanceof DeltaInfo){
				process((DeltaInfo)chunk);
			}else if(chunk instanceof CountryReportRows){
				process((CountryReportRows)chunk);
			}else if(chunk instanceof LanbevioReportRows){
				process((LanbevioReportRows)chunk);
			}else if(chunk instanceof AdvReportRows){
				process((AdvReportRows)chunk);
			}else if(chunk instanceof ManagerReportRows){
				process((ManagerReportRows)chunk);
			}
		}
	}

	private void process(ThisMonthInfo chunk) {
		// Counts are turned to text by string concatenation, money through format.
		periodOrders.setText("" + chunk.orders);
		periodTourists.setText("" + chunk.tourists);
		periodProfit.setText(format(chunk.profit));
		periodCost.setText(format(chunk.cost));
		periodDiscount.setText(format(chunk.discount));
	}


	private void process(QuickInfo chunk) {
		todayOrders.setText("" + chunk.todayOrders);
		todayTourists.setText("" + chunk.todayTourists);
		todayProfitPrognosis.setText(format(chunk.todayProfit));
		todayIncome.setText(format(chunk.todayIncome));
		todayExpenditure.setText(format(chunk.todayExpenditure));

		yesterdayOrders.setText("" + chunk.yesterdayOrders);
		yesterdayTourists.setText("" + chunk.yesterdayTourists);
		yesterdayProfitPrognosis.setText(format(chunk.yesterdayProfit));
		yesterdayIncome.setText(format(chunk.yesterdayIncome));
		yesterdayExpenditure.setText(format(chunk.yesterdayExpenditure));

		// prevDay is the day offset of the previous figures; only on a Monday does -2 give the
		// Saturday title and -3 the Friday title, for example Monday with -3 shows "on Friday".
		// Any other case keeps "yesterday".
		String text = getText("label.yesterday");
		if(chunk.prevDay < -1 && today().isMonday()){
			if(chunk.prevDay == -2){ //saturday
				text = getText("label.onSaturday");
			}else if(chunk.prevDay == -3){ //friday
				text = getText("label.onFriday");
			}
		}
		yesterdayTitleLabel.setText(text);
	}

	private void process(DeltaInfo chunk) {
		lastOrders.setText("" + chunk.lastOrders);
		lastCost.setText(format(chunk.lastCost));
		lastDiscount.setText(format(chunk.lastDiscount));
		lastProfit.setText(format(chunk.lastProfit));

		lastButOneOrders.setText(""+ chunk.lastButOneOrders);
		lastButOneCost.setText(format(chunk.lastButOneCost));
		lastButOneDiscount.setText(format(chunk.lastButOneDiscount));
		lastButOneProfit.setText(format(chunk.lastButOneProfit));

		// Absolute deltas get an explicit plus sign when positive; percent deltas come from the
		// chunk as fractions.
		deltaAbsOrders.setText(delta(chunk.getOrderDelta()));
		deltaAbsCost.setText(delta(chunk.getCostDelta()));
		deltaAbsProfit.setText(delta(chunk.getProfitDelta()));

		deltaPercentOrders.setText(formatPercent(chunk.getOrderDeltaPercent()));
		deltaPercentCost.setText(formatPercent(chunk.getCostDeltaPercent()));
		deltaPercentProfit.setText(formatPercent(chunk.getProfitDeltaPercent()));

		// The order delta is an int whose sign already works as a compare result; the money deltas
		// are compared against ZERO to get one.
		setForeground(deltaAbsOrders, deltaPercentOrders, chunk.getOrderDelta());
		setForeground(deltaAbsCost, deltaPercentCost, chunk.getCostDelta().compareTo(ZERO));
		setForeground(deltaAbsProfit, deltaPercentProfit, chunk.getProfitDelta().compareTo(ZERO));
	}

	/**
	 * Negative gives red, positive dark green and zero black, and both labels of a row always get
	 * the same colour.
	 */
	private void setForeground(JLabel absLabel, JLabel percentLabel, int compareResult){
		Color color = BLACK;
		if(compareResult < 0){
			color = RED;
		}else if(compareResult > 0){
			color = DARK_GREEN;
		}
		absLabel.setForeground(color);
		percentLabel.setForeground(color);
	}

	private String delta(int value){
		// Examples: 5 gives "+5", -3 gives "-3", 0 gives "0".
		return (value > 0 ? "+" : "") + value;
	}

	private String delta(BigDecimal value){
		// BigDecimal.equals also compares scale, so only a zero with scale 0 returns "0" here; a
		// value like 0.00 fails equals but compares as not above zero, so it gets no sign and is
		// printed through format.
		if(ZERO.equals(value)) return "0";
		return (value.compareTo(ZERO) > 0 ? "+" : "") + format(value);
	}

	/**
	 * The value is a fraction; 0.1234 gives "+12.34 %" and -0.05 gives "-5.00 %". String.format
	 * uses the default locale, so the decimal separator can be a comma.
	 */
	private String formatPercent(double value){
		if(value == 0) return "0";
		return (value > 0 ? "+" : "") + String.format("%.2f", 100*value) + " %";
	}

	private String format(BigDecimal d){
		// Every money value on the dashboard goes through this one helper, so it sets the money
		// display format in one place.
		return Curr.format(d, 0);
	}

	/**
	 * Caches the rows and redraws with whatever ValueType the button currently holds, so a choice
	 * made before the data arrives still applies.
	 */
	private void process(CountryReportRows chunk){
		countryReportRows = chunk;
		updateCountryReport((ValueType)countryValueTypeButton.getClientProperty(VALUE_TYPE_PROPERTY));
	}

	private void process(LanbevioReportRows chunk){
		lanbevioReportRows = chunk;
		updateLanbevioReport((ValueType)lanbevioValueTypeButton.getClientProperty(VALUE_TYPE_PROPERTY));
	}

	private void process(AdvReportRows chunk){
		advReportRows = chunk;
		updateAdvReport((ValueType)advValueTypeButton.getClientProperty(VALUE_TYPE_PROPERTY));
	}

	private void process(ManagerReportRows chunk){
		managerReportRows = chunk;
		updateManagerReport((ValueType)managerValueTypeButton.getClientProperty(VALUE_TYPE_PROPERTY));
	}

	/**
	 * Sorts rows in descending order of the chosen value: compare subtracts or compares r1 from
	 * r2. Example with orders 3 and 7: compare(3, 7) returns 4, so the row with 7 comes first; any
	 * other type returns 0 and keeps input order.
	 */
	private static class ValueComparator implements Comparator<ReportRow>{

		private final ValueType valueType;

		public ValueComparator(ValueType valueType) {
			this.valueType = valueType;
		}

		public int compare(ReportRow r1, ReportRow r2) {
			switch (valueType){
				case Orders: return r2.orders - r1.orders;
				case Tourists: return r2.tourists - r1.tourists;
				case Cost: return r2.cost.compareTo(r1.cost);
				case Profit: return r2.profit.compareTo(r1.profit);
				default: return 0;
			}
		}
	}

	/**
	 * One comparator per selectable ValueType; get returns null for Undef because it has no entry.
	 */
	private static final Map<ValueType, ValueComparator> comparators = ImmutableMap.of(
			ValueType.Orders, new ValueComparator(ValueType.Orders),
			ValueType.Tourists, new ValueComparator(ValueType.Tourists),
			ValueType.Cost, new ValueComparator(ValueType.Cost),
			ValueType.Profit, new ValueComparator(ValueType.Profit)
	);

	private void updateCountryReport(ValueType vt){
		updateReport(countryReportRows, countryRows, vt);
	}
	
	private void updateLanbevioReport(ValueType vt){
		updateReport(lanbevioReportRows, lanbevioRows, vt);
	}
	
	private void updateAdvReport(ValueType vt){
		updateReport(advReportRows, advRows, vt);
	}

	private void updateManagerReport(ValueType vt){
		updateReport(managerReportRows, managerRows, vt);
	}

	/**
	 * Blanks all five rows first, so a shorter list leaves no stale entries. sortedCopy leaves the
	 * cached rows untouched and returns a sorted list; the loop stops after five entries so
	 * rows[i] never goes past the array.
	 */
	private void updateReport(ReportRows reportRows, ReportRowControls[] rows, ValueType valueType){
		if(reportRows == null) return;
		for(ReportRowControls controls : rows){
			controls.name.setText("");
			controls.value.setText("");
		}

		Ordering<ReportRow> ordering = Ordering.from(comparators.get(valueType));
		List<ReportRow> sortedReportRows = ordering.sortedCopy(reportRows.rows);

		int i = 0;
		for(ReportRow r : sortedReportRows){
			ReportRowControls controls = rows[i];
			controls.name.setText(r.name);
			String valueString = "";
			// The value column shows the field matching the chosen type; for any other type it
			// stays empty.
			switch (valueType){
				case Orders: valueString = "" + r.orders; break;
				case Tourists: valueString = "" + r.tourists; break;
				case Cost: valueString = format(r.cost); break;
				case Profit: valueString = format(r.profit); break;
			}

			controls.value.setText(valueString);
			i++;
			if(i == 5) break;
		}
	}

	@Action
	public void openCountryStat(){
		// Each open uses a new FormContext with its own connection from Conn.create, and passes
		// the same report period from DashboardLoader under the parameter names the target form
		// reads. finally restores the cursor even when opening throws.
		showWaitCursor();
		try {
			FormContext fc = new FormContext(this, Conn.create());
			fc.setParam("country-stat-from", getReportFrom());
			fc.setParam("country-stat-until", getReportUntil());
			FormManager.open("country_stat", fc);
		}
		finally {
			showDefaultCursor();
		}
	}

	@Action
	public void openLanbevioStat(){
		// Same pattern as openCountryStat, with the lanbevio statistics form and its own parameter
		// names.
		showWaitCursor();
		try {
			FormContext fc = new FormContext(this, Conn.create());
			fc.setParam("lanbevio-stat-from", getReportFrom());
			fc.setParam("lanbevio-stat-until", getReportUntil());
			FormManager.open("lanbevio_stat", fc);
		}
		finally {
			showDefaultCursor();
		}
	}

	@Action
	public void openAdvStat(){
		// Same pattern, opening the advertising statistics form.
		showWaitCursor();
		try {
			FormContext fc = new FormContext(this, Conn.create());
			fc.setParam("advertising-stat-from", getReportFrom());
			fc.setParam("advertising-stat-until", getReportUntil());
			FormManager.open("advertising_stat", fc);
		}
		finally {
			showDefaultCursor();
		}
	}

	@Action
	public void openManagerStat(){
		// Same pattern, opening the traveler order report form.
		showWaitCursor();
		try {
			FormContext fc = new FormContext(this, Conn.create());
			fc.setParam("traveler-order-report-from", getReportFrom());
			fc.setParam("traveler-order-report-until", getReportUntil());
			FormManager.open("traveler_order_report", fc);
		}
		finally {
			showDefaultCursor();
		}
	}

	/**
	 * Called both from the menu items and from loadParameters. The property must be set before the
	 * redraw because the process overloads for report rows read it back from the button.
	 */
	private void switchValueType(JideSplitButton button, ValueType valueType) {
		button.setText(valueType.toString());
		button.putClientProperty(VALUE_TYPE_PROPERTY, valueType);
		updateReport(button, valueType);
	}

	/**
	 * Matches the button by identity to its block; a button not listed here is ignored.
	 */
	private void updateReport(JideSplitButton button, ValueType valueType){
		if(button == countryValueTypeButton){
			updateCountryReport(valueType);
		}else if(button == lanbevioValueTypeButton){
			updateLanbevioReport(valueType);
		}else if(button == advValueTypeButton){
			updateAdvReport(valueType);
		}else if(button == managerValueTypeButton){
			updateManagerReport(valueType);
		}
	}

}
