/*
 * Declares no fields or methods, so it has no behaviour.
 */
package catalog.model;

public class DoubleSelectCatalogTableFramework {
}
