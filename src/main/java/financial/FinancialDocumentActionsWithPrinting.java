/*
 * Adds printing to the financial document actions through two PrintMenus that share the same print
 * items and PDF-only check. One menu prints the current document; the other transacts first and
 * prints only if that succeeds. A ReportManager calls generateReportFile lazily, which fills the
 * subclass's Excel template from its datasource into the output directory for the print document
 * type. ReportState events drive the wait cursor and error dialogs, and the updateButtons override
 * sets menu visibility from document state and access rights before the base logic runs.
 */
package financial;

import static base.Dict.$;

import base.reporting.PrintItem;
import base.reporting.PrintMenu;
import base.reporting.ReportBuilder;
import base.reporting.ReportManager;
import base.reporting.dao.DocumentOutputPathsDao;
import base.reporting.model.PrintDocumentType;
import base.reporting.model.ReportOutput;
import base.reporting.model.ReportState;
import base.templates.TemplateOps;

import common.swing.window.Dialogs;

import core.AppCore;

import document.DocumentFormAdapter;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import report.model.BasicDatasource;
import report.output.ExcelReportBuilder;

import tourism.dao.UserDao;

public abstract class FinancialDocumentActionsWithPrinting extends FinancialDocumentActions {

    /**
     * Print-only menu, shown for Transacted or Cancelled documents.
     */
    public final PrintMenu printMenu = new PrintMenu(this::printItems, this::printActions, this::isPdfOnly);

    /**
     * Transact-then-print menu, shown for New or Editing documents.
     */
    public final PrintMenu transactAndPrintMenu = new PrintMenu(this::printItems, this::transactAndPrintActions,
            this::isPdfOnly);

    public FinancialDocumentActionsWithPrinting(DocumentFormAdapter form, DocumentStateListener listener){
        super(form, listener);
    }

    public FinancialDocumentActionsWithPrinting(DocumentFormAdapter form) {
        super(form);
    }

    protected abstract PrintDocumentType printDocumentType();
    protected abstract BasicDatasource getDatasource() throws SQLException;
    protected abstract String getTemplate();

    /**
     * By default, offers one item with an empty label and the subclass's template; override to
     * offer several templates.
     */
    protected List<PrintItem> printItems() {
        return Collections.singletonList(new PrintItem("", getTemplate()));
    }

    protected Optional<Consumer<String>> printActions(ReportOutput outputType) {
        return Optional.of((template -> generateReport(template, outputType)));
    }

    /**
     * The wait cursor is shown before transacting. On success, transact has already closed the
     * form and the report is built. On failure, the cursor is restored here because no report run
     * will send Done.
     */
    protected Optional<Consumer<String>> transactAndPrintActions(ReportOutput outputType) {
        return Optional.of((template -> {
            form.showWaitCursor();
            boolean isSucceed = transact();
            if (isSucceed) {
                generateReport(template, outputType);
            } else {
                form.showDefaultCursor();
            }
        }));
    }

    /**
     * The builder is a lambda, so the file is generated only when ReportManager invokes it; the
     * connection is also supplied lazily.
     */
    public void generateReport(String template, ReportOutput output) {
        ReportBuilder reportBuilder = () -> generateReportFile(template);
        ReportManager reportManager = new ReportManager(reportBuilder, printDocumentType(), stateListener(), () -> conn);
        reportManager.buildReport(output.format, output.type);
    }

    /**
     * The template is checked against the database before the datasource is used, and the output
     * directory is looked up per print document type.
     */
    private Optional<File> generateReportFile(String template) throws SQLException, IOException {
        BasicDatasource datasource = getDatasource();
        TemplateOps.check(template, conn);
        return new ExcelReportBuilder(template, datasource, conn).build(
                DocumentOutputPathsDao.getOutputDir(printDocumentType(), conn)).file();
    }

    /**
     * Started and Done switch the cursor, the four failure states show their own message, and any
     * other state is ignored.
     */
    private Consumer<ReportState> stateListener() {
        return state -> {
            switch (state) {
                case Started:
                    form.showWaitCursor();
                    break;
                case Failed:
                    showReportError($("error.reportCreating"));
                    break;
                case FileLockedByAnotherProcess:
                    showReportError($("error.fileLockedByAnotherProcess"));
                    break;
                case PdfConvertFailed:
                    showReportError($("error.convertToPdf"));
                    break;
                case PdfConverterNotFound:
                    showReportError($("error.pdfConverterNotFound"));
                    break;
                case Done:
                    form.showDefaultCursor();
                    break;
                default:
                    break;
            }
        };
    }

    /**
     * Queued with invokeLater so the dialog is always shown on the Swing event thread, whichever
     * thread reports the state.
     */
    private void showReportError(String message) {
        SwingUtilities.invokeLater(() -> Dialogs.error(message, form.getComponent()));
    }

    @Override
    protected void updateButtons(boolean enableControls) {
        // For example, a new document that the user is allowed to transactAndPrint shows only the
        // transact-and-print menu, while a transacted one shows only the print menu. The base
        // method then handles the buttons and notifies the listener.
        DocumentState ds = getState(enableControls);
        boolean transactOrCancelled = ds == DocumentState.Transacted || ds == DocumentState.Cancelled;
        boolean transactAndPrint = !transactOrCancelled;
        boolean allowedTransactAndPrintAction = AppCore.accessControl().can(
                "transactAndPrint", document.getObjectSchema().getName());
        boolean allowedPrintAction = AppCore.accessControl().can("print", document.getObjectSchema().getName());
        transactAndPrintMenu.setVisible(transactAndPrint && allowedTransactAndPrintAction);
        printMenu.setVisible(ds != DocumentState.Editing && ds != DocumentState.New && allowedPrintAction);
        super.updateButtons(enableControls);
    }

    /**
     * Asked through the database each time a menu needs it, so the result is never cached here.
     */
    private boolean isPdfOnly() {
        return UserDao.isPdfOnly(conn);
    }
}
