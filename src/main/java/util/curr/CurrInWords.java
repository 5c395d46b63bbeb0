/*
 * Spells amounts and plain numbers in words. Each static get takes the absolute whole part as a
 * long, picks an instance (CurrInWordsUah for UAH, this class otherwise) and calls inWords.
 * inWords splits the number into billions, millions, thousands and a last group of three digits,
 * spells each group with triad and names it with a noun chosen by form(). Every word comes through
 * the protected get* methods, so a subclass can replace the language, and form() also picks the
 * currency noun.
 */
package util.curr;

import common.base.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import util.Curr;

/**
 * Утилитный класс, выводит сумму прописью на русском языке. Subclasses give the words of another
 * language (CurrInWordsUah).
 */
public class CurrInWords {

    /**
     * Indexed by digit; entry 0 is reached only when the whole number is zero, since triad skips a
     * zero units digit.
     */
    private static final String[] ones = {
            "ноль", "один", "два", "три", "четыре", "пять",
            "шесть", "семь", "восемь", "девять"
    };

    /**
     * Indexed by tens digit minus one; the first entry is never reached from triad, which sends a
     * tens digit of 1 to afterTens.
     */
    private static final String[] tens = {
            "десять", "двадцать", "тридцать", "сорок",
            "пятьдесят", "шестьдесят", "семьдесят", "восемьдесят", "девяносто"
    };

    private static final String[] afterTens = {
            "десять", "одиннадцать", "двенадцать", "тринадцать", "четырнадцать",
            "пятнадцать", "шестнадцать", "семнадцать", "восемнадцать", "девятнадцать"
    };

    private static final String[] hundreds = {
            "сто", "двести", "триста", "четыреста", "пятьсот", "шестьсот",
            "семьсот", "восемьсот", "девятьсот"
    };

    /**
     * Group nouns in the three forms that form() chooses among.
     */
    private enum CategoryRu implements Category {
        THOUSAND("тысяча", "тысячи", "тысяч"),
        MILLION("миллион", "миллиона", "миллионов"),
        BILLION("миллиард", "миллиарда", "миллиардов");

        private final String singular;
        private final String pluralFor234;
        private final String plural;

        CategoryRu(String singular, String pluralFor234, String plural) {
            this.singular = singular;
            this.pluralFor234 = pluralFor234;
            this.plural = plural;
        }

        public String getSingular() {
            return singular;
        }

        public String getPluralFor234() {
            return pluralFor234;
        }

        public String getPlural() {
            return plural;
        }
    }

    /**
     * The amount in words for printed documents. With withCurrency (capitalized) the currency name
     * agreeing with the whole part and the fractional part follow, e.g. "Сто двадцать один рубль
     * 45 коп."; without it only the whole part in words, e.g. "сто двадцать один", agreeing in
     * gender with the currency (UAH is written in Ukrainian).
     */
    public static String get(BigDecimal value, String currCode, boolean withCurrency, boolean bank) {
        Optional<Currencies> currency = Currencies.getByCode(currCode);
        // Only UAH and COPECK are feminine; an unknown code falls back to masculine Russian.
        boolean feminine = currency.map(CurrInWords::isFeminine).orElse(false);
        CurrInWords words = currency.orElse(null) == Currencies.UAH ? new CurrInWordsUah() : new CurrInWords();
        // longValue() drops the fraction, and taking abs() first keeps the sign out of the words:
        // -121.45 starts "минус сто двадцать один".
        long whole = value.abs().longValue();
        String result = (value.signum() < 0 ? "минус " : "") + words.inWords(whole, feminine);
        if (!withCurrency) {
            return result;
        }
        result = StringUtils.capitalize(result);
        if (currency.isPresent()) {
            // The noun agrees with the whole part only, so 121 takes form 1, the singular.
            result += " " + getCurrencyName(whole, currency.get(), bank);
        }
        String fraction = Curr.getFractionalPartString(value, currCode, bank);
        // A leading comma on the fractional text is cut so the kopecks follow after a space.
        if (!fraction.isEmpty()) {
            result += " " + (fraction.startsWith(",") ? fraction.substring(1) : fraction);
        }
        return result;
    }

    /**
     * A number in Russian words, e.g. 21 gives "двадцать один" (male) or "двадцать одна".
     */
    public static String get(BigDecimal value, boolean male) {
        long whole = value.abs().longValue();
        // inWords takes a feminine flag, hence the negation.
        return (value.signum() < 0 ? "минус " : "") + new CurrInWords().inWords(whole, !male);
    }

