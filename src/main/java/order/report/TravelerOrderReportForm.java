/*
 * Builds a revenue report over traveler orders from filters in the top panel: period, office and
 * manager, currency, payment mode, payment dates, legal entity and, when camp features are on,
 * camp, program and program dates. getDatasource turns these filters into conditions on one
 * SqlSelect over traveler_order. It then passes the same conditions to the amount calculation, the
 * customer payment loader and the cost loader, so all of them cover the same set of orders. Query
 * rows are merged into one report row per order, and orders are dropped when they fail the payment
 * filters. After the first run, changing the manager, payment mode or payment dates reruns the
 * report.
 */
package order.report;

import agent.Agent;
import agent.TourfxApp;
import agent.order.payment.CustomerPaid;
import agent.order.payment.CustomerPaymentsLoader;
import agent.order.payment.OrderCompositeCosts;
import agent.order.payment.OrderCostsLoader;

import beans.combobox.DBComboBox;
import beans.field.DateField;

import bl.BL;
import bl.Configuration;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import common.base.Currency;
import common.base.IdNameBased;
import common.base.Try;
import common.date.OptDate;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.component.MyLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.AppCore;
import core.model.Role;

import zendatro.dao.CampProgramDao;
import zendatro.model.Camp;
import zendatro.model.CampProgram;
import zendatro.model.CampProgram.Dates;

import financial.calc.CurrencyExchanger;
import financial.calc.OrderCalculatedAmounts;
import financial.calc.TravelerOrderCalculations;

import forms.FormContext;
import forms.FormManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;

import lombok.val;

import order.CompositeAmount;
import order.TravelerOrderState;
import order.tourist.TouristUtils;

import report.model.BasicDatasource;
import report.model.Datasource;
import report.model.TableDatasource;
import report.output.ReportBuilder;

import tourism.Dict;
import tourism.dao.LegalEntityDao;
import tourism.model.Country;
import tourism.model.LegalEntityBase;
import tourism.reports.AbstractReportForm;
import tourism.reports.DateCriterionButton;

import util.Errors;
import util.Log;
import util.Messenger;
import util.datetime.DateFormat;
import util.datetime.DateValue;
import util.swing.IntervalPanel;

import static common.base.date.DateUtils.date;
import static common.base.util.CollectionUtils.prepend;
import static common.swing.form.FormBuilder.GLUE;
import static common.swing.form.FormBuilder.UNRELATED_GAP;
import static common.swing.util.Swing.setScaledWidth;
import static java.util.Collections.emptyList;
import static java.util.stream.Collectors.toList;
import static order.report.TravelerOrderReportForm.PaymentMode.*;
import static util.Curr.setCurrencyComboboxWidth;
import static util.datetime.DateUtil.delta0;

public class TravelerOrderReportForm extends AbstractReportForm {

	/**
	 * Sentinel entries with id 0, which getDatasource reads as no office or manager filter.
	 */
	private static final Office ALL_OFFICES = new Office(0, Dict.$("allOffices"));
	private static final User ALL_MANAGERS = new User(0, customer.Dict.$("allManagers"), ALL_OFFICES);
	/**
	 * NO_CAMP_FILTER and ALL_CAMPS are compared by identity in the camp listener and in
	 * addCampConditions. The first adds no condition at all, while the second requires the order
	 * to have some camp booking.
	 */
	private static final Camp NO_CAMP_FILTER = new Camp(0, zendatro.Dict.$("noFilter"), new Country(0, ""));
	private static final Camp ALL_CAMPS = new Camp(-1, zendatro.Dict.$("allCamps"), new Country(0, ""));
	/**
	 * Compared by identity: choosing ALL_PROGRAMS or ALL_DATES falls through to the less specific
	 * camp filters.
	 */
	private static final CampProgram ALL_PROGRAMS = new CampProgram(0, zendatro.Dict.$("allPrograms"));
	private static final Dates ALL_DATES = new Dates(0, zendatro.Dict.$("allDates"), null, null, null, 0, 0);

	private static class Office extends IdNameBased {
		public Office(int id, String name) {
			super(id, name);
		}
	}

	private static class User extends IdNameBased {
		/**
		 * Taken from the users query in loadUsers, except in currentUser(), which attaches
		 * ALL_OFFICES.
		 */
		public final Office office;

		public User(int id, String name, Office office) {
			super(id, name);
			this.office = office;
		}
	}

