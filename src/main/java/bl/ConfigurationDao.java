/*
 * Reads and writes single columns of the configuration table's row with id 1, the same row
 * Configuration caches, over a connection supplied by the caller. Unlike Configuration it keeps no
 * cache and lets SQLException reach the caller. As a result, values written here are not seen
 * through Configuration until it reloads.
 */
package bl;

import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;

import util.sql.SqlUpdate;

public class ConfigurationDao {

    public static void setValue(String key, String value, Conn conn)
            throws SQLException {
        SqlUpdate update = new SqlUpdate("configuration", conn);
        update.set(key, value);
        update.updateWithId(1);
    }

    public static String getString(String key, Conn conn) throws SQLException {
        SqlSelect query = new SqlSelect("configuration", conn);
        query.select(key);
        query.condition("id", 1);
        return query.getString(key);
    }

    public static int getInt(String key, Conn conn) throws SQLException {
        SqlSelect query = new SqlSelect("configuration", conn);
        query.select(key);
        query.condition("id", 1);
        return query.getInt(key);
    }

    public static final class GuidAndLicenseCode {
        public final String guid;
        public final String licenseCode;

        public GuidAndLicenseCode(String guid, String licenseCode) {
            this.guid = guid;
            this.licenseCode = licenseCode;
        }
    }

    public static GuidAndLicenseCode getGuidAndLicenseCode(Conn conn)
            throws SQLException {
        SqlSelect select = new SqlSelect("configuration", conn);
        select.select("guid");
        select.select("license_code");
        select.condition("id", 1);
        // fetchFirst yields an empty Optional when row 1 is missing, and both fields then default
        // to empty strings.
        return select
                .fetchFirst(set -> new GuidAndLicenseCode(
                        set.getString("guid"),
                        set.getString("license_code")))
                .orElse(new GuidAndLicenseCode("", ""));
    }

}
