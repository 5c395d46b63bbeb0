/*
 * Aggregates non-cancelled orders in a date interval into one row per client, with order count and
 * summed price, discount and profit. Corporate customers come first, then individual customers,
 * each sorted by name. The customer group tree and city combobox narrow the query, and each change
 * reloads through update. Their choices are loaded in a background task, and a group passed in the
 * form context is selected only once that task finishes. The interval is saved to and restored
 * from user parameters, except when the form is opened from the dashboard or with a group.
 * Double-click opens ClientReportForm for the chosen client with the same interval and date
 * criterion.
 */
package agent.reports;

import agent.Dict;
import agent.TourfxApp;

import base.model.Location;
import base.reporting.dao.DocumentOutputPathsDao;
import base.reporting.model.PrintDocumentType;

import bl.Configuration;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import common.base.Money;
import common.db.Conn;
import common.db.SqlSelect;
import common.db.impl.IntFilter;
import common.db.impl.OrFilter;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.combobox.TreeCombobox;
import common.swing.component.table.MyTable;
import common.swing.form.ComponentBar;

import core.AppCore;

import customer.CustomerCatalogForm;
import customer.CustomerDao;
import customer.dao.CustomerGroupDao;
import customer.model.CustomerGroup;

import financial.calc.OrderCalculatedAmounts;
import financial.calc.TravelerOrderCalculations;

import forms.FormContext;
import forms.FormManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JPanel;

import order.TravelerOrderState;

import org.jdesktop.application.Action;

import report.model.BasicDatasource;
import report.model.MyTableDatasource;
import report.output.ExcelReportBuilder;

import tourism.UserParams;
import tourism.dashboard.DashboardForm;
import tourism.reports.DateCriterion;
import tourism.reports.DateCriterionButton;
import tourism.reports.ReportForm;

import util.Log;
import util.datetime.DateFormat;
import util.swing.IntervalPanel;

public class ClientStatForm extends ReportForm
{
	/**
	 * Excel template that print fills with the table rows, the period and, when a specific city is
	 * chosen, the city name.
	 */
	private final static String TEMPLATE = "agent/stat/СтатистикаПоКлиентам.xls";

	/**
	 * Template field names mapped to clientTable column keys for MyTableDatasource.
	 */
	private Map <String, String> columnMap()
	{
		return ImmutableMap.<String, String>builder()
				.put("Заявки", "orders")
				.put("Клиент", "client")
				.put("Стоимость", "price")
				.put("Комиссия", "discount")
				.put("Выручка", "profit")
				.build()
		;
	}

	/**
	 * Keys under which the interval is stored in user parameters; init also reads the same keys
	 * from the form context.
	 */
	public final static String CLIENT_STAT_FROM = "client-stat-from";
	public final static String CLIENT_STAT_UNTIL = "client-stat-until";

	MyTable<ClientRegister> clientTable = MyTable.create();
	IntervalPanel interval = new IntervalPanel();
	TreeCombobox <CustomerGroup> groupTree = new TreeCombobox<CustomerGroup>().width(180);
	MyCombobox <Location> city = MyCombobox.create();
	/**
	 * True when the form was opened from DashboardForm or with a "group" parameter. saveParameters
	 * and loadParameters then do nothing, so a context-driven interval never overwrites or is
	 * replaced by the saved one.
	 */
	private boolean filterValuesFromContext;
	DateCriterionButton dateCriterionButton = new DateCriterionButton();

	@Override
	protected JPanel buildTopPanel()
	{
		ComponentBar bar = new ComponentBar();
		bar.addFixed(dateCriterionButton);
		bar.addRelatedGap();
		bar.addFixed(interval.getFullPanel());
		bar.addUnrelatedGap();
		bar.addFixed(groupTree);
		bar.addUnrelatedGap();
		bar.addFixed(city);
		bar.addUnrelatedGap();
		bar.addFixed(createUpdateButton());
		bar.addUnrelatedGap();
		bar.addFixed(messenger.getLabel());
		return bar;
	}

