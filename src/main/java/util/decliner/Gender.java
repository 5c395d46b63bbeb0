/*
 * Infers a person's gender for name declension from Russian name endings and the names lists, and
 * maps free-text titles to a gender. byFullName tries the patronymic, the lists, the surname and
 * the first-name ending in turn, stopping at the first answer. Every check works on names passed
 * through normalize.
 */
package util.decliner;

import com.google.common.base.Strings;

import java.util.Optional;

/**
 * Gender of a person for the declension of the name. It is told by the patronymic, then the first
 * name in the names lists of FirstNameDetector, then the surname, then the first name's ending.
 * Androgynous means it is unknown.
 */
public enum Gender {
    Male("мужской"),
    Female("женский"),
    Androgynous("неопределенный");

    public final String title;

    Gender(String title) {
        this.title = title;
    }

    /**
     * "м", "муж", "мужской", "male" and the like, in any letter case.
     */
    public static Optional<Gender> getByTitle(String title) {
        // Russian titles match by prefix, so "м", "муж" and "мужской" all give Male, but "male"
        // and "m" must match exactly. Because the prefix test comes first, any non-empty prefix of
        // "женский", such as "ж", gives Female.
        String t = Strings.nullToEmpty(title).trim().toLowerCase();
        if (t.isEmpty()) {
            return Optional.empty();
        } else if ("мужской".startsWith(t) || t.equals("male") || t.equals("m")) {
            return Optional.of(Male);
        } else if ("женский".startsWith(t) || t.equals("female") || t.equals("f")) {
            return Optional.of(Female);
        }
        return Optional.empty();
    }

    public static Optional<Gender> byFullName(String lastName, String firstName, String middleName) {
        Optional<Gender> gender = byMiddleName(middleName);
        if (!gender.isPresent()) {
            gender = new FirstNameDetector().detectGender(firstName);
        }
        if (!gender.isPresent()) {
            gender = byLastName(lastName);
        }
        if (!gender.isPresent()) {
            gender = byFirstName(firstName);
        }
        return gender;
    }

    public static Optional<Gender> byFirstName(String firstName) {
        String name = normalize(firstName);
        if (name.isEmpty()) {
            return Optional.empty();
        }
        Optional<Gender> listed = new FirstNameDetector().detectGender(name);
        if (listed.isPresent()) {
            return listed;
        }
        // When the name is in neither list, its last letter decides: "мария" ends in "я" and gives
        // Female, and "павел" ends in a consonant and gives Male. "игорь" ends in a soft sign,
        // matches neither test and stays empty.
        if (name.endsWith("а") || name.endsWith("я")) {
            return Optional.of(Female);
        } else if (name.matches(".*[бвгджзйклмнпрстфхцчшщ]")) {
            return Optional.of(Male);
        }
        return Optional.empty();
    }

    public static Optional<Gender> byLastName(String lastName) {
        String name = normalize(lastName);
        // The whole normalized surname must end in one of these suffixes: "петрова" gives Female,
        // "петров" gives Male, and "ким" gives nothing.
        if (name.matches(".*(ова|ева|ина|ына|ая|яя)")) {
            return Optional.of(Female);
        } else if (name.matches(".*(ов|ев|ин|ын|ий|ый|ой)")) {
            return Optional.of(Male);
        }
        return Optional.empty();
    }

    public static Optional<Gender> byMiddleName(String middleName) {
        String name = normalize(middleName);
        if (name.endsWith("ич") || name.endsWith("оглы") || name.endsWith("улы")) {
            return Optional.of(Male);
        } else if (name.endsWith("на") || name.endsWith("кызы")) {
            return Optional.of(Female);
        }
        return Optional.empty();
    }

    /**
     * FirstNameDetector uses this too, so list entries and queries compare equal: null becomes ""
     * and " Ёлкин" becomes "елкин".
     */
    static String normalize(String name) {
        return Strings.nullToEmpty(name).trim().toLowerCase().replace('ё', 'е');
    }

    @Override
    public String toString() {
        return title;
    }
}
