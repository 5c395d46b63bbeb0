/*
 * Keeps a reference to the JDBC result set passed to its constructor.
 */
package util.sql;

import java.sql.ResultSet;
import java.util.Map;

public class SQLPathResultSetMapper {

    private ResultSet rs;
    private Map<String, String> map;

    public SQLPathResultSetMapper(ResultSet rs) {
        this.rs = rs;
    }

}