	@Override
	protected void init()
	{
		/* Фильтры уже проинициализированы. Если форма вызвана с параметрами - не тащим данные - предыдущий выбор.
		 Если форма вызвана из дэшборда, то тоже не тащим данные - там фильтруется по узлу */
		filterValuesFromContext = formContext.getCaller() instanceof DashboardForm || formContext.containsParam("group");

		if (filterValuesFromContext)
		{
			// Context dates replace the saved interval, which loadParameters skips in this case.
			interval.setDates(formContext.getDateParam(CLIENT_STAT_FROM), formContext.getDateParam(CLIENT_STAT_UNTIL));
		}
	}

	/**
	 * Значения для отображения в комбобоксах на основе данных в бд
	 */
	public static class FilterValues
	{
		public final List<CustomerGroup> groups;
		public final List<Location> cities;

		public FilterValues(List<CustomerGroup> groups, List<Location> cities)
		{
			this.groups = groups;
			this.cities = cities;
		}
	}

	@Override
	protected void initControls()
	{
		initTable();

		// CustomerGroup.ANY stays first and selected by default; load excludes it, so ANY alone
		// means no group filter.
		groupTree.add(CustomerGroup.ANY);
		groupTree.selectFirst();
		groupTree.lowlightFirst();
		groupTree.onSelect(this::update);

		initCity();

		// Значения комбобоксов грузятся в фоне, асинхронно.
		exec(() -> loadFilterValues(conn())).onSuccess(values ->
		{
			groupTree.appendAll(values.groups);
			city.appendAll(values.cities);

			formContext.<CustomerGroup>param("group").ifPresent(group ->
			{
				interval.setDates(formContext.getDateParam("from"), formContext.getDateParam("till"));
				dateCriterionButton.setCriterion((DateCriterion) formContext.getParam("dateCriterion"));
				groupTree.setSelected(group);
			});

		});
	}

	/**
	 * @return группы клиентов в виде списка и города
	 */
	private FilterValues loadFilterValues(Conn conn) throws SQLException
	{
		List <CustomerGroup> groups = new CustomerGroupDao().loadFlat(conn);
		List <Location> cities = CustomerDao.getHomelandCities(conn);
		return new FilterValues(groups, cities);
	}

	private void initCity()
	{
		city.width(150);
		// ALL_CITIES is the default and disables the city filter in load; UNDEFINED_CITY is a
		// regular choice filtered by its own id.
		city.add(CustomerCatalogForm.ALL_CITIES);
		city.add(CustomerCatalogForm.UNDEFINED_CITY);
		city.lowlightFirst();
		city.selectFirst();
		city.onSelect(this::update);
	}

	private void initTable()
	{
		clientTable.enableMultiSelection();
		clientTable.setCurrencyPrecision(0);
		clientTable.setColumnLabelProvider(ClientStatForm.class);
		clientTable.column("client", String.class, Dict.$("customer"));
		clientTable.column("orders", Integer.class, Dict.$("orders")).width(60).center();
		clientTable.column("price", Money.class, Dict.$("cost")).width(100);
		clientTable.column("discount", Money.class, Dict.$("discount")).width(100);
		clientTable.column("profit", Money.class, Dict.$("profit")).width(100);

		clientTable.onDoubleClick(this::openClientReport);
		// Applies the columns declared above before the value adapter is set.
		clientTable.updateStructure();

		// Reads ClientRegister fields for each column key; unknown keys yield null.
		clientTable.setColumnValueAdapter((register, name) -> {
			switch (name)
			{
			case "client":
				return register.name;
			case "orders":
				return register.orders;
			case "price":
				return register.volume;
			case "discount":
				return register.commission;
			case "profit":
				return register.profit;
			default:
				return null;
			}
		});
	}

	@Override
	public MyTable table()
	{
		return clientTable;
	}

	/**
	 * Обработчик изменений фильтров. Загружает данные с учетом периода,
	 * выбранных групп клиентов и города.
	 */
	@Override
	public void update()
	{
		showWaitCursor();
		try
		{
			clientTable.clear();
			Collection <ClientRegister> registers = load();
			clientTable.addRows(registers);
		}
		catch (SQLException e)
		{
			showError("error.sql");
			Log.write(e);
		}
		finally
		{
			showDefaultCursor();
		}
	}

