/*
 * Turns a TourML booking XML document into an Order. tryParse first builds lookup catalogs from
 * the packet's references section. It then reads tourists from persons and typed services from the
 * Services section, and last the agreement header attributes. Each catalog is a DMap that answers
 * unknown keys with a fallback value, so services resolve their codes without null checks. Each
 * tourist carries raw service ids, which are joined against the parsed services to build a
 * service-to-tourist multimap. XML navigation and date-parse failures reach callers as the checked
 * Ex.
 */
package tourism.tourml;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import common.xml.XmlNavException;
import common.xml.XmlNode;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;

import tourism.tourml.model.City;
import tourism.tourml.model.Country;
import tourism.tourml.model.ExcursionService;
import tourism.tourml.model.Flight;
import tourism.tourml.model.FlightService;
import tourism.tourml.model.Hotel;
import tourism.tourml.model.HotelService;
import tourism.tourml.model.InsuranceService;
import tourism.tourml.model.InsuranceType;
import tourism.tourml.model.Order;
import tourism.tourml.model.OtherService;
import tourism.tourml.model.Service;
import tourism.tourml.model.Tourist;
import tourism.tourml.model.TransferService;
import tourism.tourml.model.TransferType;
import tourism.tourml.model.VisaService;

/**
 * Only the document is kept in a field; each parse call rebuilds every catalog and list from it,
 * so repeated calls start fresh.
 */
public class TourmlParser {

    /**
     * Checked wrapper that parse uses to report both XML navigation and date-parse failures under
     * one type, keeping the original exception as the cause.
     */
    @SuppressWarnings("WeakerAccess")
    public static class Ex extends Exception {
        public Ex(Throwable cause) { super(cause); }
    }

    /**
     * Root of the input, read only by tryParse, which navigates from it down to the agreement
     * element.
     */
    private final Document document;

    //--- Catalogs--------------------------------------------------------------------------------------------------------

    private static  class DMap<T> {
        /**
         * Integer-keyed lookup that never reports a miss: get returns the stored value or the
         * fallback given at creation, so dangling references in the XML degrade to placeholders
         * instead of nulls.
         */
        private final Map<Integer, T> map = Maps.newHashMap();
        /**
         * Returned by get for any key never put, e.g. Country.UNDEF for countries or an empty
         * string for most name tables.
         */
        private final T defaultValue;

        private DMap(T defaultValue){ this.defaultValue = defaultValue; }

        public static<T> DMap<T> create(T defaultValue) { return new DMap<>(defaultValue); }

        /**
         * A second put on the same key replaces the first, so within a catalog the last XML item
         * with a repeated key wins.
         */
        public void put(int key, T value) { map.put(key, value); }

        /**
         * A stored null and an absent key look the same here: both yield defaultValue.
         */
        public T get(int key) {
            Object value = map.get(key);
            return value == null ? defaultValue : (T) value;
        }
    }

    /**
     * Bundle of every lookup table built by parseCatalogs and handed to the service parsers. Only
     * currencies is a plain Map without a fallback, so tryParse checks it with containsKey.
     */
    private static class Catalogs {

        public final DMap<Country> countries;
        public final DMap<City> cities;
        public final DMap<Hotel> hotels;
        public final DMap<String> roomTypes;
        public final DMap<String> mealPlans;
        public final Map<String, String> currencies;
        public final DMap<Flight> flights;
        /**
         * Filled from the tariffs catalog in parseCatalogs, so unknown tariff keys resolve to that
         * catalog's fixed fallback class name.
         */
        public final DMap<String> flightClasses;
        public final DMap<String> transfers;
        public final DMap<String> transports;
        public final DMap<String> excursions;
        public final DMap<String> serviceClasses;
        /**
         * Two description tables read from separate containers that use the same item tag; visa,
         * insurance and other services read this one.
         */
        public final DMap<String> serviceDescriptions;
        /**
         * Read only by parseInsuranceService, as an optional suffix to the primary description.
         */
        public final DMap<String> serviceDescriptions1;

