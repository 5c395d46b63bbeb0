/*
 * Plain data for one parsed booking: number and date, customer, lists of tourists, flights,
 * hotels, insurances, transfers and other services, the lanbevio entry and the cost. Every field
 * is public and final, set once in a constructor, and the lists are stored as passed in. Only
 * Flight transforms its input, splitting a leading "Москва " from the origin and destination into
 * city and airport.
 */
package agent.order.dtours;

import common.base.Money;
import common.date.OptDate;
import common.date.OptTime;

import java.util.List;

public class Order
{
    /**
     * Built from one tourist row; validTill comes from an optional group that is empty when the
     * sheet omits it.
     */
    public static class Tourist
    {
        // parsed
        public final String name;
        public final OptDate dob;
        public final String nationality;
        public final String passport;
        public final OptDate issuedOn;
        public final OptDate validTill;

        public Tourist(String name, OptDate dob, String nationality, String passport, OptDate issuedOn, OptDate validTill)
        {
            this.name = name;
            this.dob = dob;
            this.nationality = nationality;
            this.passport = passport;
            this.issuedOn = issuedOn;
            this.validTill = validTill;
        }
    }

    /**
     * origin and destination hold the city, and the airport fields hold the rest only for text
     * starting with "Москва ".
     */
    public static class Flight
    {
        public final String number;
        public final OptDate date;
        public final String origin;
        public final String destination;
        public final String originAirport;
        public final String destinationAirport;
        public final OptTime departureAt;
        public final OptTime arrivalAt;
        public final String airline;
        public final String flightClass;

        public Flight(String number, OptDate date, String origin, String destination, OptTime departureAt,
                OptTime arrivalAt, String airline, String flightClass)
        {
            this.number = number;
            this.date = date;
            // "Москва ВНК" gives origin "Москва" and originAirport "ВНК", while "Пхукет XUN" stays
            // whole as the city with an empty airport.
            this.origin = extractCity(origin);
            this.destination = extractCity(destination);
            this.originAirport = extractAirport(origin);
            this.destinationAirport = extractAirport(destination);
            this.departureAt = departureAt;
            this.arrivalAt = arrivalAt;
            this.airline = airline;
            this.flightClass = flightClass;
        }

        /**
         * Only the prefix with its trailing space is recognized; a bare "Москва" is returned
         * unchanged.
         */
        private String extractCity(String str)
        {
            if (str.startsWith("Москва "))
                return "Москва";
            else
                return str;
        }

        /**
         * Returns empty for any other text, so both airport fields are empty outside that prefix.
         */
        private String extractAirport(String str)
        {
            if (str.startsWith("Москва "))
                return str.substring("Москва ".length());
            else
                return "";
        }
    }

    /**
     * The constructor's stayDays becomes nights; the parser passes 0 when the count could not be
     * read as an int.
     */
    public static class Hotel
    {
        // parsed
        public final String name;
        public final String city;
        public final String country;
        public final OptDate date;
        public final int nights;
        public final String roomType;
        public final String accommodation;
        public final String mealPlan;

        public Hotel(String name, String city, String country, OptDate date, int stayDays, String roomType,
                String accommodation, String mealPlan)
        {
            this.name = name;
            this.city = city;
            this.country = country;
            this.date = date;
            this.nights = stayDays;
            this.roomType = roomType;
            this.accommodation = accommodation;
            this.mealPlan = mealPlan;
        }
    }

    public static class Service
    {
        public final String description;

        public Service(String description)
        {
            this.description = description;
        }
    }

    /**
     * Insurance and Transfer add nothing to Service; the subtype only sorts them into their own
     * lists.
     */
    public static class Insurance extends Service
    {
        public Insurance(String description)
        {
            super(description);
        }
    }

    public static class Transfer extends Service
    {
        public Transfer(String description)
        {
            super(description);
        }
    }

    public static class Lanbevio
    {
        public final String name;
        /**
         * Holds the whole matched register field, its РТ. prefix included.
         */
        public final String regNumber;
        public final String address;

        public Lanbevio(String name, String regNumber, String address)
        {
            this.name = name;
            this.regNumber = regNumber;
            this.address = address;
        }
    }

    public static class Customer
    {
        public final String name;
        public final String address;
        /**
         * Only the digits after the phone label; email is the bare address or empty.
         */
        public final String phone;
        public final String email;

        public Customer(String name, String address, String phone, String email)
        {
            this.name = name;
            this.address = address;
            this.phone = phone;
            this.email = email;
        }
    }

    /**
     * number is the digit run after the contract label on the heading line.
     */
    public final String number;
    public final OptDate date;

    public final Customer customer;
    public final List<Tourist> tourists;
    public final List<Flight> flights;
    public final List<Hotel> hotels;
    public final List<Insurance> insurances;
    public final List<Transfer> transfers;
    public final List<Service> services;
    public final Lanbevio lanbevio;
    /**
     * Money parsed from the amount on the cost line.
     */
    public final Money cost;

    public Order(String number, OptDate date, Customer customer, List<Tourist> tourists, List<Flight> flights,
            List<Hotel> hotels, List<Insurance> insurances, List<Transfer> transfers, List<Service> services,
            Lanbevio lanbevio, Money cost)
    {
        this.number = number;
        this.date = date;
        this.customer = customer;
        this.tourists = tourists;
        this.flights = flights;
        this.hotels = hotels;
        this.insurances = insurances;
        this.transfers = transfers;
        this.services = services;
        this.lanbevio = lanbevio;
        this.cost = cost;
    }
}
