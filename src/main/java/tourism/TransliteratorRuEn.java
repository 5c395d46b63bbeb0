/*
 * Produces the Latin spellings of a Russian name from two static letter tables, ICAO and LEGACY,
 * where LEGACY copies ICAO except for four letters. transliterate() rejects text with no Russian
 * letter and, for a surname only, rewrites the adjective ending in a copy used by the legacy pass.
 * It then runs convert() once per table, and convert() maps character by character, carrying over
 * each letter's case.
 */
package tourism;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Russian to Latin transliteration of names for international passports: the current passport
 * rules (ICAO 9303) first, then the older common spelling when it differs.
 */
public class TransliteratorRuEn {

    /**
     * Keys are lowercase; convert() lowercases each character before lookup, so capitals reach the
     * same entries. ь maps to an empty string and vanishes.
     */
    private static final Map<Character, String> ICAO = ImmutableMap.<Character, String>builder()
            .put('а', "a").put('б', "b").put('в', "v").put('г', "g").put('д', "d").put('е', "e")
            .put('ё', "e").put('ж', "zh").put('з', "z").put('и', "i").put('й', "i").put('к', "k")
            .put('л', "l").put('м', "m").put('н', "n").put('о', "o").put('п', "p").put('р', "r")
            .put('с', "s").put('т', "t").put('у', "u").put('ф', "f").put('х', "kh").put('ц', "ts")
            .put('ч', "ch").put('ш', "sh").put('щ', "shch").put('ъ', "ie").put('ы', "y").put('ь', "")
            .put('э', "e").put('ю', "iu").put('я', "ia")
            .build();

    /**
     * The four keys й, ъ, ю, я are filtered out before being put again with other values, because
     * ImmutableMap's builder rejects duplicate keys when built.
     */
    private static final Map<Character, String> LEGACY = ImmutableMap.<Character, String>builder()
            .putAll(ICAO.entrySet().stream()
                    .filter(e -> "йъюя".indexOf(e.getKey()) < 0)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
            .put('й', "y").put('ъ', "").put('ю', "yu").put('я', "ya")
            .build();

    private static final Pattern CYRILLIC = Pattern.compile("[а-яёА-ЯЁ]");
    private static final Pattern SURNAME_ENDING = Pattern.compile("([иы])й\\b", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

    /**
     * The distinct spellings of value, e.g. "Юлия" gives "Iuliia" and "Yuliya"; empty when value
     * has no Russian letters. For a surname the older spelling also shortens the adjective ending
     * "-ий"/"-ый" to "-y" (Достоевский: Dostoevskii, Dostoevsky).
     */
    public static List<String> transliterate(String value, boolean asSurname) {
        if (!CYRILLIC.matcher(value).find()) {
            return Collections.emptyList();
        }
        String legacySource = value;
        if (asSurname) {
            Matcher m = SURNAME_ENDING.matcher(value);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                // The captured vowel's case picks "Ы" or "ы", which LEGACY maps to "y":
                // "Достоевский" becomes "Достоевскы", then "Dostoevsky".
                m.appendReplacement(sb, Character.isUpperCase(m.group(1).charAt(0)) ? "Ы" : "ы");
            }
            legacySource = m.appendTail(sb).toString();
        }
        // distinct() keeps the ICAO spelling first and drops an equal legacy one, so "Иван" gives
        // just "Ivan".
        return Stream.of(convert(value, ICAO), convert(legacySource, LEGACY))
                .distinct()
                .collect(Collectors.toList());
    }

    private static String convert(String value, Map<Character, String> table) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Characters not in the table, such as Latin letters, digits, spaces and hyphens, pass
            // through as they are.
            String latin = table.get(Character.toLowerCase(c));
            if (latin == null) {
                b.append(c);
            } else if (Character.isUpperCase(c) && !latin.isEmpty()) {
                // A capital next to another capital is written fully in capitals; otherwise only
                // its first letter is capitalized. For example, "ЖУК" gives "ZHUK" and "Жук" gives
                // "Zhuk".
                boolean allCaps = i + 1 < value.length() && Character.isUpperCase(value.charAt(i + 1))
                        || i > 0 && Character.isUpperCase(value.charAt(i - 1));
                b.append(allCaps ? latin.toUpperCase() : Character.toUpperCase(latin.charAt(0)) + latin.substring(1));
            } else {
                b.append(latin);
            }
        }
        return b.toString();
    }
}
