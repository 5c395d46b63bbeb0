/*
 * Pairs a city location with a bus station so the pair can serve as a map key, a sort key and a
 * display label in bus statistics. Equality, ordering and text all come from the two fields.
 */
package order.report.model;

import base.model.Location;

import com.google.common.collect.ComparisonChain;

import java.util.Objects;

import order.model.BusStation;

public class BusCityStation implements Comparable<BusCityStation> {

    public final Location city;
    public final BusStation station;

    public BusCityStation(Location city, BusStation station) {
        this.city = city;
        this.station = station;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BusCityStation)) {
            return false;
        }
        BusCityStation key = (BusCityStation) obj;
        // Two pairs are equal when both the city ids and the station ids match, so separately
        // loaded instances of the same place compare equal.
        return this.city.getId() == key.city.getId() && this.station.getId() == key.station.getId();
    }

    @Override
    public int hashCode() {
        return Objects.hash(city, station);
    }

    @Override
    public int compareTo(BusCityStation key) {
        // Orders by city first and uses the station only to break ties between equal cities.
        return ComparisonChain.start()
                .compare(this.city, key.city)
                .compare(this.station, key.station)
                .result();
    }

    @Override
    public String toString() {
        // An undefined station shows just the city name; otherwise the station name follows in
        // parentheses.
        return station.isDefined() ? city.name + " (" + station.name + ")" : city.name;
    }
}
