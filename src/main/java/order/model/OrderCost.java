/*
 * Immutable cost line of an order. It holds the cost, its equivalent in another currency, the net
 * cost and a description, and may be linked to a package service.
 */
package order.model;

import common.base.Currency;
import common.base.Money;

import java.util.Optional;

public class OrderCost {

    public final int id;
    public final Money cost;
    public final Money equivCost;
    public final Currency equivCurr;
    public final Money netCost;
    public final String description;
    /**
     * Empty when the cost is not tied to a package service.
     */
    public final Optional<PackService> packService;

    public OrderCost(int id, Money cost, Money equivCost, Currency equivCurr, Money netCost, String description,
                     Optional<PackService> packService) {
        this.id = id;
        this.cost = cost;
        this.equivCost = equivCost;
        this.equivCurr = equivCurr;
        this.netCost = netCost;
        this.description = description;
        this.packService = packService;
    }

}//-------------------------------------------------------------------------------------------------
