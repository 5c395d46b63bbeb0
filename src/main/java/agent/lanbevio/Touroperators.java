/*
 * Loads a fixed list of lanbevio entries from classpath YAML once, when the single enum constant
 * is initialized, and serves them in file order through iteration. touroperators.yaml lists base
 * names. Each matching info/<name>.info file holds either one entry as a map or a list of one-key
 * maps that wrap entries, and names without a file are skipped. Entries are keyed by the last six
 * digits of their registry number.
 */
package agent.lanbevio;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public enum Touroperators implements Iterable<LanbevioInfo> {
	SELF;
	
	private final Map<String, LanbevioInfo> touroperators = load();

	private Map<String, LanbevioInfo> load() {
		Collection<LanbevioInfo> lanbevioInfoList = Lists.newArrayList();
		InputStream listInputStream = Touroperators.class.getResourceAsStream("touroperators.yaml");
		List<String> lines = (List<String>) new Yaml().load(new InputStreamReader(listInputStream, Charsets.UTF_8));
		for (String line : lines) {
			InputStream infoInputStream = Touroperators.class.getResourceAsStream("info/" + line + ".info");
			if (infoInputStream != null) {
				lanbevioInfoList.addAll(loadLanbevioInfo(infoInputStream));
			}
		}
		Map<String, LanbevioInfo> lanbevioMap = Maps.newLinkedHashMap();
		for (LanbevioInfo info : lanbevioInfoList) {
			// A repeated key replaces the earlier entry but keeps the earlier position in the
			// LinkedHashMap, so two entries ending in 123456 leave only the second, listed where
			// the first was.
			lanbevioMap.put(extractDigits(info.registryNumber), info);
		}
		return lanbevioMap;
	}
	
	private Collection<LanbevioInfo> loadLanbevioInfo(InputStream inputStream) {
		Collection<LanbevioInfo> lanbevioInfoList = Collections.emptyList();
		Object data = new Yaml().load(new InputStreamReader(inputStream, Charsets.UTF_8));
		if (data instanceof Map) {
			Map<String, String> infoMap = (Map<String, String>) data;
			lanbevioInfoList = Collections.singleton(createLanbevioInfo(infoMap));
		} else if (data instanceof List) {
			lanbevioInfoList = Lists.newArrayList();
			for (Object list : (List) data) {
				// Each list item must be a one-key map whose value is the entry map; items of any
				// other shape are ignored.
				if (list instanceof Map && ((Map) list).size() == 1) {
					Object map = ((Map) list).values().iterator().next();
					if (map instanceof Map) {
						Map<String, String> infoMap = (Map<String, String>) map;
						lanbevioInfoList.add(createLanbevioInfo(infoMap));
					}
				}
			}
		}
		return lanbevioInfoList;
	}
	
	private LanbevioInfo createLanbevioInfo(Map<String, String> infoMap) {
		return new LanbevioInfo(infoMap.get("name"),
				infoMap.get("alt-name"),
				infoMap.get("registry-number"),
				infoMap.get("code"),
				infoMap.get("phone"),
				infoMap.get("fax"),
				infoMap.get("address"),
				infoMap.get("city"),
				infoMap.get("site"),
				infoMap.get("e-mail"),
				infoMap.get("kpp"));
	}
	
	public static String extractDigits(String code) {
		// Returns the last six characters only when they are digits, for example "AB 012345" gives
		// "012345"; any other input gives an empty string.
		if (code.matches(".*\\d{6}$")) {
			return code.substring(code.length() - 6);
		}
		return "";
	}

	@Override
	public Iterator<LanbevioInfo> iterator() {
		return touroperators.values().iterator();
	}
}
