/*
 * Mixin for UI owners that generate reports. Implementers supply cursor control, a parent
 * component and a database connection. The defaults run ReportManager with a listener that turns
 * each ReportState into a cursor change or an error dialog.
 */
package base.reporting;

import base.Dict;
import base.reporting.model.PrintDocumentType;
import base.reporting.model.ReportOutput;
import base.reporting.model.ReportState;

import common.db.Conn;
import common.swing.window.Dialogs;

import java.awt.Component;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

public interface ReportHelper {

  void showWaitCursor();

  void showDefaultCursor();

  Component getComponent();

  Conn conn();

  default void generateReport(
      ReportBuilder reportBuilder, ReportOutput output, PrintDocumentType printDocumentType) {
    // A new ReportManager is created for each call. conn is passed as a method reference, so it is
    // read when ReportManager calls it rather than here.
    new ReportManager(
        reportBuilder, printDocumentType, stateListener(), this::conn)
            .buildReport(output.format, output.type);
  }

  default Consumer<ReportState> stateListener() {
    return state -> {
      switch (state) {
        case Started:
          showWaitCursor();
          break;
        case Failed:
          showReportError(Dict.$("error.reportCreating"));
          break;
        case FileLockedByAnotherProcess:
          showReportError(Dict.$("error.fileLockedByAnotherProcess"));
          break;
        case PdfConvertFailed:
          showReportError(Dict.$("error.convertToPdf"));
          break;
        case PdfConverterNotFound:
          showReportError(Dict.$("error.pdfConverterNotFound"));
          break;
        // Failure states only show a dialog and leave the wait cursor as it is. Only Done restores
        // the default cursor.
        case Done:
          showDefaultCursor();
        default:
          break;
      }
    };
  }

  default void showReportError(String error) {
    // invokeLater opens the dialog on the Swing event thread, even when the listener is called
    // from another thread.
    SwingUtilities.invokeLater(() -> Dialogs.error(error, getComponent()));
  }
}
