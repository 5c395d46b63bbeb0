package agent.order;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.Currency;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import order.PackageServiceInfo;

import util.Curr;

/**
 * The costs of an order (or of one of its services), first one being the main cost. Detailed
 * means the costs are split by package service.
 */
public class OrderCosts implements Iterable<OrderCost> {
    private final List<OrderCost> costs;
    private final boolean detailed;
    private final Currency nationalCurrency;

    /** No costs. */
    public OrderCosts() {
        this(Collections.emptyList(), false, Currency.undefined());
    }

    OrderCosts(List<OrderCost> costs, boolean detailed, Currency nationalCurrency) {
        this.costs = costs;
        this.detailed = detailed;
        this.nationalCurrency = nationalCurrency;
    }

    @Override
    public Iterator<OrderCost> iterator() {
        return costs.iterator();
    }

    public boolean isDetailed() {
        return detailed;
    }

    public Optional<OrderCost> getCostById(int id) {
        return costs.stream().filter(c -> c.id == id).findFirst();
    }

    /**
     * All costs: first those of the package services in the given order, then the rest.
     */
    public List<OrderCost> getAll(List<PackageServiceInfo> packageServices) {
        Set<OrderCost> result = new LinkedHashSet<>();
        for (PackageServiceInfo info : packageServices) {
            if (info.costId != 0) {
                getCostById(info.costId).ifPresent(result::add);
            }
        }
        result.addAll(costs);
        return Lists.newArrayList(result);
    }

    /**
     * Sum of the costs less discounts in the national currency; null when some cost has no rate.
     */
    public BigDecimal getTotalNC() {
        BigDecimal total = BigDecimal.ZERO;
        for (OrderCost cost : costs) {
            BigDecimal nc = cost.getTotalNC();
            if (nc == null) {
                return null;
            }
            total = total.add(nc);
        }
        return total;
    }

    /**
     * The total per currency, e.g. "1 000 евро + 5 000 рублей", followed by the national-currency
     * total in brackets when some cost is in a foreign currency.
     */
    public String getDetailed(boolean nonResident) {
        Map<Currency, BigDecimal> byCurrency = Maps.newLinkedHashMap();
        for (OrderCost cost : costs) {
            byCurrency.merge(cost.curr, cost.getTotal(), BigDecimal::add);
        }
        String result = byCurrency.entrySet().stream()
                .map(e -> format(e.getValue(), e.getKey().code, nonResident))
                .collect(Collectors.joining(" + "));
        BigDecimal totalNC = getTotalNC();
        boolean foreign = byCurrency.keySet().stream().anyMatch(c -> !c.equals(nationalCurrency));
        if (foreign && totalNC != null) {
            result += " (" + format(totalNC, nationalCurrency.code, nonResident) + ")";
        }
        return result;
    }

    private static String format(BigDecimal amount, String code, boolean nonResident) {
        return nonResident ? Curr.formatBankName(amount, code) : Curr.formatFullName(amount, code);
    }
}
