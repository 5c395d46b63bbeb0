/*
 * Computes financial figures for traveler orders in one target currency. It loads currency names,
 * gathers cost rows, payments and optional supplier rates into one OrderAmounts per order, then
 * consolidates them through a CurrencyExchanger. The result is either an OrderCalculatedAmounts
 * per order or a ServiceCalculatedAmounts per service. The set of orders comes from one of three
 * constructors (a single document, a list of ids or query conditions), and applyOrderCondition
 * applies that scope to every query. calculate and calculatePackageServices run the same
 * fixed-order pipeline, and results are read through getCalc, getCalcForService and the row
 * getters afterwards.
 */
package financial.calc;

import bl.Configuration;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.base.Currency;
import common.base.date.DateUtils;
import common.db.Conditions;
import common.db.Conn;
import common.db.SqlSelect;

import core.financial.DecimalAmount;

import document.model.Document;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import order.service.ServiceState;

import schema.SchemaUtils;

import util.Util;

public class TravelerOrderCalculations {

    /**
     * Order ids that queries are restricted to; null when conditions or a document define the
     * scope.
     */
    private final Collection<Integer> orders;
    /**
     * When non-null these conditions take precedence over travelerOrder and orders in
     * applyOrderCondition.
     */
    private final Conditions conditions;
    private final int curr; // target currency of the calculation
    private final Conn conn;
    /**
     * Order whose cost table is read in place of the cost query; non-null only with the Document
     * constructor, which getCalc() without arguments requires.
     */
    private final Document travelerOrder;
    /**
     * Per-order raw rows keyed by order id, filled lazily by getOrderAmounts while fetching; its
     * key set decides which orders get consolidated.
     */
    private final Map<Integer, OrderAmounts> orderAmounts;
    /**
     * Maps order id to service to currency id to rate; stays null unless fetchSupplierRates finds
     * a usable row.
     */
    private Map<Integer, Map<ServiceId,Map<Integer, BigDecimal>>> supplierRates;
    /**
     * Maps currency id to name; it is loaded first in each pipeline because addOrderAmount and
     * addServiceAmount look names up here.
     */
    private Map<Integer, String> currencyCodes;
    private CurrencyExchanger exchanger;
    /**
     * Every payment date plus today; the exchanger is created from these so it can convert on
     * those dates.
     */
    private Set<Date> dates = Sets.newHashSet();
    private Map<Integer, OrderCalculatedAmounts> orderCalculatedAmounts;
    /**
     * Only created by calculatePackageServices; getCalcForService depends on it.
     */
    private Map<ServiceId, ServiceCalculatedAmounts> serviceCalculatedAmounts;
    /**
     * Only read by the query version of fetchCosts, so distinct(...) must be set before
     * calculating.
     */
    private boolean distinct;
    
    public TravelerOrderCalculations(final int curr, final Document travelerOrder, final Conn conn) {
	    this.curr = curr;
	    this.conn = conn;
	    this.conditions = null;
	    this.travelerOrder = travelerOrder;
	    this.orders = Collections.singletonList(travelerOrder.getId());
	    this.orderAmounts = Maps.newHashMapWithExpectedSize(1);
	    this.orderCalculatedAmounts = Maps.newHashMapWithExpectedSize(1);
	}

    public TravelerOrderCalculations(final int curr, final Collection<Integer> orders, final Conn conn) {
        this.curr = curr;
        this.conn = conn;
        this.conditions = null;
        this.travelerOrder = null;
        this.orders = orders;
        this.orderAmounts = Maps.newHashMapWithExpectedSize(orders.size());
        this.orderCalculatedAmounts = Maps.newHashMapWithExpectedSize(orders.size());
    }
    
	public TravelerOrderCalculations(final int curr, final Conditions conditions, final Conn conn) {
		this.curr = curr;
		this.conn = conn;
		this.conditions = conditions;
		this.travelerOrder = null;
		this.orders = null;
		this.orderAmounts = Maps.newHashMap();
		this.orderCalculatedAmounts = Maps.newHashMap();
	}

	/**
	 * Uses the configured main currency as the target.
	 */
	public TravelerOrderCalculations(final Conditions conditions, final Conn conn) {
	    this(Configuration.getMainCurrencyId(), conditions, conn);
	}

	/**
	 * The order of steps matters. Currency names must exist before costs are added, all rows must
	 * exist before supplier rates are applied, and the payment dates must be complete before
	 * consolidation builds the exchanger.
	 */
	public TravelerOrderCalculations calculate() throws SQLException {
		loadAllCurrencies();
		if(travelerOrder == null) {
		    fetchCosts();
		} else {
		    fetchCosts(travelerOrder);
		}
		fetchAllPayments();
		fetchSupplierRates();
		applySupplierRates();
		consolidate();
		return this;
	}
	
