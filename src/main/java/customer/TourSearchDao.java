/*
 * Reads and writes the tour_search table as TourSearch objects. select names every column,
 * including manager.name and curr.name read through references, and model turns one row of that
 * select into a TourSearch, so the two must stay in step. Saving goes through the customer-aware
 * store: a zero id inserts a new row tied to the customer, while any other id re-reads the stored
 * row and writes only the differing columns. The loaders return a customer's newest open search or
 * full history, and completeTourSearch closes a search.
 */
package customer;

import common.base.Currency;
import common.db.Conn;
import common.db.SqlSelect;

import core.model.User;

import customer.model.TourSearch;

import dao.Dao;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import util.sql.SqlUpdate;

public class TourSearchDao extends Dao<TourSearch> {

    @Override
    public SqlSelect select(Conn conn) {
        SqlSelect q = new SqlSelect("tour_search", conn);

        q.select("id");

        q.select("manager");
        // The manager's name is read through the manager reference, and model combines it with the
        // id into a User.
        q.select("manager.name");

        q.select("datetime");
        q.select("state");
        q.select("tour_start_from");
        q.select("tour_start_until");
        q.select("nights_min");
        q.select("nights_max");
        q.select("country");
        q.select("location");
        q.select("hotel");
        q.select("hotel_class");
        q.select("hotel_class_and_higher");
        q.select("meal_plan");
        q.select("adults");
        q.select("children");
        q.select("first_child_age");
        q.select("second_child_age");
        q.select("budget_max");

        q.select("curr");
        // The currency name is read the same way, and model passes it with the id to Currency.get.
        q.select("curr.name");

        q.select("requirements");

        return q;
    }

    @Override
    public TourSearch model(SqlSelect q, int index) throws SQLException {
        // Column names must match those chosen in select; the index argument is not used.
        User manager = new User(q.getInt("manager"), q.getString("manager.name"));

        return new TourSearch(
            q.getInt("id"),
            manager,
            q.getDatetime("datetime"),
            TourSearch.State.getById(q.getInt("state")),
            q.getDateOptional("tour_start_from"),
            q.getDateOptional("tour_start_until"),
            q.getInt("nights_min"),
            q.getInt("nights_max"),
            q.getString("country"),
            q.getString("location"),
            q.getString("hotel"),
            q.getString("hotel_class"),
            q.getBoolean("hotel_class_and_higher"),
            q.getString("meal_plan"),
            q.getInt("adults"),
            q.getInt("children"),
            q.getInt("first_child_age"),
            q.getInt("second_child_age"),
            q.getInt("budget_max"),
            Currency.get(q.getString("curr.name"), q.getInt("curr")),
            q.getString("requirements")
        );
    }

    @Override
    public int store(TourSearch tourSearch, Conn conn) throws SQLException {
        // This inherited overload has no customer id and returns 0 without writing; saving needs
        // the three-argument store.
        return 0;
    }

    public int store(TourSearch tourSearch, int customer, Conn conn) throws SQLException {
        // Id 0 marks an unsaved search. For example, a new search returns the id produced by
        // insert, while id 17 is updated and 17 is returned.
        if (tourSearch.id == 0)
            return insert(tourSearch, customer, conn);
        update(tourSearch, conn);
        return tourSearch.id;
    }

    private void update(TourSearch tourSearch, Conn conn) throws SQLException {
        // Re-reading gives the stored values to compare against and detects a row deleted in the
        // meantime.
        Optional<TourSearch> dbTourSearch = load(tourSearch.id, conn);

        if (dbTourSearch.isPresent()) {
            update(tourSearch, dbTourSearch.get(), conn);
        }
        else {
            // Raised as SQLException, so callers handle it like any other database failure.
            throw new SQLException("Row deleted since last read");
        }
    }