        /**
         * Arguments are positional with transports before transfers, and parseCatalogs passes them
         * in that same order.
         */
        private Catalogs(DMap<Country> countries,
                         DMap<City> cities,
                         DMap<Hotel> hotels,
                         DMap<String> roomTypes,
                         DMap<String> mealPlans,
                         Map<String, String> currencies,
                         DMap<Flight> flights,
                         DMap<String> flightClasses,
                         DMap<String> transports,
                         DMap<String> transfers,
                         DMap<String> excursions,
                         DMap<String> serviceClasses,
                         DMap<String> serviceDescriptions,
                         DMap<String> serviceDescriptions1
        ) {
            this.countries = countries;
            this.cities = cities;
            this.hotels = hotels;
            this.roomTypes = roomTypes;
            this.mealPlans = mealPlans;
            this.currencies = currencies;
            this.flights = flights;
            this.flightClasses = flightClasses;
            this.transfers = transfers;
            this.transports = transports;
            this.excursions = excursions;
            this.serviceClasses = serviceClasses;
            this.serviceDescriptions = serviceDescriptions;
            this.serviceDescriptions1 = serviceDescriptions1;
        }
    }

    //--------------------------------------------------------------------------------------------------------------------

    public TourmlParser(Document document) {
        this.document = document;
    }

    /**
     * Public entry point: runs tryParse and rethrows either checked failure as Ex, so callers
     * handle a single exception type.
     */
    public Order parse() throws Ex {
        try {
            return tryParse();
        } catch (XmlNavException e) {
            throw new Ex(e);
        } catch (ParseException e) {
            throw new Ex(e);
        }
    }

    private Order tryParse() throws XmlNavException, ParseException {
        // The element path is fixed: agreement holds header, persons and packets, and the first
        // packet holds both the references and Services sections used below.
        XmlNode agreement = new XmlNode(document).child("agreement");
        XmlNode header = agreement.child("header");
        XmlNode packet = agreement.child("packets").child("packet");
        // Catalogs are built before the body because parseServices resolves every key through
        // them.
        Catalogs catalogs = parseCatalogs(packet.child("inline").child("TourML").child("references"));

        List<TouristAndServices> touristsAndServices = parseTourists(agreement.child("persons"));
        List<Service> services = parseServices(packet.child("Services"), catalogs);
        // Tourists keep the order of the person elements that passed the isTourist filter.
        List<Tourist> tourists = extractTourists(touristsAndServices);
        // Needs the fully parsed service list, so it runs after parseServices.
        Multimap<Service, Tourist> servicesToTourists = mapServicesToTourists(touristsAndServices, services);

        String agreementCode = header.attr("agreementCode");
        Date creationDate    = header.attrDate("creationDate");
        Date checkin         = header.attrDate("checkin");
        int  days            = header.attrInt("days");
        Date payUntil        = header.attrDate("payUntil");
        int  price           = header.attrInt("price");
        int  commission      = header.attrInt("commission");
        int  agreementKey    = header.attrInt("agreementKey");
        String currencyCode  = header.attr("currency");
        // The header currency is a catalog code, not an ISO code; it is translated through the
        // currencies table and becomes an empty string when the code is unlisted or its name was
        // not recognised.
        String currency      = (catalogs.currencies.containsKey(currencyCode)) ?   catalogs.currencies.get(currencyCode) : "";

        // The order's name comes from the embedded TourML header, not from the agreement header
        // read above.
        String name = packet.child("inline").child("TourML").child("header").attr("name");

        return new Order(agreementCode, creationDate, name, checkin, days, payUntil, price, commission, currency,
                         tourists, services, servicesToTourists, agreementKey);
    }

    /**
     * Services are first indexed by id, then each tourist's listed ids are looked up and ids with
     * no parsed service are dropped. ArrayListMultimap keeps duplicate pairs, so a tourist listing
     * the same id twice appears twice under that service. A service that no tourist lists gets no
     * entry.
     */
    private Multimap<Service, Tourist> mapServicesToTourists(List<TouristAndServices> touristsAndServices, List<Service> services) {
        Multimap<Service, Tourist> multimap = ArrayListMultimap.create();
        Map<Integer, Service> map = Maps.newHashMap();
        for (Service service : services) {
            // If two services share an id, the one later in the list replaces the earlier in this
            // index; extra services come last.
            map.put(service.id, service);
        }
        for (TouristAndServices touristAndServices : touristsAndServices) {
            for (Integer serviceId : touristAndServices.serviceIds) {
                Service service = map.get(serviceId);
                if (service == null) continue;
                multimap.put(service, touristAndServices.tourist);
            }
        }
        return multimap;
    }

