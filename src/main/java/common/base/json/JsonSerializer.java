/*
 * Converts between JSON and model values: the string and Optional overloads all funnel into the
 * abstract fromJson(JsonObj), and toJsonString renders whatever builder toJson produces.
 */
package common.base.json;

import com.google.common.base.Strings;

import common.base.Guid;

import java.util.Optional;

public interface JsonSerializer<T> {

  default Optional<T> fromJson(String js) {
    // A null or empty string yields an empty Optional instead of being parsed.
    if (Strings.isNullOrEmpty(js))
      return Optional.empty();
    else
      return fromJson(new JsonObj(js));
  }

  default Optional<T> fromJson(Optional<JsonObj> js) {
    return js.flatMap(this::fromJson);
  }

  Optional<T> fromJson(JsonObj js);

  default String toJsonString(T obj) {
    return toJson(obj).toString();
  }

  JsonBuilder toJson(T obj);

  default int getId(JsonObj js) {
    return js.getInt("id");
  }

  default Guid getGuid(JsonObj js) {
    return Guid.orGen(js.getString("guid"));
  }
}
