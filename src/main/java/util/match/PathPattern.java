/*
 * Wraps a path pattern with its separators rewritten to the platform separator, records whether it
 * holds "**" and whether it starts at the root, and splits it into growing prefixes.
 */
package util.match;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;

/**
 * A path pattern split into its path segments.
 */
public class PathPattern {
  private String pattern;

  private Matches matches;

  private boolean hasDoubleAsterix;

  private boolean absolute;

  public PathPattern(final String pattern, final Matches matches) {
    this.pattern = normalize(pattern);
    // A null kind becomes ALL, so the field is never null.
    this.matches = matches == null ? Matches.ALL : matches;
    this.hasDoubleAsterix = this.pattern.contains("**");
    this.absolute = this.pattern.startsWith(File.separator);
  }

  /**
   * A null pattern becomes empty; on a backslash platform slashes become backslashes, on a slash
   * platform backslashes become slashes.
   */
  private String normalize(final String s) {
    if (s == null) {
      return "";
    }

    if (File.separatorChar == '\\') {
      return s.replaceAll("\\/", Matcher.quoteReplacement(File.separator));
    } else if (File.separatorChar == '/') {
      return s.replaceAll("\\\\", Matcher.quoteReplacement(File.separator));
    } else {
      return s;
    }
  }

  public String getPattern() {
    return pattern;
  }

  public Collection<String> getSequence() {
    final List<String> sequence = Lists.newArrayList();
    final StringBuilder builder = new StringBuilder();
    final Iterable<String> segments = Splitter.on(File.separator).split(pattern);
    for (final String segment : segments) {
      if ("".equals(segment)) {
        continue;
      }
      if (builder.length() > 0) {
        builder.append(File.separator);
      }
      builder.append(segment);
      sequence.add(builder.toString());
    }
    return sequence;
  }

  public boolean hasDoubleAsterix() {
    return hasDoubleAsterix;
  }

  public boolean isAbsolute() {
    return absolute;
  }
}
