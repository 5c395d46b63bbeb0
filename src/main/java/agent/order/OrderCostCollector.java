/*
 * Turns each row of the in-memory order document's traveler_order_costs table into an
 * order.model.OrderCost, reading amounts from the document and not from the database. Missing
 * amounts become zero money, and the first package service attached to a row, if any, is carried
 * along as a PackService.
 */
package agent.order;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import common.base.Currency;
import common.base.Money;

import document.model.Document;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import order.model.OrderCost;
import order.model.PackService;
import order.pack.PackageService;
import order.service.ServiceType;

/**
 * Collects the cost rows of an order document (as flushed by the order form) for invoicing; a
 * detailed cost carries the package service it was attached to.
 */
public class OrderCostCollector {
    private final Document order;

    public OrderCostCollector(Document order) {
        this.order = order;
    }

    public List<OrderCost> getCosts() {
        List<OrderCost> costs = Lists.newArrayList();
        for (Document doc : order.getTable("traveler_order_costs")) {
            // The currency is built from both the name and the id column of the row.
            Currency curr = Currency.get(doc.getString("curr.name"), doc.getInt("curr"));
            Money total = money(doc.getCurrency("total_cost"));
            // total_cost is passed in two argument positions; a null total or net cost arrives as
            // Money.ZERO through money.
            costs.add(new OrderCost(doc.getId(), total, total, curr, money(doc.getCurrency("net_cost")),
                    doc.getString("description"), packService(doc)));
        }
        return costs;
    }

    private static Money money(BigDecimal value) {
        return value == null ? Money.ZERO : new Money(value);
    }

    private static Optional<PackService> packService(Document cost) {
        List<PackageService> services = cost.getParam("package_services");
        // A missing or empty package_services parameter means the cost is not tied to any package
        // service.
        if (services == null || services.isEmpty()) {
            return Optional.empty();
        }
        // Only the first attached service is used; further ones are ignored.
        PackageService s = services.get(0);
        // A null service date stays an empty Optional instead of being converted, and the service
        // tourists are copied into an immutable list.
        return Optional.of(new PackService(ServiceType.getById(s.type.id), s.getNameValue(),
                Optional.ofNullable(s.getDate()).map(common.date.Date::of), s.getNights(),
                ImmutableList.copyOf(s.getServiceTourists())));
    }
}
