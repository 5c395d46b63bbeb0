/*
 * Immutable set of connection parameters, compared and hashed by all five fields.
 */
package common.db;

import java.util.Objects;

public final class DbParams {
	public final DatabaseType type;
	public final String host;
	public final String catalog;
	public final String user;
	public final String password;

	public DbParams(DatabaseType type, String host, String catalog, String user, String password) {
		this.type = type;
		this.host = host;
		this.catalog = catalog;
		this.user = user;
		this.password = password;
	}

	public boolean isEmbedded() {
		return type == DatabaseType.H2 || type == DatabaseType.HSQLDB;
	}

	/**
	 * Every string field, password included, must be non-empty; type is not checked, and a null
	 * string field throws NullPointerException here and in equals.
	 */
	public boolean isValid() {
		return !host.isEmpty() && !catalog.isEmpty() && !user.isEmpty() && !password.isEmpty();
	}

	public int hashCode() {
		return Objects.hash(type, host, catalog, user, password);
	}

	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof DbParams)) return false;
		DbParams r = (DbParams)obj;
		return type == r.type && host.equals(r.host) && catalog.equals(r.catalog) && user.equals(r.user) && password.equals(r.password);
	}
}