	IntervalPanel period = new IntervalPanel();
	MyCombobox<User> manager = MyCombobox.of(ALL_MANAGERS).lowlightFirst().selectFirst().onSelect(this::managerChanged);
	MyCombobox<Office> office = MyCombobox.of(ALL_OFFICES).lowlightFirst().selectFirst().onSelectionChange(this::officeChanged);
	/**
	 * Filled once in initControls and left empty if loading fails; officeChanged filters it to
	 * refill the manager combo.
	 */
	private List<User> managers = emptyList();
	DBComboBox curr = new DBComboBox();
	MyCombobox<PaymentMode> paymentMode = MyCombobox.of(PaymentMode.values()).lowlightFirst().selectFirst().onSelect(this::paymentModeChanged);

	DateField paymentFrom = new DateField().onChange(this::paymentsDateFilterChanged);
	DateField paymentTill = new DateField().onChange(this::paymentsDateFilterChanged);
	ComponentBar paymentDatesBar = ComponentBar.of(
			MyLabel.create(financial.Dict.$("paymentDate")),
			paymentFrom,
			MyLabel.create("–"),
			paymentTill
	);	// виден и используется как фильтр только в отдельной базе (см. paymentModeChanged)

	MyCombobox<LegalEntityBase> legalEntity = MyCombobox.create();
	/**
	 * Created only in buildTopPanel, inside the isBlueLagoon branch, so elsewhere it stays null
	 * and getDatasource checks for that.
	 */
	DBComboBox country;
	MyCombobox<Camp> camp = MyCombobox.create();
	MyCombobox<CampProgram> campProgram = MyCombobox.create();
	MyCombobox<Dates> campProgramDates = MyCombobox.create();

	/**
	 * TEMPLATE is used when payment mode is All and TEMPLATE_WITH_PAYMENT otherwise, as chosen in
	 * getTemplatePath.
	 */
	private static final String TEMPLATE = "agent/report/ОтчетПоВыручке.xls";
	private static final String TEMPLATE_WITH_PAYMENT = "agent/report/ОтчетПоВыручкеОпл.xls";
	/**
	 * Form context parameter keys; the presence of the FROM key alone marks an opening from the
	 * dashboard.
	 */
	public static final String TRAVELER_ORDER_REPORT_FROM = "traveler-order-report-from";
	public static final String TRAVELER_ORDER_REPORT_UNTIL = "traveler-order-report-until";

	private boolean openedFromDashboard;
	DateCriterionButton dateCriterionButton = new DateCriterionButton();
	/**
	 * Every camp program, loaded in the background; the camp listener filters this list by camp
	 * id.
	 */
	private List<CampProgram> programs = emptyList();
	private final boolean featuresCamp = AppCore.featuresCamp();
	private FormBuilder form;
	/**
	 * Set on the first run, so selection changes made during initControls do not start a report.
	 */
	private boolean run;

	enum PaymentMode {

		All, Paid, FullyPaid, PartiallyPaid;

		private final String label;

		PaymentMode() {
			// Picks the label by constant name, so All takes the default branch.
			label = switch (name()) {
				case "Paid" -> order.Dict.$("paidOrders");
				case "FullyPaid" -> order.Dict.$("fullyPaidOrders");
				case "PartiallyPaid" -> order.Dict.$("partiallyPaidOrders");
				default -> order.Dict.$("allOrders");
			};
		}

		@Override
		public String toString() {
			return label;
		}
	}

	@Override
	protected JPanel buildTopPanel() {
		form = new FormBuilder("left:pref, 2px, "
				+ Swing.scaleByFontSize(230) + "px, $fgap, $label, $lcgap, fill:100dlu, $fgap, $label, $lcgap, pref, $fgap, pref, 5px, $glue, 0px, pref"
		).useEmptyBorder();
		form.field(dateCriterionButton, period.getFullPanel());
		form.nextFieldColumn();
		form.field(office, manager);
		form.nextFieldColumn();
		form.field(createLabel("label.curr"), setCurrencyComboboxWidth(curr));
		form.nextFieldColumn();
		form.field(createRunButton());
		form.nextFieldColumn();
		form.field(paymentMode);
		form.nextRow();
		// Sits on its own row; paymentModeChanged shows or hides it by resizing row specs 2 and 3.
		form.panel(paymentDatesBar);
		// The legal entity row appears only when the combo holds more than two items.
		if (legalEntity.getItemCount() > 2) {
			form.nextRow();
			form.firstColumn();
			if (isBlueLagoon()) {
				country = new DBComboBox();
				country.load("countries", conn());
				setScaledWidth(country, 200);
				form.compositePanel(
						new JLabel(zendatro.Dict.$("legalEntity")), legalEntity, UNRELATED_GAP,
						new JLabel("Объект размещения"), country,
						GLUE);
			} else
				form.compositePanel(
						new JLabel(zendatro.Dict.$("legalEntity")), legalEntity, GLUE);
		}
		if (featuresCamp) {
			form.nextRow();
			form.firstColumn();
			form.compositePanel(
					new JLabel(zendatro.Dict.$("camp")), camp, UNRELATED_GAP,
					new JLabel(zendatro.Dict.$("program")), campProgram, UNRELATED_GAP,
					new JLabel(zendatro.Dict.$("programDates")), campProgramDates,
					GLUE);
		}
		return form.getPanel();
	}

