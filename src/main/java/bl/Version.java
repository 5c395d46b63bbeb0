/*
 * Wraps a dotted version string, validating it on parse and ordering versions through UpdateUtils.
 */
package bl;

import java.util.Optional;
import java.util.regex.Pattern;

import update.UpdateUtils;

public class Version implements Comparable<Version> {

    private String version;
    private final static Pattern VERSION_PATTERN = Pattern.compile("\\d{1,3}\\.\\d{1,3}((\\.\\d{1,3})?\\.\\d{1,3})?");

    /**
     * Empty input returns empty at once; matches() needs the whole string to fit, so "1.2.3 4" is
     * rejected; a null string throws.
     */
    public static Optional<Version> parse(String str) {
        if (str.isEmpty()) {
            return Optional.empty();
        }
        if (VERSION_PATTERN.matcher(str).matches()) {
            return Optional.of(new Version(str));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Null or empty falls back to 0.0.0; any other string is stored without the pattern check that
     * parse applies.
     */
    public Version(String version) {
        if (version != null && !"".equals(version))
            this.version = version;
        else
            this.version = "0.0.0";
    }

    @Override
    public String toString() {
        return version;
    }

    @Override
    public int compareTo(Version another) {
        // Ordering comes from UpdateUtils.compareVersions applied to the raw strings.
        return UpdateUtils.compareVersions(version, another.version);
    }

    /**
     * Prints the parse result for sample inputs covering each accepted and rejected shape.
     */
    public static void main(String[] args) {
        System.out.println(Version.parse("12"));
        System.out.println(Version.parse("1.34"));
        System.out.println(Version.parse("123.345"));
        System.out.println(Version.parse("12.34.56"));
        System.out.println(Version.parse("1.34.561.783"));
        System.out.println(Version.parse("1.2.3 4"));
        System.out.println(Version.parse("1.2.3.4567"));
    }

}
