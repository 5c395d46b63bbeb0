/*
 * Named, predefined database connection settings that are looked up by a code string. params turns
 * the chosen entry into a DbParams for connecting.
 */
package tourism.conf.db;

import common.db.DatabaseType;
import common.db.DbParams;

import java.util.Optional;
import java.util.stream.Stream;

public enum DbPredefConf {
    InVogue(
            "ARSZ48MTA1",
            DatabaseType.MariaDB,
            "sql.db-host.example",
            "client_one",
            "client_one",
            "PASSWORD_PLACEHOLDER"
    ),
    Test(
            "tst22",
            DatabaseType.MariaDB,
            "sql.db-host.example",
            "demo_agent",
            "demo_agent",
            "PASSWORD_PLACEHOLDER"
    );


    private final String code;
    private final DatabaseType dbType;
    private final String server;
    private final String catalog;
    private final String user;
    private final String password;

    DbPredefConf(String code, DatabaseType dbType, String server, String catalog, String user, String password) {
        this.code = code;
        this.dbType = dbType;
        this.server = server;
        this.catalog = catalog;
        this.user = user;
        this.password = password;
    }

    /**
     * Returns an empty Optional when no entry matches. A null code also gives an empty result,
     * because the entry's code is the receiver of equals.
     */
    public static Optional<DbPredefConf> findByCode(String code) {
        return Stream.of(DbPredefConf.values())
                .filter(dpc -> dpc.code.equals(code))
                .findFirst();
    }

    /**
     * Builds a new DbParams from the entry's fields on each call.
     */
    public DbParams params() {
        return new DbParams(dbType, server, catalog, user, password);
    }
}