	@Override
	protected void initControls() {
		curr.load("currencies", conn());
		// Defaults the currency to the configured main currency.
		curr.setID(Configuration.getMainCurrencyId());
		// A failed user load gives an empty list instead of an error.
		managers = Try.of(() -> loadUsers(conn())).getOrElse(emptyList());
		manager.appendAll(managers);
		// The offices come from the loaded managers, so an office with no manager having recent
		// orders is absent. The combo is hidden when there is at most one office.
		List<Office> list = managers.stream().map(user -> user.office).distinct().collect(toList());
		office.appendAll(list);
		office.setVisible(list.size() > 1);
		// Under the localOrders restriction with several offices, this locks the office combo to
		// the current user's office. The user is found by id among the loaded managers, so nothing
		// happens if they have no recent orders.
		if (TourfxApp.userRestrictions().orderAccess.localOrders && list.size() > 1)
			managers.stream().filter(user -> user.getId() == currentUser().getId())
					.findFirst()
					.ifPresent(user -> list.stream().filter(office -> office.getId() == user.office.getId())
							.findFirst().ifPresent(office -> {
								this.office.setSelected(office);
								this.office.setEnabled(false);
							}));
		// An ordinary manager is locked to themselves in both combos. A user whose main role is
		// Manager is only preselected and can change the choice.
		if (isCurrentUserOrdinaryManager()) {
			manager.setSelected(currentUser());
			manager.setEnabled(false);
			office.setEnabled(false);
		}
		else if (AppCore.userMainRole() == Role.Manager)
			manager.setSelected(currentUser());
		try {
			List<LegalEntityBase> legalEntities = new LegalEntityDao.Base().load(conn());
			// The "all" entry has id 0 and comes first; getDatasource skips the legal entity
			// condition unless the id is above 0.
			legalEntity.add(new LegalEntityBase(0, zendatro.Dict.$("all"), ""));
			legalEntity.addAll(legalEntities);
			legalEntity.selectFirst();
		} catch (SQLException e) {
			Log.write(e);
			Messenger.error(e, this);
		}
		initCampControls();
		// A dashboard opening copies the period from the context, and formOpened then runs the
		// report at once.
		openedFromDashboard = formContext.containsParam(TRAVELER_ORDER_REPORT_FROM);
		if (openedFromDashboard)
			period.setDates(formContext.getDateParam(TRAVELER_ORDER_REPORT_FROM), formContext.getDateParam(TRAVELER_ORDER_REPORT_UNTIL));
		// Hidden at start because the payment mode starts at All.
		paymentDatesBar.setVisible(false);
	}

	private User currentUser() {
		val user = AppCore.currentUser();
		// Wraps the current user with ALL_OFFICES rather than the real office.
		return new User(user.getId(), user.name, ALL_OFFICES);
	}

