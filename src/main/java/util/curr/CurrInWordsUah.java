/*
 * Supplies Ukrainian number words and the thousand and million category names to the CurrInWords
 * base for writing sums in words. Each getter indexes a fixed table. Ones take the digit 0-9
 * directly, tens and hundreds take 1-9 and read at index minus one, and the teens take the units
 * digit of 10-19.
 */
package util.curr;

/**
 * Утилитный класс, выводит сумму прописью на укр языке.
 */
public class CurrInWordsUah extends CurrInWords {

    private static final String[] onesInFeminineGender = {
            "нуль", "одна", "двi", "три", "чотири", "п'ять",
            "шiсть", "сiм", "вiсiм", "дев'ять"
    };

    private static final String[] tens = {
            "десять", "двадцять", "тридцять", "сорок",
            "п'ятьдесят", "шiстдесят", "сiмдесят", "вiсiмдесят", "дев'яносто"
    };

    private static final String[] afterTens = {
            "десять", "одинадцять", "дванадцять", "тринадцять", "чотирнадцять",
            "п'ятнадцять", "шiстнадцять", "сiмнадцять", "вiсiмнадцять", "дев'ятнадцять"
    };

    private static final String[] hundreds = {
            "сто", "двiстi", "триста", "чотириста", "п'ятсот", "шiстсот",
            "сiмсот", "вiсiмсот", "дев'ятсот"
    };

    protected String getOnes(int number, boolean isFeminineGender) {
        return onesInFeminineGender[number];
    }

    /**
     * For tenthNumber 3 this reads tens[2], "тридцять", while 0 and 10 fall outside the table.
     */
    protected String getTens(int tenthNumber) {
        return tens[tenthNumber - 1];
    }

    /**
     * number is the units digit, so 12 is requested as 2 and returns "дванадцять".
     */
    protected String getAfterTens(int number) {
        return afterTens[number];
    }

    protected String getHundreds(int hundreds) {
        return CurrInWordsUah.hundreds[hundreds - 1];
    }

    /**
     * Each category carries three forms: the singular, the form used after 2, 3 or 4, and the
     * general plural.
     */
    private enum CategoryUah implements Category {
        THOUSAND("тисяча", "тисячi","тисяч"),
        MILLION("мiльйон", "мiльйони", "мiльйонiв");

        private final String singular;
        private final String pluralFor234;
        private final String plural;

        private CategoryUah(String singular, String pluralFor234, String plural) {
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

    @Override
    protected Category getThousand() {
        return CategoryUah.THOUSAND;
    }

    @Override
    protected Category getMillion() {
        return CategoryUah.MILLION;
    }
}