	private void fetchAllPayments() throws SQLException {
		fetchPayments(false);
	}

	/**
	 * Runs the same pipeline as calculate, but leaves client payments out and groups results per
	 * service into serviceCalculatedAmounts instead of per order.
	 */
	public TravelerOrderCalculations calculatePackageServices() throws SQLException {
		loadAllCurrencies();
		if(travelerOrder == null) {
		    fetchCosts();
		} else {
		    fetchCosts(travelerOrder);
		}
		fetchPaymentsExcludingClient();
		fetchSupplierRates();
		applySupplierRates();
		consolidateServices();
		return this;
	}

	private void fetchPaymentsExcludingClient() throws SQLException {
		fetchPayments(true);
	}

	/**
	 * Does nothing when no rates were loaded, e.g. when the target is not the national currency.
	 * Orders without rates keep their rows unchanged.
	 */
	private void applySupplierRates() {
		if (supplierRates == null) {
			return;
		}
		for(Map.Entry<Integer, OrderAmounts> entry : orderAmounts.entrySet()) {
			int order = entry.getKey();
			OrderAmounts amounts = entry.getValue();
			if (supplierRates.containsKey(order)) {
				amounts.applySupplierRates(supplierRates.get(order));
			}
		}
	}

	/**
	 * Rates are only loaded when the calculation targets the national currency.
	 */
	private void fetchSupplierRates() throws SQLException {
		if (curr != Configuration.getNationalCurrencyId()) {
			return;
		}
		SqlSelect q = new SqlSelect("traveler_order_supplier_rates", conn);
		q.select("service.traveler_order");
		q.select("service");
		q.select("curr");
		q.select("rate");
		applyOrderCondition(q, "service.traveler_order");
		while (q.next()) {
			int order = q.getInt("service.traveler_order");
			int service = q.getInt("service");
			int targetCurr = q.getInt("curr");
			BigDecimal rate = q.getCurrency("rate");
			// Rows with a zero rate or a zero order, service or currency id are ignored, so they
			// never create map entries.
			if (BigDecimal.ZERO.compareTo(rate) == 0 || order == 0 || service == 0 || targetCurr == 0) {
				continue;
			}
			if(supplierRates == null) {
				supplierRates = Maps.newHashMap();
			}
			Map<ServiceId,Map<Integer, BigDecimal>> serviceRates = supplierRates.get(order);
			if(serviceRates == null) {
				serviceRates = Maps.newHashMap();
				supplierRates.put(order, serviceRates);
			}
			ServiceId serviceId = new ServiceId(service);
			Map<Integer, BigDecimal> currRates = serviceRates.get(serviceId);
			if(currRates == null) {
				currRates = Maps.newHashMap();
				serviceRates.put(serviceId, currRates);
			}
			// A later row for the same order, service and currency overwrites the earlier rate.
			currRates.put(targetCurr, rate);
		}
	}

	private void loadAllCurrencies() throws SQLException {
		SqlSelect q = new SqlSelect("currencies", conn);
		q.select("id");
		q.select("name");
		currencyCodes = q.getIntToString();
	}

    /**
     * Amounts in currency 0 are dropped. The recorded cost is net of discount: cost 100 with
     * discount 10 is stored as 90, together with the discount 10, in the same currency.
     */
    private void addOrderAmount(final int orderId, final int serviceId, final BigDecimal cost, 
    			final BigDecimal discount, final int curr) {
        if(curr == 0) {
            return;
        }

        final OrderAmounts amounts = getOrderAmounts(orderId);
        BigDecimal totalCost = cost.subtract(discount);
        final String targetCurrencyName = currencyCodes.get(curr);
    	amounts.addCost(new ServiceId(serviceId), DecimalAmount.create(totalCost, curr, targetCurrencyName),
    	        DecimalAmount.create(discount, curr, targetCurrencyName));
    }

