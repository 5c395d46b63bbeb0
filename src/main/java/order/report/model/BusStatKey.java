/*
 * Identifies one group of bus passengers by route, schedule, operator and bus number. It is the
 * key under which BusStat adds up passenger counts, so keys with equal fields merge into one
 * count.
 */
package order.report.model;

import common.base.EqChain;
import common.date.OptDate;
import common.date.OptTime;

import java.util.Objects;

import order.model.BusOperator;

/**
 * A statistics key for order bus services.
 */

public class BusStatKey {

    public final BusCityStation originStation;
    public final OptDate departureDate;
    public final OptTime departureTime;
    public final BusCityStation destinationStation;
    public final OptDate arrivalDate;
    public final OptTime arrivalTime;
    public final BusOperator busOperator;
    public final String busNumber;

    public BusStatKey(BusCityStation originStation, OptDate departureDate, OptTime departureTime,
            BusCityStation destinationStation, OptDate arrivalDate, OptTime arrivalTime, BusOperator busOperator,
            String busNumber) {
        this.originStation = originStation;
        this.departureDate = departureDate;
        this.departureTime = departureTime;
        this.destinationStation = destinationStation;
        this.arrivalDate = arrivalDate;
        this.arrivalTime = arrivalTime;
        this.busOperator = busOperator;
        this.busNumber = busNumber;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BusStatKey)) {
            return false;
        }
        BusStatKey key = (BusStatKey) obj;
        // Stations compare through BusCityStation equality, that is by city and station ids. The
        // operator compares through eqId, and the dates, times and bus number through eq. Every
        // check must hold for two keys to be equal.
        return EqChain.start()
                .check(originStation.equals(key.originStation))
                .check(destinationStation.equals(key.destinationStation))

                .eq(departureDate, key.departureDate)
                .eq(departureTime, key.departureTime)

                .eq(arrivalDate, key.arrivalDate)
                .eq(arrivalTime, key.arrivalTime)

                .eqId(busOperator, key.busOperator)
                .eq(busNumber, key.busNumber)

                .result();
    }

    @Override
    public int hashCode() {
        // Hashes all eight fields with Objects.hash, which accepts null fields, always in the same
        // fixed order.
        return Objects.hash(originStation, destinationStation,
                departureDate, departureTime, arrivalDate, arrivalTime, busOperator, busNumber);
    }
}
