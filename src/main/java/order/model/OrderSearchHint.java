/*
 * Search suggestion naming a found customer, tourist or hotel, plus where the query matched inside
 * that name. Hints sort by kind in declaration order (Customer, Tourist, Hotel) and then by name.
 * equals uses the same two fields, so the match position never affects ordering or equality.
 */
package order.model;

import com.google.common.collect.ComparisonChain;

import common.base.util.EnumUtils;

import order.Dict;

public class OrderSearchHint implements Comparable<OrderSearchHint> {

    public final OrderSearchObject foundObject;
    public final String name;
    /**
     * Start index and length of the matched text within name.
     */
    public final int startIndex;
    public final int matchLength;

    public OrderSearchHint(OrderSearchObject foundObject, String name, int startIndex, int matchLength) {
        this.foundObject = foundObject;
        this.name = name;
        this.startIndex = startIndex;
        this.matchLength = matchLength;
    }

    @Override
    public int compareTo(OrderSearchHint o) {
        return ComparisonChain.start()
                .compare(foundObject, o.foundObject)
                .compare(name, o.name)
                .result();
    }

    public enum OrderSearchObject {

        Customer,
        Tourist,
        Hotel;

        /**
         * Resolved once per constant from the dictionary when the enum loads.
         */
        public final String label = EnumUtils.getLabel(this, Dict.get());

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof OrderSearchHint) {
                OrderSearchHint s = (OrderSearchHint) o;
                return foundObject == s.foundObject && name.equals(s.name);
            } else
                return false;
        }
    }

    @Override
    public String toString() {
        // Uses the constant's name, not its dictionary label.
        return foundObject.name() + " " + name;
    }

}//-------------------------------------------------------------------------------------------------
