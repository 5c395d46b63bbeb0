/*
 * Turns the plain-text body of a tour booking request into an Order. parse splits the text into
 * non-empty lines and walks them once, keeping two section flags and a current Tourist. Lines of
 * the form label: value go through fieldParsers to setters on the order or on the current tourist.
 * Numbered name lines inside the tourist section start a new Tourist, and matching lines inside
 * the flight section become Flight entries. The order number comes from the request heading line,
 * and an order without one is rejected; main reads a sample file and prints the result.
 */
package agent.order.tourvisor;

import agent.order.tourvisor.model.MealPlan;
import agent.order.tourvisor.model.Order;
import agent.order.tourvisor.model.Tourist;

import base.util.PhoneFormatter;

import com.google.common.base.CharMatcher;
import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import common.base.date.DateUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TourvisorParser {

    /**
     * Bundles the order, the tourist currently being filled and the trimmed value after the label,
     * so one Consumer type serves both order-level and tourist-level fields.
     */
    private static class Values {

        public final Order order;
        public final Tourist tourist;
        public final String value;

        public Values(Order order, Tourist tourist, String value) {
            this.order = order;
            this.tourist = tourist;
            this.value = value;
        }
    }

    /**
     * Keys are the trimmed text before the first colon of a line and must match exactly; the value
     * passed in is the trimmed text after that colon. Tourist fields write to whichever Tourist
     * parse is filling at that moment, so they must follow that tourist's name line. The phone is
     * reformatted when PhoneFormatter yields a result, otherwise kept as written.
     */
    private static Map<String, Consumer<Values>> fieldParsers = ImmutableMap.<String, Consumer<Values>>builder()
            .put("Имя клиента", values -> values.order.client.name = values.value)
            .put("Телефон клиента", values -> values.order.client.phone = PhoneFormatter.formatPhone(values.value).orElse(values.value))
            .put("E-Mail клиента", values -> values.order.client.email = values.value)

            .put("Доп.пожелания", values -> values.order.additionalRequests = values.value)
            .put("Сумма заказа", values -> values.order.cost = parseCost(values.value))

            .put("Оператор", values -> values.order.tour.lanbevio = values.value)
            .put("Город вылета", values -> values.order.tour.departureCity = values.value)
            .put("Страна", TourvisorParser::putDestination)
            .put("Отель", values -> values.order.tour.hotel = values.value)
            .put("Вылет", TourvisorParser::putDates)
            .put("Питание", values -> values.order.tour.mealPlan = parseMealPlan(values.value))
            .put("Номер", values -> values.order.tour.room = values.value)
            .put("Размещение", values -> values.order.tour.accommodation = values.value)
            .put("Тур", values -> values.order.tour.name = values.value)

            .put("Дата рождения", values -> values.tourist.dob = DateUtils.parseLocalDate(values.value))
            .put("Паспорт", values -> values.tourist.passportNumber = values.value)
            .put("Выдан", TourvisorParser::putIssueData)
            .put("Действует до", values -> values.tourist.passportValidUntil = DateUtils.parseLocalDate(values.value))
            .put("Бронь у оператора", values -> values.order.lanbevioBookingUrl = values.value)
            .build();

    /**
     * Splits on the first hyphen: for 'AI - All Inclusive' code is 'AI' and name 'All Inclusive'.
     * Without a hyphen the whole text becomes the name and the code keeps its default.
     */
    private static MealPlan parseMealPlan(String text) {
        MealPlan mealPlan = new MealPlan();
        int pos = text.indexOf("-");
        if (pos != -1) {
            mealPlan.code = text.substring(0, pos).trim();
            if (pos + 1 < text.length() - 1) {
                mealPlan.name = text.substring(pos + 1).trim();
            }
        } else {
            mealPlan.name = text;
        }
        return mealPlan;
    }

    private static void putIssueData(Values values) {
        // The first dd.mm.yyyy run anywhere in the value is the issue date; the value still holds
        // the issuer marker with its colon, because parse splits a line only at its first colon.
        Pattern pattern = Pattern.compile("\\d{2}\\.\\d{2}\\.\\d{4}");
        Matcher matcher = pattern.matcher(values.value);
        if (matcher.find()) {
            values.tourist.passportIssueDate = DateUtils.parseLocalDate(matcher.group(0));
        }
        // Everything after the issuer marker, trimmed, becomes the issuer; without the marker
        // passportIssuedBy keeps its previous value.
        int pos = values.value.indexOf("кем:");
        if (pos != -1) {
            pos = pos + "кем:".length();
            if(pos < values.value.length() - 1) {
                values.tourist.passportIssuedBy = values.value.substring(pos).trim();
            }
        }
    }

    /**
     * Reads the value as country, then resort: 'Turkey, Antalya' gives country 'Turkey' and resort
     * 'Antalya'. Only the first comma splits, and the country part is not trimmed.
     */
    private static void putDestination(Values values) {
        int pos = values.value.indexOf(",");
        if (pos != -1) {
            String country = values.value.substring(0, pos);
            values.order.tour.country = country;
            if(pos < values.value.length() - 1) {
                values.order.tour.resort = country;
                values.order.tour.resort = values.value.substring(pos + 1).trim();
            }
        } else {
            values.order.tour.country = values.value;
        }
    }

    /**
     * One value carries both the start date and the length of stay; each part is set only when its
     * pattern is found, so either can be absent.
     */
    private static void putDates(Values values) {
        // Day of one or two digits, one of the twelve listed month names and a four-digit year;
        // the three pieces go to DateUtils.parseWithMonthName as strings.
        Pattern fullDatePattern = Pattern.compile("(\\d{1,2}) (января|февраля|марта|апреля|мая|июня|июля|августа|сентября|октября|ноября|декабря) (\\d{4})");
        Matcher matcher = fullDatePattern.matcher(values.value);
        if (matcher.find()) {
            String day = matcher.group(1);
            String month = matcher.group(2).toLowerCase();
            String year = matcher.group(3);
            values.order.tourStart = DateUtils.parseWithMonthName(day, month, year);
        }
        // The first number of one or two digits followed by the listed word stem gives nights, so
        // a value containing '7 ночей' sets nights to 7.
        Pattern nightsPattern = Pattern.compile("(\\d{1,2}) ноч");
        matcher = nightsPattern.matcher(values.value);
        if (matcher.find()) {
            values.order.nights = Integer.valueOf(matcher.group(1));
        }
    }

    /**
     * Keeps only the digits before the currency marker: '125 000 руб.' gives 125000. No marker
     * yields 0; no digits before it, or a sum above Integer.MAX_VALUE, makes parseInt throw
     * NumberFormatException.
     */
    private static int parseCost(String value) {
        int pos = value.indexOf("руб.");
        if (pos != -1) {
            return Integer.parseInt(CharMatcher.digit().retainFrom(value.substring(0, pos)));
        }
        return 0;
    }


    public static Optional<Order> parse(String content) {
        // Splitting on either CR or LF and dropping empties means CRLF endings and blank lines
        // leave no empty entries.
        List<String> lines = Splitter.on(CharMatcher.anyOf("\r\n")).omitEmptyStrings().splitToList(content);
        // Matches a numbered name with a one-character tag in parentheses: '1. NAME SURNAME (X)'
        // gives group 1 'NAME SURNAME' and group 3 'X'.
        Pattern touristNamePattern = Pattern.compile("\\d{1,2}\\. (.+)( \\((.)\\))+?");
        // A numbered entry with only the tag and no name, such as '2. (X)'.
        Pattern touristStartPattern = Pattern.compile("\\d{1,2}\\. \\((.)\\)");
        // Flight code, origin and departure time, destination and arrival time, then carrier up to
        // a comma: 'AB1234 (Moscow 10:30:00 - Antalya 14:45:00), Carrier,' gives times '10:30' and
        // '14:45' with seconds dropped.
        Pattern flightPattern = Pattern.compile("^([A-Z0-9]{1,2}[0-9]{3,4}) \\((.+) ([0-2]\\d:[0-5]\\d):\\d\\d - (.+) ([0-2]\\d:[0-5]\\d):\\d\\d\\), (.+),");
        Order order = new Order();

        // Section flags turn on at their header lines and stay on to the end, so reaching the
        // flight header does not end the tourist section.
        boolean tourists = false;
        boolean flights = false;
        // Receives tourist fields until a new entry starts; it joins the order only once it has a
        // name.
        Tourist tourist = new Tourist();
        for (String line : lines) {
            // A nameless entry line closes the current tourist only if it is named; an unnamed
            // current tourist is reused, so fields already gathered carry over to it.
            if (tourists && touristStartPattern.matcher(line).matches() && !tourist.name.isEmpty()) {
                order.tourists.add(tourist);
                tourist = new Tourist();
            }
            Matcher touristNameMatcher;
            if (tourists && (touristNameMatcher = touristNamePattern.matcher(line)).matches()) {
                String name = touristNameMatcher.group(1);
                Tourist.Sex sex = Tourist.Sex.Undefined;
                // groupCount() counts the pattern's groups, three here, so the tag in group 3 goes
                // to Tourist.Sex.get.
                if (touristNameMatcher.groupCount() > 2) {
                    sex = Tourist.Sex.get(touristNameMatcher.group(3));
                }
                // Stores the previous tourist only when it has a name; otherwise its gathered
                // fields stay with the new name.
                if (!tourist.name.isEmpty()) {
                    order.tourists.add(tourist);
                    tourist = new Tourist();
                }
                tourist.name = name;
                tourist.sex = sex;
            }
            Matcher flightMatcher;
            // Flight lines skip label parsing, so the colons in their times are never taken as a
            // label separator.
            if (flights && (flightMatcher = flightPattern.matcher(line)).find()) {
                String number = flightMatcher.group(1);
                String origin = flightMatcher.group(2);
                String departure = flightMatcher.group(3);
                String destination = flightMatcher.group(4);
                String arrival = flightMatcher.group(5);
                String carrier = flightMatcher.group(6);
                order.tour.flights.add(new Order.Flight(number, origin, destination, departure, arrival, carrier));
                continue;
            }
            // Only the first colon separates label from value, so values may contain further
            // colons.
            int pos = line.indexOf(":");
            if (pos != -1) {
                String name = line.substring(0, pos).trim();
                // A known label needs at least one character after the colon; a bare header such
                // as the tourist or flight section line falls to the checks below, and an unknown
                // label with a value is ignored.
                if (fieldParsers.containsKey(name) && pos < line.length() - 1) {
                    String value = line.substring(pos + 1).trim();
                    fieldParsers.get(name).accept(new Values(order, tourist, value));
                    continue;
                } else if ("Данные туристов".equals(name)) {
                    tourists = true;
                    continue;
                } else if ("Данные авиарейсов".equals(name)) {
                    flights = true;
                    continue;
                }
            } else if (line.startsWith("Заявка на тур")) {
                if (line.startsWith("Заявка на тур #")) {
                    order.number = line.substring("Заявка на тур #".length()).trim();
                } else {
                    Pattern pattern = Pattern.compile("Заявка на тур \\D+(\\d+)$");
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        order.number = matcher.group(1);
                    }
                }
            }
        }
        // The last tourist has no following entry to close it, so it is stored here if named.
        if (!tourist.name.isEmpty()) {
            order.tourists.add(tourist);
        }
        // Gives a client known only by phone a name built from that phone.
        if (order.client.name.isEmpty() && !order.client.phone.isEmpty()) {
            order.client.name = "Клиент " + order.client.phone;
        }
        // The order number is the only required field: without a heading line the result is empty.
        return order.number.isEmpty() ? Optional.empty() : Optional.of(order);
    }


    /**
     * Reads tv2.txt from the working directory as Cp1251 and, if the heading text is not found,
     * reads it again as UTF-8 before parsing and printing.
     */
    public static void main(String[] args) throws IOException {
        String fileName = "tv2.txt";
        String content = Files.toString(new File(fileName), Charset.forName("Cp1251"));
        if (!content.contains("Заявка на тур")) {
            content = Files.toString(new File(fileName), Charsets.UTF_8);
        }
        Optional<Order> order = parse(content);
        System.out.println(order.map(Order::toString).orElse("Cannot parse!"));
    }

}