    /**
     * Strips the service ids, keeping tourists in their parsed order.
     */
    private List<Tourist> extractTourists(List<TouristAndServices> touristsAndServices) {
        List<Tourist> tourists = Lists.newArrayList();
        for (TouristAndServices touristAndServices : touristsAndServices) {
            tourists.add(touristAndServices.tourist);
        }
        return tourists;
    }

    /**
     * Build order matters wherever one table resolves keys through another: countries before
     * cities, cities before hotels and flights, and airlines before flights.
     */
    private Catalogs parseCatalogs(XmlNode references) {
        DMap<Country> countries         = parseCountries(references.child("countries"));
        DMap<City>    cities            = parseCities(references.child("cities"), countries);
        DMap<Hotel>   hotels            = parseHotels(references, cities);
        DMap<String>  roomTypes         = parseRoomTypes(references);
        DMap<String>  mealPlans         = parseMealPlans(references.child("boardings"));
        // Airlines are used only to resolve flights and are not kept in Catalogs.
        DMap<String>  airlines          = parseSimpleMap("airlines", "airline", "", references);
        // Tariffs and transports fall back to fixed names rather than empty strings; the transport
        // fallback also feeds guessTransferType, so it decides the result for unknown transport
        // keys.
        DMap<String>  tariffs           = parseSimpleMap("tariffs", "tariff", "Эконом", references);
        DMap<String>  transports        = parseSimpleMap("transports", "transport", "автобус", references);
        DMap<String>  transfers         = parseSimpleMap("transfers", "transfer", "", references);
        DMap<Flight>  flights           = parseFlights(references.child("flights"), airlines, cities);
        DMap<String>  excursions        = parseSimpleMap("excursions", "excursion", "", references);
        // Built separately because currencies are keyed by code strings rather than integer keys.
        Map<String, String> currencies  = parseCurrencies(references.child("currencies"));
        DMap<String>  serviceClasses    = parseSimpleMap("serviceClasses", "serviceClass", "", references);
        DMap<String>  serviceDescriptions  = parseSimpleMap("serviceDescriptions", "description", "", references);
        DMap<String>  serviceDescriptions1 = parseSimpleMap("serviceDescriptions1", "description", "", references);

        return new Catalogs(countries, cities, hotels, roomTypes, mealPlans, currencies, flights, tariffs,
                transports, transfers, excursions, serviceClasses, serviceDescriptions, serviceDescriptions1);
    }

    //--- Flights --------------------------------------------------------------------------------------------------------

    private DMap<Flight> parseFlights(XmlNode node, DMap<String> airlines, DMap<City> cities) {
        DMap<Flight> flights = DMap.create(Flight.UNDEF);
        for (XmlNode flightNode : node.children("flight")) {
            int key           = flightNode.attrInt("key");
            // Airline and cities resolve through their catalogs, so unknown or fake-filtered keys
            // yield an empty airline name or City.UNDEF instead of failing.
            String airline    = airlines.get(flightNode.attrInt("airlineKey"));
            String code       = flightNode.attr("code");
            City   fromCity   = cities.get(flightNode.attrInt("fromCityKey"));
            City   toCity     = cities.get(flightNode.attrInt("toCityKey"));

            String[] flightTimes = getFlightTimes(flightNode);
            String timeBegin = flightTimes[0];
            String timeEnd = flightTimes[1];

            Flight flight = new Flight(key, code, airline, fromCity, toCity, timeBegin, timeEnd);
            // Stored under the id the Flight reports, which flight services look up through
            // flightKey.
            flights.put(flight.id, flight);
        }
        return flights;
    }

    /**
     * Times are read only when the flight has exactly one flightTime child; none or several leave
     * both as empty strings. Each time is cut to its first five characters, so "08:30:00" becomes
     * "08:30" while "8:30" is kept as is.
     */
    private String[] getFlightTimes(XmlNode node) {
        String timeBegin = "";
        String timeEnd   = "";
        List<XmlNode> list = node.children("flightTime");
        if (list.size() == 1) {
            XmlNode flightTime = list.get(0);
            timeBegin = flightTime.attr("timeBegin");
            timeEnd   = flightTime.attr("timeEnd");

            if (timeBegin.length() > 5) timeBegin = timeBegin.substring(0, 5);
            if (timeEnd.length() > 5) timeEnd = timeEnd.substring(0, 5);
        }
        return new String[] { timeBegin, timeEnd };
    }

