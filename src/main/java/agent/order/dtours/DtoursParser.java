/*
 * Turns the plain text of a booking sheet into an Order or into error text. The constructor splits
 * the text into trimmed, non-empty lines and finds each known section by a line equal to its
 * title. Each section is bounded by the next title found, and flight rows that wrap over several
 * lines are rejoined before the bounds are recomputed. Each section's lines are then matched in
 * order against regexes built from Field pieces, and every capture group is kept as a string.
 * Finally the groups are read by index into Order parts. The result is Either.left with mismatch
 * reports or a missing-part message, or Either.right with the order.
 */
package agent.order.dtours;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.Either;
import common.base.Money;
import common.base.util.StringUtils;
import common.date.OptDate;
import common.date.OptTime;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DtoursParser
{
    /*
     * DATE - dd.MM.yyyy
     * SHORT_DATE - dd.MM.yy
     * TIME - HH:mm
     * .+ - something
     * .+? - as less as possible
     * conj - appended to the previous field without a separating space
     */

    static String DATE = "[0-3]\\d\\.[0-1]\\d\\.(19|20)\\d\\d";
    /**
     * Unlike DATE this has no inner group, so a shortDate field takes exactly one group slot.
     */
    static String SHORT_DATE = "[0-3]\\d\\.[0-1]\\d\\.\\d\\d";
    /**
     * Checks only the HH:mm shape, each digit bounded by its own character class.
     */
    static String TIME = "[0-2]\\d:[0-6]\\d";

    /**
     * A titled block of the sheet and the ordered line patterns applied to the lines below its
     * title; Section has no equals, so the maps key it by identity.
     */
    private static class Section
    {
        String title;
        List<Line> linePatterns;

        public Section(String title, Line... patterns)
        {
            this.title = title;
            this.linePatterns = ImmutableList.copyOf(patterns);
        }
    }

    /**
     * One expected text line, its fields joined into a full-line regex. With no fields it only
     * steps over one line; a single line matches one text line, any other keeps matching following
     * lines while they fit.
     */
    private static class Line
    {
        List<Field> fields;
        boolean single = false;

        public Line(Field... fields)
        {
            this.fields = ImmutableList.copyOf(fields);
        }

        public static Line skip()
        {
            return new Line();
        }

        public static Line single(Field... fields)
        {
            Line l = new Line(fields);
            l.single = true;
            return l;
        }

        Pattern pattern()
        {
            StringBuilder sb = new StringBuilder();
            for (Field field : fields)
            {
                // Each field becomes its own capture group, so group order follows field order,
                // and parentheses inside a field pattern add more groups right after it. Example:
                // some, comma, some builds (.+)(,) (.+), and "Пхукет, Тайланд" gives "Пхукет",
                // ",", "Тайланд".
                String pattern = "(" + field.pattern + ")" + (field.optional ? "?" : "");
                // Fields are separated by one literal space unless conjoint; opt and optDate are
                // conjoint, so an optional part must carry its own leading space, as Field.opt("
                // ") before optDate in the tourist line does.
                if (sb.length() > 0 && !field.conjoint)
                    sb.append(" ");
                sb.append(pattern);
            }
            return Pattern.compile(sb.toString());
        }

        boolean skipLine()
        {
            return fields.isEmpty();
        }

        public boolean multi()
        {
            return !single;
        }
    }

    /**
     * A regex piece plus two flags: optional makes its whole group optional, conjoint drops the
     * space that would otherwise precede it.
     */
    private static class Field
    {
        String pattern;
        boolean optional = false;
        boolean conjoint = false;

        public Field(String pattern)
        {
            this.pattern = pattern;
        }

        /**
         * DATE contains its own (19|20) group, so a date field fills two group slots, the full
         * date and then the century; the indexes read in parse() rely on this.
         */
        public static Field date()
        {
            return new Field(DATE);
        }

        /**
         * Optional and conjoint, so when the date is missing its group is null and is read back as
         * an empty string.
         */
        public static Field optDate()
        {
            Field d = new Field(DATE);
            d.conjoint = true;
            d.optional = true;
            return d;
        }

        public static Field opt(String pattern)
        {
            Field f = new Field(pattern);
            f.optional = true;
            f.conjoint = true;
            return f;
        }

        public static Field shortDate()
        {
            return new Field(SHORT_DATE);
        }

        public static Field time()
        {
            return new Field(TIME);
        }

        public static Field some()
        {
            return new Field(".+");
        }

        public static Field someConj()
        {
            return conj(".+");
        }

        public static Field rus()
        {
            return new Field("[а-яА-Я ]+");
        }

        public static Field latOrRus()
        {
            return new Field("[a-zA-Zа-яА-Я ]+");
        }

        /**
         * The outer field group plus this inner alternation give two slots, both holding the class
         * word.
         */
        public static Field flightClass()
        {
            return new Field("(Эконом|Бизнес)");
        }

        public static Field intNumber()
        {
            return new Field("[0-9]+");
        }

        public static Field noSpace()
        {
            return new Field("[^ ]+");
        }

        public static Field comma()
        {
            Field f = new Field(",");
            f.conjoint = true;
            return f;
        }

        /**
         * The optional third word is an inner group, so this field fills two slots; the " ?" lets
         * a trailing space stay in the name, which parse() trims.
         */
        public static Field fullName()
        {
            return new Field("[а-яА-Я]+ [а-яА-Я]+ ?([а-яА-Я]+)?");
        }

        public static Field conj(String pattern)
        {
            Field f = new Field(pattern);
            f.conjoint = true;
            return f;
        }

        public static Field digits()
        {
            return new Field("[0-9]+");
        }
    }

    /**
     * Indexes into lines: start is the title line, end is the first index past the section,
     * exclusive.
     */
    private static class Bounds
    {
        /**
         * Sentinel compared by reference in parse(Section) for sections that have no bounds.
         */
        public static final Bounds ABSENT = new Bounds(-1, -1);

        int start;
        int end;

        public Bounds(int start, int end)
        {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Mutable because restoreFlightSection rewrites it in place; every Bounds index refers to this
     * list.
     */
    private final List<String> lines;
    private final Section numberAndDateSection, touristsSection, flightsSection, hotelSection,
            servicesSection, lanbevioSection, customerSection, costSection;
    private final List<Section> sections;
    private final Map<Section, Bounds> sectionBounds;

    public DtoursParser(String string)
    {
        // Trimming and dropping blank lines means a title must equal a whole line exactly, and
        // indexes count only non-empty lines.
        lines = Lists.newArrayList(Splitter.on("\n").trimResults().omitEmptyStrings().splitToList(string));
        sectionBounds = Maps.newHashMap();

        // Groups: 0 the literal, 1 the number, 2 text glued right after it, 3 the date, 4 its
        // century. For example "к договору № 123 от 10.07.2018" gives "123", " от", "10.07.2018";
        // parse() reads slots 1 and 3.
        numberAndDateSection = new Section("Лист бронирования",
            new Line(
                new Field("к договору №"),
                Field.intNumber(),
                Field.someConj(),
                Field.date()
            ));

        // After a header line, each fitting line is one tourist. Groups: 0 name, 1 birth date, 2
        // century, 3 nationality, 4 passport (lazy, so it stops before the issue date), 5 issue
        // date, 6 century, 7 optional space, 8 valid-till date, 9 century.
        touristsSection = new Section("ТУРИСТЫ",
            Line.skip(),
            new Line(
                Field.latOrRus(), Field.date(), // full name, birthday
                Field.rus(), new Field(".+?"), Field.date(), // nationality, passport, issue date
                Field.opt(" "), Field.optDate() // optional valid till date
            ));

        // The greedy .+ fields are pinned by the date, time and class fields between them; groups
        // 0 to 8 follow field order, slot 6 holds +1 or is empty, and the class appears again in
        // slot 9 from its inner alternation.
        flightsSection = new Section("РЕЙСЫ",
            Line.skip(),
            new Line(
                Field.some(), // flight no, e.g. S7/4374
                Field.shortDate(), // date, e.g. 10.07.18
                Field.some(), // origin, e.g. 'Москва ВНК'
                Field.time(), // start, e.g. 10:25
                Field.some(), // dest, e.g. 'Пхукет XUN'
                Field.time(), // end, e.g. 18:45
                Field.opt("\\+1"), // optional next-day arrival marker
                Field.some(), // airline, e.g. "Сибирь (S7)"
                Field.flightClass()
            ));

        // Three single lines read in order, with the text line after the place line stepped over;
        // on the last line the accommodation field's inner groups take slots 4 to 8, so the final
        // field lands in slot 9.
        hotelSection = new Section("ОТЕЛЬ (ПРОЖИВАНИЕ)",
            Line.single(Field.some()), // hotel name and stars, e.g. ***** Kata Noi Kalim
            Line.single(new Field("[^,]+"), Field.comma(), Field.some()), // place and country, e.g. Пхукет, Тайланд
            Line.skip(),
            Line.single(
                Field.shortDate(), // e.g. 14.12.18
                Field.intNumber(), // e.g. # of nights, 6
                Field.some(),      // room type, e.g. Двухместный стандарт
                // e.g. 1 взрослый + 1 ребенок (9 лет), find out patterns from real orders
                new Field("(1 взрослый|\\d взрослых)( \\+ ((1 )?ребенок|\\d детей|\\d ребенка)( \\(.*\\))?)?"),
                Field.some()
            ));

        // Any non-empty line matches .+, so every line after the header up to the section end
        // becomes one row.
        servicesSection = new Section("ДОПОЛНИТЕЛЬНЫЕ УСЛУГИ",
            Line.skip(),
            new Line(
                Field.some() // whatever service, just match lines
            ));

        // Second-line groups: 0 text before the register label, 1 the label, 2 the РТ. number, 3
        // trailing text from a dot onward.
        lanbevioSection = new Section("СВЕДЕНИЯ О ТУРОПЕРАТОРЕ",
            Line.single(Field.some()), // lanbevio name
            Line.single(Field.some(),
                new Field("Реестровый номер туроператора"),
                new Field("РТ. [0-9]+"),
                Field.conj("\\..*") // might contain one line of junk, ignoring it
            )
        );

        // All on one line; groups: 0 name, 1 its optional third word, 2 comma, 3 address, 4 label,
        // 5 phone digits, 6 optional extra number, 7 optional email part, 8 the bare address.
        customerSection = new Section("ЗАКАЗЧИК",
            Line.single(Field.fullName(), Field.conj(","), Field.some(), // name, address
                // phone and optional email
                new Field("тел:"), Field.digits(), Field.opt(", [0-9]+"), Field.opt(", email: ([^ ]+)")
            )
        );

        // Group 0 is the amount with its spaces: "125 000 руб." gives "125 000 " because the
        // greedy class also takes the space before the currency.
        costSection = new Section("СТОИМОСТЬ ТУРА ПО ДОГОВОРУ",
            Line.single(
                // cost and currency
                new Field("[0-9 ]+"), Field.conj(" ?руб\\."), Field.conj(".*")
            )
        );

        // This order only drives lookup; bounds come from where the titles sit in the text.
        sections = ImmutableList.of(
            touristsSection,
            flightsSection,
            hotelSection,
            numberAndDateSection,
            servicesSection,
            lanbevioSection,
            customerSection,
            costSection
        );

        // Bounds must exist before the flight fix, which reads them and slices again after merging
        // lines.
        sliceSections();
        fixFlightSection();
    }

    /**
     * Skips the title and header line, treats each line ending in a class word as the end of a
     * flight row, and rewrites lines only when some row spans more than one line.
     */
    private void fixFlightSection()
    {
        if (!sectionBounds.containsKey(flightsSection))
            return;
        Bounds bounds = sectionBounds.get(flightsSection);
        final int offset = bounds.start + 2;
        List<Integer> breakpointLines = Lists.newArrayList();
        for (int i = offset; i < bounds.end; ++i)
        {
            String line = lines.get(i);
            if (line.endsWith("Эконом") || line.endsWith("Бизнес"))
                 breakpointLines.add(i);
        }
        if (breakpointLines.isEmpty())
            return;
        if (!findSplit(offset, breakpointLines))
            return;
        restoreFlightSection(bounds, offset, breakpointLines);
    }

    /**
     * True when the breakpoints are not exactly offset, offset+1, and so on: offset 5 with [5, 6]
     * means one line per flight and gives false, while [6, 8] gives true.
     */
    private boolean findSplit(int offset, List<Integer> breakpoints)
    {
        boolean ret = false;
        for (int i = 0, split = offset; i < breakpoints.size(); ++i, ++split)
        {
            int breakpoint = breakpoints.get(i);
            if (breakpoint != split)
            {
                ret = true;
                break;
            }
        }
        return ret;
    }

    private void restoreFlightSection(Bounds bounds, int previousSplit, List<Integer> breakpoints)
    {
        int lineBegin = previousSplit;
        List<String> splitLines = Lists.newArrayList();
        for (int lineEnd : breakpoints)
        {
            StringBuilder builder = new StringBuilder();
            for (int i = lineBegin; i <= lineEnd; ++i)
            {
                if (i > lineBegin)
                    builder.append(" ");
                builder.append(lines.get(i));
            }
            splitLines.add(builder.toString());
            lineBegin = lineEnd + 1;
        }
        List<String> newLines = Lists.newArrayList();
        newLines.addAll(lines.subList(0, previousSplit));
        newLines.addAll(splitLines);
        newLines.addAll(lines.subList(bounds.end, lines.size()));
        lines.clear();
        lines.addAll(newLines);
        sliceSections();
    }

    /**
     * Uses the first line equal to each title; a section runs up to the nearest title below it.
     * With no later title, end is start + 1, so parse(Section) still reads the line after the
     * title but stops there. Entries are put without clearing, so a rerun overwrites the bounds of
     * titles still found.
     */
    public void sliceSections()
    {
        Map<Section, Integer> indexes = Maps.newHashMap();
        for (Section section : sections)
        {
            int index = lines.indexOf(section.title);
            if (index >= 0)
                indexes.put(section, index);
        }

        List<Integer> vals = ImmutableList.sortedCopyOf(indexes.values());

        for (Section section : sections)
        {
            int val = indexes.getOrDefault(section, -1);
            if (val >= 0)
            {
                int min = vals.stream()
                    .filter(x -> x > val)
                    .min(Comparator.comparingInt(x -> x)).orElse(val + 1);
                sectionBounds.put(section, new Bounds(val, min));
            }
        }
    }

    /**
     * Each call builds a fresh parser, since the constructor mutates its lines and bounds.
     */
    public static Either<String, Order> parse(String source)
    {
        return new DtoursParser(source).parse();
    }

    /**
     * Rows of captured groups for one section, or a failure. sectionNotFound fails without error
     * text, so a missing section is not reported; a mismatch carries its report. current picks the
     * row that str and the typed readers use; it is 0 until iterator() runs, so single-row
     * sections can be read directly.
     */
    private static class Parsed implements Iterable<Parsed>
    {
        String error;
        List<List<String>> data;
        boolean failed;

        int current;

        public Parsed(List<List<String>> data)
        {
            this.data = data;
        }

        private Parsed()
        {
            failed = true;
        }

        private Parsed(String error)
        {
            failed = true;
            this.error = error;
        }

        public static Parsed sectionNotFound()
        {
            return new Parsed();
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("---").append("\n");
            for (List<String> line : data)
            {
                builder.append(Joiner.on("|").join(line));
                builder.append("\n");
            }
            return builder.toString();
        }

        public boolean isParsed()
        {
            return !failed;
        }

        public boolean hasError()
        {
            return error != null;
        }

        public String error()
        {
            return Strings.nullToEmpty(error);
        }

        public String str(int i)
        {
            return data.get(current).get(i);
        }

        public OptDate date(int i)
        {
            return OptDate.parse(str(i));
        }

        /**
         * Yields 0 for text that does not fit an int, such as a digit run above 2147483647.
         */
        public int intNum(int i)
        {
            String text = str(i);
            try
            {
                return Integer.parseInt(text);
            }
            catch (NumberFormatException e)
            {
                return 0;
            }
        }

        public OptTime time(int i)
        {
            return OptTime.parse(str(i));
        }

        @Override
        public Iterator<Parsed> iterator()
        {
            // The iterator hands back this same object with current moved, so read a row before
            // calling next() again; each new iterator restarts from the first row.
            Parsed PARSED = this;
            current = -1;
            return new Iterator<Parsed>()
            {
                @Override
                public boolean hasNext()
                {
                    // A failed result iterates zero times, so loops over missing sections add
                    // nothing.
                    return Parsed.this.isParsed() && current + 1 < data.size();
                }

                @Override
                public Parsed next()
                {
                    ++current;
                    return PARSED;
                }
            };
        }
    }

    /**
     * Walks the line patterns from the line after the title. A multi line consumes consecutive
     * matching lines and leaves the first non-matching one for the next pattern. A pattern that
     * fails at its position records the text and regex and ends the section as an error; optional
     * groups that did not take part become empty strings.
     */
    private Parsed parse(Section section)
    {
        Bounds b = sectionBounds.getOrDefault(section, Bounds.ABSENT);
        if (b != Bounds.ABSENT)
        {
            int offset = b.start + 1;
            List<List<String>> lines = Lists.newArrayList();
            String error = "";

            for (Line line : section.linePatterns)
            {
                if (line.skipLine())
                {
                    ++offset;
                    // A skip that reaches the section end stops without error, leaving later
                    // patterns unread.
                    if (offset >= b.end)
                        break;
                    continue;
                }
                Pattern pattern = line.pattern();
                String string = this.lines.get(offset);

                Matcher matcher = pattern.matcher(string);
                boolean matched = matcher.matches();
                if (!matched)
                {
                    ++offset;
                    error = "MATCH ERROR"
                        + "\n" + string
                        + "\n" + pattern.pattern();
                }

                while (matched)
                {
                    int groups = matcher.groupCount();

                    List<String> lineData = Lists.newArrayListWithCapacity(groups);
                    for (int i = 1; i <= groups; ++i)
                    {
                        String group = matcher.group(i);
                        lineData.add(Strings.nullToEmpty(group));
                    }
                    lines.add(lineData);

                    ++offset;
                    if (!line.multi() || offset >= b.end)
                        break;
                    string = this.lines.get(offset);
                    matcher = pattern.matcher(string);
                    matched = matcher.matches();
                }
                // Stops once the section's lines run out or after a mismatch.
                if (offset >= b.end || !error.isEmpty())
                    break;
            }

            return error.isEmpty() ? new Parsed(lines) : new Parsed(error);
        }
        return Parsed.sectionNotFound();
    }

    /**
     * Sections that are missing only leave their part empty. A pattern mismatch in any section
     * fails the whole order. The customer, lanbevio and cost parts are also required.
     */
    private Either<String, Order> parse()
    {
        Parsed numberDate = parse(numberAndDateSection);
        Parsed tourists = parse(touristsSection);
        Parsed flights = parse(flightsSection);
        Parsed hotel = parse(hotelSection);
        Parsed services = parse(servicesSection);
        Parsed lanbevio = parse(lanbevioSection);
        Parsed customer = parse(customerSection);
        Parsed cost = parse(costSection);

        List<Parsed> parseds = ImmutableList.of(numberDate, tourists, flights, hotel, services, lanbevio,
                customer, cost);

        // gather up the errors, if something didn't match the pattern
        List<String> errors = parseds.stream()
                .filter(Parsed::hasError)
                .map(Parsed::error)
                .collect(Collectors.toList());
        if (errors.isEmpty())
        {
            String number = "";
            OptDate date = OptDate.empty();
            List<Order.Tourist> touristList = Lists.newArrayList();
            List<Order.Flight> flightList = Lists.newArrayList();
            List<Order.Hotel> hotelList = Lists.newArrayList();
            List<Order.Insurance> insurances = Lists.newArrayList();
            List<Order.Transfer> transfers = Lists.newArrayList();
            List<Order.Service> serviceList = Lists.newArrayList();
            Optional<Order.Lanbevio> lanbevioOption = Optional.empty();
            Optional<Order.Customer> customerOption = Optional.empty();
            Optional<Money> costOption = Optional.empty();

            // The line pattern is multi, so if several lines match, the last one's number and date
            // remain.
            for (Parsed p : numberDate)
            {
                number = p.str(1); // number
                date = p.date(3); // date
            }

            for (Parsed p : tourists)
            {
                // Slots 2, 6 and 9 are century groups and 7 the optional space, so they are
                // skipped.
                touristList.add(new Order.Tourist(p.str(0), p.date(1),
                        p.str(3), p.str(4), p.date(5), p.date(8)));
            }

            for (Parsed p : flights)
            {
                // Slot 6, the +1 marker, is not passed on.
                flightList.add(new Order.Flight(
                        p.str(0),    // number
                    p.date(1),       // date
                    p.str(2),        // origin
                    p.str(4),        // destination
                    p.time(3),       // departure
                    p.time(5),       // arrival
                    p.str(7),        // airline
                    p.str(8)         // flight class
                ));
            }

            // All three hotel rows must be present for a hotel to be added, so the list ends with
            // zero or one hotel.
            Iterator<Parsed> hotelI = hotel.iterator();
            if (hotelI.hasNext())
            {
                String hotelName = hotelI.next().str(0);
                if (hotelI.hasNext())
                {
                    Parsed p1 = hotelI.next();
                    String city = p1.str(0);
                    String country = p1.str(2);
                    if (hotelI.hasNext())
                    {
                        Parsed p2 = hotelI.next();
                        OptDate checkIn = p2.date(0);
                        int stayDays = p2.intNum(1);
                        String residence = p2.str(2);
                        String accommodation = p2.str(3);
                        // Slots 4 to 8 are the accommodation field's inner groups, so the field
                        // after it is slot 9.
                        String food = p2.str(9);

                        hotelList.add(new Order.Hotel(hotelName, city, country, checkIn, stayDays, residence, accommodation, food));
                    }
                }
            }

            for (Parsed p : services)
            {
                String text = p.str(0);
                String textLower = text.toLowerCase();
                // Checked before transfer, so a line naming both goes to insurances; a line equal
                // to "медицинская страховка" in any case gets an empty description. A transfer
                // line starting with "трансфер " loses that prefix, so "Трансфер аэропорт-отель"
                // becomes "аэропорт-отель".
                if (textLower.contains("страховка"))
                {
                    // note any service that contains insurance mentions is filed under insurance section
                    insurances.add(new Order.Insurance(
                            textLower.equals("медицинская страховка") ? "" : text
                    ));
                }
                else if (textLower.contains("трансфер"))
                {
                    // some transfers start with the word transfer, some - not
                    transfers.add(new Order.Transfer(
                            textLower.startsWith("трансфер ") ? text.substring("трансфер ".length()) : text
                    ));
                }
                else
                {
                    // Any other line is kept as a plain service with its original text.
                    serviceList.add(new Order.Service(p.str(0)));
                }
            }

            // Both lanbevio rows are needed; with only the name row, lanbevioOption stays empty
            // and the order fails.
            Iterator<Parsed> lanbevioI = lanbevio.iterator();
            if (lanbevioI.hasNext())
            {
                String name = lanbevioI.next().str(0);
                if (lanbevioI.hasNext())
                {
                    Parsed next = lanbevioI.next();
                    String address = next.str(0);
                    String code = next.str(2);
                    lanbevioOption = Optional.of(new Order.Lanbevio(name, code, address));
                }
            }

            // Customer and cost are single-row sections read through current, which is still 0
            // because no iterator was taken.
            if (customer.isParsed())
            {
                // Trimming removes the space fullName may capture before the comma.
                String name = customer.str(0).trim();
                String address = StringUtils.removeTrailingCommas(customer.str(3));
                String phone = customer.str(5);
                // Slot 8 is the bare address inside the optional email group, empty when absent.
                String email = customer.str(8);
                customerOption = Optional.of(new Order.Customer(name, address, phone, email));
            }

            if (cost.isParsed())
            {
                // tryParse gets the amount text spaces included; an empty result makes the order
                // fail below.
                costOption = Money.tryParse(cost.str(0));
            }

            if (customerOption.isPresent() && lanbevioOption.isPresent() && costOption.isPresent())
                return Either.right(new Order(number, date, customerOption.get(), touristList, flightList, hotelList,
                        insurances, transfers, serviceList, lanbevioOption.get(), costOption.get()));
            else
                return Either.left("SOMETHING WASN'T PARSED");
        }
        else
        {
            // Each error holds the MATCH ERROR header, the input line and the regex.
            return Either.left(Joiner.on("\n").join(errors));
        }
    }
}