    /**
     * The weak condition keeps rows that have no service and rows whose service is not cancelled.
     */
    private void fetchCosts() throws SQLException {
		SqlSelect q = new SqlSelect("traveler_order_costs", conn);
		if(distinct) {
			q.distinct();
		}
		q.select("traveler_order");
		q.select("service");
        q.select("service.state");
        q.select("service.from_date");
        q.select("description");
		q.select("cost");
		q.select("curr");
		q.select("curr.name");
		q.select("discount");
		q.select("net_cost");
		q.select("total_cost");
		q.weakCondition("[service] = 0 or [service.state] <> " + ServiceState.CANCELLED.id);
		applyOrderCondition(q, "traveler_order");
		while (q.next()) {
		    final int orderCurr = q.getInt("curr");
            // Rows without a currency cannot be named or converted, so they are skipped before any
            // amount is read.
            if(orderCurr == 0) {
                continue;
            }
        	final BigDecimal orderCost = q.getCurrency("cost");
        	final BigDecimal netCost = q.getCurrency("total_cost");
        	BigDecimal costNetCost = q.getCurrency("net_cost");
        	final Integer order = q.getInt("traveler_order");
        	final Integer service = q.getInt("service");
			// An order amount is added only when the total cost is non-zero. A service amount is
			// added only for a real service (non-zero id) with a non-zero net cost, so one row can
			// feed both.
			if (netCost.compareTo(BigDecimal.ZERO) != 0) {
				addOrderAmount(order, service, orderCost, q.getCurrency("discount"), orderCurr);
			}
			if(service != 0 && costNetCost.compareTo(BigDecimal.ZERO) != 0) {
				addServiceAmount(order, service, q.getString("description"), q.getCurrency("net_cost"), q.getInt("curr"));
			}
		}
        
        // add referrer commission as cost from the service 0
        final SqlSelect referrerQ = new SqlSelect("traveler_order", conn);
        referrerQ.select("id");
        referrerQ.select("referrer_commission");
        referrerQ.select("referrer_commission_curr");
        applyOrderCondition(referrerQ, "id");
        // Each order in scope gets its referrer commission as a net cost under service 0;
        // addServiceAmount drops it when the commission currency is 0.
        while(referrerQ.next()) {
        	final BigDecimal referrerCommission = referrerQ.getBigDecimal("referrer_commission");
        	final int referrerCommissionCurr = referrerQ.getInt("referrer_commission_curr");
            addServiceAmount(referrerQ.getInt("id"), 0, "Комиссия", referrerCommission, referrerCommissionCurr);
        }
	}

    /**
     * Reads the cost table of the given document instead of querying, with no service-state
     * filter, and tests the cost rather than the total cost. The referrer commission is attached
     * at most once: only while handling the first row, and only if that row has a service.
     */
    private void fetchCosts(final Document travelerOrder) {
        boolean first = true;
        for(Document c : travelerOrder.getTable("traveler_order_costs")) {
            final BigDecimal orderCost = c.getCurrency("cost");
            final BigDecimal netCost = c.getCurrency("net_cost");
            final Integer order = travelerOrder.getId();
            final Integer service = c.getInt("service");
            if (orderCost.compareTo(BigDecimal.ZERO) != 0) {
                addOrderAmount(order, service, orderCost, c.getCurrency("discount"), c.getInt("curr"));
            }
            if(service != 0 && netCost.compareTo(BigDecimal.ZERO) != 0) {
                addServiceAmount(order, service, c.getString("description"), c.getCurrency("net_cost"), c.getInt("curr"));
            }
            if(first && service != 0) {
                addServiceAmount(order, service, "Комиссия", travelerOrder.getBigDecimal("referrer_commission"), travelerOrder.getInt("referrer_commission_curr"));
            }
            first = false;
        }
    }
    
    /**
     * Net costs are stored negated, so a net cost of 80 becomes -80; a currency id of 0 drops the
     * amount.
     */
    private void addServiceAmount(final int orderId, final int service, final String description, 
    		final BigDecimal amount, final int curr) {
		if(curr == 0) {
            return;
        }
        
		final String targetCurrencyName = currencyCodes.get(curr);
		final OrderAmounts amounts = getOrderAmounts(orderId);
		amounts.addNetCost(new ServiceId(service), description, DecimalAmount.create(amount.negate(), curr, targetCurrencyName));
	}

