/*
 * Holds the selections currently made in a bus report, each optional, and decides whether a
 * statistics key passes them while one parameter's list of values is being computed. The filter
 * argument names that parameter. That parameter's own selection is either ignored or loosened to
 * the country level, so its list still offers alternatives.
 */
package order.report.model;

import base.model.Country;

import common.date.OptDate;
import common.date.OptTime;

import java.util.Optional;

import order.model.BusOperator;
import order.report.model.BusStat.Filter;

public class BusParamFilters {

    public final Optional<Country> originCountry;
    public final Optional<BusCityStation> originStation;
    public final Optional<Country> destinationCountry;
    public final Optional<BusCityStation> destinationStation;
    public final Optional<OptDate> departureDate;
    public final Optional<OptTime> departureTime;
    public final Optional<OptDate> arrivalDate;
    public final Optional<OptTime> arrivalTime;
    public final Optional<BusOperator> busOperator;
    public final Optional<String> busNumber;

    public BusParamFilters(
            Optional<Country> originCountry,
            Optional<BusCityStation> originStation,
            Optional<Country> destinationCountry,
            Optional<BusCityStation> destinationStation,
            Optional<OptDate> departureDate,
            Optional<OptTime> departureTime,
            Optional<OptDate> arrivalDate,
            Optional<OptTime> arrivalTime,
            Optional<BusOperator> busOperator,
            Optional<String> busNumber) {
        this.originCountry = originCountry;
        this.originStation = originStation;
        this.destinationCountry = destinationCountry;
        this.destinationStation = destinationStation;
        this.departureDate = departureDate;
        this.departureTime = departureTime;
        this.arrivalDate = arrivalDate;
        this.arrivalTime = arrivalTime;
        this.busOperator = busOperator;
        this.busNumber = busNumber;
    }

    /**
     * Returns true when the key matches the present selections other than the one for the
     * parameter being listed. With all selections empty, every key is accepted.
     */
    public boolean accepts(BusStatKey key, Filter filter) {
        // The country lists check only the opposite side's country and return early, so station
        // and operator selections play no part. For example, listing origin countries with a
        // destination country set counts only keys arriving in that country.
        if (filter == Filter.OriginCountry) {
            return !destinationCountry.isPresent() || key.destinationStation.city.country.equals(destinationCountry.get());
        } else if (filter == Filter.DestinationCountry) {
            return !originCountry.isPresent() || key.originStation.city.country.equals(originCountry.get());
        }

        boolean accepts = true;
        if (accepts && originStation.isPresent()) {
            // While the origin-station list itself is built, a chosen station only restricts keys
            // to that station's country, so other stations of the same country keep their counts.
            if (filter == Filter.OriginStation) {
                accepts = key.originStation.city.country.equals(originStation.get().city.country);
            } else {
                accepts = key.originStation.equals(originStation.get());
            }
        } else if (accepts && originCountry.isPresent()) {
            accepts = key.originStation.city.country.equals(originCountry.get());
        }

        if (accepts && destinationStation.isPresent()) {
            if (filter == Filter.DestinationStation) {
                accepts = key.destinationStation.city.country.equals(destinationStation.get().city.country);
            } else {
                accepts = key.destinationStation.equals(destinationStation.get());
            }
        } else if (accepts && destinationCountry.isPresent()) {
            accepts = key.destinationStation.city.country.equals(destinationCountry.get());
        }

        // The operator selection is compared by id and is skipped while the operator list is
        // built.
        if (accepts && busOperator.isPresent() && filter != Filter.BusOperator) {
            accepts = key.busOperator.getId() == busOperator.get().getId();
        }
        //FIXME check date and time filters

        return accepts;
    }

    /**
     * Requires both a departure and an arrival station to be chosen.
     */
    public boolean canLoadPassengers() {
        return originStation.isPresent() && destinationStation.isPresent();
    }
}
