/*
 * Finds active traveler orders departing soon and attaches their hotel names. The constructor
 * fixes a departure window starting tomorrow, stretched past any holiday or weekend that encloses
 * tomorrow; isUpcoming tests dates against that stored window, while load recomputes the window at
 * call time. load first fetches the orders, then reads hotel service names for those order ids in
 * one query and attaches them per order, using an empty string when an order has no hotel.
 */
package order;

import agent.Agent;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import common.base.StreamUtils;
import common.base.util.StringUtils;
import common.date.LocalDateInterval;
import common.date.PublicHolidays;
import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import order.model.UpcomingTour;
import order.service.OrderServiceType;
import order.tourist.TouristUtils;

public class UpcomingTours {

    /**
     * Computed once in the constructor and read only by isUpcoming.
     */
    private final LocalDateInterval upcomingOrdersInterval;
    private final int span;

    public UpcomingTours(int span) {
        this.span = span;
        this.upcomingOrdersInterval = getDepartingInterval();
    }

    public int span() {
        return span;
    }

    public List<UpcomingTour> load(int manager, Conn conn) throws SQLException {
        // The window is rebuilt from the current date here, so after midnight a long-lived
        // instance may query a different range than isUpcoming checks.
        List<UpcomingTour> orders = loadOrders(manager, getDepartingInterval(), conn);
        Map<Integer, String> hotelsMap = loadHotels(StreamUtils.map(orders, o -> o.orderId), conn);
        // Orders with no hotel rows get an empty string rather than null.
        return StreamUtils.map(orders, o -> o.with(hotelsMap.getOrDefault(o.orderId, "")));
    }

    public boolean isUpcoming(LocalDate doneDate) {
        return upcomingOrdersInterval.contains(doneDate);
    }

    private LocalDateInterval getDepartingInterval() {
        LocalDate start = LocalDate.now().plusDays(1);
        // Without an enclosing holiday, span 3 and tomorrow the 10th give the 10th to the 12th. If
        // tomorrow falls in a holiday or weekend ending the 12th, per the agent's country
        // calendar, the end becomes the 15th.
        LocalDate end = PublicHolidays.getEnclosingHolidayOrWeekend(start, Agent.country().code)
                .map(i -> i.end.plusDays(span))
                .orElse(start.plusDays(span - 1));
        return new LocalDateInterval(start, end);
    }

    private List<UpcomingTour> loadOrders(int manager, LocalDateInterval dateInterval, Conn conn) throws SQLException {
        SqlSelect q = new SqlSelect("traveler_order", conn);
        q.select("id");
        q.select("number");
        q.select("departure_city.name");
        q.select("countries");
        q.select("customer.name");
        q.select("customer.phone");
        q.select("corporate_customer.name");
        q.select("corporate_customer.phone");
        q.select("from_date");
        q.select("until_date");
        q.select("view_order_ntourists.ntourists").as("tourist_count");
        q.select("adults");
        q.select("children");
        q.select("suppliers");

        // Manager 0 means no manager filter, so orders of all managers are loaded.
        if (manager != 0)
            q.condition("manager", manager);
        // Only the departure date is bounded by the window; the return date is not checked.
        q.condition("from_date", dateInterval.start, dateInterval.end);
        q.condition("state", TravelerOrderState.activeStates());
        // Sorting by dates and then id gives a stable order for orders with equal dates.
        q.orderBy("from_date");
        q.orderBy("until_date");
        q.orderBy("id");

        // The order number falls back to the id text, and customer name and phone fall back to the
        // corporate customer's. The hotel slot is left empty here and filled by load.
        return q.fetch(k -> new UpcomingTour(
                k.getInt("id"),
                StringUtils.firstNonEmpty(k.getString("number"), String.valueOf(k.getInt("id"))),
                k.getString("departure_city.name"),
                StringUtils.firstNonEmpty(k.getString("customer.name"), k.getString("corporate_customer.name")),
                StringUtils.firstNonEmpty(k.getString("customer.phone"), k.getString("corporate_customer.phone")),
                TouristUtils.getNumTourists(q.getInt("adults"), q.getInt("children"), q.getInt("tourist_count")),
                k.getOptDate("from_date"), k.getOptDate("until_date"),
                k.getString("countries"), "", k.getString("suppliers")
        ));
    }

    /**
     * Several hotels of one order are joined with ", " in the order the query returns them, so
     * rows A then B for order 7 give "A, B".
     */
    private Map<Integer, String> loadHotels(List<Integer> orderIds, Conn conn) throws SQLException {
        Map<Integer, String> result = Maps.newHashMap();
        SqlSelect q = new SqlSelect("traveler_order_package_services", conn);
        q.select("service.traveler_order");
        q.select("name");
        q.condition("type", OrderServiceType.Hotel);
        q.condition("service.traveler_order", orderIds);
        while (q.next()) {
            int orderId = q.getInt("service.traveler_order");
            String hotel = q.getString("name");
            if (result.containsKey(orderId)) {
                String previous = result.get(orderId);
                result.put(orderId, Joiner.on(", ").join(previous, hotel));
            } else
                result.put(orderId, hotel);
        }
        return result;
    }
}
