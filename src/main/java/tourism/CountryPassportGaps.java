/*
 * Singleton map from country name to default passport gap, read from a bundled resource when the
 * enum is first used; unknown names give 0.
 */
package tourism;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.io.Resources;

import common.base.Try;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import util.Log;

public enum CountryPassportGaps {
  SELF;

  private final Map<String, Integer> gaps;

  CountryPassportGaps() {
    URL resource = CountryPassportGaps.class.getResource("resources/country_passport_gaps.info");
    // A read failure is logged and leaves the map empty.
    List<String> lines = Try.of(() -> Resources.readLines(resource, Charsets.UTF_8))
        .recover(e -> {
          Log.write(e);
          return Collections.emptyList();
        }).get();
    // Each line holds a name and a number separated by two spaces; lines that split into any other
    // number of parts are skipped.
    Splitter splitter = Splitter.on("  ");
    gaps = lines.stream()
        .map(splitter::splitToList)
        .filter(l -> l.size() == 2)
        .collect(Collectors.toMap(
            l -> l.get(0),
            l -> Integer.parseInt(l.get(1))));
  }

  public int get(String key) {
    return gaps.getOrDefault(key, 0);
  }

}