	/**
	 * Отчет после расчета = массив таких объектов
	 */
	private final static class ClientRegister implements Comparable <ClientRegister>
	{
		public final int id;
		public final String name;
		public final boolean corporate;

		private Money volume = Money.ZERO;
		private Money commission = Money.ZERO;
		private Money profit = Money.ZERO;
		private int orders;

		public ClientRegister(int id, String name, boolean corporate)
		{
			this.id = id;
			this.name = name;
			this.corporate = corporate;
		}

		/**
		 * Добавляет сумму для учтенной заявки для текущего клиента
		 *
		 * @param orderVolume
		 *            стоимость заявки
		 * @param orderCommission
		 *            комиссия по заявке
		 * @param orderProfit
		 *            выручка по заявке
		 */
		public void put(Money orderVolume, Money orderCommission, Money orderProfit)
		{
			volume = volume.add(orderVolume); // Вся сумма заявок для текущего клиента
			commission = commission.add(orderCommission); // Вся скидка для текущего клиента
			profit = profit.add(orderProfit); // Вся прибыль для текущего клиента
			orders++; // Количество заявок для текущего клиента
		}

		public Money getCommission()
		{
			return commission;
		}

		public Money getProfit()
		{
			return profit;
		}

		public Money getVolume()
		{
			return volume;
		}

		public int getOrders()
		{
			return orders;
		}

		@Override
		public int compareTo(ClientRegister o)
		{
			return name.compareToIgnoreCase(o.name);
		}
	}

	/**
	 * Загрузка и обработка заявок
	 *
	 * @return ClientRegisters за период (сначала юр. лица, отсортированные по названию, потом физ. лица)
	 * @throws SQLException
	 */
	public Collection <ClientRegister> load() throws SQLException
	{

		// An empty list means no group filter and also disables distinct in the calculations
		// below.
		List <CustomerGroup> selectedGroups = groupTree.selectedNodesExcluding(CustomerGroup.ANY);

		SqlSelect select = new SqlSelect("traveler_order", conn());
		select.distinct();
		select.select("id");
		select.select("customer");
		select.select("customer.name");
		select.select("corporate_customer");
		select.select("corporate_customer.name");

		select.not("state", TravelerOrderState.Cancelled);

		// The restriction checks the individual customer's manager, including on orders that also
		// have a corporate customer.
		if (TourfxApp.userRestrictions().ownCustomersOnly)
		{
			select.condition("customer.manager", AppCore.currentUserId());
		}
		
		select.condition(dateCriterionButton.getCurrentCriterion().getField(), interval.getFromDate(), interval.getUntilDate());

		if (!selectedGroups.isEmpty())
			select.condition("customer.customers_groups.group", selectedGroups);

		// Reference comparison against the ALL_CITIES entry. The two city filters are joined with
		// OR, so an order matches if either its individual or its corporate customer is in the
		// city.
		if (city.getSelected() != CustomerCatalogForm.ALL_CITIES)
		{
			IntFilter customerFilter = (IntFilter) IntFilter.create("customer.city", city.getSelected().getId()).weak();
			IntFilter corporateFilter = (IntFilter) IntFilter.create("corporate_customer.city", city.getSelected().getId()).weak();
			select.filters(Collections.singletonList(OrFilter.create(customerFilter, corporateFilter)));
		}
		select.orderBy("customer.name");

		// Built from the same conditions as the select so every order read below has calculated
		// amounts. distinct is enabled only when a group condition was added.
		TravelerOrderCalculations calculations = new TravelerOrderCalculations(
				Configuration.getMainCurrencyId(),
				select.getConditions(),
				conn()
		).distinct(!selectedGroups.isEmpty()).calculate();

		// Insertion-ordered maps keyed by id, one per client kind, so an individual and a
		// corporate customer sharing an id stay separate.
		Map <Integer, ClientRegister> customers = Maps.newLinkedHashMap();
		Map <Integer, ClientRegister> corporates = Maps.newLinkedHashMap();

		/* суммируем на клиенте */
		while (select.next())
		{
			int customerId = select.getInt("customer");
			int corporateId = select.getInt("corporate_customer");

			OrderCalculatedAmounts calc = calculations.getCalc(select.getInt("id"));

			Money price = calc.price();
			Money discount = calc.discount();
			Money profit = calc.profit();

			ClientRegister register;
			// A non-zero corporate_customer puts the order on the corporate customer only. For
			// example, orders (customer 5, corporate 0) and (customer 5, corporate 9) give
			// customer 5 and corporate 9 one order each.
			if (corporateId != 0)
			{
				String corporateName = select.getString("corporate_customer.name");
				Function <Integer, ClientRegister> creator = integer -> new ClientRegister(corporateId, corporateName, true);
				// The name is captured from the current row, so the first order seen decides the
				// register's name.
				register = corporates.computeIfAbsent(corporateId, creator);
			}
			else
			{
				register = customers.get(customerId);
				if (register == null)
				{
					register = new ClientRegister(customerId, select.getString("customer.name"), false);
					customers.put(customerId, register);
				}
			}
			// Every order read adds to exactly one register.
			register.put(price, discount, profit);
		}

		// Corporate registers go first, then individuals, each sorted case-insensitively by name.
		List <ClientRegister> result = Lists.newArrayList();
		List <ClientRegister> sortedCorporates = Ordering.natural().sortedCopy(corporates.values());
		List <ClientRegister> sortedCustomers = Ordering.natural().sortedCopy(customers.values());

		result.addAll(sortedCorporates);
		result.addAll(sortedCustomers);
		return result;
	}