    /**
     * The currency name agreeing with the count: 1 рубль, 2 рубля, 5 рублей, 11 рублей, 21 рубль.
     */
    public static String getCurrencyName(long count, Currencies currency, boolean bank) {
        switch (form(count)) {
            case 1:
                return bank ? currency.bankSingular : currency.singular;
            case 2:
                return bank ? currency.bankPluralFor234 : currency.pluralFor234;
            default:
                return bank ? currency.bankPlural : currency.plural;
        }
    }

    private static boolean isFeminine(Currencies currency) {
        return currency == Currencies.UAH || currency == Currencies.COPECK;
    }

    /**
     * 1 for the singular, 2 for the form used with 2, 3, 4, and 5 for the plural.
     */
    private static int form(long n) {
        // The last two digits are tested first so that 11 to 14 take the plural even though they
        // end in 1 to 4: 21 gives 1, 22 gives 2, and 112 and 0 give 5.
        long lastTwo = n % 100;
        long last = n % 10;
        if (lastTwo >= 11 && lastTwo <= 14) {
            return 5;
        } else if (last == 1) {
            return 1;
        } else if (last >= 2 && last <= 4) {
            return 2;
        }
        return 5;
    }

    private String inWords(long n, boolean feminine) {
        if (n == 0) {
            return getOnes(0, feminine);
        }
        List<String> words = new ArrayList<>();
        // Billions of 1000 or more, which a long can hold, are spelled by a recursive call: 1000
        // billion gives "одна тысяча миллиардов".
        long billions = n / 1_000_000_000L;
        if (billions > 0) {
            words.add(billions < 1000 ? triad(billions, false) : inWords(billions, false));
            words.add(categoryName(getBillion(), billions));
        }
        // Thousands are always feminine (одна тысяча, две тысячи) and millions masculine; only the
        // last group follows the caller's gender.
        addGroup(words, n / 1_000_000 % 1000, false, getMillion());
        addGroup(words, n / 1000 % 1000, true, getThousand());
        // A zero last group adds nothing, so 5000 is "пять тысяч" with no "ноль".
        if (n % 1000 > 0) {
            words.add(triad(n % 1000, feminine));
        }
        return String.join(" ", words);
    }

    private void addGroup(List<String> words, long triad, boolean feminine, Category category) {
        if (triad > 0) {
            words.add(triad(triad, feminine));
            words.add(categoryName(category, triad));
        }
    }

    /**
     * Words of 1..999.
     */
    private String triad(long triad, boolean feminine) {
        List<String> words = new ArrayList<>();
        // 315 splits into 3, 1 and 5 and gives "триста пятнадцать"; a tens digit of 1 takes the
        // teen word, so the units are not added again.
        int h = (int) (triad / 100);
        int t = (int) (triad / 10 % 10);
        int u = (int) (triad % 10);
        if (h > 0) {
            words.add(getHundreds(h));
        }
        if (t == 1) {
            words.add(getAfterTens(u));
        } else {
            if (t > 1) {
                words.add(getTens(t));
            }
            if (u > 0) {
                words.add(getOnes(u, feminine));
            }
        }
        return String.join(" ", words);
    }

    /**
     * The noun agrees with the group's own value, not the whole number: 2 001 000 gives "два
     * миллиона одна тысяча".
     */
    private static String categoryName(Category category, long count) {
        switch (form(count)) {
            case 1:
                return category.getSingular();
            case 2:
                return category.getPluralFor234();
            default:
                return category.getPlural();
        }
    }

    /**
     * number is 0..9; 1 and 2 have feminine forms.
     */
    protected String getOnes(int number, boolean isFeminineGender) {
        if (isFeminineGender && number == 1) {
            return "одна";
        } else if (isFeminineGender && number == 2) {
            return "две";
        }
        return ones[number];
    }

    /**
     * tenthNumber is 1..9, so 2 gives "двадцать".
     */
    protected String getTens(int tenthNumber) {
        return tens[tenthNumber - 1];
    }

    /**
     * number is the units digit of 10..19, so 3 gives "тринадцать".
     */
    protected String getAfterTens(int number) {
        return afterTens[number];
    }

    /**
     * hundreds is 1..9.
     */
    protected String getHundreds(int hundreds) {
        return CurrInWords.hundreds[hundreds - 1];
    }

    /**
     * Group nouns reach inWords only through these getters, which a subclass can override.
     */
    protected Category getThousand() {
        return CategoryRu.THOUSAND;
    }

    protected Category getMillion() {
        return CategoryRu.MILLION;
    }

    protected Category getBillion() {
        return CategoryRu.BILLION;
    }
}
