/*
 * Holds one filter's name, path, label and a map of named options. Options added through addOption
 * are stored with a null value. useLookup and isOnHeader test only whether the "lookup" or
 * "header" key is present, not its value.
 */
package filter.schema;

import common.db.schema.Options;

import java.util.HashMap;
import java.util.Map;

public class FilterSchema implements Options {
	private String name;
	private String path;
	private String label;
	private Map<String, String> options;

	public FilterSchema(String name, String path, String label) {
		this.name = name;
		this.path = path;
		this.label = label;
	}

	@Override
	public void addOption(String name) {
		setOption(name, null);
	}
	@Override
	public void setOption(String name, String value) {
		// The map is created on the first set, so hasOption checks for null to cover a schema that
		// never got an option.
		if (options == null)
			options = new HashMap<String, String>();
		options.put(name, value);
	}
	@Override
	public void removeOption(String name) {
		options.remove(name);
	}

	public boolean useLookup() {
		return hasOption("lookup");
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getPath() {
		return path;
	}

	public boolean isOnHeader() {
		return hasOption("header");
	}

	@Override
	public boolean hasOption(String name) {
		return options != null && options.containsKey(name);
	}
	@Override
	public String getOption(String name) {
		return options.get(name);
	}
}
