/*
 * Builds a report of non-cancelled orders per customer group over a chosen date range, showing
 * order count, cost, discount and profit for each group. load selects the qualifying orders
 * together with their group and gets each order's amounts from TravelerOrderCalculations, which is
 * built on the same query conditions. It buckets those amounts by group id, and consolidate then
 * walks the group tree from each root so that a parent's row also covers its descendants' orders.
 * A group gets a row only if its total is not empty, and rows follow the order of the DAO's flat
 * group list. update runs load behind a paid-license check and fills the table.
 */
package agent.reports;

import agent.Dict;
import agent.TourfxApp;

import bl.Configuration;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import common.base.Money;
import common.db.SqlSelect;
import common.swing.component.table.MyTable;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;

import core.AppCore;
import core.forms.Form;

import customer.dao.CustomerGroupDao;
import customer.model.CustomerGroup;

import financial.calc.OrderCalculatedAmounts;
import financial.calc.TravelerOrderCalculations;

import forms.FormContext;
import forms.FormManager;

import java.awt.Color;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import order.TravelerOrderState;

import tourism.UserParams;
import tourism.reports.DateCriterionButton;

import util.swing.IntervalPanel;

public class CustomerGroupStatForm extends Form {

	/**
	 * Keys under which the date interval is stored per user; the date criterion is not persisted.
	 */
	public static final String CLIENT_STAT_FROM = "customer-group-stat-from";
	public static final String CLIENT_STAT_TILL = "customer-group-stat-till";

	MyTable<Row> table = MyTable.create();
	IntervalPanel dateInterval = new IntervalPanel();
	DateCriterionButton dateCriterionButton = new DateCriterionButton();

	@Override
	public int getMinWidth() {
		return 800;
	}

	@Override
	protected JComponent build() {
		FormBuilder builder = new FormBuilder("fill:100dlu:grow");
		JPanel topPane = buildTopPanel();
		if (topPane != null) {
			builder.panel(topPane);
		}
		builder.panel(table);
		builder.panel(buttonDict("print",this::print), FormBuilder.GLUE, closeButton());
		return builder.getPanel();
	}

	@Override
	protected void saveParameters() throws SQLException {
		UserParams.setParam(CLIENT_STAT_FROM, dateInterval.getFromDate(), conn());
		UserParams.setParam(CLIENT_STAT_TILL, dateInterval.getUntilDate(), conn());
	}

	@Override
	protected void loadParameters() throws SQLException {
		dateInterval.setDates(
			UserParams.getDate(CLIENT_STAT_FROM, conn()),
			UserParams.getDate(CLIENT_STAT_TILL, conn())
		);
	}

	/**
	 * Double-click handler that passes the selected row's group, the current interval and the date
	 * criterion to the client_stat form, so that form reports on the same period.
	 */
	private void openClientReport() {
		table.withSelected(row -> {
			FormContext context = new FormContext(conn());
			context.setParam("group", row.group);
			context.setParam("from", dateInterval.getFromDate());
			context.setParam("till", dateInterval.getUntilDate());
			context.setParam("dateCriterion", dateCriterionButton.getCurrentCriterion());
			FormManager.self().openForm("client_stat", 0, context);
		});
	}

	protected JPanel buildTopPanel() {
		ComponentBar bar = new ComponentBar();
		bar.addFixed(dateCriterionButton);
		bar.addRelatedGap();
		bar.addFixed(dateInterval.getFullPanel());
		bar.addUnrelatedGap();
		bar.addFixed(buttonDict("createReport",this::update));
		bar.addUnrelatedGap();
		bar.addFixed(messenger.getLabel());
		return bar;
	}

	@Override
	protected void init() {
		initTable();
	}

	private void initTable() {
		// Money columns are shown with no decimal places.
		table.setCurrencyPrecision(0);

		table.column("group", String.class, Dict.$("group"));
		table.column("orders", Integer.class, Dict.$("orders")).width(60).center();
		table.column("price", Money.class, Dict.$("cost")).width(100);
		table.column("discount", Money.class, Dict.$("discount")).width(100);
		table.column("profit", Money.class, Dict.$("profit")).width(100);

		table.onDoubleClick(this::openClientReport);
		table.updateStructure();

		// Maps column keys to Row fields; the price column shows the consolidated cost held in
		// volume.
		table.setColumnValueAdapter((row, key) -> {
			switch (key) {
				case "group":
					return row.group.paddedName();
				case "orders":
					return row.orders;
				case "price":
					return row.volume;
				case "discount":
					return row.discount;
				case "profit":
					return row.profit;
			}
			return null;
		});

		table.setCellRendererHandler((comp, row, column, modelRow, isSelected) -> {
			comp.setForeground(rowColor(row));
		});
	}

