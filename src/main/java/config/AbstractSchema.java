/*
 * Empty base type for the schema holders that SchemaLoader subclasses fill.
 */
package config;

public abstract class AbstractSchema {
}
