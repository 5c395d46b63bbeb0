/*
 * Shows a sales funnel for a period or for customers' current state, with optional filtering by
 * manager, and lists the customers and refusal reasons behind a clicked segment. Changes to the
 * dates, manager, mode radios or comparison checkbox all call update(), which loads the data on a
 * background worker and hands it to putData() on success. putData() builds a SalesFunnel and draws
 * either one clickable funnel or, in comparison mode, a column of labels plus one bar column per
 * manager. The typeChanged flag, set by the mode handlers, tells updateForm() to relayout the side
 * columns and rows once instead of only repainting.
 */
package customer.report;

import static customer.Dict.$;

import agent.TourfxApp;

import beans.field.DateField;

import bl.BL;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;

import common.base.date.DateUtils;
import common.base.util.StringUtils;
import common.date.EnclosedInterval;
import common.date.EnclosedZonedInterval;
import common.swing.component.Funnel;
import common.swing.component.MyCheckbox;
import common.swing.component.MyLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.list.MyList;
import common.swing.component.radio.MyRadioButton;
import common.swing.component.table.MyTable;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.AppCore;
import core.forms.Form;
import core.model.TourfxFeature;
import core.model.User;

import customer.CrmDao;
import customer.CustomerDao;
import customer.CustomerForm;
import customer.model.RefusalStatRow;
import customer.model.StateChange;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import tourism.model.OrderAccess;

import common.base.IdName;
import util.Log;

public class SalesFunnelForm extends Form {
	/**
	 * Generic entry that sits first in the manager combobox; the renderer recognises it by its
	 * position at index 0.
	 */
	private final User allManagers = User.createGeneric($("allManagers"));
	MyCombobox<User> manager = MyCombobox.of(allManagers).lowlightFirst();
	MyLabel fromLabel = label("periodFrom");
	MyLabel untilLabel = label("until");
	DateField from = new DateField();
	DateField until = new DateField();
	JPanel drawingPanel = new JPanel();
	JButton choosePeriodButton = Swing.lookupFlatButton(this::showPeriodMenu);
	MyRadioButton byClosedSales = MyRadioButton.create($("byClosedSales"), this::byClosedSalesSelected);
	MyRadioButton byCurrentState = MyRadioButton.create($("byCurrentState"), this::byCurrentStateSelected);
	MyCheckbox comparisonMode = MyCheckbox.create($("comparison"), this::switchComparisonMode);
	MyList<SalesFunnel.CustomerData> customerList = MyList.create();
	MyList<SalesFunnel.CustomerData> refusedCustomerList = MyList.create();
	MyTable<RefusalStatRow> refusalTable = MyTable.create();
	/**
	 * System.nanoTime() value taken when the last load was scheduled, used by update() to drop
	 * repeated calls.
	 */
	private long lastUpdate;
	private FormBuilder form;
	/**
	 * Set by the mode handlers before update() and cleared by updateForm(), so the form layout is
	 * rebuilt only after a mode change.
	 */
	private boolean typeChanged;

