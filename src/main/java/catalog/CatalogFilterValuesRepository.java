/*
 * Shared cache of saved filter values keyed by object name. It can be filled in bulk with addAll
 * and is updated by managers after each save.
 */
package catalog;

import catalog.model.CatalogFilterValues;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public enum CatalogFilterValuesRepository {
    SELF;

    private final Map<String, CatalogFilterValues> catalogs = new ConcurrentHashMap<>();

    public void add(CatalogFilterValues catalogFilterValues) {
        // Replaces any entry with the same object name. ConcurrentHashMap rejects a null name.
        catalogs.put(catalogFilterValues.objectName, catalogFilterValues);
    }

    public void addAll(List<CatalogFilterValues> list) {
        list.forEach(this::add);
    }

    public Optional<CatalogFilterValues> get(String objectName) {
        CatalogFilterValues catalogFilterValues = catalogs.get(objectName);
        return catalogFilterValues != null ? Optional.of(catalogFilterValues) : Optional.empty();
    }
}