    //---- Simple Catalogs -----------------------------------------------------------------------------------------------

    private DMap<String> parseSimpleMap(String containerTag, String itemTag, String defaultValue, XmlNode node) {
        // Every item inside the named container becomes key to trimmed name. The same helper
        // serves airlines, tariffs, transports, transfers, excursions, service classes and both
        // description tables.
        XmlNode airlinesHolder = node.child(containerTag);
        DMap<String> map = DMap.create(defaultValue);
        for (XmlNode item : airlinesHolder.children(itemTag)) {
            map.put(item.attrInt("key"), item.attr("name").trim());
        }
        return map;
    }

    /**
     * Keys are the catalog codes that the header currency attribute refers to; values are ISO
     * codes derived from the display name, possibly empty.
     */
    private Map<String, String> parseCurrencies(XmlNode node) {
        Map<String, String> map = Maps.newHashMap();
        for (XmlNode currencyNode : node.children("currency")) {
            String name = currencyNode.attr("name");
            String code  = currencyNode.attr("code");
            map.put(code, guessCurrencyIsoCode(name));
        }
        return map;
    }

    /**
     * Matching is done after lowercasing. Every spelling must match exactly except the dollar
     * word, which is found anywhere in the name. Example: "Euro" gives EUR, "RUB." gives RUB, and
     * "GBP" matches nothing.
     */
    private String guessCurrencyIsoCode(String name) {
        name = name.toLowerCase();
        String isoCode;
        if ("eu".equals(name) || "eur".equals(name) || "euro".equals(name) || "евро".equals(name)) {
            isoCode = "EUR";
        } else if ("usd".equals(name) || name.contains("доллар") || "дол".equals(name) || "дол.".equals(name)) {
            isoCode = "USD";
        } else if ("rub.".equals(name) || "rub".equals(name) || "руб".equals(name)
                || "руб.".equals(name) || "рб".equals(name) || "рб.".equals(name) || "рубль".equals(name)) {
            isoCode = "RUB";
        } else {
            isoCode = "";   // undefined
        }
        return isoCode;
    }

    //---- Room ----------------------------------------------------------------------------------------------------------

    private DMap<String> parseRoomTypes(XmlNode node) {
        // Builds one display label per room key from four auxiliary tables. Each table falls back
        // to an empty string, so a missing part simply drops out of the label.
        DMap<String> map             = DMap.create("");
        DMap<String> roomTypes       = DMap.create("");
        DMap<String> roomDescription = DMap.create("");
        DMap<String> roomCategory    = DMap.create("");
        DMap<String> roomAccomodation= DMap.create("");

        for (XmlNode roomTypeNode : node.child("roomTypes").children("roomType")) {
            int key = roomTypeNode.attrInt("key");
            String name = roomTypeNode.attr("nameLat");
            // The Latin name is preferred; the local name is used only when nameLat is empty.
            if (name.isEmpty()) name = roomTypeNode.attr("name");
            roomTypes.put(key, name);
        }
        for (XmlNode roomCategoryNode : node.child("roomCategories").children("roomCategory")) {
            roomCategory.put(roomCategoryNode.attrInt("key"), roomCategoryNode.attr("name").trim());
        }
        for (XmlNode roomDescriptionNode : node.child("roomDescriptions").children("roomDescription")) {
            // A description stores its category's name rather than its own text, so labels show
            // the room category.
            roomDescription.put(roomDescriptionNode.attrInt("key"), roomCategory.get(roomDescriptionNode.attrInt("catKey")));
        }
        for (XmlNode accomodationNode : node.child("roomAccomodations").children("roomAccomodation")) {
            roomAccomodation.put(accomodationNode.attrInt("key"), accomodationNode.attr("name").trim());
        }
        // Rooms are read last because they combine all three tables filled above.
        for (XmlNode roomNode : node.child("rooms").children("room")) {
            int key         = roomNode.attrInt("key");
            int typeKey     = roomNode.attrInt("typeKey");
            int descKey     = roomNode.attrInt("roomDescKey");
            int accomodKey  = roomNode.attrInt("accomodationKey");

            String type     = roomTypes.get(typeKey);
            String desc     = roomDescription.get(descKey);
            String accomod  = roomAccomodation.get(accomodKey);

            // Parts are prefixed in turn, giving accommodation, then description, then type. With
            // type DBL, category Superior and accommodation 2+1 the label is "2+1, Superior DBL";
            // an empty part is left out along with its separator.
            if (!desc.isEmpty())                        type = desc + " " + type;
            if (!accomod.isEmpty())                     type = accomod + ", " + type;

            map.put(key, type);
        }
        return map;
    }

