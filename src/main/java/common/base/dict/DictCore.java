/*
 * Loads translation property files from each module's classpath config folder into one immutable
 * map keyed module.subkey. Lookups try the asked module, then each common module in order, then
 * base, and return an empty string when none has the key. The map and the common-module list are
 * replaced whole and read through one shared instance, so load must run before lookups, which
 * otherwise find nothing.
 */
package common.base.dict;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import common.base.util.Locales;
import common.base.util.Log;
import common.base.util.MyResources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

public class DictCore {

	private static final DictCore self = new DictCore();
	/**
	 * Volatile and swapped in a single assignment after a full load, so readers see either the old
	 * map or the complete new one.
	 */
	private volatile Map<String, String> articles = Collections.emptyMap();
	private volatile List<String> commonModules = Collections.emptyList();

	/**
	 * Модули, в которые можно перенаправить запрос перевода, если он не найден.
	 */
	public static void setCommonModules(String... modules) {
		self.commonModules = ImmutableList.copyOf(modules);
	}

	public static void load(List<String> modules) {
		Map<String, String> map = Maps.newHashMap();
		try {
			for (String module : modules) {

				Function<String, String> keyFunc = (String key) -> {
					return key(key, module);
				};

				// The default file is read first so that, outside the RU locale, the national file
				// loaded next overwrites the same keys with localized text.
				loadDict(module, "", map, keyFunc);
				if( Locales.national != Locales.RU ) {
					loadDict(module, Locales.national.getLanguage(), map, keyFunc);
				}
			}
			self.articles = ImmutableMap.copyOf(map);
		} catch (IOException e) {
			Log.write(e);
			// On a read failure articles is not replaced, and the previous dictionary stays in
			// use.
			throw new RuntimeException("Can't load dictionary", e);
		}
	}

	private static void loadDict(String module, String locale, Map<String, String> map, Function<String, String> keyFunc) throws IOException {
		InputStream is = dictInputStream(module, locale);
		if (is != null) {
			loadProperties(is, map, keyFunc);
		}
	}

	private static InputStream dictInputStream(String module, String locale) {
		String fileName = module + "_dict";
		if( "base".equals(module) ) {
			fileName = "dict";
		}
		if (!locale.isEmpty()) {
			fileName = fileName + "_" + locale;
		}
		// For module shop and locale en this opens /shop/config/shop_dict_en.properties, while
		// module base uses /base/config/dict.properties. A missing resource gives null, and
		// loadDict skips it.
		return DictCore.class.getResourceAsStream("/" + module + "/config/" + fileName + ".properties");
	}

	private static void loadProperties(InputStream is, Map<String, String> map, Function<String, String> keyFunc) throws IOException {
		Properties prop = new Properties();
		prop.load(is);

		for (Map.Entry<Object, Object> entry : prop.entrySet()) {
			String key = entry.getKey() == null ? "" : String.valueOf(entry.getKey());
			String value = entry.getValue() == null ? "" : String.valueOf(entry.getValue());
			map.put(keyFunc.apply(key), value);
		}
	}

	public String getValue(String subkey, String module) {
		// A null or empty subkey returns an empty string without any lookup.
		if (subkey == null || subkey.isEmpty()) {
			return "";
		}
		String value = articles.get(key(subkey, module));
		if (value == null) {
			for (String commonModule : commonModules) {
				value = articles.get(key(subkey, commonModule));
				if (value != null) break;
			}
			if( value == null ) {
				value = articles.get(key(subkey, "base"));
			}
		}
		return Strings.nullToEmpty(value);
	}

	public String getValue(String subkey, String param, String module) {
		return String.format(getValue(subkey, module), param);
	}

	public String getValue(String subkey, int num, int decimals, String module) {
		return String.format(getValue(subkey, module), num, decimals);
	}

	public String getValue(String subkey, int num, String module) {
		// Each candidate key goes through MyResources.getPluralKey with num before lookup, in the
		// same order as the plain lookup: the module, then the common modules, then base. The text
		// found is then formatted with num.
		String key = key(subkey, module), nkey = MyResources.getPluralKey(articles, key, num), value = articles.get(nkey);
		if (value == null) {
			for (String commonModule : commonModules) {
				String key1 = key(subkey, commonModule), nkey1 = MyResources.getPluralKey(articles, key1, num);
				value = articles.get(nkey1);
				if (value != null) break;
			}
			if( value == null ) {
				String key2 = key(subkey, "base"), nkey2 = MyResources.getPluralKey(articles, key2, num);
				value = articles.get(nkey2);
			}
		}
		return String.format(Strings.nullToEmpty(value), num);
	}

	public static String get(String subkey, String module) {
		return self.getValue(subkey, module);
	}

	public static String get(String subkey, String param, String module) {
		return self.getValue(subkey, param, module);
	}

	public static String get(String subkey, int num, String module) {
		return self.getValue(subkey, num, module);
	}

	public static String get(String subkey, int num1, int num2, String module) {
		return self.getValue(subkey, num1, num2, module);
	}

	/**
	 * key("title", "shop") gives shop.title, the same form load uses for stored keys.
	 */
	private static String key(String subkey, String module) {
		return module + "." + subkey;
	}
}
