/*
 * Read-only snapshot of a traveler order, holding its state, payment progress, tour dates, country
 * and nested hotel, flight, train and visa details. Derived answers such as the departure flight,
 * departure time, nights and customer state are computed from these fields on each call, not
 * stored. equalsTo compares the displayed content, and each nested class supplies its own equalsTo
 * for that comparison. customerStage and customerState pass this summary to CustomerStateCalc with
 * 0 and today's date.
 */
package order.model;

import com.google.common.collect.ComparisonChain;

import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;
import common.base.date.DateUtils;

import customer.CustomerStateCalc;
import customer.CustomerStates;
import customer.Dict;
import customer.model.BaseCustomer;
import customer.model.CustomerIntrinsicState;
import customer.model.CustomerStage;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;

import order.TravelerOrderState;
import order.pack.VisaState;

public class OrderSummary implements Equivalence<OrderSummary>, HasId {

    public final int id;
    public final String number;
    public final Optional<LocalDate> date;
    public final long ctime;
    public final TravelerOrderState state;
    public final int touristCount;
    public final int paidPercent;
    public final Optional<LocalDate> paymentDate;
    public final Optional<LocalDate> tourStart;
    public final Optional<LocalDate> tourEnd;
    public final String country;
    public final List<Hotel> hotels;
    public final List<Flight> flights;
    public final List<Train> trains;
    /**
     * Empty when the order has no visa; withVisa reports exactly this.
     */
    public final Optional<Visa> visa;
    public final Optional<String> excursionTour;
    public final Optional<String> camp;
    public final String paidString;

    @Override
    public int getId() {
        return id;
    }

    public boolean hasCurrentTask() {
        return state == TravelerOrderState.DocumentsReady;
    }

    public boolean withFlight() { return flights.size() > 0; }

    /**
     * Considers flights dated on the tour start day that have a non-empty time. It takes the first
     * of these in list order and parses its time. The result is empty when there is no tour start
     * or no such flight, or when parseTime yields nothing. Unlike departure, it does not sort by
     * time, so with two same-day flights it can return the time of a different flight.
     */
    public Optional<LocalTime> departureTime() { return
            tourStart.<Optional<LocalTime>> map(start ->
                    flights.stream()
                            .filter(f -> f.date.isPresent() && f.date.get().isEqual(tourStart.get()) && !f.time.isEmpty())
                            .findFirst()
                            .flatMap(f -> DateUtils.parseTime(f.time)))
            .orElse(Optional.empty());
    }

    public boolean withVisa() {
        return visa.isPresent();
    }

    public boolean isFullyPaid() {
        // Any value from 99 up counts, so an order 99 percent paid is already fully paid.
        return paidPercent >= 99;
    }

    public CustomerStage customerStage() {
        return CustomerStateCalc.getCustomerState(this, 0, LocalDate.now()).stage();
    }

    public String number() {
        // Orders without a number show their id instead; for example, id 1534 with an empty number
        // gives "1534".
        return number.isEmpty() ? String.valueOf(id) : number;
    }

    /**
     * False when tour start is missing; otherwise requires an exact day match.
     */
    public boolean tourStartsOn(LocalDate date) {
        return tourStart.isPresent() && tourStart.get().isEqual(date);
    }

    /**
     * Hotel stay; equalsTo compares location and hotel name and ignores id.
     */
    public static class Hotel implements Equivalence<Hotel>, HasId {

        public final int id;
        public final Optional<String> location;
        public final String hotel;

        public Hotel(int id, Optional<String> location, String hotel) {
            this.id = id;
            this.location = location;
            this.hotel = hotel;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public boolean equalsTo(Hotel o) {
            return EqChain.start()
                    .eqOptStr(location, o.location)
                    .eq(hotel, o.hotel)
                    .result();
        }

    }

    /**
     * Flight leg with an optional date and a time kept as raw text; equalsTo compares every field
     * except id.
     */
    public static class Flight implements Equivalence<Flight>, HasId {

        public final int id;
        public final String flightNumber;
        public final String route;
        public final String airline;
        public final Optional<LocalDate> date;
        public final String time;
        public final String airport;
        public final String terminal;

        public Flight(int id, Optional<LocalDate> date, String time, String flightNumber, String route, String airline,
                String airport, String terminal) {
            this.id = id;
            this.flightNumber = flightNumber;
            this.route = route;
            this.airline = airline;
            this.airport = airport;
            this.terminal = terminal;
            this.date = date;
            this.time = time;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public boolean equalsTo(Flight o) {
            return EqChain.start()
                    .eq(route,        o.route)
                    .eq(flightNumber, o.flightNumber)
                    .eq(airline,      o.airline)
                    .eq(airport,      o.airport)
                    .eq(terminal,     o.terminal)
                    .eqLocalDate(date, o.date)
                    .eq(time,         o.time)
                    .result();
        }

    }

    /**
     * Train leg, compared by route only.
     */
    public static class Train implements Equivalence<Train>, HasId {

        public final int id;
        public final String route;

