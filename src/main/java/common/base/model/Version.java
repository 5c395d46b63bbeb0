/*
 * Wraps a dotted version string and orders versions numerically part by part, counting missing
 * release and build parts as zero.
 */
package common.base.model;

import java.util.Optional;
import java.util.regex.Pattern;

public class Version implements Comparable<Version> {
    private final String version;
    private final static Pattern VERSION_PATTERN = Pattern.compile("\\d{1,3}\\.\\d{1,3}((\\.\\d{1,3})?\\.\\d{1,3})?");

    /**
     * An empty or non-matching string gives an empty Optional rather than an exception.
     */
    public static Optional<Version> parse(String s) {
        if (s.isEmpty()) {
            return Optional.empty();
        }
        if (VERSION_PATTERN.matcher(s).matches()) {
            return Optional.of(new Version(s));
        }
        return Optional.empty();
    }

    /**
     * Skips the pattern check: null or empty becomes "0.0.0", and any other string is kept as
     * given, so a non-numeric part only shows up as NumberFormatException when compared.
     */
    public Version(String version) {
        if (version == null || "".equals(version)) {
            version = "0.0.0";
        }
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }

    @Override
    public int compareTo(Version version) {
        return compare(this.version, version.version);
    }

    public static int compare(String version1, String version2) {
        if (version1 == null) {
            return version2 == null ? 0 : -1;
        } else if (version2 == null) {
            return 1;
        } else {
            String[] parts1 = version1.split("\\."), parts2 = version2.split("\\.");
            int major1 = Integer.parseInt(parts1[0]),
                    minor1 = Integer.parseInt(parts1[1]),
                    release1 = parts1.length > 2 ? Integer.parseInt(parts1[2]) : 0,
                    build1 = parts1.length > 3 ? Integer.parseInt(parts1[3]) : 0;
            int major2 = Integer.parseInt(parts2[0]),
                    minor2 = Integer.parseInt(parts2[1]),
                    release2 = parts2.length > 2 ? Integer.parseInt(parts2[2]) : 0,
                    build2 = parts2.length > 3 ? Integer.parseInt(parts2[3]) : 0;
            if (major1 > major2) {
                return 1;
            } else if (major1 == major2) {
                if (minor1 > minor2) {
                    return 1;
                } else if (minor1 == minor2) {
                    if (release1 > release2) {
                        return 1;
                    } else if (release1 == release2) {
                        if (build1 > build2) {
                            return 1;
                        } else if (build1 == build2) {
                            return 0;
                        } else {
                            return -1;
                        }
                    } else {
                        return -1;
                    }
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        }
    }
}
