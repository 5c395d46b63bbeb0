/*
 * Filter option for whether an order has flights, with a fixed numeric id and a dictionary label
 * resolved once per constant when the enum loads. matches tests an order's flight flag against the
 * chosen option.
 */
package order.model;

import common.base.HasId;
import common.base.util.EnumUtils;

import order.Dict;

public enum FlightPresence implements HasId {

    All(0),
    WithFlight(1),
    NoFlight(2);

    public final int id;

    public String label;

    private FlightPresence(int id) {
        this.id = id;
        this.label = EnumUtils.getLabel(this, Dict.get());
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Passes All as the default for ids that match no constant.
     */
    public static FlightPresence getById(int id) {
        return EnumUtils.getById(id, values(), All);
    }

    /**
     * For an order with a flight, All and WithFlight match. For an order without one, only
     * NoFlight matches, so All leaves out flightless orders.
     */
    public boolean matches(boolean withFlight) {
        return withFlight && this != NoFlight || !withFlight && this == NoFlight;
    }

    @Override
    public String toString() {
        return label;
    }
}//-------------------------------------------------------------------------------------------------
