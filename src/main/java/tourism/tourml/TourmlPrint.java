/*
 * Wraps a parsed Order so that it can be printed.
 */
package tourism.tourml;

import tourism.tourml.model.Order;

public class TourmlPrint {
    private final Order order;

    public TourmlPrint(Order order) {
        this.order = order;
    }

    public void print() {
    }
}
