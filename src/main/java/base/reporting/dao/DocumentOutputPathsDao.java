/*
 * Reads and writes the document_output_paths table, which pairs PrintDocumentType ids with output
 * paths, and turns a stored path into the directory used for PDF output.
 */
package base.reporting.dao;

import base.reporting.model.DocumentOutputPath;
import base.reporting.model.PrintDocumentType;

import common.base.HasId;
import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import util.sql.SqlUpdate;

public class DocumentOutputPathsDao {

  public static List<DocumentOutputPath> getPaths(Conn conn) throws SQLException {
    SqlSelect sql = new SqlSelect("document_output_paths", conn);
    sql.select("id");
    sql.select("type");
    sql.select("path");
    // Type ids go back through PrintDocumentType.getById, which passes Orders as the fallback for
    // an unknown id.
    return sql.fetch(row -> new DocumentOutputPath(sql.getInt("id"),
        PrintDocumentType.getById(sql.getInt("type")), sql.getString("path")));
  }

  public static void sync(String path, PrintDocumentType docType, Conn conn) throws SQLException {
    SqlUpdate sql = new SqlUpdate("document_output_paths", conn);
    sql.set("type", docType);
    sql.set("path", path);
    // The condition on type makes the document type the key of the row that sync writes.
    sql.condition("type", docType);
    sql.sync();
  }

  public static String getPath(PrintDocumentType docType, Conn conn) throws SQLException {
    SqlSelect sql = new SqlSelect("document_output_paths", conn);
    sql.select("path");
    sql.condition("type", new HasId[]{docType});
    return sql.getString("path");
  }

  public static Optional<File> getOutputDir(PrintDocumentType docType, Conn conn) throws SQLException {
    // Outside the Pro edition no directory is configured, so the result is always empty.
    if (!AppCore.isPro()) {
      return Optional.empty();
    }
    String path = getPath(docType, conn);
    if (path.isEmpty()) {
      return Optional.empty();
    }
    // A leading ~/ is expanded against user.home, so ~/pdf becomes the pdf folder under the home
    // directory; any other path is used as given.
    if (path.startsWith("~/")) {
      File rootDir = new File(System.getProperty("user.home"));
      return Optional.of(new File(rootDir, path.substring(2)));
    }
    return Optional.of(new File(path));
  }


}
