/*
 * Detects when a report should begin a new segment. The paths from the "split-by" parameter, or
 * from its Cyrillic-named fallback, are compared against the values stored from the previous
 * record.
 */
package report.output;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import report.engine.Parameters;
import report.model.Datasource;

import util.Util;

public class SplitManager {
	private List<String> splitByPaths;
	private Map<String, Object> pathValues;

	public SplitManager(Parameters parameters) {
		splitByPaths = parameters.getValues("split-by");
		if (splitByPaths.isEmpty()) {
			splitByPaths = parameters.getValues("разбиватьПоЗначению");
		}
		pathValues = new HashMap<String, Object>();
	}

	public boolean isNewSegmentStarted(Datasource datasource) {
		if (!isActive()) {
			return false;
		}
		boolean result = false;
		for (String path : splitByPaths) {
			// One differing path is enough; a null datasource is compared as null values, and a
			// path with nothing stored yet also reads as null.
			result |= Util.notEqual(datasource != null ? datasource.getValue(path) : null, pathValues.get(path));
		}
		return result;
	}

	public void storeValues(Datasource datasource) {
		if (!isActive()) {
			return;
		}
		for (String path : splitByPaths) {
			pathValues.put(path, datasource.getValue(path));
		}
	}
	
	private boolean isActive() {
		return splitByPaths != null && !splitByPaths.isEmpty();
	}
}