    private void update(TourSearch tourSearch, TourSearch dbTourSearch, Conn conn) throws SQLException {
        SqlUpdate u = new SqlUpdate("tour_search", conn);

        // Each setIfChanged receives both the new and the stored value, so only columns that
        // differ need to be written.
        u.setIfChanged("manager", tourSearch.manager, dbTourSearch.manager);
        u.setIfChanged("datetime", tourSearch.datetime, dbTourSearch.datetime);
        u.setIfChanged("state", tourSearch.state, dbTourSearch.state);
        u.setIfChanged("tour_start_from", tourSearch.tourStartFrom, dbTourSearch.tourStartFrom);
        u.setIfChanged("tour_start_until", tourSearch.tourStartUntil, dbTourSearch.tourStartUntil);
        u.setIfChanged("nights_min", tourSearch.nightsMin, dbTourSearch.nightsMin);
        u.setIfChanged("nights_max", tourSearch.nightsMax, dbTourSearch.nightsMax);
        u.setIfChanged("country", tourSearch.country, dbTourSearch.country);
        u.setIfChanged("location", tourSearch.location, dbTourSearch.location);
        u.setIfChanged("hotel", tourSearch.hotel, dbTourSearch.hotel);
        u.setIfChanged("hotel_class", tourSearch.hotelClass, dbTourSearch.hotelClass);
        u.setIfChanged("hotel_class_and_higher", tourSearch.hotelClassAndHigher, dbTourSearch.hotelClassAndHigher);
        u.setIfChanged("meal_plan", tourSearch.mealPlan, dbTourSearch.mealPlan);
        u.setIfChanged("adults", tourSearch.adults, dbTourSearch.adults);
        u.setIfChanged("children", tourSearch.children, dbTourSearch.children);
        u.setIfChanged("first_child_age", tourSearch.firstChildAge, dbTourSearch.firstChildAge);
        u.setIfChanged("second_child_age", tourSearch.secondChildAge, dbTourSearch.secondChildAge);
        u.setIfChanged("budget_max", tourSearch.budgetMax, dbTourSearch.budgetMax);
        u.setIfChanged("curr", tourSearch.curr, dbTourSearch.curr);
        u.setIfChanged("requirements", tourSearch.requirements, dbTourSearch.requirements);

        u.updateWithId(dbTourSearch.id);
    }

    private int insert(TourSearch o, int customerId, Conn conn) throws SQLException {
        SqlUpdate u = new SqlUpdate("tour_search", conn);

        // customer is written only here; update never changes which customer a search belongs to.
        u.setNew("customer", customerId);
        u.setNew("manager", o.manager);
        u.set("datetime", o.datetime);
        u.set("state", o.state);
        u.set("tour_start_from", o.tourStartFrom);
        u.set("tour_start_until", o.tourStartUntil);
        u.setNew("nights_min", o.nightsMin);
        u.setNew("nights_max", o.nightsMax);
        u.setNew("country", o.country);
        u.setNew("location", o.location);
        u.setNew("hotel", o.hotel);
        u.setNew("hotel_class", o.hotelClass);
        u.setNew("hotel_class_and_higher", o.hotelClassAndHigher);
        u.setNew("meal_plan", o.mealPlan);
        u.setNew("adults", o.adults);
        u.setNew("children", o.children);
        u.setNew("first_child_age", o.firstChildAge);
        u.setNew("second_child_age", o.secondChildAge);
        u.setNew("budget_max", o.budgetMax);
        u.setNew("curr", o.curr);
        u.setNew("requirements", o.requirements);

        // This value is what store returns as the id of a new search.
        return u.inserted();
    }

    public Optional<TourSearch> loadCurrent(int customerId, Conn conn) throws SQLException {
        // Customer id 0 has no rows, so no query is run.
        if (customerId == 0) {
            return Optional.empty();
        }

        SqlSelect q = select(conn);
        q.condition("customer", customerId);
        // Searches in NotFound, Cancelled or Completed are skipped. Highest id first, so with ids
        // 3 (Completed) and 5 (any other state), 5 is returned.
        q.notIds("state", Arrays.asList(TourSearch.State.NotFound, TourSearch.State.Cancelled, TourSearch.State.Completed));
        q.orderByDesc("id");

        return q.fetchFirst(row -> model(row, 0));
    }

    public List<TourSearch> loadAll(int customerId, Conn conn) throws SQLException {
        if (customerId == 0) {
            return Collections.emptyList();
        }

        SqlSelect q = select(conn);
        q.condition("customer", customerId);
        // Ascending id lists the searches in insertion order, oldest first.
        q.orderBy("id");

        return q.fetch(row -> model(row, 0));
    }

    public void completeTourSearch(int id, Conn conn) throws SQLException {
        SqlUpdate u = new SqlUpdate("tour_search", conn);
        // Only the state column is written.
        u.set("state", TourSearch.State.Completed);
        u.updateWithId(id);
    }

}
