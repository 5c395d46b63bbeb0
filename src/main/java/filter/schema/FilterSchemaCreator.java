/*
 * Builds a FilterSchema from an XML element. The path falls back to the name attribute when it is
 * empty, and the caption becomes the label. The header, lookup and multi-select attributes become
 * options with no value, and then OptionsSupport adds the element's other options.
 */
package filter.schema;

import common.db.schema.OptionsSupport;

import java.util.Arrays;

import org.jdom2.Element;

import common.base.util.StringUtils;

public class FilterSchemaCreator {
	private FilterSchema result;

	public FilterSchemaCreator(Element e) {
		String name = e.getAttributeValue("name");
		String path = e.getAttributeValue("path");
		if (StringUtils.isEmpty(path)) path = name;

		result = new FilterSchema(name, path, e.getAttributeValue("caption"));
		for (String name2 : Arrays.asList("header", "lookup", "multi-select"))
			checkAttribute(e, name2);
		OptionsSupport.initOptions(e, result);
	}

	private void checkAttribute(Element e, String name2) {
		// Only presence counts: the attribute with any value, even an empty one, adds the option
		// with a null value.
		if (e.getAttributeValue(name2) != null)
			result.addOption(name2);
	}

	public FilterSchema create() {
		return result;
	}
}
