/*
 * ListFilter with unchanged behaviour, kept as a distinct type that FilterCreator picks when the
 * schema requests lookup.
 */
package filter.model;

public class LookupFilter extends ListFilter{

	public LookupFilter(String path) {
		super(path);
	}

	public LookupFilter(String path, boolean negative) {
		super(path, negative);
	}

	public LookupFilter(String path, Integer value, boolean negative) {
		super(path, value, negative);
	}
	
}
