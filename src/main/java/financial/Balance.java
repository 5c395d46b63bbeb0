/*
 * Computes per service the net cost, the amount paid and their difference, with every query
 * limited by the service conditions given to the constructor. calculate fills the paid and
 * net-cost maps from three queries and then derives the debt map from them. The getters only read
 * these maps, so they return empty amounts until calculate has run. Amounts are CompositeAmount
 * values, so one service can hold sums in several currencies.
 */
package financial;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.base.Currency;
import common.db.Aggregate;
import common.db.Conditions;
import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;

import financial.calc.ServiceId;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import order.CompositeAmount;

import schema.SchemaUtils;

public class Balance {

    // Условия отбора услуг.
    private Conditions serviceConditions;

    private Map<ServiceId, CompositeAmount> paid = Maps.newHashMap();
    private Map<ServiceId, CompositeAmount> netCosts = Maps.newHashMap();
    /**
     * Holds paid minus net cost for each service found in either of the other maps, so an
     * underpaid service has a negative entry.
     */
    private Map<ServiceId, CompositeAmount> debt = Maps.newHashMap();


    public Balance(Conditions serviceConditions) {
        this.serviceConditions = serviceConditions;
    }


    /**
     * A service with no debt entry counts as fully paid; otherwise the difference must be zero
     * within a precision of one, as judged by isZeroWithPrecision.
     */
    public boolean isFullyPaid(ServiceId serviceId) {
        return !debt.containsKey(serviceId) || debt.get(serviceId).isZeroWithPrecision(BigDecimal.ONE);
    }


    /**
     * Returns the stored instance when present, so changing it changes this balance; an unknown
     * service gets a new empty amount.
     */
    public CompositeAmount getNetCost(ServiceId serviceId) {
        return netCosts.containsKey(serviceId) ? netCosts.get(serviceId) : new CompositeAmount();
    }


    public CompositeAmount getDebt(ServiceId serviceId) {
        return debt.containsKey(serviceId) ? debt.get(serviceId) : new CompositeAmount();
    }


    /**
     * The three fetches only fill maps and can run in any order, but calcPaid must come last
     * because it reads both maps.
     */
    public void calculate(Conn conn) throws SQLException {
        fetchServicePaid(conn);
        fetchServiceCosts(conn);
        fetchServiceAmounts(conn);
        calcPaid();
    }


    private void calcPaid() {
        // The union also covers services with costs but no payments, whose debt is minus the cost,
        // and payments with no costs, whose debt is the payment.
        Set<ServiceId> serviceIds = Sets.union(netCosts.keySet(), paid.keySet());
        for (ServiceId id : serviceIds) {
            CompositeAmount costs = netCosts.get(id);
            CompositeAmount servicePaid = paid.get(id);

            if (costs == null) {
                costs = new CompositeAmount();
            }

            if (servicePaid == null) {
                servicePaid = new CompositeAmount();
            }

            debt.put(id, servicePaid.subtract(costs));
        }
    }


    private void fetchServiceCosts(Conn conn) throws SQLException {
        SqlSelect sel = new SqlSelect("traveler_order_costs", conn);
        sel.select("net_cost");
        sel.select("curr");
        sel.select("curr.name");
        sel.select("service");
        sel.addConditions(serviceConditions.extend("service"));

        while (sel.next()) {
            // Rows whose curr is 0 are skipped and add nothing to the net cost.
            if (sel.getInt("curr") == 0) {
                continue;
            }

            addNetCost(new ServiceId(sel.getInt("service")), sel.getCurrency("net_cost"),
                Currency.get(sel.getString("curr.name"), sel.getInt("curr")));
        }
    }


    // Only for tour operators.
    private void fetchServiceAmounts(Conn conn) throws SQLException {
        if (!AppCore.lanbevio()) {
            return;
        }

        SqlSelect sel = new SqlSelect("traveler_order_services", conn);
        sel.select("id");
        sel.select("traveler_order");
        sel.select("net_cost");
        sel.select("cost");
        sel.select("curr");
        sel.select("curr.name");
        sel.addConditions(serviceConditions);

        while (sel.next()) {
            if (sel.getInt("curr") == 0) {
                continue;
            }

            // These net costs go into the same map as the cost rows, keyed by the service row's
            // own id, so both sources add into one total per service.
            addNetCost(new ServiceId(sel.getInt("id")),  sel.getCurrency("net_cost"),
                Currency.get(sel.getString("curr.name"), sel.getInt("curr")));
        }
    }


    /**
     * Creates the service's CompositeAmount on first use and then adds the value in the given
     * currency.
     */
    private void addNetCost(ServiceId serviceId, BigDecimal value, Currency currency) {
        CompositeAmount sum = netCosts.get(serviceId);

        if (sum == null) {
            sum = new CompositeAmount();
            netCosts.put(serviceId, sum);
        }

        sum.add(value, currency);
    }


    private void fetchServicePaid(Conn conn) throws SQLException {
        SqlSelect sel = new SqlSelect("reg_accounts", conn);
        sel.select(Aggregate.SUM, "equiv_amount");
        sel.select("equiv_curr");
        sel.select("equiv_curr.name");
        sel.select("analytics2");
        sel.addConditions(serviceConditions.extend("analytics2"));
        // Only register rows whose analytics2 refers to an order service and whose analytics
        // refers to an order are counted, so analytics2 can be read as the service id.
        sel.condition("analytics2_type", SchemaUtils.getOffset("reg_accounts", "analytics2", "traveler_order_services"));
        sel.condition("analytics_type", SchemaUtils.getOffset("reg_accounts", "analytics", "traveler_order"));

        while (sel.next()) {
            ServiceId serviceId = new ServiceId(sel.getInt("analytics2"));
            CompositeAmount sum = paid.get(serviceId);

            if (sum == null) {
                sum = new CompositeAmount();
                paid.put(serviceId, sum);
            }

            // Each row's summed equiv_amount is added to the service's total under its equivalent
            // currency.
            sum.add(sel.getCurrency("equiv_amount"), Currency.get(sel.getString("equiv_curr.name"), sel.getInt("equiv_curr")));
        }
    }
}
