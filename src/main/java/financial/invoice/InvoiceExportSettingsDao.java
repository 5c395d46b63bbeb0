/*
 * Stores per-user invoice export settings in the invoice_export_settings table. Both select and
 * insert tie rows to AppCore.userId(), so each user only reads back their own row. update writes
 * only the changed columns of the row matched by id. loadCurrent runs the user-scoped select and
 * turns the first row, if any, into a model.
 */
package financial.invoice;

import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;

import dao.Dao;

import financial.invoice.model.InvoiceExportSettings;

import java.sql.SQLException;
import java.util.Optional;

import util.sql.SqlUpdate;

public class InvoiceExportSettingsDao extends Dao.Persisted<InvoiceExportSettings> {

  @Override public SqlSelect select(Conn conn) {
    SqlSelect select = new SqlSelect("invoice_export_settings", conn);
    select.select("id");
    select.select("folder");
    select.select("filename_template");
    select.select("open_folder_after");
    // This filter is what makes loadCurrent return the current user's settings; insert must store
    // the same user id for the row to be found again.
    select.condition("user", AppCore.userId());
    return select;
  }

  @Override protected int insert(InvoiceExportSettings settings, Conn conn) throws SQLException {
    SqlUpdate u = new SqlUpdate("invoice_export_settings", conn);
    u.setNew("folder", settings.folder);
    u.setNew("filename_template", settings.filenameTemplate);
    u.setNew("open_folder_after", settings.openFolderAfter);
    u.setNew("user", AppCore.userId());
    return u.inserted();
  }

  @Override protected void update(InvoiceExportSettings old, InvoiceExportSettings current, Conn conn) throws SQLException {
    SqlUpdate u = new SqlUpdate("invoice_export_settings", conn);
    u.setIfChanged("folder", old.folder, current.folder);
    u.setIfChanged("filename_template", old.filenameTemplate, current.filenameTemplate);
    u.setIfChanged("open_folder_after", old.openFolderAfter, current.openFolderAfter);
    // Updates target the stored id, not the user, so old must carry the id that was loaded.
    u.condition("id", old.id);
    u.update();
  }

  @Override public InvoiceExportSettings model(SqlSelect select, int row) throws SQLException {
    return new InvoiceExportSettings(select.getInt("id"), select.getString("folder"),
        select.getString("filename_template"), select.getBoolean("open_folder_after"));
  }

  public Optional<InvoiceExportSettings> loadCurrent(Conn c) throws SQLException {
    Optional<InvoiceExportSettings> result = Optional.empty();
    SqlSelect select = select(c);
    // Only the first matching row is used; when there is none, the result stays empty.
    if (select.next())
      result = Optional.of(model(select, 1));
    // The select is closed before returning in both the found and not-found cases.
    select.close();
    return result;
  }
}