	/**
	 * Groups below the top level (level above zero) are drawn darker gray, so root groups stand
	 * out in black.
	 */
	private Color rowColor(Row row) {
		return row.group.level() > 0 ? Colors.GRAY_DARKER : Color.BLACK;
	}

	/**
	 * load is run through exec, and its rows replace the table content only on success; without a
	 * paid license the table is left as it is.
	 */
	public void update() {
		if (hasPaidLicense()) {
			exec(this::load).onSuccess(table::setRows);
		}
	}

	private static final class Row {
		public final CustomerGroup group;
		public final int orders;
		public final Money volume;
		public final Money discount;
		public final Money profit;

		public Row(CustomerGroup group, Consolidated consolidated) {
			this.group = group;
			this.orders = consolidated.orders;
			this.volume = consolidated.cost;
			this.discount = consolidated.discount;
			this.profit = consolidated.profit;
		}
	}
	/**
	 * Immutable running total for one group. orderIds records which orders are already counted, so
	 * addValues never adds the same order twice. Every operation returns a new instance, except
	 * that the shared EMPTY instance comes back when both inputs are empty, so an empty total can
	 * be recognized by identity.
	 */
	private static final class Consolidated {
		private final Money cost;           // Стоимость
		private final Money discount;       // Скидка
		private final Money profit;         // Прибыль
		private final int orders;           // Число заявок
		private final Set<Integer> orderIds;

		public static final Consolidated EMPTY =
			new Consolidated(Money.ZERO, Money.ZERO, Money.ZERO, 0, Collections.emptySet());

		public Consolidated(Money cost, Money discount, Money profit, int orders, Set<Integer> orderIds) {
			this.cost = cost;
			this.discount = discount;
			this.profit = profit;
			this.orders = orders;
			this.orderIds = orderIds;
		}

		/**
		 * Adds one order unless its id is already present, in which case this instance is returned
		 * unchanged. Example: a total holding order 5 stays the same when given order 5 again;
		 * given order 6, it gains order 6's amounts and orders goes up by one.
		 */
		public Consolidated addValues(OrderValues values) {
			if (this == EMPTY && values == OrderValues.EMPTY) return EMPTY;
			if (orderIds.contains(values.orderId)) return this;

			Set<Integer> ids = Sets.newHashSet();
			ids.addAll(orderIds);
			ids.add(values.orderId);

			return new Consolidated(
				cost.add(values.cost),
				discount.add(values.discount),
				profit.add(values.profit),
				orders + 1,
				ids
			);
		}

		/**
		 * Sums both totals and unions their id sets; orders is the plain sum of the two counts,
		 * not the size of the union.
		 */
		public Consolidated add(Consolidated other) {
			if (this == EMPTY && other == EMPTY) return EMPTY;

			Set<Integer> ids = Sets.newHashSet();
			ids.addAll(orderIds);
			ids.addAll(other.orderIds);

			return new Consolidated(
				cost.add(other.cost),
				discount.add(other.discount),
				profit.add(other.profit),
				orders + other.orders,
				ids
			);
		}

		public boolean notEmpty() {
			return this != EMPTY;
		}
	}
	private static final class OrderValues {
		public static final OrderValues EMPTY =
			new OrderValues(0, 0, Money.ZERO, Money.ZERO, Money.ZERO);

		public final int groupId;
		public final int orderId;
		private final Money cost;         // Стоимость
		private final Money discount;     // Скидка
		private final Money profit;       // Прибыль

		public OrderValues(int groupId, int orderId, Money cost, Money discount, Money profit) {
			this.groupId = groupId;
			this.orderId = orderId;
			this.cost = cost;
			this.discount = discount;
			this.profit = profit;
		}
	}

