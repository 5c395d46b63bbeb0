/*
 * A SQLException that carries the key values of a duplicated row; the message-only form carries an
 * empty list.
 */
package common.db;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class SQLDuplicateException extends SQLException {
    private final List<Object> keyValues;

    /**
     * Carries key values but no message.
     */
    public SQLDuplicateException(List<Object> keyValues) {
        this.keyValues = keyValues;
    }

    public SQLDuplicateException(String message) {
        super(message);
        keyValues = Collections.emptyList();
    }

    public List<Object> keyValues() {
        return keyValues;
    }
}
