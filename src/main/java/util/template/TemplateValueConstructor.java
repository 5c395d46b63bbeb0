package util.template;

import java.time.LocalDate;
import java.util.Date;
import java.util.Map;

import util.datetime.DateFormat;

/**
 * Builds a display value from a field template such as "[last_name] [first_name]" and the values
 * of a row, with the rules of beans.TemplateHandler: a path whose value is empty or "0" is
 * skipped with the text before it, text between paths is kept only between two non-empty
 * values, and "|" between paths keeps the first non-empty one. A template of a single path to a
 * date gives the date itself, so that date renderers of table columns can format it.
 */
public class TemplateValueConstructor {

	public Object getValue(String template, Map<String, Object> values, Map<String, Object> extraValues) {
		if (template.startsWith("[") && template.indexOf(']') == template.length() - 1) {
			Object value = lookup(template.substring(1, template.length() - 1), values, extraValues);
			if (value instanceof Date || value instanceof common.date.Date || value instanceof LocalDate) {
				return value;
			}
		}
		StringBuilder result = new StringBuilder();
		StringBuilder path = new StringBuilder();
		StringBuilder interspace = new StringBuilder();
		boolean inPath = false;
		boolean hasStart = false;
		for (int i = 0; i < template.length(); i++) {
			char ch = template.charAt(i);
			if (ch == ']' && inPath) {
				String value = format(lookup(path.toString(), values, extraValues));
				if (!value.isEmpty() && !"0".equals(value)) {
					if (hasStart) {
						if ("|".equals(interspace.toString().trim())) {
							return result.toString();
						}
						result.append(interspace);
					}
					result.append(value);
					hasStart = true;
				}
				path.setLength(0);
				interspace.setLength(0);
				inPath = false;
			} else if (ch == '[') {
				inPath = true;
			} else if (inPath) {
				path.append(ch);
			} else {
				interspace.append(ch);
			}
		}
		String tail = interspace.toString();
		if (result.length() > 0 && tail.trim().length() > 0 && !"|".equals(tail.trim())) {
			result.append(tail);
		}
		return result.toString();
	}

	/**
	 * A non-empty value among the extra values wins over the row value of the same path.
	 */
	private static Object lookup(String path, Map<String, Object> values, Map<String, Object> extraValues) {
		Object value = extraValues != null ? extraValues.get(path) : null;
		if (value == null || "".equals(value)) {
			value = values != null ? values.get(path) : null;
		}
		return value;
	}

	private static String format(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			return DateFormat.formatDate((Date) value);
		}
		return value.toString();
	}
}
