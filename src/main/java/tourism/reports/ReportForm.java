/*
 * Base for table reports. build calls initControls, then adds the subclass top panel if there is
 * one, the shared table, and the bottom print and close bar. The table is created lazily and
 * shared by table() and rowTable(). print refuses to run without a template and runs update once
 * when the table is empty. It then fills the template through ExcelReportBuilder, calls the
 * beforePrint hook, and writes to the configured reports output folder.
 */
package tourism.reports;

import base.reporting.dao.DocumentOutputPathsDao;
import base.reporting.model.PrintDocumentType;

import common.base.util.Log;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;

import core.forms.Form;

import java.awt.Component;
import java.io.IOException;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.jdesktop.application.Action;

import report.model.BasicDatasource;
import report.model.MyTableDatasource;
import report.output.ExcelReportBuilder;
import report.output.ReportBuilder;

abstract public class ReportForm extends Form {

  private MyTable<Row> table;

  @Override
  protected JPanel build() {
    // Controls are initialised before any panel is built, so subclasses can load combos and set up
    // table columns before laying them out.
    initControls();
    FormBuilder builder = new FormBuilder("fill:100dlu:grow");
    JPanel top = buildTopPanel();
    if (top != null) {
      builder.panel(top);
    }
    builder.panel(table());
    builder.panel(getBottomPanel());
    return builder.getPanel();
  }

  protected Component getBottomPanel() {
    return new ComponentBar(
      createButton("print"),
      FormBuilder.GLUE,
      createCloseButton());
  }

  protected JButton createUpdateButton() {
    return createButton("update");
  }

  @Override
  public int getMinWidth() {
    return 760;
  }

  protected abstract JPanel buildTopPanel();

  protected abstract void initControls();

  @Action
  abstract public void update();

  @Action
  public void print() {
    if ("".equals(getTemplate())) {
      messenger.showError("error.templateNotDefined");
      return;
    }
    // An empty table triggers one update; if it is still empty, nothing is printed and no message
    // is shown.
    if (table.isEmpty()) {
      update();
    }

    if (table.isEmpty()) {
      return;
    }

    showWaitCursor();
    try {
      BasicDatasource depo = getPrintDatasource();
      ExcelReportBuilder builder = new ExcelReportBuilder(getTemplate(), depo, conn());
      beforePrint(depo, builder);
      builder.buildAndShow(DocumentOutputPathsDao.getOutputDir(PrintDocumentType.Reports, conn()));
    } catch (SQLException | IOException e) {
      Log.write(e);
    } finally {
      showDefaultCursor();
    }
  }

  protected BasicDatasource getPrintDatasource() {
    return new BasicDatasource(new MyTableDatasource(table));
  }

  protected void beforePrint(BasicDatasource depo, ReportBuilder builder) {
  }

  protected String getTemplate() {
    return "";
  }

  public MyTable<Row> rowTable() {
    return table();
  }

  public MyTable table() {
    if (table == null) {
      table = MyTable.create();
    }
    return table;
  }
}
