package common.db.schema;

/**
 * The dataspace of an object for a certain instance. In the database terms it means which database contains the table of that
 * object. In a nutshell, everything is global to the company that has the database except for small machines (like terminals or
 * workstations) that have their own standalone local database.
 *
 */
public enum Dataspace {
    /**
     * Global information for the company that owns the database (e.g. user, safe, location, bank...)
     */
    GLOBAL,
    /**
     * Information that is only relevant locally to a single machine (e.g. safe_manager, station) and has its root (ltree
     * field) in itself
     */
    LOCAL,
    /**
     * Temporal information for a machine but not for the whole time, only while the program is running
     */
    TRANSIENT;

}
