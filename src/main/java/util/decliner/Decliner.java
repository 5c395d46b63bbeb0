package util.decliner;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Declension of Russian personal names (surname, first name, patronymic) and city names for
 * printed documents. Each kind of word has an ordered list of rules: the first rule whose pattern
 * matches the word in lower case cuts letters off its end and adds the ending of the case. A word
 * no rule matches is indeclinable (Шевченко, Сочи). Endings follow the letter case of the word,
 * so "ИВАНОВ" gives "ИВАНОВА". Hyphenated names decline each part.
 */
public class Decliner {

    public static class FullName {
        public final String lastName;
        public final String firstName;
        public final String middleName;

        public FullName(String lastName, String firstName, String middleName) {
            this.lastName = Strings.nullToEmpty(lastName);
            this.firstName = Strings.nullToEmpty(firstName);
            this.middleName = Strings.nullToEmpty(middleName);
        }

        public boolean isEmpty() {
            return lastName.isEmpty() && firstName.isEmpty() && middleName.isEmpty();
        }

        @Override
        public String toString() {
            return Joiner.on(' ').join(Splitter.on(' ').omitEmptyStrings()
                    .split(lastName + " " + firstName + " " + middleName));
        }
    }

    /**
     * A pattern, the number of letters to cut, and the endings of the five cases in the order of
     * Case; a null ending leaves the word as it is.
     */
    private static final class Rule {
        final Pattern pattern;
        final int cut;
        final String[] endings;

        Rule(String regex, int cut, String... endings) {
            this.pattern = Pattern.compile(regex);
            this.cut = cut;
            this.endings = endings;
        }
    }

    private static final String HARD = "[бвгдзклмнпрстфх]";
    private static final String[] HARD_ENDINGS = {"а", "у", "а", "ом", "е"};

    private static final Rule[] A_ENDING = {
            new Rule(".*ия", 1, "и", "и", "ю", "ей", "и"),
            new Rule(".*ья", 1, "и", "е", "ю", "ёй", "е"),
            new Rule(".*я", 1, "и", "е", "ю", "ей", "е"),
            new Rule(".*[гкх]а", 1, "и", "е", "у", "ой", "е"),
            new Rule(".*[жшщч]а", 1, "и", "е", "у", "ей", "е"),
            new Rule(".*ца", 1, "ы", "е", "у", "ей", "е"),
            new Rule(".*а", 1, "ы", "е", "у", "ой", "е"),
    };

    private static final Rule[] MALE_FIRST = concat(new Rule[] {
            new Rule(".*ий", 1, "я", "ю", "я", "ем", "и"),
            new Rule(".*й", 1, "я", "ю", "я", "ем", "е"),
            new Rule(".*ь", 1, "я", "ю", "я", "ем", "е"),
            new Rule(".*[жшщчц]", 0, "а", "у", "а", "ем", "е"),
            new Rule(".*" + HARD, 0, "а", "у", "а", "ом", "е"),
    }, A_ENDING);

    private static final Rule[] FEMALE_FIRST = concat(A_ENDING, new Rule[] {
            new Rule(".*ь", 1, "и", "и", null, "ью", "и"),
    });

    private static final Rule[] MALE_LAST = concat(new Rule[] {
            new Rule(".*(их|ых)", 0, null, null, null, null, null),
            new Rule(".*[жшчщ]ий", 2, "его", "ему", "его", "им", "ем"),
            new Rule(".*ий", 2, "ого", "ому", "ого", "им", "ом"),
            new Rule(".*(ый|ой)", 2, "ого", "ому", "ого", "ым", "ом"),
            new Rule(".*й", 1, "я", "ю", "я", "ем", "е"),
            new Rule(".*(ов|ев|ёв|ин|ын)", 0, "а", "у", "а", "ым", "е"),
            new Rule(".*ь", 1, "я", "ю", "я", "ем", "е"),
            new Rule(".*[жшщчц]", 0, "а", "у", "а", "ем", "е"),
            new Rule(".*" + HARD, 0, "а", "у", "а", "ом", "е"),
    }, A_ENDING);

    private static final Rule[] FEMALE_LAST = concat(new Rule[] {
            new Rule(".*(ова|ева|ёва|ина|ына)", 1, "ой", "ой", "у", "ой", "ой"),
            new Rule(".*ая", 2, "ой", "ой", "ую", "ой", "ой"),
            new Rule(".*яя", 2, "ей", "ей", "юю", "ей", "ей"),
    }, A_ENDING);