	/**
	 * The SELECT is DISTINCT over order id, customer and group and excludes cancelled orders and
	 * group 0; with ownCustomersOnly set, only customers managed by the current user are included.
	 */
	public Collection<Row> load() throws SQLException {
		List<CustomerGroup> groups = new CustomerGroupDao().loadFlat(conn());

		SqlSelect query = new SqlSelect("traveler_order", conn());
		query.distinct();
		query.select("id");
		query.select("customer");
		query.select("customer.customers_groups.group").as("group");
		query.not("state", TravelerOrderState.Cancelled);
		query.not("customer.customers_groups.group", 0);
		if (TourfxApp.userRestrictions().ownCustomersOnly) {
			query.condition("customer.manager", AppCore.currentUserId());
		}
		query.condition(dateCriterionButton.getCurrentCriterion().getField(),
			dateInterval.getFromDate(), dateInterval.getUntilDate());
		query.orderBy("customer.name");

		// Built from the query's conditions as they stand at this point, so a condition added
		// later would narrow the rows but not the calculation.
		TravelerOrderCalculations calculated = new TravelerOrderCalculations(
			Configuration.getMainCurrencyId(), query.getConditions(), conn())
			.distinct(true)
			.calculate();

		// Maps a group id to the values of each order whose customer is in that group; an order
		// can appear under more than one group when its customer belongs to several.
		Multimap<Integer, OrderValues> mm = ArrayListMultimap.create();
		while (query.next()) {
			int groupId = query.getInt("group");
			int orderId = query.getInt("id");
			OrderCalculatedAmounts amounts = calculated.getCalc(orderId);
			Money cost = amounts.price();
			Money discount = amounts.discount();
			Money profit = amounts.profit();
			OrderValues values = new OrderValues(groupId, orderId, cost, discount, profit);
			mm.put(groupId, values);
		}

		/* Сворачиваем список до значений для всех групп c заявками */
		Map<Integer, Consolidated> consolidatedMap = Maps.newHashMap();

		// Only root groups (parentId 0) start a walk; consolidate recurses into the children and
		// fills consolidatedMap for each group it reaches that has orders.
		groups.stream()
			.filter(g -> g.parentId == 0)
			.forEach(g -> consolidate(g, mm, Collections.emptySet(), consolidatedMap));

		// Groups whose subtree had no orders never enter the map, so they get no row.
		return groups.stream()
			.filter(g -> consolidatedMap.containsKey(g.getId()))
			.map(g -> new Row(g, consolidatedMap.get(g.getId())))
			.collect(Collectors.toList());
	}

	/**
	 * Recursively totals a group and its subtree, stores the group's total in consolidatedMap and
	 * returns what the caller should add. parentOrderIds holds the orders the caller has already
	 * accumulated from earlier siblings, and is empty for a root. Example: parent P has children
	 * C1 (orders 1, 2) and C2 (orders 2, 3) and its own orders 3 and 4. C1 stores and returns
	 * {1,2}. C2 stores {2,3} but returns only order 3. P then skips its order 3 in addValues and
	 * adds order 4, storing 4 orders.
	 */
	private Consolidated consolidate(CustomerGroup group,
	                                 Multimap<Integer, OrderValues> mm,
	                                 Set<Integer> parentOrderIds,
	                                 Map<Integer, Consolidated> consolidatedMap) {

		Collection<OrderValues> valuesList = mm.get(group.getId());
		Collection<CustomerGroup> children = group.children();
		if (children.isEmpty()) {
			/* Нет детей - возвращаем свои значения */
			if (!valuesList.isEmpty()) {
				// A leaf's stored row counts all its orders, even ones an earlier sibling already
				// counted. The third reduce argument is used only by parallel streams, and these
				// collection streams are sequential.
				Consolidated cc = valuesList.stream()
					.reduce(Consolidated.EMPTY, Consolidated::addValues, Consolidated::add);

				putConsolidated(cc, group, consolidatedMap);

				/* Возвращаем заявки, которых нет в "родителе"*/
				return valuesList.stream()
					.filter(v -> !parentOrderIds.contains(v.orderId))
					.reduce(Consolidated.EMPTY, Consolidated::addValues, Consolidated::add);
			}
			return Consolidated.EMPTY;
		}

		/* Консолидируем значения для всех детей, передавая "свои наборы" заявок */
		Consolidated result = children.stream()
			.reduce(Consolidated.EMPTY,
				(c, child) -> c.add(consolidate(child, mm, c.orderIds, consolidatedMap)),
				Consolidated::add);

		/* Добавляем "свои" заявки, которых нет в "наборе" децендентов */
		Consolidated consolidated = valuesList.stream()
			.filter(v -> !parentOrderIds.contains(v.orderId))
			.reduce(result, Consolidated::addValues, Consolidated::add);

		/* Запоминаем "одну из рассчитанных" */
		putConsolidated(consolidated, group, consolidatedMap);

		// For a parent, the stored and returned total combines what its children returned with its
		// own orders that are not in parentOrderIds; an own order already counted by a descendant
		// is skipped by addValues.
		return consolidated;
	}

	private void putConsolidated(Consolidated consolidated, CustomerGroup group, Map<Integer, Consolidated> consolidatedMap) {
		// EMPTY is compared by identity: a reduce that added nothing returns the EMPTY instance
		// itself, so such a group gets no map entry and no row.
		if (consolidated != Consolidated.EMPTY) {
			consolidatedMap.put(group.getId(), consolidated);
		}
	}

	/**
	 * Exports the current table rows to Excel; an empty table exports nothing, and the default
	 * cursor is restored even if the export throws.
	 */
	private void print() {
		if (table.isEmpty()) return;
		try {
			showWaitCursor();
			table.exportToExcel();
		}
		finally {
			showDefaultCursor();
		}
	}

}