	@Override
	protected void saveParameters() throws SQLException
	{
		if (filterValuesFromContext)
			return;

		UserParams.setParam(CLIENT_STAT_FROM, interval.getFromDate(), conn());
		UserParams.setParam(CLIENT_STAT_UNTIL, interval.getUntilDate(), conn());
	}

	@Override
	protected void loadParameters() throws SQLException
	{
		if (filterValuesFromContext)
			return;

		interval.setDates(UserParams.getDate(CLIENT_STAT_FROM, conn()), UserParams.getDate(CLIENT_STAT_UNTIL, conn()));
	}

	@Action
	public void openClientReport()
	{
		// Only the single selected item is used even though multi-selection is enabled.
		ClientRegister selectedItem = clientTable.getSelectedItem();
		if (selectedItem != null)
		{
			FormContext context = new FormContext(conn());
			// The key chosen here decides which catalog ClientReportForm binds its lookup to and
			// which order column it filters.
			if (selectedItem.corporate)
				context.setParam("corporate_customer", selectedItem.id);
			else
				context.setParam("client", selectedItem.id);
			context.setParam("from", interval.getFromDate());
			context.setParam("until", interval.getUntilDate());
			context.setParam("dateCriterion", dateCriterionButton.getCurrentCriterion());
			// The target form is opened through FormManager with id 0 and this context; it builds
			// the report itself because a client is set.
			FormManager.self().openForm("client_report", 0, context);
		}
	}


	@Override
	public String getTemplate()
	{
		return TEMPLATE;
	}

	@Override @Action
	public void print()
	{
		// Unlike ClientReportForm.print, an empty table is not reloaded first; printing does
		// nothing.
		if (clientTable.isEmpty())
			return;

		try
		{
			showWaitCursor();

			MyTableDatasource tableDatasource = MyTableDatasource.of(clientTable).setColumnNameMapper(columnMap());
			BasicDatasource datasource = new BasicDatasource(tableDatasource);

			datasource.setValue("Период", DateFormat.formatDatePeriod(interval.getFromDate(), interval.getUntilDate()));

			// The city value is set only for a specific selection, including UNDEFINED_CITY, never
			// for ALL_CITIES.
			if (city.isSelected() && city.getSelected() != CustomerCatalogForm.ALL_CITIES)
				datasource.setValue("Город", city.getSelected().name);

			ExcelReportBuilder builder = new ExcelReportBuilder(TEMPLATE, datasource, conn());
			builder.setDecimalFormat(0, true);
			builder.buildAndShow(DocumentOutputPathsDao.getOutputDir(PrintDocumentType.Reports, conn()));
		}
		catch (SQLException | IOException e)
		{
			Log.write(e);
		}
		finally
		{
			showDefaultCursor();
		}
	}

}