	private void initCampControls() {
		if (featuresCamp) {
			Swing.setWidth(camp, 200);
			Swing.setWidth(campProgram, 200);
			Swing.setWidth(campProgramDates, 200);
			// A camp change rebuilds the program list. ALL_CAMPS gives every program, and a
			// specific camp gives the programs whose camp id matches. NO_CAMP_FILTER leaves
			// programs and dates empty.
			camp.onSelectionChange(camp -> {
				campProgram.clear();
				campProgramDates.clear();
				if (camp == ALL_CAMPS) {
					campProgram.add(ALL_PROGRAMS);
					campProgram.addAll(programs);
				} else if (camp != NO_CAMP_FILTER) {
					campProgram.add(ALL_PROGRAMS);
					campProgram.addAll(programs.stream().filter(p -> p.camp.id == camp.id).collect(toList()));
				}
			});
			// A program change lists ALL_DATES first, followed by that program's own dates.
			campProgram.onSelectionChange(program -> {
				campProgramDates.clear();
				campProgramDates.add(ALL_DATES);
				campProgramDates.addAll(program.dates);
			});
			// Loads programs off the UI thread. On success it fills the camps with both sentinels
			// followed by the distinct camps of the programs. A failure is only logged and leaves
			// the combos empty.
			MySwingWorker.exec(() -> new CampProgramDao().loadAll(conn(), true))
					.onSuccess(programs -> {
						this.programs = programs;
						List<Camp> list = programs.stream().map(p -> p.camp).distinct().collect(toList());
						camp.add(NO_CAMP_FILTER);
						camp.add(ALL_CAMPS);
						camp.addAll(list);
						campProgram.add(ALL_PROGRAMS);
						campProgram.addAll(programs);
					})
					.onFailure(Log::write);
		}
	}

	@Override
	protected void formOpened() {
		if (openedFromDashboard)
			run();
	}

	private boolean isCurrentUserOrdinaryManager() {
		// True only when the user has the manager role name and none of the four senior role
		// names.
		Set<String> roles = Sets.newHashSet(BL.self().getRoleNames());
		return roles.contains("Менеджер") && !roles.contains("Главный менеджер") && !roles.contains("Бухгалтер")
				&& !roles.contains("Директор")
				&& !roles.contains("Администратор");
	}

	private Collection<Integer> getManagersWithOrders() {
		SqlSelect q = new SqlSelect("traveler_order", conn());
		q.distinct();
		q.select("manager");
		// Looks from the first day of the current month one year back: in month 5 of year Y, that
		// means from day 1 of month 5 of year Y-1. Cancelled orders are excluded.
		q.condition("from_date", date(1, DateValue.getCurrentMonth(), DateValue.getCurrentYear() - 1), DateValue.INFINITY);
		q.not("state", TravelerOrderState.Cancelled);
		try {
			return q.getIntList("manager");
		} catch (SQLException e) {
			Log.write(e);
			Errors.loading(e, manager);
			return emptyList();
		}
	}

	@Override
	protected void prepareReportBuilder(ReportBuilder report) {
		report.setDecimalFormat(0, true);
	}

