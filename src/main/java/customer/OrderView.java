/*
 * Turns an order summary into a short one-line text for customer cards. Camp orders get a start
 * date and the camp name. Other orders join, with commas, the start date and nights, the country,
 * air and train ticket markers, and distinct hotel names. Spaces inside names become non-breaking
 * spaces, so wrapping happens only between parts.
 */
package customer;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import common.base.util.StringUtils;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import order.model.OrderSummary;

public class OrderView {
    private final OrderSummary order;

    public OrderView(OrderSummary summary) {
        order = summary;
    }

    /**
     * Each part adds ", " only when text already precedes it. The first ticket marker is
     * capitalized when it opens the text.
     */
    public String digest() {
        if (order.camp.isPresent())
            return campDigest();
        StringBuilder builder = new StringBuilder();
        if (order.tourStart.isPresent()) {
            builder.append(order.tourStart.get().format(DateTimeFormatter.ofPattern("dd.MM")));
            // Nights appear only with a start date and only when positive, e.g. "<dd.MM>, 7
            // <nights abbreviation>".
            if (order.nights() > 0) {
                builder.append(", ");
                builder.append(order.nights());
                builder.append(" ");
                builder.append(Dict.$("nightsAbbr"));
            }
        }
        if (!order.country.isEmpty()) {
            if (builder.length() > 0)
                builder.append(", ");
            builder.append(nobr(order.country));
        }
        if (order.flights.size() > 0) {
            if (builder.length() == 0)
                builder.append(StringUtils.capitalize(Dict.$("airTicketAbbr")));
            else {
                builder.append(", ");
                builder.append(Dict.$("airTicketAbbr"));
            }
            // Routes are written out only for ticket-only orders. A listed flight route also has
            // the literal city name "Москва" shortened to "М".
            if (ticketsOnly()) {
                builder.append(" ");
                builder.append(joinFlights(order.flights).replace("Москва", "М"));
            }
        }
        if (order.trains.size() > 0) {
            if (builder.length() == 0)
                builder.append(StringUtils.capitalize(Dict.$("trainTicketsAbbr")));
            else {
                builder.append(", ");
                builder.append(Dict.$("trainTicketsAbbr"));
            }
            if (ticketsOnly()) {
                builder.append(" ");
                builder.append(Joiner.on(", ").join(order.trains.stream()
                        .map(train -> train.route)
                        .map(this::nobr)
                        .collect(Collectors.toList())));
            }
        }
        // Hotel labels read "location, hotel" when a location is known. Duplicates and empty
        // labels are dropped, and the separator is added only if a label remains.
        if (order.hotels.size() > 0) {
            List<String> hotels = order.hotels.stream().map(hotel -> {
                if (hotel.location.isPresent())
                    return String.format("%s, %s", nobr(hotel.location.get()), nobr(hotel.hotel));
                return nobr(hotel.hotel);
            }).distinct().filter(name -> !name.isEmpty()).collect(Collectors.toList());
            if (builder.length() > 0 && hotels.size() > 0)
                builder.append(", ");
            builder.append(Joiner.on(", ").join(hotels));
        }
        return builder.toString();
    }

    /**
     * With no start date, the result is just the camp name.
     */
    private String campDigest() {
        StringBuilder builder = new StringBuilder();
        if (order.tourStart.isPresent()) {
            builder.append(order.tourStart.get().format(DateTimeFormatter.ofPattern("dd.MM")));
            builder.append(", ");
        }
        if (order.camp.isPresent())
            builder.append(order.camp.get());
        return builder.toString();
    }

    /**
     * Replaces every space with U+00A0, so a name is not split across lines when wrapped.
     */
    private String nobr(String s) {
        return s.replace(" ", "\u00A0");
    }

    /**
     * True when the order has no hotels and is marked as an excursion tour.
     */
    private boolean ticketsOnly() {
        return order.hotels.isEmpty() && order.excursionTour.isPresent();
    }

    /**
     * Merges several flight routes into one chain. A leading segment equal to the previous route's
     * last city is dropped. For example, "A - B" and "B - C" give "A-B-C", while "A-B" and "D-E"
     * give "A-B-D-E".
     */
    private String joinFlights(List<OrderSummary.Flight> flights) {
        if (flights.size() == 1)
            return flights.get(0).route;
        else if (flights.size() > 1) {
            List<String> route = Lists.newArrayList();
            for (OrderSummary.Flight flight : flights) {
                String flightRoute = flight.route;
                // A route containing " - " is split on that; otherwise it is split on the bare
                // hyphen. Parts are trimmed either way.
                Splitter splitter = Splitter.on(flightRoute.contains(" - ") ? " - " : "-").trimResults();
                List<String> segments = splitter.splitToList(flightRoute);
                for (int i = 0; i < segments.size(); i++) {
                    if (route.isEmpty() || i != 0 || !route.get(route.size() - 1).equals(segments.get(0)))
                        route.add(nobr(segments.get(i)));
                }
            }
            return Joiner.on("-").join(route);
        }

        // An empty flight list gives an empty string.
        return "";
    }
}
