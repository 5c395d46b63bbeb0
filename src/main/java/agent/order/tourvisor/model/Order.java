/*
 * Holds one parsed booking request as public mutable fields that the parser writes one at a time.
 * Every field starts at a non-null default (an empty string, empty Optional, zero or fresh
 * object), so the parser and its callers test isEmpty instead of null. Client, Tour and Flight are
 * nested holders reached through order.client, order.tour and order.tour.flights; toString renders
 * the tree as indented text.
 */
package agent.order.tourvisor.model;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import tourism.tourml.model.WithId;

public class Order extends WithId {

    /**
     * Empty until the heading line is read; parse returns no order while it stays empty.
     */
    public String number = "";
    public Client client = new Client();
    /**
     * Filled in the order the tourist entries appear in the text.
     */
    public List<Tourist> tourists = Lists.newArrayList();
    public Optional<LocalDate> tourStart = Optional.empty();
    /**
     * Stays 0 when no nights count is found.
     */
    public int nights = 0;
    public Tour tour = new Tour();
    /**
     * Parsed from the digits before the currency marker; 0 when the marker is absent.
     */
    public int cost = 0;
    public String additionalRequests = "";
    public String lanbevioBookingUrl = "";

    public Order() {
        super(0);
    }

    @Override
    public String toString() {
        return "Order {" +
                "\n  number='" + number + '\'' +
                "\n  client=" + client +
                "\n  tourists=" + tourists +
                "\n  tourStart=" + tourStart +
                "\n  nights=" + nights +
                "\n  tour=" + tour +
                "\n  cost=" + cost +
                "\n  additionalRequests='" + additionalRequests + '\'' +
                "\n  tourists= " + Joiner.on("\n").join(tourists) +
                "\n" + '}';
    }

    /**
     * The parser may fill name from the phone when no name line is present.
     */
    public static class Client {

        public String name = "";
        public String phone = "";
        public String email = "";

        @Override
        public String toString() {
            return "Client {" +
                    "\n    name='" + name + '\'' +
                    "\n    phone='" + phone + '\'' +
                    "\n    email='" + email + '\'' +
                    "  }";
        }
    }

    public static class Tour {

        public String name = "";
        public String lanbevio = "";
        public String departureCity = "";
        public String country = "";
        public String resort = "";
        public String hotel = "";
        /**
         * Replaced by a new MealPlan when the meal field is read.
         */
        public MealPlan mealPlan = new MealPlan();
        public String room = "";
        public String accommodation = "";
        public List<Flight> flights = Lists.newArrayList();

        @Override
        public String toString() {
            return " Tour {" +
                    "\n    name='" + name + '\'' +
                    "\n    lanbevio=" + lanbevio +
                    "\n    departureCity='" + departureCity + '\'' +
                    "\n    country=" + country +
                    "\n    resort=" + resort +
                    "\n    hotel=" + hotel +
                    "\n    mealPlan=" + mealPlan +
                    "\n    room='" + room + '\'' +
                    "\n    accommodation='" + accommodation + '\'' +
                    "\n  }";
        }
    }

    /**
     * Fixed flight leg; the constructor takes the airline last, after the times, which is where
     * the parser passes its carrier.
     */
    public static class Flight {

        public final String number;
        public final String origin;
        public final String dest;
        public final String airline;
        /**
         * Times are HH:mm strings as captured by the parser, without seconds.
         */
        public final String departure;
        public final String arrival;

        public Flight(String number, String origin, String dest, String departure, String arrival, String airline) {
            this.number = number;
            this.origin = origin;
            this.dest = dest;
            this.departure = departure;
            this.arrival = arrival;
            this.airline = airline;
        }
    }
}
