/*
 * Names one database connection target and wraps its DbParams with convenience accessors, validity
 * checks and a changelog flag. Equality and hashing use only the name and params. Master
 * configurations for server engines are delegated to the per-engine classes, and isMain tells a
 * main catalog apart from its companion catalogs by suffix.
 */
package common.db;

import common.base.util.StringUtils;
import common.db.impl.MSSQL;
import common.db.impl.MariaDB;
import common.db.impl.MySQL;

import java.util.Objects;

public class DatabaseConfiguration {
	public final String name;
	public final DbParams params;
	protected boolean changelogEnabled;

	public DatabaseConfiguration(DbParams params) {
		// The default name is the catalog, with "_mariadb" appended for MariaDB only; catalog
		// "shop" gives "shop_mariadb" on MariaDB and "shop" on any other type.
		this(params.catalog + (params.type == DatabaseType.MariaDB ? "_mariadb" : ""), params);
	}

	public DatabaseConfiguration(String name, DbParams params) {
		this.name = name;
		this.params = params;
	}

	/**
	 * Needs a non-empty name, host, catalog and user; the password is not checked here.
	 */
	public boolean isValid() {
		return
			StringUtils.nonEmpty(name)
			&&
			StringUtils.nonEmpty(params.host)
			&&
			StringUtils.nonEmpty(params.catalog)
			&&
			StringUtils.nonEmpty(params.user);
	}

	public boolean isInvalid() {
		return !isValid();
	}

	public int hashCode() {
		return Objects.hash(name, params);
	}

	/**
	 * changelogEnabled takes no part in equality or hashCode.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof DatabaseConfiguration)) {
			return false;
		}
		DatabaseConfiguration r = (DatabaseConfiguration)obj;
		return name.equals(r.name)&&params.equals(r.params);
	}

	public void print() {
		System.out.println("Name: " + name);
		System.out.println("Host: " + params.host);
		System.out.println("Catalog: " + params.catalog);
		System.out.println("User: " + params.user);
	}

	public boolean isChangelogEnabled() {
		return changelogEnabled;
	}

	public static DatabaseConfiguration getMasterConfiguration(DatabaseType type, String user, String password) {
		if (type == DatabaseType.MSSQL) {
			return MSSQL.getMasterConfiguration(user, password);
		} else if (type == DatabaseType.MariaDB) {
			return MariaDB.getMasterConfiguration(user, password);
		} else if (type == DatabaseType.MySQL) {
			return MySQL.getMasterConfiguration(user, password);
		}
		// H2 and HSQLDB reach this exception.
		throw new IllegalStateException("Not implemented");
	}

	public DatabaseConfiguration enableChangelog() {
		this.changelogEnabled = true;
		return this;
	}

	public boolean isEmbedded() {
		return params.type.isEmbedded();
	}

	public boolean isDemo() {
		return params.type == DatabaseType.H2 && "demo".equals(name);
	}

	public DatabaseType type() {
		return params.type;
	}

	public String host() {
		return params.host;
	}

	public String catalog() {
		return params.catalog;
	}

	public String user() {
		return params.user;
	}

	public String password() {
		return params.password;
	}

	/**
	 * These suffixes match the names Databases.getName builds: Changelog on "shop" gives
	 * "shop_changelog", so isMain is false; "shop" alone gives true.
	 */
	public boolean isMain() {
		final String catalog = params.catalog;
		return !catalog.endsWith("_changelog") && !catalog.endsWith("_archive") && !catalog.endsWith("_files");
	}
}