    /**
     * Each boarding resolves to its code, else its Latin name, else its name; e.g. an empty code
     * with nameLat "HB" gives "HB".
     */
    private DMap<String> parseMealPlans(XmlNode node) {
        DMap<String> map = DMap.create("");
        for (XmlNode boardingNode : node.children("boarding")) {
            int key = boardingNode.attrInt("key");
            String code    = boardingNode.attr("code");
            String nameLat  = boardingNode.attr("nameLat");
            String name     = boardingNode.attr("name");
            if (code.isEmpty()) {
                if (nameLat.isEmpty()) {
                    code = name;
                } else {
                    code = nameLat;
                }
            }
            map.put(key, code);
        }
        return map;
    }

    //--- Geography ------------------------------------------------------------------------------------------------------

    private DMap<Country> parseCountries(XmlNode node) {
        DMap<Country> map = DMap.create(Country.UNDEF);
        for (XmlNode countryNode : node.children("country")) {
            // Countries flagged fake are skipped, so anything that refers to them later resolves
            // to Country.UNDEF.
            if (countryNode.attrBoolean("fake")) continue;
            int key = countryNode.attrInt("key");
            String name = countryNode.attr("name").trim();
            map.put(key, new Country(name, key));
        }
        return map;
    }

    private  DMap<City> parseCities(XmlNode node, DMap<Country> countries) {
        DMap<City> map = DMap.create(City.UNDEF);
        for (XmlNode cityNode : node.children("city")) {
            // Fake cities are skipped in the same way, so hotels and flights pointing at them get
            // City.UNDEF.
            if (cityNode.attrBoolean("fake")) continue;
            int key = cityNode.attrInt("key");
            String name = cityNode.attr("name").trim();
            Country country = countries.get(cityNode.attrInt("countryKey"));
            if (country == null) country = Country.UNDEF;
            map.put(key, new City(name, country, key));
        }
        return map;
    }

    //--- Hotels ---------------------------------------------------------------------------------------------------------

    private DMap<Hotel> parseHotels(XmlNode node, DMap<City> cities) {
        // The returned table is keyed by building key, not hotel key. Hotel services reference a
        // building, and each building becomes its own Hotel carrying the parent hotel's id, name
        // and city plus the building's category.
        DMap<Hotel> buildingHotels = DMap.create(Hotel.UNDEF);

        DMap<Hotel> hotelsByKey = DMap.create(Hotel.UNDEF);
        DMap<String> categories       = DMap.create("");

        for (XmlNode categoryNode : node.child("categories").children("category")) {
            categories.put(categoryNode.attrInt("key"), categoryNode.attr("name").trim());
        }

        for (XmlNode hotelNode : node.child("hotels").children("hotel")) {
            if (hotelNode.attrBoolean("fake")) continue;
            int key = hotelNode.attrInt("key");
            // Unlike most catalog names, the hotel name is stored untrimmed.
            String name = hotelNode.attr("name");
            City city = cities.get(hotelNode.attrInt("cityKey"));
            if (city == null) city = City.UNDEF;

            // Category is left empty here; each building supplies its own below.
            hotelsByKey.put(key, new Hotel(key, name, "", city));
        }

        for (XmlNode buildingNode : node.child("buildings").children("building")) {
            int key             = buildingNode.attrInt("key");
            int hotelKey        = buildingNode.attrInt("hotelKey");
            String categoryName = categories.get(buildingNode.attrInt("categoryKey"));
            Hotel hotel = hotelsByKey.get(hotelKey);
            // A building whose hotel is unknown or was skipped as fake copies the fields of
            // Hotel.UNDEF.
            if (hotel == null) hotel = Hotel.UNDEF;

            buildingHotels.put(key, new Hotel(hotel.id, hotel.name, categoryName, hotel.city));
        }

        return buildingHotels;
    }

    //--- Services -------------------------------------------------------------------------------------------------------

