/*
 * Accumulates passenger counts per distinct statistics key and turns them into per-parameter value
 * lists for a report, each headed by an all-values entry holding the total. add fills the map and
 * setFilters installs the current selections. Each list method then sums counts by one key
 * attribute while honouring the selections on the other attributes through BusParamFilters. The
 * lists are recomputed on every call.
 */
package order.report.model;

import base.model.Country;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.date.OptDate;
import common.date.OptTime;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import order.model.BusOperator;
import order.report.BusReportForm;

public class BusStat {

    /**
     * Names the parameter whose list is being computed, letting the filters ignore or loosen that
     * parameter's own selection.
     */
    public enum Filter {
        OriginCountry, OriginStation, DestinationCountry, DestinationStation,
        DepartureDate, DepartureTime, ArrivalDate, ArrivalTime, BusOperator, BusNumber
    };

    private final Map<BusStatKey, Integer> map;
    /**
     * Starts with no selections, so before setFilters is called every key is accepted and the
     * lists show unfiltered totals.
     */
    private BusParamFilters filters = new BusParamFilters(
            Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
            Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
            Optional.empty(), Optional.empty());

    public BusStat() {
        map = Maps.newHashMap();
    }

    /**
     * Repeated keys add up: adding 3 and then 2 for the same key stores 5.
     */
    public void add(BusStatKey key, int passengerCount) {
        map.compute(key, (k, old) -> old == null ? passengerCount : old+passengerCount);
    }

    public List<Param<Country>> originCountries() {
        return calcParamStat(key -> key.originStation.city.country, BusReportForm.ALL_COUNTRIES, Filter.OriginCountry);
    }

    public List<Param<Country>> destinationCountries() {
        return calcParamStat(key -> key.destinationStation.city.country, BusReportForm.ALL_COUNTRIES, Filter.DestinationCountry);
    }

    public List<Param<BusCityStation>> originStations() {
        return calcParamStat(key -> key.originStation, BusReportForm.ALL_STATIONS, Filter.OriginStation);
    }

    public List<Param<BusCityStation>> destinationStations() {
        return calcParamStat(key -> key.destinationStation, BusReportForm.ALL_STATIONS, Filter.DestinationStation);
    }

    public List<Param<OptDate>> departureDates() {
        return calcParamStat(key -> key.departureDate, BusReportForm.ALL_DATES, Filter.DepartureDate);
    }

    public List<Param<OptTime>> departureTimes() {
        return calcParamStat(key -> key.departureTime, BusReportForm.ALL_TIMES, Filter.DepartureTime);
    }

    public List<Param<OptDate>> arrivalDates() {
        return calcParamStat(key -> key.arrivalDate, BusReportForm.ALL_DATES, Filter.ArrivalDate);
    }

    public List<Param<OptTime>> arrivalTimes() {
        return calcParamStat(key -> key.arrivalTime, BusReportForm.ALL_TIMES, Filter.ArrivalTime);
    }

    public List<Param<BusOperator>> busOperators() {
        return calcParamStat(key -> key.busOperator, BusReportForm.ALL_OPERATORS, Filter.BusOperator);
    }

    public List<Param<String>> busNumbers() {
        // Bus numbers have no shared constant, so the literal ALL heads their list.
        return calcParamStat(key -> key.busNumber, "ALL", Filter.BusNumber);
    }

    /**
     * Groups the counts by the value keyFunction extracts and sorts the values. It then prepends
     * allValue with the sum of the group counts.
     */
    private <P extends Comparable<P>> List<Param<P>> calcParamStat(
            Function<BusStatKey, P> keyFunction, P allValue, Filter filter) {
        Map<P, Integer> sums = Maps.newHashMap();
        BinaryOperator<Map<P, Integer>> merger = (a, b) -> {
            a.putAll(b);
            return a;
        };
        // Keys rejected here vanish from the list. For the two country lists, every key passes
        // this step and the selection is applied only when counting below, so countries without
        // matching keys still appear with count 0. The reduce mutates and returns the single sums
        // map.
        Map<P, Integer> merged = map.keySet().stream()
                .filter(key -> filter(key, filter))
                .reduce(sums,
                        (Map<P, Integer> result, BusStatKey key) -> {
                            P paramValue = keyFunction.apply(key);
                            result.put(paramValue,
                                    result.getOrDefault(paramValue, 0) +
                                    (filters.accepts(key, filter) ? map.getOrDefault(key, 0) : 0));
                            return result;
                        }, merger);
        // Only the grouped values are sorted, by their natural order, so allValue is never among
        // them and stays first.
        List<Param<P>> stats = merged.keySet().stream()
                .sorted()
                .map(paramValue -> new Param<>(paramValue, merged.get(paramValue)))
                .collect(Collectors.toList());

        int total = stats.stream().reduce(
                0,
                (sum, e) -> sum + e.count,
                (a, b) -> a + b);
        List<Param<P>> result = Lists.newArrayListWithCapacity(stats.size()+1);
        result.add(new Param<>(allValue, total));
        result.addAll(stats);
        return result;
    }

    /**
     * Country lists keep every key at this stage; their selection is applied in the counting step.
     */
    private boolean filter(BusStatKey key, Filter filter) {
        if (filter == Filter.OriginCountry || filter == Filter.DestinationCountry) {
            return true;
        }
        return filters.accepts(key, filter);
    }

    /**
     * Takes effect on the next list call; counts already added are unchanged.
     */
    public void setFilters(BusParamFilters filters) {
        this.filters = filters;
    }

    /**
     * Pairs a parameter value with its passenger count. Equality, hashing and ordering use only
     * the value.
     */
    public static class Param<P extends Comparable<P>> implements Comparable<Param<P>> {

        public final P param;
        public final int count;

        public Param(P entity, int count) {
            this.param = entity;
            this.count = count;
        }

        @Override
        public int hashCode() {
            return param.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Param)) {
                return false;
            }
            Param that = (Param) obj;
            return this.param.equals(that.param);
        }

        @Override
        public int compareTo(Param<P> that) {
            return this.param.compareTo(that.param);
        }

        @Override
        public String toString() {
            // A zero count is left out, so such entries show as the bare value.
            return param.toString()+(count > 0 ? " "+count : "");
        }
    }
}
