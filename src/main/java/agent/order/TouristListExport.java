/*
 * Exports tourist rows from the "tourists" table to an Excel table. A query is built with a fixed
 * column set and the caller's filters. Table columns are then defined, with the "foreign" flag
 * swapping name columns and dropping the subdivision column. A value adapter maps each column key
 * onto a query field. Rows come either in database order by name or in a caller-given id order
 * through a comparator. The Notifications callbacks bracket the whole run.
 */
package agent.order;

import common.base.util.CollectionUtils;
import common.date.OptDate;
import common.db.Conn;
import common.db.Filter;
import common.db.SqlSelect;
import common.db.impl.IntFilter;

import customer.Dict;

import java.awt.Component;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import report.output.ExcelTable;
import report.output.ExcelTableExporter;
import report.output.SqlRow;

import util.Log;
import util.Messenger;
import util.excel.style.Align;

public class TouristListExport {
  /**
   * Switches between layouts: with "foreign" true, the name column holds last and first names plus
   * an extra full-name column; with it false, there is one full-name column and a subdivision
   * number column.
   */
  private final boolean foreign;
  private final Supplier<Conn> conn;
  private final Notifications notify;
  private final Component parentComp;

  public TouristListExport(boolean foreign, Notifications notify, Supplier<Conn> conn, Component parentComp) {
    this.foreign = foreign;
    this.notify = notify;
    this.conn = conn;
    this.parentComp = parentComp;
  }

  /**
   * Filters on the given ids and sorts rows to match their order in the list, ignoring database
   * order.
   */
  public void exportAll(List<Integer> touristIds) {
    exportAll(CollectionUtils.single(IntFilter.create("id", touristIds)), Optional.of(comparator(touristIds)));
  }

  public void exportAll(Collection<Filter> filters) {
    exportAll(filters, Optional.empty());
  }

  private void exportAll(Collection<Filter> filters, Optional<Comparator<SqlRow>> comparator) {
    notify.start();

    try {
      SqlSelect sqlSelect = new SqlSelect("tourists", conn.get());
      sqlSelect.select("id");
      sqlSelect.select("name");
      sqlSelect.select("full_name");
      sqlSelect.select("nationality");
      sqlSelect.select("passport");
      sqlSelect.select("passport_issue_date");
      sqlSelect.select("passport_issued_by");
      sqlSelect.select("passport_valid_until");
      sqlSelect.select("passport_subdivision_number");
      sqlSelect.select("id_number");
      sqlSelect.select("date_of_birth");
      sqlSelect.select("next_birthday");
      sqlSelect.select("person_type");
      sqlSelect.select("passport_type");
      sqlSelect.select("sex");
      sqlSelect.select("address");
      sqlSelect.select("phone");
      sqlSelect.select("comment");

      sqlSelect.filters(filters);

      // The name order is applied only when no comparator will reorder rows afterwards.
      if (!comparator.isPresent()) {
        sqlSelect.orderBy("name");
      }

      ExcelTable<SqlRow> tbl = ExcelTable.<SqlRow>create()
              .fitToWidth()
              .setOrientation(ExcelTable.Orientation.Landscape)
              .column("number", Integer.class, "#", 30, Align.CENTER)
              .column("name", String.class, Dict.$(foreign ? "lastFirstNames" : "fullName"), foreign ? 160 : 195);

      if (foreign) tbl.column("rus_name", String.class, Dict.$("fullName"), 195);

      tbl.column("date_of_birth", OptDate.class, Dict.$("dob"), 93)
              .column("passport_number", String.class, Dict.$("passportNum"), 80)
              .column("passport_issue_date", OptDate.class, Dict.$("issuedOn"), 75)
              .column("passport_issued_by", String.class, Dict.$("issuedBy"), 100);

      if (!foreign) {
        tbl.column("passport_subdivision_number", String.class, Dict.$("subdivNumber"), 55);
      }

      tbl
              .column("phone", String.class, Dict.$("phone"), 100)
              .column("address", String.class, Dict.$("address"), 100)
              .column("comment", String.class, Dict.$("comment"), 80)
              .valueAdapter((row, col) -> {
                switch (col) {
                  case "number":
                    return row.value("$number").orElse(0);
                  case "rus_name":
                    return row.value("full_name").orElse("");
                  case "passport_number":
                    return row.value("passport").orElse("");
                  default:
                    return row.value(col).orElse(null);
                }
              });

      if (comparator.isPresent()) {
        tbl.addRows(sqlSelect, comparator.get());
      } else {
        tbl.addRows(sqlSelect);
      }

      ExcelTableExporter.export(tbl);
    } catch (SQLException e) {
      Log.write(e);
      Messenger.error(e, parentComp);
    } finally {
      // Runs on success and on SQL failure alike, so every start() is paired with a finish().
      notify.finish();
    }
  }

  /**
   * Orders rows by the position of their id in the list. With ids [7, 3, 9], row 3 has index 1 and
   * sorts before row 9 with index 2. A row whose id is not in the list gets index -1 and sorts
   * first.
   */
  private Comparator<SqlRow> comparator(List<Integer> touristIds) {
    return (x, y) -> {
      int xIndex = touristIds.indexOf(x.value("id").orElse(0));
      int yIndex = touristIds.indexOf(y.value("id").orElse(0));
      return xIndex - yIndex;
    };
  }

  /**
   * Callbacks run before the query starts and after the export ends or fails.
   */
  public interface Notifications {
    void start();

    void finish();
  }
}