    private List<Service> parseServices(XmlNode node, Catalogs catalogs) {
        // Services are listed in a fixed order: flights, hotels, transfers, excursions, then
        // extras.
        List<Service> services = Lists.newArrayList();
        services.addAll(parseFlightServices(node.child("flightServices"), catalogs));
        services.addAll(parseHotelServices(node.child("hotelServices"), catalogs));
        services.addAll(parseTransferServices(node.child("transferServices"), catalogs));
        services.addAll(parseExcursionServices(node.child("excursionServices"), catalogs));
        services.addAll(parseExtraServices(node.child("extraServices"), catalogs));
        return services;
    }

    /**
     * Classifies extra services from their class name by substring. Visa is tested before
     * Insurance, so a name containing both keywords counts as a visa, and anything else is Other.
     */
    private static enum ServiceType {
        Visa,
        Insurance,
        Other;

        public static ServiceType guessByName(String name) {
            ServiceType type = Other;
            name = name.toLowerCase();
            if (name.contains("виза") || name.contains("visa")) {
                type = Visa;
            } else if (name.contains("страховка") || name.contains("insurance")) {
                type = Insurance;
            }
            return type;
        }
    }

    /**
     * Each extraService is dispatched by the keyword found in its service class name; an unknown
     * classKey gives an empty name and so an OtherService.
     */
    private Collection<Service> parseExtraServices(XmlNode node, Catalogs catalogs) {
        List<Service> services = Lists.newArrayList();
        for (XmlNode extraNode : node.children("extraService")) {
            int classKey = extraNode.attrInt("classKey");
            String className = catalogs.serviceClasses.get(classKey);

            ServiceType type = ServiceType.guessByName(className);

            Service service;
            if (type == ServiceType.Visa) {
                service = parseVisaService(extraNode, catalogs);
            } else if (type == ServiceType.Insurance) {
                service = parseInsuranceService(extraNode, catalogs);
            } else {
                service = parseOtherService(extraNode, catalogs);
            }
            services.add(service);
        }
        return services;
    }

    private Service parseOtherService(XmlNode node, Catalogs catalogs) {
        int key     = node.attrInt("key");
        int dayBeg  = node.attrInt("dayBeg");
        int nights  = node.attrInt("nights");
        int men     = node.attrInt("men");
        int subKey  = node.attrInt("subKey");
        String subClass = catalogs.serviceDescriptions.get(subKey);

        return new OtherService(key, subClass, dayBeg, nights, men);
    }

    private InsuranceService parseInsuranceService(XmlNode node, Catalogs catalogs) {
        int key     = node.attrInt("key");
        int dayBeg  = node.attrInt("dayBeg");
        int nights  = node.attrInt("nights");
        int men     = node.attrInt("men");
        int subKey  = node.attrInt("subKey");
        int subKey1 = node.attrInt("subKey1");
        String subClass = catalogs.serviceDescriptions.get(subKey);
        String subClass1 = catalogs.serviceDescriptions1.get(subKey1);
        // The insurance type is guessed from the primary description alone, before any suffix is
        // appended.
        InsuranceType iType = guessInsuranceType(subClass);
        // The second description is appended unless it is empty or a single dash. Example:
        // "Medical" with "30000" gives "Medical 30000"; with "-" it stays "Medical".
        if (!subClass1.isEmpty() && !"-".equals(subClass1)) subClass += " " + subClass1;

        return new InsuranceService(key, subClass, dayBeg, nights, men, iType);
    }

    /**
     * Substring checks on the lowercased name; the medical keywords are tested first, and a name
     * with neither group is Undefined.
     */
    private InsuranceType guessInsuranceType(String name) {
        name = name.toLowerCase();
        InsuranceType type = InsuranceType.Undefined;
        if (name.contains("медицинск") ||
            name.contains("медстраховка") ||
            name.contains("горнолыжная")) {
            type = InsuranceType.Medical;
        } else if (name.contains("отмена") || name.contains("отмены")) {
            type = InsuranceType.CancelOfJourney;
        }
        return type;
    }

    private VisaService parseVisaService(XmlNode node, Catalogs catalogs) {
        int key     = node.attrInt("key");
        int dayBeg  = node.attrInt("dayBeg");
        int nights  = node.attrInt("nights");
        int men     = node.attrInt("men");
        int subKey  = node.attrInt("subKey");
        String subClass = catalogs.serviceDescriptions.get(subKey);

        return new VisaService(key, subClass, dayBeg, nights, men);
    }

