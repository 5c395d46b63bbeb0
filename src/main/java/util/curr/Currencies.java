/*
 * Lists the supported currencies, each with a numeric id, a lookup code, a short name and three
 * noun forms for counts (singular, after 2-4, general plural), plus matching bank forms. The
 * six-argument constructor derives the bank forms by capitalising the ordinary ones, while the
 * nine-argument one takes them explicitly. A static block then builds an immutable
 * code-to-constant map, which getByCode reads.
 */
package util.curr;

import com.google.common.collect.ImmutableMap;

import common.base.util.StringUtils;

import java.util.Map;
import java.util.Optional;

public enum Currencies {

    RUB(1, "RUB", "руб.", "рубль", "рубля", "рублей", "Российский рубль", "Российских рубля", "Российских рублей"),
    COPECK(2, "COPECK", "коп.", "коп.", "коп.", "коп.", "копейка", "копейки", "копеек"),
    USD(3, "USD", "дол. США", "доллар США", "доллара США", "долларов США"),
    EUR(4, "EUR", "евро", "евро", "евро", "евро" ),
    UAH(5, "UAH", "грн.", "гривня", "гривнi", "гривень" ),
    BYR(6, "BYR", "руб.", "рубль", "рубля", "рублей", "Белорусский рубль", "Белорусских рубля", "Белорусских рублей"),
    BYN(9, "BYN", "руб.", "рубль", "рубля", "рублей", "Белорусский рубль", "Белорусских рубля", "Белорусских рублей"),
    CENT(7, "CENT", "цент", "цент", "цента", "центов"),
    KZT(8, "KZT", "тенге", "тенге", "тенге", "тенге"),
    MDL(10, "MDL", "lei", "leu", "lei", "lei"),
    PLN(11, "PLN", "злт.", "злотий", "злотих", "злотих"),
    AZN(12, "AZN", "manat", "manat", "manat", "manat"),
    /**
     * The code of this constant is "KEPIK", not its name, so getByCode("KPK") finds nothing.
     */
    KPK(13, "KEPIK", "q\u0259pik", "q\u0259pik", "q\u0259pik", "q\u0259pik");

    /**
     * id is set per constant and does not follow declaration order: BYN has 9 although it is
     * declared before CENT, which has 7.
     */
    public final int id;
    public final String code;
    public final String shortName;
    public final String singular;
    public final String pluralFor234;
    public final String plural;
    public final String bankSingular;
    public final String bankPluralFor234;
    public final String bankPlural;

    private static Map<String, Currencies> map;

    static {
        // Enum constants are built before this block runs, so values() is complete here.
        // ImmutableMap.Builder.build throws IllegalArgumentException on duplicate keys, so every
        // code must stay distinct.
        map = mapByCode();
    }

    Currencies(int id, String code, String shortName, String singular, String pluralFor234, String plural, String bankSingular, String bankPluralFor234, String bankPlural) {
        this.id = id;
        this.code = code;
        this.shortName = shortName;
        this.singular = singular;
        this.pluralFor234 = pluralFor234;
        this.plural = plural;
        this.bankSingular = bankSingular;
        this.bankPluralFor234 = bankPluralFor234;
        this.bankPlural = bankPlural;
    }

    Currencies(int id, String code, String shortName, String singular, String pluralFor234, String plural) {
        this(id, code, shortName, singular, pluralFor234, plural, StringUtils.capitalize(singular),
                StringUtils.capitalize(pluralFor234), StringUtils.capitalize(plural));
    }

    private static Map<String, Currencies> mapByCode() {
        final ImmutableMap.Builder<String, Currencies> builder = ImmutableMap.builder();
        for (Currencies currencies : values()) {
            builder.put(currencies.code, currencies);
        }
        return builder.build();
    }

    /**
     * An unknown code returns Optional.empty() instead of throwing.
     */
    public static Optional<Currencies> getByCode(String code) {
        return map.containsKey(code) ? Optional.of(map.get(code)) : Optional.empty();
    }
}
