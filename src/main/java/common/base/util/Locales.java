/*
 * Defines fixed Russian, US English and Ukrainian locales. The national locale is read once, at
 * class initialization, from config/locale.txt under the data directory, and Russian is the
 * fallback.
 */
package common.base.util;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import common.base.AppParams;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class Locales {

    public static final Locale RU = new Locale("ru", "RU");
    public static final Locale EN = new Locale("en", "US");
    public static final Locale UA = new Locale("uk", "UA");
    public static final Locale national = readLocale();

    private static Locale readLocale() {
        File file = localeFile();
        if (file.exists()) {
            try {
                // The whole file text is matched exactly, so only a bare "uk" or "en" with no
                // surrounding whitespace selects a non-default locale.
                return getLocale(Files.toString(file, Charsets.UTF_8));
            } catch (IOException e) {
                Log.write(e);
            }
        }
        return RU; // RU is default
    }

    public static File localeFile() {
        return new File(AppParams.dataDir(), "config/locale.txt");
    }

    public static Locale getLocale(String tag) {
        switch (Strings.nullToEmpty(tag)) {
            case "uk":
                return UA;
            case "en":
                return EN;
            default:
                // While national is still being initialized it is null, so unknown tags give RU
                // during startup and the national locale afterwards.
                return national != null ? national : RU;
        }
    }

    public static Locale invert(Locale curLoc) {
        // Switches between English and the national locale; when national is EN, both directions
        // give EN.
        return "en".equals(curLoc.getLanguage()) ? national : EN;
    }
}