    /**
     * Excursion names resolve through the excursions catalog, so unknown keys give an empty name.
     */
    private Collection<Service> parseExcursionServices(XmlNode node, Catalogs catalogs) {
        List<Service> services = Lists.newArrayList();
        for (XmlNode excursionNode : node.children("excursionService")) {
            int key     = excursionNode.attrInt("key");
            int dayBeg  = excursionNode.attrInt("dayBeg");
            int nights  = excursionNode.attrInt("nights");
            int men     = excursionNode.attrInt("men");
            int excKey  = excursionNode.attrInt("excursionKey");
            String excursionName = catalogs.excursions.get(excKey);

            services.add(new ExcursionService(key, excursionName, dayBeg, nights, men));
        }
        return services;
    }

    private Collection<Service> parseTransferServices(XmlNode node, Catalogs catalogs) {
        List<Service> services = Lists.newArrayList();
        for (XmlNode transferNode : node.children("transferService")) {
            int key         = transferNode.attrInt("key");
            int dayBeg      = transferNode.attrInt("dayBeg");
            int nights      = transferNode.attrInt("nights");
            int men         = transferNode.attrInt("men");
            int transKey    = transferNode.attrInt("transferKey");
            int transpKey   = transferNode.attrInt("transportKey");

            String transferName = catalogs.transfers.get(transKey);
            String transportName = catalogs.transports.get(transpKey);
            TransferType transferType = guessTransferType(transferName, transportName);

            services.add(new TransferService(key, transferName, transferType, transportName, dayBeg, nights, men));
        }
        return services;
    }

    /**
     * The transfer name is checked first, group keywords before individual ones. Only when it has
     * neither is the transport name consulted, and only for group keywords, so a transport name
     * alone never yields Individual. The transports catalog falls back to a name containing one of
     * the bus keywords, so an unknown transportKey with a neutral transfer name comes out as
     * Group.
     */
    private TransferType guessTransferType(String transferName, String transportClass) {
        transferName = transferName.toLowerCase();
        TransferType transferType = TransferType.Undefined;

        if (transferName.contains("групповой") || transferName.contains("group")
                                               || transferName.contains("грп")
                                               || transferName.contains("grp")) {
            transferType = TransferType.Group;

        } else if (transferName.contains("индив.") || transferName.contains("индивидуальный")
                                            || transferName.contains("exclusive")
                                            || transferName.contains("individual")) {
            transferType = TransferType.Individual;
        } else {
            transportClass = transportClass.toLowerCase();
            if (transportClass.contains("груп") || transportClass.contains("автобус")) {
                transferType = TransferType.Group;
            }
        }

        return transferType;
    }

    /**
     * Tariff names come from the tariffs table stored as flightClasses; unknown flight keys fall
     * back to Flight.UNDEF.
     */
    private Collection<Service> parseFlightServices(XmlNode node, Catalogs catalogs) {
        List<Service> services = Lists.newArrayList();
        for (XmlNode flightNode : node.children("flightService")) {
            int key         = flightNode.attrInt("key");
            int dayBeg      = flightNode.attrInt("dayBeg");
            int nights      = flightNode.attrInt("nights");
            int men         = flightNode.attrInt("men");
            int tariffKey   = flightNode.attrInt("tariffKey");
            int flightKey   = flightNode.attrInt("flightKey");
            Flight flight   = catalogs.flights.get(flightKey);
            String tariffName = catalogs.flightClasses.get(tariffKey);
            services.add(new FlightService(key, flight, tariffName, dayBeg, nights, men));
        }
        return services;
    }

    /**
     * roomKey indexes the composed room labels and buildingKey the per-building hotels built in
     * parseHotels.
     */
    private List<Service> parseHotelServices(XmlNode node, Catalogs catalogs) {
        List<Service> services = Lists.newArrayList();
        for (XmlNode hotelNode : node.children("hotelService")) {
            int key         = hotelNode.attrInt("key");
            int buildingKey = hotelNode.attrInt("buildingKey");
            int roomKey     = hotelNode.attrInt("roomKey");
            int mealKey     = hotelNode.attrInt("mealKey");
            int dayBeg      = hotelNode.attrInt("dayBeg");
            int nights      = hotelNode.attrInt("nights");
            int men         = hotelNode.attrInt("men");
            Hotel hotel     = catalogs.hotels.get(buildingKey);
            String roomType = catalogs.roomTypes.get(roomKey);
            String mealPlan = catalogs.mealPlans.get(mealKey);
            services.add(new HotelService(key, dayBeg, nights, men, hotel, mealPlan, roomType));
        }
        return services;
    }

