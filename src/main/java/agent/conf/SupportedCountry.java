package agent.conf;

import com.google.common.collect.ImmutableList;

import common.base.HasIdAndLabel;
import common.base.util.EnumUtils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tourism.model.Country;

/**
 * The countries the program is set up for (configuration.company_country holds the id). The first
 * name is the one stored in the countries table; the others are the variants a tour country may
 * be written as.
 */
public enum SupportedCountry implements HasIdAndLabel {
    Russia(1, "RUS", "RUB", "ru", "Россия", "Российская Федерация"),
    Ukraine(2, "UKR", "UAH", "uk", "Украина", "Україна"),
    Belarus(3, "BLR", "BYN", "ru", "Беларусь", "Белоруссия"),
    Kazakhstan(4, "KAZ", "KZT", "ru", "Казахстан"),
    Moldova(5, "MDA", "MDL", "ru", "Молдова", "Молдавия", "Moldova"),
    Azerbaijan(6, "AZE", "AZN", "ru", "Азербайджан");

    public final int id;
    /** ISO 3166 alpha-3 code, as used by common.date.PublicHolidays. */
    public final String code;
    public final String currencyCode;
    /** Tag written to the locale file, see common.base.util.Locales. */
    public final String locale;
    public final String name;
    private final List<String> names;

    SupportedCountry(int id, String code, String currencyCode, String locale, String... names) {
        this.id = id;
        this.code = code;
        this.currencyCode = currencyCode;
        this.locale = locale;
        this.names = ImmutableList.copyOf(names);
        this.name = names[0];
    }

    /**
     * An unknown id (e.g. 0 of an unset configuration) falls back to Russia.
     */
    public static SupportedCountry getById(int id) {
        return EnumUtils.getById(id, values(), Russia);
    }

    public static List<String> getCurrencyCodes() {
        return Stream.of(values()).map(c -> c.currencyCode).collect(Collectors.toList());
    }

    /**
     * Whether the country name (as written in an order or the countries table) denotes this
     * country.
     */
    public boolean is(String countryName) {
        return names.stream().anyMatch(n -> n.equalsIgnoreCase(countryName.trim()));
    }

    public Optional<Country> findIn(List<Country> countries) {
        return countries.stream().filter(c -> is(c.name)).findFirst();
    }

    /**
     * Operator rates are downloaded for Russia (tour-kassa) and Belarus (own source).
     */
    public boolean isLanbevioRatesSupported() {
        return this == Russia || this == Belarus;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
