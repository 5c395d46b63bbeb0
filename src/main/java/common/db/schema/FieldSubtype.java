package common.db.schema;

/**
 * A subtype of an already defined type
 *
 */
public enum  FieldSubtype {
    /**
     * Narrows INTEGER or ID storage width.
     */
    SMALLINT, TINYINT, BIGINT;
}