    //--- Tourists --------------------------------------------------------------------------------------------------------

    private static class TouristAndServices {
        /**
         * Holds a tourist together with the raw service ids from the person's services attribute
         * until mapServicesToTourists resolves them.
         */
        public final Tourist tourist;
        public final List<Integer> serviceIds;

        private TouristAndServices(Tourist tourist, List<Integer> serviceIds) {
            this.tourist = tourist;
            this.serviceIds = serviceIds;
        }
    }

    private List<TouristAndServices> parseTourists(XmlNode node) throws XmlNavException, ParseException {
        List<TouristAndServices> touristsAndServices = Lists.newArrayList();
        for (XmlNode personNode : node.children("person")) {
            // Only persons whose isTourist attribute is true are kept; other persons give neither
            // a tourist nor service links.
            if (!personNode.attrBoolean("isTourist")) continue;
            Tourist tourist = parseTourist(personNode);
            List<Integer> serviceSet = parseServiceSet(personNode);
            touristsAndServices.add(new TouristAndServices(tourist, serviceSet));
        }
        return touristsAndServices;
    }

    private Tourist parseTourist(XmlNode node) {
        // The tourist takes the Latin forms of the first and last names.
        String firstName        = node.attr("firstNameLat");
        String lastName         = node.attr("lastNameLat");
        Date birthday           = node.attrDate("birthday");
        Tourist.Sex sex         = Tourist.Sex.get(node.attr("sex"));
        String phone            = node.child("contacts").child("phones").child("phone").text();

        // Only the passport whose type attribute is foreign is read; its series and number are
        // joined with one space.
        XmlNode passport        = node.child("passports").child("passport", "type", "foreign");
        String passportNumber   = Joiner.on(" ").join(passport.attr("series"), passport.attr("number"));
        Date emittedWhen        = passport.attrDate("emittedWhen");
        Date validTo            = passport.attrDate("validTo");

        int key = node.attrInt("key");
        return new Tourist(firstName, lastName, birthday, sex, phone, passportNumber, emittedWhen, validTo, key);
    }

    /**
     * Accepts three layouts of the services attribute. With any space, it splits on spaces and
     * strips underscores from each token, so "3_ 7_" gives [3, 7]. With no space but underscores,
     * it splits on underscores, so "3_7_" gives [3, 7]. Otherwise a lone all-digit value gives one
     * id, and an empty attribute gives an empty list.
     */
    private List<Integer> parseServiceSet(XmlNode node) {
        List<Integer> serviceIds = Lists.newArrayList();
        String services = node.attr("services");

        if (services.contains(" ")) {
            for (String token : Splitter.on(" ").omitEmptyStrings().trimResults().split(services)) {
                // Underscores inside a token are removed rather than split on here, so "1_2 3"
                // gives [12, 3].
                token = token.replace("_", "");
                // A token of only underscores is empty after stripping, and matchesAllOf is true
                // for an empty string, so the emptiness check keeps parseInt from seeing it.
                if (!token.isEmpty() && CharMatcher.DIGIT.matchesAllOf(token)) {
                    serviceIds.add(Integer.parseInt(token));
                }
            }
        } else if (services.contains("_")) {
            for (String token : Splitter.on("_").omitEmptyStrings().trimResults().split(services)) {
                // Tokens with any non-digit character are skipped instead of failing the whole
                // list.
                if (CharMatcher.DIGIT.matchesAllOf(token)) {
                    serviceIds.add(Integer.parseInt(token));
                }
            }
        } else if (!services.isEmpty() && CharMatcher.DIGIT.matchesAllOf(services)) {
            // An all-digit value beyond int range makes Integer.parseInt throw
            // NumberFormatException, which is not one of the exceptions parse converts to Ex.
            serviceIds.add(Integer.parseInt(services));
        }

        return serviceIds;
    }


}