	@Override
	public int getMinWidth() {
		return Swing.scaleByFontSize(840);
	}
	@Override
	public int getMinHeight() {
		return Swing.scaleByFontSize(500);
	}
	@Override
	protected JComponent build() {
		// Columns are the funnel area, a gap and the side lists; updateForm() collapses columns 2
		// and 3 to zero width in comparison mode.
		var b = form = new FormBuilder("fill:100dlu:grow(0.67), $fgap, fill:50dlu:grow(0.33)").usePreciseLayout();
		b.setRowSpec("center:" + Swing.scaleByFontSize(21) + "px");
		b.compositePanel(
			FormBuilder.conditional(AppCore.multiUser(), manager, FormBuilder.UNRELATED_GAP),
			byClosedSales, byCurrentState, FormBuilder.UNRELATED_GAP, comparisonMode, FormBuilder.UNRELATED_GAP,
			fromLabel, from, untilLabel, until, choosePeriodButton);
		b.separator();
		b.panel(drawingPanel, 1, 6);
		b.nextColumn();
		b.compositeField(MyLabel.create($("customers") + ":").grayed());
		b.setRowGap("3px");
		b.setRowSpec("fill:50dlu:grow(0.6)");
		b.panel(customerList, 1, 1);
		b.compositeField(MyLabel.create($("refusedCustomers") + ":").grayed());
		b.setRowGap("3px");
		b.setRowSpec("fill:50dlu:grow(0.20)");
		b.panel(refusedCustomerList, 1, 1);
		b.compositeField(MyLabel.create($("refusalReasons") + ":").grayed());
		b.setRowGap("3px");
		b.setRowSpec("fill:50dlu:grow(0.20)");
		b.panel(refusalTable, 1, 1);
		return b.getPanel();
	}
	@Override
	protected void init() {
		// Placeholder shown until the first putData() replaces the panel's contents.
		drawingPanel.removeAll();
		drawingPanel.setLayout(new GridBagLayout());
		drawingPanel.add(MyLabel.create($("loading")).grayed());
		// Listeners are attached before setLastDays(), so the initial period can trigger the first
		// load; update() waits until both dates are filled.
		from.onChange(this::update);
		until.onChange(this::update);
		setLastDays(30);
		initManager();
		customerList.setBackground(UIManager.getColor("Panel.background"));
		// The list entries carry the customer as an IdName, and its id is used to open the
		// customer form.
		customerList.onDoubleClick(data -> CustomerForm.open(((IdName) data.customer).id, conn()));
		refusedCustomerList.setBackground(UIManager.getColor("Panel.background"));
		refusedCustomerList.onDoubleClick(data -> CustomerForm.open(((IdName) data.customer).id, conn()));
		refusalTable.column("reason", $("refusalReason"));
		refusalTable.column("count", Integer.class, $("quantityAbbr")).width(50).center();
		refusalTable.column("percent", "%").width(50).right();
		refusalTable.updateStructure();
		// Maps the column keys registered above to RefusalStatRow fields; the percent gets a "%"
		// suffix and any other key yields null.
		refusalTable.setColumnValueAdapter((row, s) -> {
			switch (s) {
				case "reason": return row.reason;
				case "count": return row.count;
				case "percent": return row.percent + "%";
				default: return null;
			}
		});
		Swing.buttonGroup(byClosedSales, byCurrentState);
	}
	private void initManager() {
		User selectedManager;
		// A manager passed in the form context wins; otherwise supervisors and single-user setups
		// start with all managers, and everyone else starts with themselves.
		if (formContext.containsParam("manager"))
			selectedManager = formContext.getParam("manager");
		else
			selectedManager = BL.isSupervisors() || AppCore.singleUser() ? allManagers : AppCore.currentUser();
		// A managers list from the context avoids the database query; otherwise the list is loaded
		// asynchronously and may arrive after setSelected below.
		if (formContext.containsParam("managers"))
			manager.appendAll(formContext.getParam("managers"));
		else
			loadManagers();
		manager.setItemRendererHandler((label, user) -> {
			// Uses an identity check against the first item, so only the generic entry is shown in
			// full and in gray, and real users are shown by initials.
			boolean isAll = user == manager.getItemAt(0);
			label.setText(isAll ? user.toString() : user.withInitials());
			label.setForeground(isAll ? Colors.GRAY_DARKER : Color.BLACK);
		});
		OrderAccess orderAccess = TourfxApp.userRestrictions().orderAccess;
		// Any own-orders, local-orders or own-customers restriction disables the selector, even
		// when the context enables manager selection.
		boolean restricted = orderAccess.ownOrders || orderAccess.localOrders || TourfxApp.userRestrictions().ownCustomersOnly;
		manager.setEnabled(formContext.getBooleanParam("manager-selection-enabled") && !restricted);
		manager.setSelected(selectedManager);
		// The listener is registered after setSelected, so the preselection itself does not pass
		// through it.
		manager.onSelectionChange(user -> update());
	}
	private void loadManagers() {
		MySwingWorker.exec(() -> new CustomerDao().loadManagers(conn()))
			.onSuccess(list -> manager.appendAll(list))
			.onFailure(Log::write);
	}
	private void update() {
		// The period controls are shown or hidden even when the load below is skipped.
		updateToolbar();
		// A call within 1_000_000 ns (1 ms) of the last scheduled load is dropped, as are calls
		// made while either date is empty.
		if (((System.nanoTime() - lastUpdate) > 1_000_000) && from.isFilled() && until.isFilled()) {
			MySwingWorker.exec(this::loadData).onSuccess(this::putData).onFailure(failureHandler());
			lastUpdate = System.nanoTime();
		}
	}
	private void updateToolbar() {
		boolean byCurrentState = isByCurrentState();
		Stream.of(fromLabel, from, untilLabel, until, choosePeriodButton)
			.forEach(component -> component.setVisible(!byCurrentState));
	}
	private Multimap<SalesFunnel.CustomerData, StateChange> loadData() throws SQLException {
		// Comparison mode passes 0 instead of the selected manager's id; the split per manager is
		// then done by SalesFunnel.segmentsByManager().
		int managerId = comparisonMode.isSelected() ? 0 : manager.getSelected().getId();
		if (isByCurrentState())
			return new CrmDao().loadSalesFunnelByCurrentState(managerId, conn());
		// The date range applies only to the closed-sales query.
		EnclosedInterval interval = new EnclosedInterval(from.getDate2(), until.getDate2());
		return new CrmDao().loadSalesFunnel(managerId, interval, conn());
	}
	private void putData(Multimap<SalesFunnel.CustomerData, StateChange> customerStates) {
		// Depends on update() having loaded only when both dates were filled; get() on an empty
		// date would throw.
		var interval = new EnclosedZonedInterval(from.getLocalDate().get(), until.getLocalDate().get());
		var funnel = new SalesFunnel(funnelType(), customerStates, interval);
		// The previous segment's details are cleared because the new funnel has no selection yet.
		customerList.clear();
		refusedCustomerList.clear();
		refusalTable.clear();
		drawingPanel.removeAll();
		if (funnel.isEmpty()) {
			drawingPanel.setLayout(new GridBagLayout());
			drawingPanel.add(MyLabel.create($("noDataForFunnel")).grayed());
		} else if (comparisonMode.isSelected()) {
			var segmentsByManager = funnel.segmentsByManager();
			var allSegments = funnel.allSegments();
			// Natural ordering fixes the left-to-right order of the manager columns.
			List<User> managers = Ordering.natural().immutableSortedCopy(segmentsByManager.keySet());
			// For three managers this yields "fill:50dlu:grow, $fgap, fill:50dlu:grow, $fgap,
			// fill:50dlu:grow", placed after a fixed 170px label column.
			String columns = Joiner.on(", $fgap, ").join(StringUtils.repeat("fill:50dlu:grow", managers.size()));
			var b = new FormBuilder("170px, $fgap, " + columns);
			b.setPanel(drawingPanel);
			boolean first = true;
			for (User user : managers) {
				var managerSegments = ImmutableList.copyOf(segmentsByManager.get(user));
				// the first column holds the segment labels shared by all managers
				if (first) {
					var allSegmentsFunnel = new Funnel<>(allSegments);
					allSegmentsFunnel.setDrawMode(Funnel.DrawMode.LabelsOnly);
					b.nextRow();
					b.panel(allSegmentsFunnel, 1);
					b.nextColumn();
				}
				var managerSegmentsFunnel = new Funnel<>(managerSegments);
				managerSegmentsFunnel.setDrawMode(Funnel.DrawMode.BarsOnly);
				b.compositeField(5, MyLabel.create(user.name).grayed());
				b.setRowGap("7px");
				b.setRowSpec("fill:50dlu:grow");
				b.panel(managerSegmentsFunnel, 1);
				b.nextColumn();
				first = false;
			}
			b.build();
		} else {
			// Only the single funnel is clickable; a click passes the segment to
			// segmentSelected().
			var funnelFeature = new Funnel<>(funnel.segments(), this::segmentSelected);
			drawingPanel.setLayout(new BorderLayout());
			drawingPanel.add(funnelFeature, BorderLayout.CENTER);
		}
		updateForm();
	}
	private SalesFunnel.Type funnelType() {
		return isByCurrentState() ? SalesFunnel.Type.CurrentState : SalesFunnel.Type.ClosedSales;
	}
	private void updateForm() {
		// After a mode change the side column and rows are adjusted; otherwise only the drawing
		// panel needs repainting.
		if (typeChanged) {
			boolean showSide = !comparisonMode.isSelected();
			boolean currentState = funnelType() == SalesFunnel.Type.CurrentState;
			form.setColumnSpec(2, showSide ? "$fgap" : "0px");
			form.setColumnSpec(3, showSide ? "fill:50dlu:grow(0.33)" : "0px");
			// Rows 8 to 15 are hidden in current-state mode and shown again in closed-sales mode.
			IntStream.range(8, 16).forEach(row -> form.setRowVisible(row, !currentState));
			form.repaint();
			typeChanged = false;
		} else {
			Swing.repaint(drawingPanel);
		}
	}
	/**
	 * Replaces the contents of the side lists and the refusal table with the data of the clicked
	 * segment.
	 */
	private void segmentSelected(SalesFunnel.Segment segment) {
		customerList.clear();
		customerList.addAll(segment.customers);
		refusedCustomerList.clear();
		refusedCustomerList.addAll(segment.refusedCustomers);
		refusalTable.clear();
		refusalTable.addRows(segment.refusals);
	}
	private void showPeriodMenu() {
		Swing.popupMenu(
			Swing.menuItem($("lastThirtyDays"), () -> setLastDays(30)),
			Swing.menuItem($("lastNinetyDays"), () -> setLastDays(90)),
			null,
			Swing.menuItem($("currentMonth"), this::setCurrentMonth),
			Swing.menuItem($("currentQuarter"), this::setCurrentQuarter),
			Swing.menuItem($("currentYear"), this::setCurrentYear),
			null,
			Swing.menuItem($("lastMonth"), this::setLastMonth),
			Swing.menuItem($("lastQuarter"), this::setLastQuarter),
			Swing.menuItem($("lastYear"), this::setLastYear)
		).show(choosePeriodButton);
	}
	private void setDates(LocalDate date1, LocalDate date2) {
		from.setLocalDate(date1);
		until.setLocalDate(date2);
	}
	private void setLastYear() {
		LocalDate now = LocalDate.now();
		// Covers the whole previous calendar year, from 1 January to 31 December.
		setDates(LocalDate.of(now.getYear() - 1, 1, 1), LocalDate.of(now.getYear() - 1, 12, 31));
	}
	private void setLastQuarter() {
		LocalDate now = LocalDate.now();
		int nowQuarter = YearMonth.from(now).get(IsoFields.QUARTER_OF_YEAR);
		// For example, in Q1 the last quarter is 4, so the first month is 1 + 3 * 3 = 10 of the
		// previous year; in Q3 it is Q2, starting in month 4.
		int lastFirstMonth = 1 + (((nowQuarter == 1 ? 4 : nowQuarter - 1) - 1) * 3);
		LocalDate firstDay = LocalDate.of(nowQuarter == 1 ? now.getYear() - 1 : now.getYear(), lastFirstMonth, 1);
		// Moves two months forward and takes that month's last day, so 1 April gives 30 June.
		setDates(firstDay, firstDay.plusMonths(2).with(TemporalAdjusters.lastDayOfMonth()));
	}
	private void setLastMonth() {
		LocalDate now = LocalDate.now();
		int nowMonth = now.getMonthValue();
		// January wraps to December of the previous year.
		int lastMonth = nowMonth == 1 ? 12 : nowMonth - 1;
		LocalDate firstDay = LocalDate.of(nowMonth == 1 ? now.getYear() - 1 : now.getYear(), lastMonth, 1);
		setDates(firstDay, firstDay.with(TemporalAdjusters.lastDayOfMonth()));
	}
	private void setLastDays(int days) {
		LocalDate now = LocalDate.now();
		// Counts today as the last day, so 30 gives today minus 29 days through today, 30 days in
		// all.
		setDates(now.minusDays(days - 1), now);
	}
	private void setCurrentMonth() {
		LocalDate now = LocalDate.now();
		setDates(now.withDayOfMonth(1), now);
	}
	private void setCurrentQuarter() {
		LocalDate now = LocalDate.now();
		setDates(now.with(new DateUtils.FirstDayOfQuarter()), now);
	}
	private void setCurrentYear() {
		LocalDate now = LocalDate.now();
		setDates(now.with(TemporalAdjusters.firstDayOfYear()), now);
	}
	private boolean isByCurrentState() {
		return byCurrentState.isSelected();
	}
	private void byClosedSalesSelected() {
		// The flag is set before update() so that putData() relayouts the form.
		typeChanged = true;
		update();
	}
	private void byCurrentStateSelected() {
		// Without the CrmAdvanced feature the selection is reverted to closed sales and no load
		// happens.
		if (features(TourfxFeature.CrmAdvanced)) {
			typeChanged = true;
			update();
		} else {
			byClosedSales.select();
		}
	}
	private void switchComparisonMode() {
		if (comparisonMode.isSelected()) {
			if (features(TourfxFeature.CrmAdvanced)) {
				typeChanged = true;
				update();
			} else {
				// The checkbox is unchecked later on the event queue instead of inside its own
				// change handler.
				SwingUtilities.invokeLater(() -> comparisonMode.uncheck());
			}
		} else {
			// Leaving comparison mode needs no feature check and restores the side column on the
			// next load.
			typeChanged = true;
			update();
		}
	}
}
