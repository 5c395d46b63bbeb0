/*
 * Base for report forms. It lays out an optional top panel, a result table and a bottom button
 * bar, and it turns a report template plus a datasource into output in one of two ways. run()
 * renders into the on-screen table, and print() builds an Excel file in the reports output
 * directory. Subclasses supply the controls, the top panel, the template path and the datasource.
 * Both actions show a wait cursor and restore the default cursor whatever the outcome.
 */
package tourism.reports;

import base.reporting.dao.DocumentOutputPathsDao;
import base.reporting.model.PrintDocumentType;
import base.templates.TemplateOps;

import beans.table2.XTable;

import common.base.util.Log;
import common.db.Conn;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;

import forms.AbstractCustomForm;

import java.awt.Component;
import java.io.IOException;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.jdesktop.application.Action;

import report.model.BasicDatasource;
import report.output.ExcelReportBuilder;
import report.output.RefResolver;
import report.output.ReportBuilder;
import report.output.builder.SwingBuilder;

public abstract class AbstractReportForm extends AbstractCustomForm implements RefResolver {
    /**
     * This field is initialised through an overridable method. Any override therefore runs before
     * the subclass's own fields and constructor are set, and it must not rely on them.
     */
    protected XTable view = createView();

    protected AbstractReportForm() {
    }

    protected XTable createView() {
        return new XTable();
    }

    protected Component getTable() {
        return view;
    }

    @Override
    protected JPanel build() {
        // Controls are created before the top panel is built, so buildTopPanel can place them;
        // CountryReportForm's top panel, for example, reads topCountries, which its initControls
        // assigns.
        initControls();
        FormBuilder builder = new FormBuilder("fill:100dlu:grow");
        JPanel panel = buildTopPanel();
        // A subclass may return null to show only the table and the button bar.
        if (panel != null) {
            builder.panel(panel);
        }
        builder.panel(getTable());
        builder.panel(getBottomPanel());
        return builder.getPanel();
    }

    protected Component getBottomPanel() {
        return new ComponentBar(
                createButton("print"),
                FormBuilder.GLUE,
                createCloseButton()
        );
    }

    protected JButton createRunButton() {
        return createButton("run");
    }

    @Override
    public int getMinWidth() {
        return 760;
    }

    protected abstract JPanel buildTopPanel();

    protected abstract void initControls();

    @Action
    public void run() {
        showWaitCursor();
        try {
            // The finally block restores the cursor even when output throws.
            output(true);
        } finally {
            showDefaultCursor();
        }
    }

    @Action
    public void print() {
        showWaitCursor();
        try {
            output(false);
        } finally {
            showDefaultCursor();
        }
    }

    protected void output(boolean onScreen) {
        BasicDatasource datasource = getDatasource();
        String templatePath = getTemplatePath();
        Conn conn = conn();

        if (onScreen) {

            // On screen, the template is checked first and the SwingBuilder output is chained
            // after that check. It renders into view and uses this form as the resolver for
            // references in the output.
            execute(() -> TemplateOps.check(templatePath, conn))
                    .onSuccessRun(() -> {
                        SwingBuilder builder = new SwingBuilder(templatePath, datasource, conn, view);
                        builder.setRefResolver(this);
                        builder.output();
                    });

        } else {
            // The Excel path runs directly on this call. A failed template check, a database error
            // or a file error is only written to the log, and the user gets no message.
            try {
                TemplateOps.check(templatePath, conn);

                ExcelReportBuilder builder = new ExcelReportBuilder(templatePath, datasource, conn);
                prepareReportBuilder(builder);
                builder.buildAndShow(DocumentOutputPathsDao.getOutputDir(PrintDocumentType.Reports, conn));
            } catch (SQLException | IOException e) {
                Log.write(e);
            }
        }
    }

    /**
     * Hook that lets subclasses adjust the Excel builder before it runs; it does nothing by
     * default.
     */
    protected void prepareReportBuilder(ReportBuilder builder) {}

    protected String getTemplatePath() {
        return "";
    }

    protected BasicDatasource getDatasource() {
        return new BasicDatasource();
    }

    @Override
    public void openReference(int refId) {}
}
