/*
 * Shared cache of saved column attributes keyed by object name, reached through the single SELF
 * instance.
 */
package catalog;

import catalog.model.CatalogColumnAttrs;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public enum CatalogColumnAttrsRepository {
    SELF;

    /**
     * ConcurrentHashMap rejects null keys and values, so an entry with a null object name cannot
     * be stored, and get(null) throws.
     */
    private final Map<String, CatalogColumnAttrs> catalogs = new ConcurrentHashMap<>();

    public void add(CatalogColumnAttrs catalogColumnAttrs) {
        // A later entry for the same object name replaces the earlier one.
        catalogs.put(catalogColumnAttrs.objectName, catalogColumnAttrs);
    }

    public void addAll(List<CatalogColumnAttrs> list) {
        list.forEach(this::add);
    }

    public Optional<CatalogColumnAttrs> get(String objectName) {
        CatalogColumnAttrs catalogColumnAttrs = catalogs.get(objectName);
        return catalogColumnAttrs != null ? Optional.of(catalogColumnAttrs) : Optional.empty();
    }
}