	@Override
	protected BasicDatasource getDatasource() {
		BasicDatasource ds = new BasicDatasource();
		try {
			ds.setValue("Период", DateFormat.formatDatePeriod(period.getFromDate(), period.getUntilDate()));
			SqlSelect q = new SqlSelect("traveler_order", conn());
			q.select("id");
			q.select("number");
			q.select("date").as("ДатаЗаявки");
			q.select("manager.name").as("Менеджер");
			q.select("customer.name");
			q.select("corporate_customer.name");
			q.select("from_date").as("НачалоТура");
			q.select("until_date").as("КонецТура");
			q.select("view_order_ntourists.ntourists").as("tourists");
			q.select("adults");
			q.select("children");
			q.select("first_traveler.tourist.name").as("ПервыйТурист");
			q.select("countries").as("Страны");
			q.select("traveler_order_services.supplier.name").as("Туроператор");
			q.select("count_in_days");
			q.not("state", TravelerOrderState.Cancelled);
			// The date field filtered by the period is the one chosen by dateCriterionButton.
			q.condition(dateCriterionButton.getCurrentCriterion().getField(), period.getFromDate(), period.getUntilDate());
			int manager = this.manager.selectedId();
			int office = this.office.selectedId();
			// A selected manager takes precedence; the office filter applies only when all
			// managers are selected.
			if (manager != 0)
				q.condition("manager", manager);
			else if (office != 0)
				q.condition("manager.office", office);
			addCampConditions(q);
			if (legalEntity.isSelected() && legalEntity.getSelected().id > 0)
				q.condition("legal_entity", legalEntity.getSelected());
			// Zero in the country combo means no filter.
			if (country != null && country.getID() != 0)
				q.condition("traveler_order_countries.country", country.getID());
			// Ordering by manager name and then id keeps all rows of one order together, which the
			// prevOrderId merging below depends on.
			q.orderBy("manager.name");
			q.orderBy("id");
			PaymentMode paymentMode = this.paymentMode.getSelected();

			Currency currency = Currency.of(curr.getID(), curr.getText());

			// The calculations, payments and costs all receive q.getConditions(), so they cover
			// exactly the listed orders. Amounts are in the selected currency.
			TravelerOrderCalculations calculations = new TravelerOrderCalculations(currency.getId(), q.getConditions(), conn()).calculate();
			CurrencyExchanger exchanger = calculations.getExchanger();
			Map<Integer, CustomerPaid> customerPaid = new CustomerPaymentsLoader(q.getConditions()).load(conn());
			Map<Integer, OrderCompositeCosts> costs = OrderCostsLoader.getOrderCosts(q.getConditions(), conn());

			TableDatasource orders = new TableDatasource("traveler_order");
			TableDatasource dataTable = TableDatasource.create(q);
			// prevOrderId 0 means no order has been added yet, and prevDs is only a placeholder
			// until then.
			int prevOrderId = 0;
			BasicDatasource prevDs = new BasicDatasource();
			// Orders with no cost record count as zero cost, and orders with no payments use
			// CustomerPaid.ZERO.
			OrderCompositeCosts zeroCost = OrderCompositeCosts.zero();
			for (Datasource row : dataTable) {
				int orderId = row.getInt("id");
				String number = row.getString("number");
				boolean countInDays = row.getBoolean("count_in_days");
				CompositeAmount orderTotalCost = costs.getOrDefault(orderId, zeroCost).getOrderTotalCost();
				CustomerPaid payment = customerPaid.getOrDefault(orderId, CustomerPaid.ZERO);
				boolean paid = payment.isPaid();
				boolean fullyPaid = payment.isFullyPaid(orderTotalCost);
				boolean partiallyPaid = payment.isPartiallyPaid(orderTotalCost);
				OptDate paymentDate = payment.paymentDate();
				int nTourists = TouristUtils.getNumTourists(row.getInt("adults"), row.getInt("children"), row.getInt("tourists"));
				// A repeated id is another supplier row of the same order. Its supplier is
				// appended to the previous row's text when that text differs. prevOrderId moves
				// only when an order is added, so each extra row of an excluded order is evaluated
				// and excluded again.
				if (orderId == prevOrderId) {
					String t1 = row.getString("Туроператор");
					String t2 = prevDs.getString("Туроператор");
					if (!t1.equals(t2))
						prevDs.setValue("Туроператор", Joiner.on(", ").join(t2, t1));
				} else {
					BigDecimal amount = payment.calcPaid(currency, exchanger).orElse(null);
					// полностью оплачен в «реальных» деньгах, но запланированной суммы не хватило
					if (partiallyPaid && amount != null && calculations.getCalc(orderId).total().compareTo(amount) < 0) {
						partiallyPaid = false;
						fullyPaid = true;
					}
					// Every order passes under All; each other mode keeps only orders with the
					// matching payment flag.
					boolean filter =
							paymentMode == All
							|| paymentMode == FullyPaid && fullyPaid
							|| paymentMode == PartiallyPaid && partiallyPaid
							|| paymentMode == Paid && paid;
					if (filter) {
						// Payment date bounds apply only outside All and when at least one bound
						// is filled. Both bounds are inclusive, so a payment on the till date
						// passes.
						if (paymentMode != All && (paymentFrom.isFilled() || paymentTill.isFilled())) {
							OptDate from = paymentFrom.getOptDate();
							OptDate till = paymentTill.getOptDate();
							if (from.isPresent()) filter = paymentDate.compareTo(from) >= 0;
							if (filter && till.isPresent()) filter = paymentDate.compareTo(till) <= 0;
						}
						if (filter) {
							OrderCalculatedAmounts calc = calculations.getCalc(orderId);

							String customer = row.getString("customer.name");
							String corporateCustomer = row.getString("corporate_customer.name");
							BasicDatasource ds_ = (BasicDatasource) row;
							ds_.setValue("Заявка", orderId);
							// Falls back to the order id when the number is empty, and prefers the
							// corporate customer name over the personal one.
							ds_.setValue("НомерЗаявки", number.isEmpty() ? String.valueOf(orderId) : number);
							ds_.setValue("Клиент", corporateCustomer.isEmpty() ? customer : corporateCustomer);
							// The night count is delta0 between the tour end and start dates.
							ds_.setValue("Ночи", delta0(ds_.getJavaDate("КонецТура"), ds_.getJavaDate("НачалоТура")));
							ds_.setValue("ВДнях", (String) (countInDays ? "Да" : null));
							ds_.setValue("КоличествоТуристов", nTourists);
							// Without a calculation for the order, the price, payment and paid
							// columns stay unset.
							if (calc != null) {
								ds_.setValue("Цена", calc.price);
								ds_.setValue("Скидка", calc.discount);
								ds_.setValue("Себестоимость", calc.netCost);
								ds_.setValue("Выручка", calc.profit);
								ds_.setValue("ПолностьюОплачено", fullyPaid);
								ds_.setValue("ДатаОплаты", paymentDate.toJavaDate());
								ds_.setValue("Оплачено", amount);
							}
							orders.addRow(ds_);
							// prevDs is the same row object just added to orders, so later
							// supplier joins change the row already in the table.
							prevDs = ds_;
							prevOrderId = orderId;
						}
					}
				}
			}
			ds.setSub("Заявки", orders);
		} catch (SQLException e) {
			Log.write(e);
			Errors.loading(e, view);
		}
		return ds;
	}

