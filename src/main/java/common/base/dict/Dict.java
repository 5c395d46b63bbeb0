/*
 * Resolves a Dict implementation by reflection, either the class base.Dict or a class named Dict
 * in the first package segment of a caller's class, falling back to base.Dict when that class is
 * missing. The static $ methods always look up through base.Dict.
 */
package common.base.dict;

public abstract class Dict {

	public abstract String get(String key);

	public abstract String get(String key, String param);

	public abstract String get(String key, int num);

	public abstract String get(String key, int num, int decimals);

	public static Dict getBase() {
		Dict dict = null;
		try {
			dict = (Dict) Class.forName("base.Dict").newInstance();
		} catch (ClassNotFoundException ignored) {
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		return dict;
	}

	public static Dict get(Class<?> client) {
		Dict dict = null;
		String className = client.getName();
		// Takes the text before the first dot, so shop.web.Page gives shop and loads shop.Dict. A
		// class name without a dot makes indexOf return -1, and substring then throws.
		String packName = className.substring(0, className.indexOf("."));
		try {
			Class<?> dictClass = Class.forName(packName + ".Dict");
			if (dictClass != null) {
				dict = (Dict) dictClass.newInstance();
			} else {
				dict = (Dict) Class.forName("base.Dict").newInstance();
			}
		} catch (ClassNotFoundException e) {
			try {
				dict = (Dict) Class.forName("base.Dict").newInstance();
			} catch (InstantiationException | ClassNotFoundException | IllegalAccessException e1) {
				e1.printStackTrace();
			}
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		return dict;
	}

	public static String $(String key) {
		return getBase().get(key);
	}

	public static String $(String key, int num) {
		return getBase().get(key, num);
	}

	public static String $(String key, int num, int decimals) {
		return getBase().get(key, num, decimals);
	}

	public static String $(String key, String param) {
		return getBase().get(key, param);
	}
}