	private void fetchPayments(final boolean excludeClient) throws SQLException {
	    if(travelerOrder != null && travelerOrder.isNew()) {
	        // there are no payments as the order is new
	        return;
	    }
		// Reads account register rows whose analytics refers to a traveler order, sorted by order
		// and then date.
		final SqlSelect q = new SqlSelect("reg_accounts", conn);
		q.select("date");
		q.select("amount");
		q.select("curr");
		q.select("curr.name");
        q.select("equiv_amount");
        q.select("equiv_curr");
        q.select("equiv_curr.name");
		q.select("analytics");
		q.select("analytics2");
		q.select("analytics2:traveler_order_services.description").as("service_description");
		q.select("analytics2_type");
		q.condition("analytics_type", SchemaUtils.getOffset("reg_accounts", "analytics", "traveler_order"));
		applyOrderCondition(q, "analytics");
		q.orderBy("analytics");
		q.orderBy("date");
		while(q.next()) {
			final int order = q.getInt("analytics");
			final Date date = q.getJavaDate("date");
			final OrderAmounts amounts = getOrderAmounts(order);
			int equivCurr = q.getInt("equiv_curr");
			String equivCurrName = q.getString("equiv_curr.name");
			// A row whose second analytics is 0 is a client payment. Any other value is a supplier
			// payment for the service with that id.
			if(isClientPayment(q)) {
				if(!excludeClient) {
					// The paid amount and its equivalent are negated, and the middle amount is
					// zero in the equivalent currency.
					amounts.addClientPayment(new OrderCalcRow(new ServiceId(0), date, OrderAmounts.clientPaidLabel, DecimalAmount.create(q.getCurrency("amount").negate(), q.getInt("curr"), q.getString("curr.name")), 
							DecimalAmount.create(BigDecimal.ZERO, equivCurr, equivCurrName),
							DecimalAmount.create(q.getCurrency("equiv_amount").negate(), equivCurr, equivCurrName), 
							OrderCalcRowType.PAID,
							true));
				}
			} else {
				amounts.addSupplierPayment(new OrderCalcRow(new ServiceId(q.getInt("analytics2")), 
				        date, 
				        OrderAmounts.createDescription(OrderAmounts.paidToLanbevioLabel, q.getString("service_description")),
						DecimalAmount.create(q.getCurrency("amount").negate(), q.getInt("curr"), q.getString("curr.name")),
						DecimalAmount.create(BigDecimal.ZERO, equivCurr, equivCurrName),
						DecimalAmount.create(q.getCurrency("equiv_amount").negate(), equivCurr, equivCurrName), 
						OrderCalcRowType.PAID, false));
			}
			// Every payment date is kept for the exchanger, even when a client payment was
			// skipped.
			dates.add(date);
		}
	}

	/**
	 * Creates the OrderAmounts on first use, so every fetch step can add to an order without
	 * checking for it first.
	 */
	private OrderAmounts getOrderAmounts(final int order) {
		OrderAmounts amounts = orderAmounts.get(order);
		if(amounts == null) {
			amounts = new OrderAmounts();
			orderAmounts.put(order,  amounts);
		}
	    return amounts;
	}

	private boolean isClientPayment(final SqlSelect q) throws SQLException {
		return q.getInt("analytics2") == 0;
	}

    /**
     * With conditions, the column becomes the prefix used to extend them. "id" is the order
     * table's own key, so no prefix is used for it.
     */
    private void applyOrderCondition(final SqlSelect q, final String column) {
        if(conditions != null) {
            q.addConditions(conditions.extend("id".equals(column) ? "" : column));
        } else if(travelerOrder != null) {
		    q.condition(column, travelerOrder.getId());
		} else {
            q.condition(column, orders);
        }
    }
	
	/**
	 * Assumes the order has amounts; consolidation only passes keys taken from orderAmounts.
	 */
	public Collection<OrderCalcRow> getCustomerRows(int order) {
	    return orderAmounts.get(order).getClientRows();
	}

	public Collection<OrderCalcRow> getSupplierRows(int order) {
	    return orderAmounts.get(order).getSupplierRows();
	}

	/**
	 * Today is added so the exchanger also covers the current date. The exchanger is built only
	 * after all payment dates are known.
	 */
	private void consolidateServices() throws SQLException {
		serviceCalculatedAmounts = Maps.newHashMap();
        dates.add(DateUtils.javaToday());
        exchanger = CurrencyExchanger.create(dates, conn);
	    for(Integer order : orderAmounts.keySet()) {
	        consolidateServices(order);
	    }
	}
	
	private void consolidate() throws SQLException {
        dates.add(DateUtils.javaToday());
        exchanger = CurrencyExchanger.create(dates, conn);
		for (Integer order : orderAmounts.keySet()) {
			consolidateOrder(order);
		}
	}

	/**
	 * Client rows come before supplier rows, and that order decides the running subtotals in the
	 * consolidation rows.
	 */
	private void consolidateOrder(int order) {
		List<OrderCalcRow> rows = Lists.newArrayList();
		rows.addAll(getCustomerRows(order));
		rows.addAll(getSupplierRows(order));
		final Consolidation consolidation = consolidate(rows);
		final OrderCalculatedAmounts calcAmounts = new OrderCalculatedAmounts(
				consolidation.getPrice(), consolidation.getDiscount(), consolidation.getCost(),
				consolidation.getNetCost(), consolidation.getProfit(), consolidation.getConsolidationRows());
		orderCalculatedAmounts.put(order, calcAmounts);
	}

