/*
 * Decides the gender of a first name from two names lists that are kept in static fields shared by
 * every instance. Each constructor call runs the synchronized load, which reads both lists only
 * while the male set is still null, so later instances reuse them. detectGender then looks the
 * normalized name up, trying the male list first.
 */
package util.decliner;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.Set;

import util.Log;

/**
 * Tells the gender of a first name by the names lists resources/male_names.info and
 * female_names.info beside Gender (UTF-8, one name a line), read once.
 */
public class FirstNameDetector {
    private static Set<String> maleNames;
    private static Set<String> femaleNames;

    public FirstNameDetector() {
        load();
    }

    /**
     * Empty for a name in neither list.
     */
    public Optional<Gender> detectGender(String firstName) {
        String name = Gender.normalize(firstName);
        if (maleNames.contains(name)) {
            return Optional.of(Gender.Male);
        } else if (femaleNames.contains(name)) {
            return Optional.of(Gender.Female);
        }
        return Optional.empty();
    }

    private static synchronized void load() {
        if (maleNames == null) {
            maleNames = read("resources/male_names.info");
            femaleNames = read("resources/female_names.info");
        }
    }

    /**
     * A missing resource or a read failure yields an empty set, so lookups simply miss instead of
     * throwing. Lines are normalized the same way as the queried names, so " Алёна" in the file
     * matches a query of "АЛЁНА".
     */
    private static Set<String> read(String resource) {
        URL url = Gender.class.getResource(resource);
        if (url == null) {
            Log.info("Names list not found: " + resource, FirstNameDetector.class);
            return ImmutableSet.of();
        }
        try {
            ImmutableSet.Builder<String> names = ImmutableSet.builder();
            for (String line : Resources.readLines(url, Charsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    names.add(Gender.normalize(line));
                }
            }
            return names.build();
        } catch (IOException e) {
            Log.write(e);
            return ImmutableSet.of();
        }
    }
}
