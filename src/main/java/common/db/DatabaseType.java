/*
 * Lists the supported database engines, marks H2 and HSQLDB as embedded, and gives MSSQL a display
 * name of "SQL Server".
 */
package common.db;

import common.base.util.Option;

public enum DatabaseType {
	H2, HSQLDB,
	MSSQL, MySQL, MariaDB;

	public boolean isEmbedded() {
		return this == H2 || this == HSQLDB;
	}

	public static Option<DatabaseType> find(String name) {
		return find(name, values());
	}

	/**
	 * Scans every value without stopping early, so the last exact, case-sensitive match wins; with
	 * no match it returns Option.undef().
	 */
	public static <E extends Enum> Option<E> find(String name, E[] values) {
		Option<E> option = Option.undef();
		for (E value : values) {
			if (value.name().equals(name)) option = Option.of(value);
		}
		return option;
	}

	public String toString() {
		switch (this) {
			case MSSQL: return "SQL Server";
			default: return name();
		}
	}
}