	/**
	 * For each row it records a running subtotal in the row's own currency and the subtotal in the
	 * target currency that Consolidation reports for that row. E.g. rows of 100 EUR, -30 EUR and
	 * 50 USD give currency subtotals 100, 70 and 50, since each currency runs separately.
	 */
	private Consolidation consolidate(List<OrderCalcRow> rows) {
		final Map<Integer, BigDecimal> currSubtotals = Maps.newHashMapWithExpectedSize(4);
		final Consolidation consolidation = new Consolidation(curr, exchanger);
		consolidation.consolidate(rows);
		List<ConsolidationRow> consolidationRows = Lists.newArrayList();
		for(OrderCalcRow row : rows) {
			final BigDecimal currSubtotal = Util.elvis(currSubtotals.get(row.amount.curr.getId()), BigDecimal.ZERO).add(row.amount.amount);
			currSubtotals.put(row.amount.curr.getId(), currSubtotal);
			// A row with no converted value shows zero.
			final BigDecimal subtotalTarget = Util.elvis(consolidation.get(row), BigDecimal.ZERO);
			consolidationRows.add(new ConsolidationRow(row, new DecimalAmount(currSubtotal, row.amount.curr), 
					new DecimalAmount(subtotalTarget, Currency.get(currencyCodes.get(curr), curr))));
		}
		consolidation.setConsolidationRows(consolidationRows);
		return consolidation;
	}

	/**
	 * Rows are split by service id and each group is consolidated on its own. Commission is
	 * discount plus profit, e.g. 5 and 20 give 25.
	 */
	private void consolidateServices(int order) {
		List<OrderCalcRow> rows = Lists.newArrayList();
        rows.addAll(getCustomerRows(order));
        rows.addAll(getSupplierRows(order));
        final List<ServiceId> serviceIds = fetchServiceIds(rows);
		for(ServiceId serviceId : serviceIds) {
			final List<OrderCalcRow> filteredRows = getFilteredRows(serviceId, rows);
			final Consolidation consolidation = consolidate(filteredRows);
			final BigDecimal commission = consolidation.getDiscount().add(consolidation.getProfit());
			final ServiceCalculatedAmounts calcAmounts = new ServiceCalculatedAmounts(
					consolidation.getPrice(), consolidation.getCost(), commission, 
					consolidation.getNetCost(), consolidation.getProfit());
			serviceCalculatedAmounts.put(serviceId, calcAmounts);
		}
	}

	private List<OrderCalcRow> getFilteredRows(ServiceId serviceId, List<OrderCalcRow> rows) {
		final List<OrderCalcRow> filteredRows = Lists.newArrayList();
		for(OrderCalcRow row : rows) {
			if(row.serviceId.equals(serviceId)) {
				filteredRows.add(row);
			}
		}
		return filteredRows;
	}

	/**
	 * Returns each service id once, in the order first seen.
	 */
	private List<ServiceId> fetchServiceIds(List<OrderCalcRow> rows) {
		final List<ServiceId> serviceIds = Lists.newArrayList();
		for(OrderCalcRow row : rows) {
			if(!serviceIds.contains(row.serviceId)) {
				serviceIds.add(row.serviceId);
			}
		}
		return serviceIds;
	}
	
	/**
	 * Orders with no rows fall back to the shared ZERO amounts.
	 */
	public OrderCalculatedAmounts getCalc(int order) {
		OrderCalculatedAmounts mayBe = orderCalculatedAmounts.get(order);
        return mayBe == null ? OrderCalculatedAmounts.ZERO : mayBe;
	}

    /**
     * Only valid with the Document constructor.
     */
    public OrderCalculatedAmounts getCalc() {
        return getCalc(travelerOrder.getId());
    }
    
    /**
     * Services with no rows get all-zero amounts. The map is only present after
     * calculatePackageServices has run.
     */
    public ServiceCalculatedAmounts getCalcForService(final int id) {
    	final ServiceId serviceId = new ServiceId(id);
    	ServiceCalculatedAmounts calc;
    	if(serviceCalculatedAmounts.containsKey(serviceId)) {
    		calc = serviceCalculatedAmounts.get(serviceId);
    	} else {
    		calc = new ServiceCalculatedAmounts(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
    	}
		return calc;
	}

	/**
	 * Must be set before calculate or calculatePackageServices to affect the cost query.
	 */
	public TravelerOrderCalculations distinct(boolean distinct) {
		this.distinct = distinct;
		return this;
	}

	/**
	 * Null until a consolidation step has run.
	 */
	public CurrencyExchanger getExchanger() {
        return exchanger;
    }
}