        public Train(int id, String route) {
            this.id = id;
            this.route = route;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public boolean equalsTo(Train o) {
            return route.equals(o.route);
        }

    }

    /**
     * Visa status with an optional due date for document delivery.
     */
    public static class Visa implements Equivalence<Visa>, Comparable<Visa> {

        public final VisaState state;
        public final Optional<LocalDate> deliveryDueDate;

        public Visa(VisaState state, Optional<LocalDate> deliveryDueDate) {
            this.state = state;
            this.deliveryDueDate = deliveryDueDate;
        }

        @Override
        public boolean equalsTo(Visa o) {
            return EqChain.start()
                    .eqId(        state,           o.state)
                    .eqLocalDate( deliveryDueDate, o.deliveryDueDate)
                    .result();
        }

        @Override
        public int compareTo(Visa o) {
            LocalDate min = LocalDate.of(2100, 1, 1);
            return ComparisonChain.start()
                    .compareTrueFirst(deliveryDueDate.isPresent(), o.deliveryDueDate.isPresent())
                    .compare(deliveryDueDate.orElse(min), o.deliveryDueDate.orElse(min))
                    .compare(state.ordinal(), o.state.ordinal())
                    .result();
        }

    }

    public OrderSummary(int id, String number, Optional<LocalDate> date, long ctime, TravelerOrderState state,
            int paidPercent, String paidString, Optional<LocalDate> paymentDate, Optional<LocalDate> tourStart,
            Optional<LocalDate> tourEnd, String country, int touristCount, List<Hotel> hotels, List<Flight> flights,
            List<Train> trains, Optional<Visa> visa, Optional<String> excursionTour, Optional<String> camp) {
        this.id = id;
        this.number = number;
        this.date = date;
        this.ctime = ctime;
        this.state = state;
        this.paymentDate = paymentDate;
        this.paidPercent = paidPercent;
        this.paidString = paidString;
        this.tourStart = tourStart;
        this.tourEnd = tourEnd;
        this.country = country;
        this.touristCount = touristCount;
        this.hotels = hotels;
        this.flights = flights;
        this.trains = trains;
        this.visa = visa;
        this.excursionTour = excursionTour;
        this.camp = camp;
    }

    /**
     * Compares state by id, plus number, payment, tour dates, country, the three lists, visa and
     * the optional strings. It leaves out id, date, ctime and touristCount, so two summaries that
     * differ only in those are equivalent.
     */
    @Override
    public boolean equalsTo(OrderSummary o) {
        return EqChain.start()
                .eqId( state, o.state)
                .eq( number, o.number)
                .eq( paidPercent, o.paidPercent)
                .eq( paidString, o.paidString)
                .eqLocalDate( paymentDate, o.paymentDate)
                .eqLocalDate( tourStart, o.tourStart)
                .eqLocalDate( tourEnd, o.tourEnd)
                .eq( country, o.country)
                .check(equal( hotels, o.hotels))
                .check(equal( flights, o.flights))
                .check(equal( trains, o.trains))
                .eq( visa, o.visa)
                .eqOptStr( excursionTour, o.excursionTour)
                .eqOptStr( camp, o.camp)
                .result();
        }

    public int nights() {
        // Whole days from tour start to tour end: a start on the 3rd and an end on the 10th gives
        // 7. Returns 0 when either date is missing.
        return tourStart.isPresent() && tourEnd.isPresent()
                ? (int) tourStart.get().until(tourEnd.get(), ChronoUnit.DAYS)
                : 0;
    }

    /**
     * When the computed state is departing today or tomorrow but the order has no flights, a
     * tour-start phrase replaces the departure wording. Otherwise the state's name is used in the
     * form that matches the customer's sex.
     */
    public String customerState(BaseCustomer customer) {
        CustomerIntrinsicState s = CustomerStateCalc.getCustomerState(this, 0, LocalDate.now());

        if ((s == CustomerIntrinsicState.DepartsToday || s == CustomerIntrinsicState.DepartsTomorrow)
                && flights.isEmpty())
            return s == CustomerIntrinsicState.DepartsToday
                    ? Dict.$("CustomerIntrinsicState.tourStartsToday")
                    : Dict.$("CustomerIntrinsicState.tourStartsTomorrow");
        else
            return CustomerStates.get(s).name(customer.sex);
    }

    public String paid() {
        return paidString;
    }

    public Optional<Flight> departure() {
        // Empty without flights or without a tour start. Otherwise it keeps the flights on the
        // tour start day that have a time, sorts them by time text and takes the first, so "07:30"
        // comes before "14:05". Times are compared as text, so this order matches clock order only
        // when all times share one zero-padded format.
        return flights.isEmpty() || !tourStart.isPresent()
                ? Optional.empty()
                : flights.stream()
                        .filter(fl -> fl.date.isPresent() && fl.date.get().isEqual(tourStart.get()) && !fl.time.isEmpty())
                        .sorted((f1, f2) -> f1.time.compareTo(f2.time))
                        .findFirst();
    }

}//-------------------------------------------------------------------------------------------------
