/*
 * Loads per-class text from properties files and picks the plural form of a message for a count.
 * getText calls getLookup, which on first use for a class merges a locale-free file and then a
 * default-locale file into one map and caches it. getPluralKey then scans that map for keys ending
 * in a "{...}" number list or in "{one}" or "{zero}". Both public getText methods are synchronized
 * because they share the static cache, which is a plain HashMap.
 */
package common.base.util;

import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyResources {

    /**
     * Holds one merged map per class. A class whose load threw IOException is not stored, so
     * loading is tried again on the next call.
     */
    private static Map<Class, Map<String, String>> cachedLookups = Maps.newHashMap();

    private static Locale localeRU = new Locale("ru");

    /**
     * Captures the digits, commas and dashes inside braces, e.g. "{2-4,22}" yields "2-4,22".
     */
    private static final Pattern RANGE_PATTERN = Pattern.compile("\\{([0-9,-]+)\\}");

    public synchronized static String getText(String key, int num, Class<?> clazz) {
        // The chosen entry is used as a format string with num as its only argument, e.g. "%d
        // files" with 3 gives "3 files"; when no plural form fits, getPluralKey falls back to the
        // bare key, so the file should define that key too.
        return String.format(getPluralPattern(key, num, clazz), num);
    }

    private static String getPluralPattern(String key, int num, Class<?> clazz) {
        Map lookup = getLookup(clazz);
        return (String) lookup.get(getPluralKey(lookup, key, num));
    }

    public synchronized static String getText(String key, Class<?> clazz) {

        // A missing key yields "?" rather than null, so callers can print the result directly.
        String s = "?";

        Map<String, String> lookup = getLookup(clazz);

        if (lookup.containsKey(key)) {
            s = lookup.get(key);
        }

        return s;
    }

    private static Map<String, String> getLookup(Class<?> clazz) {

        Map<String, String> lookup;

        if (cachedLookups.containsKey(clazz)) {

            lookup = cachedLookups.get(clazz);

        } else {

            lookup = Maps.newHashMap();

            try {
                // The locale-free file is read first so that entries from the locale file (for
                // example "_ru") overwrite it key by key.
                fillLookup(lookup, clazz, Option.<Locale>undef());
                fillLookup(lookup, clazz, Option.of(Locale.getDefault()));

                cachedLookups.put(clazz, lookup);

            } catch (IOException e) {
                Log.write(e);
            }
        }

        return lookup;
    }

    private static void fillLookup(Map<String, String> lookup, Class<?> clazz, Option<Locale> locOpt) throws IOException {

        // For a class Foo and a default locale of ru this reads "resources/Foo_ru.properties";
        // with no leading slash the path resolves relative to the class's package.
        String loc = locOpt.defined() ? "_" + locOpt.value().getLanguage() : "";

        InputStream stream = clazz.getResourceAsStream("resources/" + clazz.getSimpleName() + loc + ".properties");
        // A missing file is skipped silently, leaving the map as it was filled so far.
        if (stream != null) {
            Properties first = new Properties();
            first.load(stream);
            for (Object key : first.keySet()) {
                lookup.put((String) key, first.getProperty((String) key, ""));
            }
        }
    }

    public static String getPluralKey(Map<String, String> lookup, final String key, int num) {

        Predicate<String> keyStarts = new Predicate<String>() {
            @Override
            public boolean apply(String s) {
                return s.startsWith(key);
            }
        };

        Map<Integer, String> plurals = Maps.newHashMap();

        Option<String> one = Option.undef();
        Option<String> zero = Option.undef();

        // Only keys that begin with key are examined; for each one, a key with a braced number
        // list feeds the plurals map and any other key can only become the one or zero form.
        for (String s : Iterables.filter(lookup.keySet(), keyStarts)) {

            Matcher matcher = RANGE_PATTERN.matcher(s);
            if (matcher.find()) {
                String part = matcher.group(1);

                // Each comma-separated part is a single number or a begin-end range: "2-4,22" maps
                // 2, 3, 4 and 22 to this key. If two keys name the same number, the one seen later
                // in map iteration wins.
                for (String range : Splitter.on(",").split(part)) {
                    ImmutableList<String> p = ImmutableList.copyOf(Splitter.on("-").split(range));
                    if (p.size() == 1) {
                        plurals.put(Integer.parseInt(p.get(0)), s);
                    } else if (p.size() == 2) {
                        int begin = Integer.parseInt(p.get(0));
                        int end = Integer.parseInt(p.get(1));

                        // A reversed range such as "5-2" is rejected; a part like "-3" splits into
                        // an empty string and "3", and parseInt then throws NumberFormatException.
                        if (end < begin) {
                            throw new RuntimeException("Wrong range (" + begin + ", " + end + ") in key " + s);
                        }

                        for (int i = begin; i <= end; i++) {
                            plurals.put(i, s);
                        }
                    } else {
                        throw new RuntimeException("Wrong range in key " + s);
                    }
                }
            } else {
                if (s.equals(key + "{one}")) {
                    one = Option.of(s);
                } else if (s.equals(key + "{zero}")) {
                    zero = Option.of(s);
                }
            }
        }


        String k = key;

        // Precedence: {one} for 1 and {zero} for 0 come first, then an exact number, then the last
        // two digits above 100, then the last digit from 10 up. With "{2-4}" defined, 22 has no
        // exact entry and is not above 100, so 22 % 10 = 2 selects the range key; 112 tries 12
        // before 2. If nothing matches, the bare key is returned.
        if (num == 1 && one.defined()) {
            k = one.value();
        } else if (num == 0 && zero.defined()) {
            k = zero.value();
        } else if (plurals.containsKey(num)) {
            k = plurals.get(num);
        } else if (num > 100 && plurals.containsKey(num % 100)) {
            k = plurals.get(num % 100);
        } else if (num >= 10 && plurals.containsKey(num % 10)) {
            k = plurals.get(num % 10);
        }

        return k;
    }
}
