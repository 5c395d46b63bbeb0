/*
 * Names the main database and its companions, derived by appending underscore and suffix; Archive
 * on "shop" gives "shop_archive".
 */
package common.db;

public enum Databases {
	Main(""),
	Changelog("changelog"),
	Archive("archive"),
	Files("files");

	public final String suffix;

	Databases(String suffix) {
		this.suffix = suffix;
	}

	public String getName(String mainName) {
		if ("".equals(suffix)) {
			return mainName;
		}
		return mainName + "_" + suffix;
	}
}