	private void addCampConditions(SqlSelect q) {
		if (featuresCamp) {
			// The most specific choice wins: program dates first, then program, then camp.
			if (campProgramDates.isSelected() && campProgramDates.getSelected() != ALL_DATES)
				q.condition("camp_program_booking.program_dates", campProgramDates.getSelected());
			else if (campProgram.isSelected() && campProgram.getSelected() != ALL_PROGRAMS)
				q.condition("camp_program_booking.program_dates.camp_program", campProgram.getSelected());
			else if (camp.isSelected()) {
				val camp = this.camp.getSelected();
				// ALL_CAMPS requires a nonzero camp booking, while NO_CAMP_FILTER adds nothing.
				if (camp == ALL_CAMPS)
					q.not("camp_program_booking", 0);
				else if (camp != NO_CAMP_FILTER)
					q.condition("camp_program_booking.program_dates.camp_program.camp", camp);
			}
		}
	}

	@Override
	public void openReference(int row) {
		// Opens the traveler_order form for the given reference, with a context tied to this
		// form's connection.
		FormManager.self().openForm("traveler_order", row, new FormContext(this, conn()));
	}

	@Override
	protected String getTemplatePath() {
		return paymentMode.getSelected() == All ? TEMPLATE : TEMPLATE_WITH_PAYMENT;
	}

	@Override
	public void run() {
		// The flag is set before the first run so that later filter changes rerun the report.
		run = true;
		super.run();
	}

	private boolean isAlfakurort() {
		// Compares the database instance GUID with a fixed value.
		return "9105f065-b943-4ecd-b1fc-3627817df052".equals(Agent.dbInstanceGuid());
	}

	private void paymentModeChanged() {
		if (isAlfakurort()) {
			boolean presence = paymentDatesBar.isVisible();
			boolean needed = paymentMode.getSelected() != All;
			// The layout is touched only when visibility must flip: row 2 becomes a 3px gap and
			// row 3 the bar's height, or both become 0px.
			if (needed != presence) {
				paymentDatesBar.setVisible(needed);
				form.adjustRowSpec(2, needed ? "3px" : "0px");
				form.adjustRowSpec(3, needed ? "pref" : "0px");
			}
		}
		// The payment mode still reruns the report after the first run, whatever the database
		// instance.
		if (run)
			run();
	}

	private void paymentsDateFilterChanged() {
		if (run)
			run();
	}

	private void managerChanged() {
		if (run)
			run();
	}

	private void officeChanged(Office office) {
		// ALL_OFFICES keeps every manager; any other office keeps only managers with that office
		// id. ALL_MANAGERS is then put first and selected.
		List<User> list = office == ALL_OFFICES
				? managers
				: managers.stream().filter(user -> user.office.id == office.id).collect(toList());
		manager.setAll(prepend(ALL_MANAGERS, list));
		manager.setSelected(ALL_MANAGERS);
	}

	public List<User> loadUsers(Conn c) throws SQLException {
		SqlSelect q = new SqlSelect("users", c);
		q.select("id");
		q.select("name");
		q.select("office");
		q.select("office.name");
		// Limits the users to those who manage non-cancelled orders within the window computed by
		// getManagersWithOrders.
		q.condition("id", getManagersWithOrders());
		q.orderBy("name");
		// Each row becomes a User carrying its own Office built from the office id and name.
		return q.fetch(row -> new User(row.getInt("id"), row.getString("name"), new Office(row.getInt("office"), row.getString("office.name"))));
	}

	private boolean isBlueLagoon() {
		// Compares the database instance GUID with a fixed value; true here adds the country combo
		// beside the legal entity.
		return "7df297b7-1c86-4641-af92-32d17a82ffe2".equals(Agent.dbInstanceGuid());
	}
}
