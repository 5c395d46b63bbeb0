/*
 * Holds the saved filter values for one catalog object and writes changed values to the database
 * in the background. The starting set comes from the shared repository, or else from the given
 * defaults with id 0. A successful save puts the new set, with its returned id, into the
 * repository.
 */
package catalog;

import catalog.dao.CatalogFilterValuesDao;
import catalog.model.CatalogFilterValues;
import catalog.model.FilterValues;

import common.db.Conn;
import common.swing.util.MySwingWorker;

import core.AppCore;

import java.util.function.Supplier;

import util.Log;

public class CatalogFilterValuesManager {
    private final Supplier<Conn> conn;
    /**
     * Never reassigned, so values and later comparisons use the set found at construction, even
     * after a save.
     */
    private final CatalogFilterValues catalogFilterValues;

    public CatalogFilterValuesManager(String objectName, FilterValues filterValues, Supplier<Conn> conn) {
        // A cached set is used as it is. The given defaults are not merged into it.
        catalogFilterValues =
                CatalogFilterValuesRepository.SELF.get(objectName)
                        .orElse(new CatalogFilterValues(0, objectName, filterValues));
        this.conn = conn;
    }

    public FilterValues values() {
        return catalogFilterValues.values;
    }

    public void save(FilterValues filterValues) {
        // An empty set is never saved.
        if (filterValues.isEmpty()) {
            return;
        }
        if (!filterValues.equalsTo(catalogFilterValues.values)) {
            CatalogFilterValues newCatalogFilterValues = catalogFilterValues.with(filterValues);
            // The connection is fetched inside the task, with no null check beforehand.
            MySwingWorker.exec(() -> CatalogFilterValuesDao.save(newCatalogFilterValues, AppCore.currentUserId(), conn.get()))
                    .onSuccess(id -> CatalogFilterValuesRepository.SELF.add(newCatalogFilterValues.withId(id)))
                    .onFailure(Log::write);
        }
    }
}
