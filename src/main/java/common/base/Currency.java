/*
 * Represents a currency as a value object with a numeric id and a code, enriched from a fixed
 * table of supported currencies that supplies a display name, symbol and decimal precision. Codes
 * outside the table fall back to the code itself for name and symbol, and to two decimal places.
 * Instances are built from stored fields through build, and an id-0 placeholder stands for an
 * undefined currency.
 */
package common.base;

import com.google.common.collect.ImmutableMap;

import common.base.model.FieldMeta;
import common.base.model.Key;
import common.base.model.ObjectBuilder;
import common.base.model.StringKey;
import common.base.model.ValueObject;

import java.time.LocalDate;
import java.util.Map;
import java.util.Optional;

public class Currency extends ValueObject<String, CurrencyMeta, CurrencyMeta.Field> {
    public static final String EURO="\u20ac";
    public final String code;
    /**
     * Empty when the code is not in the Supported table.
     */
    private final Optional<Supported> supported;

    public static Currency get(String code, int id) {
        return new Currency(id, code);
    }

    public static Currency of(int id, String code) {
        return new Currency(id, code);
    }

    public int precision() {
        // Example: AZN gives 4, USD gives 2, and an unlisted code gives 2.
        return supported.map(Supported::precision).orElse(2);
    }

    @Override
    public Object getValue(CurrencyMeta.Field field) {
        switch (field) {
            case Code:
                return code;
            case Supported:
                // Returns the Optional itself, not its content.
                return supported;
            default:
                return null;
        }
    }

    @Override
    public CurrencyMeta meta() {
        return CurrencyMeta.CURRENCY;
    }

    @Override
    public Key<String> getKey() {
        return new StringKey(code);
    }

    /**
     * Plain holder of a currency's Money value on a given date, with its own id.
     */
    public static class Rate {

        public final int id;
        public final Currency currency;
        public final LocalDate date;
        public final Money value;

        public Rate(int id, Currency currency, LocalDate date, Money value) {
            this.id = id;
            this.currency = currency;
            this.date = date;
            this.value = value;
        }
    }

    private Currency() {
        super(0);
        code="";
        supported=Optional.empty();
    }

    public Currency(int id, String code) {
        super(id);
        this.code=code;
        supported=Supported.find(code);
    }

    @Override
    public int hashCode() {
        return getId();
    }

    @Override
    public String toString() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        if (o==null)
            return false;
        if (o==this)
            return true;
        return (o instanceof Currency) && (((Currency) o).getId()==getId());
    }

    public String symbol() {
        return supported
                .map(sup -> sup.symbol)
                .orElse(code);
    }

    /**
     * USD and EUR return the bare symbol; any other currency gets a leading space before its
     * symbol or code.
     */
    public String adjacentSymbol() {
        String symbol=symbol();
        if ("USD".equals(code))
            return symbol;
        else if ("EUR".equals(code))
            return symbol;
        else
            return " "+symbol();
    }

    public String insertCurrencyName(String value) {
        // USD puts "$ " before the value; every other currency appends a space and then its symbol
        // or code, so "10" with code XYZ gives "10 XYZ".
        if ("USD".equals(code))
            return "$ "+value;
        else
            return String.format("%s %s", value, supported
                .map(sup -> sup.symbol)
                .orElse(code));
    }

    public String name() {
        return supported
                .map(sup -> sup.name)
                .orElse(code);
    }

    public static enum Supported {
        USD("Доллар", "$"),
        EUR("Евро", EURO),
        RUB("Рубль", "руб."),
        UAH("Гривна", "грн."),
        BYR("Белорусский рубль", "рб."),
        BYN("Белорусский рубль", "рб."),
        KZT("Тенге", "тнг."),
        MDL("Лей", "lei"),
        PLN("Злотий", "zł"),
        AZN("Манат", "manat");

        public final String code= name();
        public final String name;
        public final String symbol;

        Supported(String name, String symbol) {
            this.name=name;
            this.symbol=symbol;
        }

        /**
         * Built after the constants are created and keyed by each constant's name, so find can
         * look up a currency by its code.
         */
        private static final Map<String, Supported> map= map();

        private static Map<String, Supported> map() {
            ImmutableMap.Builder<String, Supported> builder=ImmutableMap.builder();
            for (Supported s: values()) {
                builder.put(s.code, s);
            }

            return builder.build();
        }

        public static Optional<Supported> find(String code) {
            if (map.containsKey(code))
                return Optional.of(map.get(code));
            else
                return Optional.empty();
        }

        public int precision() {
            switch (this) {
                case BYN:
                case BYR:
                case AZN:
                    return 4;
                default:
                    return 2;
            }
        }
    }

    public static Currency build(ObjectBuilder<Currency, CurrencyMeta> b) {
        // Reads only the id and Code fields; the constructor recomputes the Supported data from
        // the code.
        int id=b.getInt(FieldMeta.id());
        String code=b.getString(CurrencyMeta.Field.Code);
        return new Currency(id, code);
    }

    /**
     * Shared placeholder with id 0 and no Supported entry, returned by undefined().
     */
    private static final Currency UNDEFINED=new Currency();

    public static Currency undefined() {
        return UNDEFINED;
    }
}
