/*
 * Base for clipboard catalog importers. parse turns clipboard text into rows of tab-separated
 * cells. Subclasses supply the target columns, guess a column for each data index, validate a
 * column choice and write the data, returning insert, update and skip counts as a Stat.
 * findColumnTitle matches cell text against column names or aliases to recognise header rows.
 */
package catalog;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import common.base.util.Option;
import common.db.Conn;
import common.swing.util.Swing;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public abstract class CatalogImporter {

  public interface Column {
    /** Return as column's label */
    String getName();
    /**
     * By default a column has no aliases, so header matching relies on toString alone.
     */
    default boolean hasAlias(String anotherName) {
      return false;
    }
  }

  public static final class Stat {
    public final int inserted;
    public final int updated;
    public final int skipped;
    public Stat(int inserted, int updated, int skipped) {
      this.inserted = inserted;
      this.updated = updated;
      this.skipped = skipped;
    }
  }

  public Option<List<List<String>>> parse() {
    String text = Swing.getClipboardContentAsString();
    if (Strings.isNullOrEmpty(text)) {
      return Option.undef();
    }

    List<List<String>> result = Lists.newArrayList();
    // Lines split on \n are trimmed, which also drops a trailing \r from CRLF text, and blank
    // lines are removed. Cells are split on tabs and trimmed, but empty cells are kept, so
    // "a\t\tb" gives three cells.
    Iterable<String> rows = Splitter.on("\n").omitEmptyStrings().trimResults().split(text);
    Splitter columns = Splitter.on("\t").trimResults();
    for (String row : rows) {
      result.add(ImmutableList.copyOf(columns.split(row)));
    }
    return Option.of(result);
  }

  public abstract Column[] getColumns();

  public abstract Option<Column> getDetectedColumn(int column, List<List<String>> tableData);

  public abstract Option<String> checkColumns(Collection<Column> selectedColumns);

  protected boolean findColumnTitle(List<String> aRow) {
    for (String cellValue : aRow) {
      if (findColumnTitle(cellValue).defined()) {
        return true;
      }
    }
    return false;
  }

  protected Option<Column> findColumnTitle(String value) {
    for (Column t : getColumns()) {
      // Matches toString, not getName, or an alias; the first matching column in getColumns order
      // wins.
      if (t.toString().equals(value) || t.hasAlias(value)) {
        return Option.of(t);
      }
    }
    return Option.undef();
  }

  public abstract Stat doImport(Collection<Column> columns, List<List<String>> data, boolean updateExisting, Conn conn) throws SQLException;

}
