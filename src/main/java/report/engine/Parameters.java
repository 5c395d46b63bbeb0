/*
 * Holds parameters as lists of strings per key, matched without regard to case because keys are
 * lowercased both when stored and when looked up.
 */
package report.engine;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Parameters {
	Map<String, List<String>> params;
	/**
	 * A shared instance whose map is an immutable empty map.
	 */
	public static final Parameters noParams = new Parameters();
	public Parameters() {
		params = Collections.emptyMap();
	}
	/**
	 * Value lists are stored as given, not copied. Keys that differ only by case collapse into one
	 * entry, and which list remains depends on the source map's iteration order.
	 */
	public Parameters(Map<String,List<String>> params) {
		this.params = Maps.newHashMap();
		// На всякий случай, сделаем все ключи строчными.
		for (String key : params.keySet()) {
			this.params.put(normalizeKey(key), params.get(key));
		}
	}
	public String getValue(String key) {
		return getValue(key,null);
	}
	/**
	 * Returns the first value of key, or of altKey only when key is absent; an empty list gives
	 * null. For example, date=[a,b] gives a.
	 */
	public String getValue(String key, String altKey) {
		List<String> groupKeys=null;
		if (params.containsKey(normalizeKey(key))) groupKeys = params.get(normalizeKey(key));
		else if (altKey!=null && params.containsKey(normalizeKey(altKey))) groupKeys = params.get(normalizeKey(altKey));
		if (groupKeys!=null && groupKeys.size()>0) return groupKeys.get(0);
		else return null;
	}
	public List<String> getValues(String key) {
		List<String> ret= params.get(normalizeKey(key));
		if (ret==null) return Collections.emptyList(); else return ret;
	}

	public boolean contains(String key) {
		return params.containsKey(normalizeKey(key));
	}

	private String normalizeKey(String key) {
		return key.toLowerCase();
	}
	/**
	 * Unlike getValues, an absent key or an empty parameter set gives null rather than an empty
	 * list.
	 */
	public List<String> getOrNull(String key) {
		if (params.isEmpty()) return null;
		return params.get(normalizeKey(key));
	}
}
