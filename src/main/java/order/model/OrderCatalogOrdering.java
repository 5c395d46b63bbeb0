/*
 * Sort choices for the order catalog. findByName resolves a choice from an EnumId name and returns
 * an Optional result.
 */
package order.model;

import common.base.util.EnumId;

import java.util.Optional;

public enum OrderCatalogOrdering {
    ByTourStart,
    ByDate;

    public static Optional<OrderCatalogOrdering> findByName(EnumId name) {
        return name.findByName(values());
    }
}//-------------------------------------------------------------------------------------------------
