/*
 * Loads tag definitions for two fixed objects, customer then order, from a Typesafe Config once in
 * the constructor. Each Object holds Sections, and each Section holds Tags with an optional
 * example and a list of expressions. get turns one object's tags into a map from tag name to a
 * sample value.
 */
package base.tags;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Tags {

  private final List<Object> objects;

  public static final class Tag {

    public final String tag;
    public final String example;
    public final List<String> expressions;

    public Tag(String tag, String example, List<String> expressions) {
      this.tag = tag;
      this.example = example;
      this.expressions = expressions;
    }

    /**
     * For tag number this returns [number].
     */
    public String enclosedTag() {
      return "[" + tag + "]";
    }

  }

  public static final class Section {

    public final String title;
    public final String type;
    public final List<Tag> tags;

    public Section(String title, String type, List<Tag> tags) {
      this.title = title;
      this.type = type;
      this.tags = tags;
    }

  }

  /**
   * Shadows java.lang.Object inside Tags, so the JDK type is written fully qualified in this file.
   */
  public static class Object {

    public final String name; // order, customer
    public final String title;
    public final List<Section> sections;

    public Object(String name, String title, List<Section> sections) {
      this.name = name;
      this.title = title;
      this.sections = sections;
    }
  }

  public Tags(Config cfg) {
    this.objects = load(cfg);
  }

  public Iterable<Object> allObjects() {
    return objects;
  }

  public Iterable<Object> customerObject() {
    // Returns a new list; with the objects that load builds, it holds exactly the customer entry.
    return objects.stream().filter(o -> o.name.equals("customer")).collect(Collectors.toList());
  }

  private List<Object> load(Config cfg) {
    List<Object> out = Lists.newArrayList();

    for (String objName : ImmutableList.of("customer", "order")) {
      // getConfig and the later getString throw when the object or its title is missing, so both
      // objects must be configured.
      Config conf = cfg.getConfig(objName);
      List<Section> sections = Lists.newArrayList();
      if (conf.hasPath("tags")) { // no sections
        // Tags placed directly under the object form one untitled section, added before any listed
        // sections.
        sections.add(createSection("", conf));
      }
      if (conf.hasPath("sections")) {
        for (Config section : conf.getConfigList("sections")) {
          sections.add(createSection(section.getString("section"), section));
        }
      }
      out.add(new Object(objName, conf.getString("title"), sections));
    }

    return out;
  }

  private Section createSection(String title, Config conf) {
    // A section without a type counts as a group; the tags list is required, while examples and
    // expressions are optional maps keyed by tag name.
    String type = conf.hasPath("type") ? conf.getString("type") : "group";
    List<Tag> tags = Lists.newArrayList();
    for (String tagName : conf.getStringList("tags")) {
      String example = "";
      if (conf.hasPath("examples")) {
        ConfigObject examples = conf.getObject("examples");
        if (examples.containsKey(tagName)) {
          java.lang.Object o = examples.get(tagName).unwrapped();
          example = o == null ? "" : String.valueOf(o);
        }
      }
      List<String> expressions = Collections.emptyList();
      if (conf.hasPath("expressions")) {
        ConfigObject exprMap = conf.getObject("expressions");
        if (exprMap.containsKey(tagName)) {
          ConfigValue value = exprMap.get(tagName);
          // Only a list value is read; a single string or any other value leaves the tag with no
          // expressions.
          if (value.valueType() == ConfigValueType.LIST) {
            expressions = ((ConfigList) value).unwrapped().stream()
                .map(String::valueOf)
                .collect(Collectors.toList());
          }
        }
      }
      tags.add(new Tag(tagName, example, expressions));
    }
    return new Section(title, type, tags);
  }

  public Map<String, java.lang.Object> get(String objName) {

    Map<String, java.lang.Object> out = Maps.newHashMap();

    objects.stream()
        .filter(o -> o.name.equals(objName))
        .findFirst()
        .map(o -> o.sections)
        .ifPresent(sections -> sections.forEach(section -> {
          section.tags.forEach(tag -> {
            // A tag with no example gets a placeholder, so tag sum maps to <sum>; text shaped as
            // two digits, dot, two digits, dot, four digits becomes a LocalDate, and a month above
            // 12 makes parse throw.
            String example = tag.example.isEmpty() ? "<" + tag.tag + ">" : tag.example;
            java.lang.Object val = example;
            if (example.matches("\\d{2}\\.\\d{2}\\.\\d{4}")) {
              val = LocalDate.parse(example, DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            }
            // A tag name repeated in another section overwrites the earlier value; an unknown
            // objName gives an empty map.
            out.put(tag.tag, val);
          });
        }));

    return out;
  }

}
