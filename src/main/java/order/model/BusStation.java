/*
 * Models a bus station with its name, city and address as a plain entity, with a shared undefined
 * instance and ordering by name.
 */
package order.model;

import base.model.Location;

import common.base.Guid;
import common.base.HasUndefined;
import common.base.model.Entity;

import order.model.meta.BusStationMeta;

public class BusStation
        extends Entity.Plain<BusStationMeta, BusStationMeta.Field>
        implements HasUndefined<BusStation>, Comparable<BusStation>
{

    public final String name;
    public final Location city;
    public final String address;

    /**
     * Sentinel with id 0, an empty Guid, an empty name and address, and Location.undefined() as
     * the city.
     */
    private static final BusStation undefined = new BusStation(0, Guid.empty(), "", Location.undefined(), "");

    public BusStation(int id, Guid guid, String name, Location city, String address) {
        super(id, guid);
        this.name = name;
        this.city = city;
        this.address = address;
    }

    @Override
    public BusStationMeta meta() {
        return BusStationMeta.BUS_STATION;
    }

    @Override
    public Object getValue(BusStationMeta.Field field) {
        // Name, City and Address map to their fields; any other field goes to throwNotImplemented.
        switch (field) {
            case Name: return name;
            case City: return city;
            case Address: return address;
            default: return throwNotImplemented(field);
        }
    }

    @Override
    public BusStation getUndefined() {
        return undefined;
    }

    public static BusStation undefined() {
        return undefined;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int hashCode() {
        // Hashing and ordering use the name only, so stations with the same name in different
        // cities hash alike and compare as 0.
        return name.hashCode();
    }

    @Override
    public int compareTo(BusStation o) {
        return name.compareTo(o.name);
    }

}
