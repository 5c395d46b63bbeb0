/*
 * An immutable tour search request held by a manager: start dates, nights, destinations, hotel
 * wishes, party size, budget, free-text requirements and a progress state. Destinations are stored
 * as comma-separated text and split on demand by countries() and locations(). equalsTo compares
 * every field except the id.
 */
package customer.model;

import com.google.common.base.Splitter;

import common.base.Currency;
import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;
import common.base.date.Datetime;
import common.base.util.EnumUtils;
import common.date.Date;

import core.model.User;

import customer.Dict;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class TourSearch implements Equivalence<TourSearch> {

    /**
     * Progress states with persisted ids 0 to 6 and labels from the dictionary; toString shows the
     * label.
     */
    public enum State implements HasId {
        New(0), Found(1), NotFound(2), Conveyed(3), Agreed(4), Completed(5), Cancelled(6);

        public final int id;
        public final String label;
        
        State(int id) {
            this.id = id;
            label = EnumUtils.getLabel(this, Dict.get());
        }
        
        /**
         * An unknown id falls back to New.
         */
        public static State getById(int id) {
            return EnumUtils.getById(id, values(), New);
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return label;
        }
    }
    
    public final int id;
    public final User manager;
    public final Datetime datetime;
    public final State state;
    public final Optional<Date> tourStartFrom;
    public final Optional<Date> tourStartUntil;
    public final int nightsMin;
    public final int nightsMax;
    public final String country;
    public final String location;
    public final String hotel;
    public final String hotelClass;
    public final boolean hotelClassAndHigher;
    public final String mealPlan;
    public final int adults;
    public final int children;
    public final int firstChildAge;
    public final int secondChildAge;
    public final int budgetMax;
    public final Currency curr;
    public final String requirements;

    /**
     * Splits on commas and trims spaces around each part; empty parts are kept.
     */
    private static final Splitter COMMA_SPLITTER = Splitter.on(",").trimResults();

    public TourSearch(int id, User manager, Datetime datetime, State state, Optional<Date> tourStartFrom,
                      Optional<Date> tourStartUntil, int nightsMin, int nightsMax, String country, String location,
                      String hotel, String hotelClass, boolean hotelClassAndHigher, String mealPlan, int adults,
                      int children, int firstChildAge, int secondChildAge, int budgetMax, Currency curr,
                      String requirements) {
        this.id = id;
        this.manager = manager;
        this.datetime = datetime;
        this.state = state;
        this.tourStartFrom = tourStartFrom;
        this.tourStartUntil = tourStartUntil;
        this.nightsMin = nightsMin;
        this.nightsMax = nightsMax;
        this.country = country;
        this.location = location;
        this.hotel = hotel;
        this.hotelClass = hotelClass;
        this.hotelClassAndHigher = hotelClassAndHigher;
        this.mealPlan = mealPlan;
        this.adults = adults;
        this.children = children;
        this.firstChildAge = firstChildAge;
        this.secondChildAge = secondChildAge;
        this.budgetMax = budgetMax;
        this.curr = curr;
        this.requirements = requirements;
    }

    /**
     * The id is left out, so two searches with different ids but identical content are equal. The
     * manager and state are compared by id, the optional dates through eqDate, and the other
     * fields through eq.
     */
    @Override
    public boolean equalsTo(TourSearch other) {
        return
                EqChain
                    .start()
                    .eqId(manager, other.manager)
                    .eq(datetime, other.datetime)
                    .eqId(state, other.state)
                    .eqDate(tourStartFrom, other.tourStartFrom)
                    .eqDate(tourStartUntil, other.tourStartUntil)
                    .eq(nightsMin, other.nightsMin)
                    .eq(nightsMax, other.nightsMax)
                    .eq(country, other.country)
                    .eq(location, other.location)
                    .eq(hotel, other.hotel)
                    .eq(hotelClass, other.hotelClass)
                    .eq(hotelClassAndHigher, other.hotelClassAndHigher)
                    .eq(mealPlan, other.mealPlan)
                    .eq(adults, other.adults)
                    .eq(children, other.children)
                    .eq(firstChildAge, other.firstChildAge)
                    .eq(secondChildAge, other.secondChildAge)
                    .eq(budgetMax, other.budgetMax)
                    .eq(curr, other.curr)
                    .eq(requirements, other.requirements)
                    .result();
    }

    /**
     * An empty field gives an empty list, because splitting an empty string would produce one
     * empty element. Example: "Spain, Italy" gives Spain and Italy, while "Spain,,Italy" keeps an
     * empty element in the middle.
     */
    public List<String> countries() {
        if (country.isEmpty()) return Collections.emptyList();
        return COMMA_SPLITTER.splitToList(country);
    }

    /**
     * Splits location the same way countries() splits country.
     */
    public List<String> locations() {
        if (location.isEmpty()) return Collections.emptyList();
        return COMMA_SPLITTER.splitToList(location);
    }
}