    private static final Rule[] MALE_MIDDLE = {
            new Rule(".*ич", 0, "а", "у", "а", "ем", "е"),
    };

    private static final Rule[] FEMALE_MIDDLE = {
            new Rule(".*на", 1, "ы", "е", "у", "ой", "е"),
    };

    private static final Rule[] ANY_MIDDLE = concat(MALE_MIDDLE, FEMALE_MIDDLE);

    /** Stems of first names that lose a vowel: Павел - Павла. */
    private static final Map<String, String> FLEETING_VOWEL = ImmutableMap.of(
            "павел", "павл", "лев", "льв", "петр", "петр");

    /**
     * City endings for the genitive, prepositional and accusative ("из", "в" + where, "в" + to).
     */
    private static final Rule[] CITY = {
            new Rule(".*ия", 1, "и", "и", "ю"),
            new Rule(".*я", 1, "и", "е", "ю"),
            new Rule(".*[гкхжшщч]а", 1, "и", "е", "у"),
            new Rule(".*а", 1, "ы", "е", "у"),
            new Rule(".*ль", 1, "я", "е", null),
            new Rule(".*ь", 1, "и", "и", null),
            new Rule(".*й", 1, "я", "е", null),
            new Rule(".*" + HARD + "|.*[жшщчц]", 0, "а", "е", null),
    };

    /** Adjectives before the last word of a city name: Нижний Новгород, Белая Церковь. */
    private static final Rule[] CITY_ADJECTIVE = {
            new Rule(".*ний", 2, "его", "ем", null),
            new Rule(".*(ий|ый|ой)", 2, "ого", "ом", null),
            new Rule(".*ая", 2, "ой", "ой", "ую"),
            new Rule(".*ое", 2, "ого", "ом", null),
    };

    public static Optional<String> declineFirstName(String firstName, Case grammaticalCase) {
        return declineFirstName(firstName, Gender.byFirstName(firstName).orElse(Gender.Androgynous), grammaticalCase);
    }

    public static Optional<String> declineLastName(String lastName, Case grammaticalCase) {
        return declineLastName(lastName, Gender.byLastName(lastName).orElse(Gender.Androgynous), grammaticalCase);
    }

