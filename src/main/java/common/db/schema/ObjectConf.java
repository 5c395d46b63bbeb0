package common.db.schema;

/**
 * Interface for the object that configures which DDBB objects are loaded in the DBMS model
 * 
 *
 */
public interface ObjectConf {
    /**
     * True when the named object should be loaded.
     */
    boolean containsObject(String objectName);
}
