/*
 * Parses "name : v1|v2" strings into Filter objects.
 */
package report.output.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import report.model.Filter;

public class FilterParser {
	public static List<Filter> parseFilters(List<String> values) {
		List<Filter> result = new ArrayList<Filter>();
		for (String value : values) {
			// Each string needs a colon, and only the first two parts are used. Values are not
			// trimmed one by one, so "a:x | y" yields "x " and " y".
			String[] str = value.split(" *: *");
			result.add(new Filter(str[0].trim(), Arrays.asList(str[1].trim().split("\\|"))));
		}
		return result;
	}
}