    public static Optional<String> declineMiddleName(String middleName, Case grammaticalCase) {
        if (Strings.isNullOrEmpty(middleName) || middleName.trim().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(declineWords(middleName.trim(), ANY_MIDDLE, grammaticalCase.ordinal()));
    }

    /**
     * A name written "Surname First Patronymic" (a fourth word joins the patronymic; a single word
     * is a first name); "" for an empty name or one of more than four words.
     */
    public static String declineFullName(String name, Case grammaticalCase) {
        List<String> parts = Splitter.on(' ').omitEmptyStrings().trimResults().splitToList(Strings.nullToEmpty(name));
        FullName fullName;
        if (parts.size() == 1) {
            fullName = new FullName("", parts.get(0), "");
        } else if (parts.size() >= 2 && parts.size() <= 4) {
            fullName = new FullName(parts.get(0), parts.get(1), Joiner.on(' ').join(parts.subList(2, parts.size())));
        } else {
            return "";
        }
        return declineFullName(fullName, Gender.Androgynous, grammaticalCase).map(FullName::toString).orElse("");
    }

    /**
     * With Androgynous the gender is told from the name itself; empty for an empty name.
     */
    public static Optional<FullName> declineFullName(FullName name, Gender gender, Case grammaticalCase) {
        if (name.isEmpty()) {
            return Optional.empty();
        }
        Gender g = gender != Gender.Androgynous ? gender
                : Gender.byFullName(name.lastName, name.firstName, name.middleName).orElse(Gender.Androgynous);
        return Optional.of(new FullName(
                declineLastName(name.lastName, g, grammaticalCase).orElse(""),
                declineFirstName(name.firstName, g, grammaticalCase).orElse(""),
                declineMiddleName(name.middleName, grammaticalCase).orElse("")));
    }

    /** "в Москве" */
    public static Optional<String> cityIn(String city) {
        return declineCity(city, 1).map(c -> preposition("в", c) + " " + c);
    }

    /** "из Москвы" */
    public static Optional<String> cityFrom(String city) {
        return declineCity(city, 0).map(c -> "из " + c);
    }

    /** "в Москву" */
    public static Optional<String> cityTo(String city) {
        return declineCity(city, 2).map(c -> preposition("в", c) + " " + c);
    }

    private static Optional<String> declineFirstName(String firstName, Gender gender, Case grammaticalCase) {
        if (Strings.isNullOrEmpty(firstName) || firstName.trim().isEmpty()) {
            return Optional.empty();
        }
        Rule[] rules = gender == Gender.Male ? MALE_FIRST : gender == Gender.Female ? FEMALE_FIRST : A_ENDING;
        return Optional.of(declineWords(firstName.trim(), rules, grammaticalCase.ordinal()));
    }

    private static Optional<String> declineLastName(String lastName, Gender gender, Case grammaticalCase) {
        if (Strings.isNullOrEmpty(lastName) || lastName.trim().isEmpty()) {
            return Optional.empty();
        }
        Rule[] rules = gender == Gender.Male ? MALE_LAST : gender == Gender.Female ? FEMALE_LAST : A_ENDING;
        return Optional.of(declineWords(lastName.trim(), rules, grammaticalCase.ordinal()));
    }

    /**
     * Declines each space- or hyphen-separated part.
     */
    private static String declineWords(String words, Rule[] rules, int caseIndex) {
        StringBuilder result = new StringBuilder();
        int start = 0;
        for (int i = 0; i <= words.length(); i++) {
            if (i == words.length() || words.charAt(i) == ' ' || words.charAt(i) == '-') {
                result.append(declineWord(words.substring(start, i), rules, caseIndex));
                if (i < words.length()) {
                    result.append(words.charAt(i));
                }
                start = i + 1;
            }
        }
        return result.toString();
    }

    private static String declineWord(String word, Rule[] rules, int caseIndex) {
        String lower = word.toLowerCase().replace('ё', 'е');
        String stem = rules == MALE_FIRST ? FLEETING_VOWEL.get(lower) : null;
        if (stem != null) {
            String rest = isUpper(word) ? stem.substring(1).toUpperCase() : stem.substring(1);
            return withEnding(word.charAt(0) + rest, word, 0, HARD_ENDINGS[caseIndex]);
        }
        for (Rule rule : rules) {
            if (rule.pattern.matcher(lower).matches()) {
                String ending = rule.endings[caseIndex];
                return ending == null ? word : withEnding(word, word, rule.cut, ending);
            }
        }
        return word;
    }

    /**
     * Cuts letters off the stem and adds the ending in the letter case of the original word.
     */
    private static String withEnding(String stem, String original, int cut, String ending) {
        return stem.substring(0, stem.length() - cut) + (isUpper(original) ? ending.toUpperCase() : ending);
    }

    private static boolean isUpper(String word) {
        return word.length() > 1 && word.equals(word.toUpperCase());
    }

    /**
     * caseIndex: 0 genitive, 1 prepositional, 2 accusative. In "Ростов-на-Дону" only the first
     * part declines, in other hyphenated names ("Санкт-Петербург") only the last one.
     */
    private static Optional<String> declineCity(String city, int caseIndex) {
        if (Strings.isNullOrEmpty(city) || city.trim().isEmpty()) {
            return Optional.empty();
        }
        String name = city.trim();
        int onPart = name.toLowerCase().indexOf("-на-");
        if (onPart > 0) {
            return Optional.of(declineWord(name.substring(0, onPart), CITY, caseIndex) + name.substring(onPart));
        }
        List<String> words = Splitter.on(' ').omitEmptyStrings().splitToList(name);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i);
            if (i < words.size() - 1) {
                result.add(declineWord(word, CITY_ADJECTIVE, caseIndex));
            } else {
                int hyphen = word.lastIndexOf('-');
                result.add(word.substring(0, hyphen + 1) + declineWord(word.substring(hyphen + 1), CITY, caseIndex));
            }
        }
        return Optional.of(Joiner.on(' ').join(result));
    }

    /**
     * "во" before в or ф followed by a consonant: во Владивостоке, во Франкфурт.
     */
    private static String preposition(String preposition, String word) {
        String lower = word.toLowerCase();
        if (lower.length() > 1 && (lower.charAt(0) == 'в' || lower.charAt(0) == 'ф')
                && "бвгджзйклмнпрстфхцчшщ".indexOf(lower.charAt(1)) >= 0) {
            return preposition + "о";
        }
        return preposition;
    }

    private static Rule[] concat(Rule[] a, Rule[] b) {
        Rule[] result = new Rule[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
