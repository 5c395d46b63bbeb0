/*
 * Guesses a person's sex from a full name by matching its words against male and female first-name
 * lists read from text resources. The lists load once per instance in the constructor, and find()
 * returns the result of the first word found in either list.
 */
package zendatro;

import agent.order.Sex;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import util.Log;
import util.decliner.Gender;

public class SexFinder {
  private final String name;
  private final Set<String> maleNames;
  private final Set<String> femaleNames;

  /**
   * The name files are resolved relative to the Gender class and lower-cased so lookups ignore
   * case. On an IOException the error is logged and both sets stay empty, so find() then returns
   * Undefined.
   */
  public SexFinder(String carrierName) {
    this.name = carrierName;
    Set<String> male = Collections.emptySet();
    Set<String> female = Collections.emptySet();
    try {
      URL maleNamesResource = Gender.class.getResource("resources/male_names.info");
      URL femaleNamesResource = Gender.class.getResource("resources/female_names.info");
      male = Resources.readLines(maleNamesResource, Charsets.UTF_8).stream().map(String::toLowerCase).collect(Collectors.toSet());
      female = Resources.readLines(femaleNamesResource, Charsets.UTF_8).stream().map(String::toLowerCase).collect(Collectors.toSet());
    } catch (IOException e) {
      Log.write(e);
    }
    this.maleNames = male;
    this.femaleNames = female;
  }

  public Sex find() {
    if (name.isEmpty()) {
      return Sex.Undefined;
    }
    // Splits on spaces, dropping empty parts, and lower-cases each word. A single-word name always
    // yields Undefined. For each word, the male list is checked before the female list; for
    // example, in "Anna Petrova", Female is returned if "anna" is in the female list.
    List<String> items = Splitter.on(" ").omitEmptyStrings().trimResults().splitToList(name).stream().map(String::toLowerCase).collect(Collectors.toList());
    if (items.size() > 1) {
      for (String item : items.subList(0, items.size())) {
        if (maleNames.contains(item)) {
          return Sex.Male;
        } else if (femaleNames.contains(item)) {
          return Sex.Female;
        }
      }
    }
    return Sex.Undefined;
  }
}
