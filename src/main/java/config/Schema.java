/*
 * Holds the process-wide DataView and Filters that the loaders fill, and the classpath paths of
 * the modules list and transformations files.
 */
package config;

public abstract class Schema {

    /** Глобальные настройки представления данных и фильтров. */
    public static final DataView view = new DataView();
    public static final Filters filters = new Filters();

    public static final String MODULES_FILE = "/base/config/modules.xml";
    public static final String TRANSFORMATIONS_FILE = "/base/config/transformations.xml";
}
