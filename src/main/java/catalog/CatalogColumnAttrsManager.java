/*
 * Keeps the column attributes for one table and saves changes in the background. The starting set
 * is the cached saved set completed with the given defaults. When the table reports attributes
 * that differ, they are saved through the DAO under the current user. On success, the saved copy
 * with its returned id replaces both the local state and the shared repository entry.
 */
package catalog;

import catalog.dao.CatalogColumnAttrsDao;
import catalog.model.CatalogColumnAttrs;

import common.db.Conn;
import common.swing.component.table.MyTable;
import common.swing.component.table.model.ColumnAttrs;
import common.swing.util.MySwingWorker;

import core.AppCore;

import java.util.function.Supplier;

import util.Log;

public class CatalogColumnAttrsManager implements MyTable.ColumnAttrsManager {
    private final Supplier<Conn> conn;
    /**
     * Replaced only in the success callback, so attrs keeps returning the earlier set until a save
     * finishes.
     */
    private CatalogColumnAttrs catalogColumnAttrs;

    public CatalogColumnAttrsManager(String objectName, ColumnAttrs columnAttrs, Supplier<Conn> conn) {
        // A cached entry is completed with the given defaults. Without one, the defaults are used
        // with id 0.
        this.catalogColumnAttrs =
                CatalogColumnAttrsRepository.SELF.get(objectName)
                .map(c -> c.completeWith(columnAttrs))
                .orElse(new CatalogColumnAttrs(0, objectName, columnAttrs));
        this.conn = conn;
    }

    @Override
    public ColumnAttrs attrs() {
        return catalogColumnAttrs.columnAttrs;
    }

    @Override
    public void attrsChanged(ColumnAttrs newAttrs) {
        // Attributes equal to the current ones trigger no save.
        if (!newAttrs.equalsTo(catalogColumnAttrs.columnAttrs)) {
            CatalogColumnAttrs newCatalogColumnAttrs = catalogColumnAttrs.with(newAttrs);
            Conn c = conn.get();
            // With no connection the change is dropped and the local state is left unchanged.
            if (c != null) {
                MySwingWorker.exec(() -> CatalogColumnAttrsDao.save(newCatalogColumnAttrs, AppCore.currentUserId(), c))
                        .onSuccess(id -> {
                            this.catalogColumnAttrs = newCatalogColumnAttrs.withId(id);
                            CatalogColumnAttrsRepository.SELF.add(this.catalogColumnAttrs);
                        })
                        .onFailure(Log::write);
            }
        }
    }
}
