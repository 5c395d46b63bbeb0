/*
 * Produces an Excel report from a template on top of ReportBuilder, whose engine it expects to be
 * an ExcelEngine. Both entry points first run build(). output() then picks a file under the data
 * directory and opens it in Excel, while build(dir, fileName) picks a file in the given or default
 * directory and saves the engine's workbook there.
 */
package report.output;

import common.base.AppParams;
import common.base.util.FileUtils;
import common.base.util.Log;
import common.db.Conn;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import report.GeneratedReport;
import report.OutputFormat;
import report.ReportApi;
import report.ReportUtils;
import report.engine.ExcelEngine;
import report.model.Datasource;

import util.AppStarter;
import util.OfficeApplication;
import util.excel.ExcelUtils;

/**
 * Строитель отчета в формате Excel
 */
public class ExcelReportBuilder extends ReportBuilder implements ReportApi {

    public ExcelReportBuilder(String tplName, Datasource mainDs, Conn conn) {
        super(tplName, mainDs, conn);
    }

    public ExcelReportBuilder(String tplName, OutputFormat outputFormat, Datasource mainDs, Conn conn, Map<String, Object> programParams) {
        super(tplName, outputFormat, mainDs, conn, programParams);
    }

    private ExcelEngine excelEngine() {
        // The inherited engine is cast here, so an engine of any other type fails with
        // ClassCastException on first use.
        return (ExcelEngine)engine;
    }

    @Override
    public String output() {
        build();
        // Nothing is opened when the build was interrupted; I/O or database failures while
        // choosing or opening the file are only logged, and the method returns an empty string in
        // every case.
        if (!interrupted)
            try {
                File outputFile = getOutputFile(defaultOutputDir(), () -> conn);
                AppStarter.openWith(OfficeApplication.EXCEL, outputFile);
            } catch (IOException | SQLException e) {
                Log.write(e);
            }
        return "";
    }

    private static File defaultOutputDir() {
        return new File(AppParams.dataDir(), "report/excel");
    }

    @Override
    public GeneratedReport build(Optional<File> dir, Optional<String> fileName) throws IOException, SQLException {
        build();

        File outputDir = dir.orElseGet(ExcelReportBuilder::defaultOutputDir);
        File outputFile;
        if (fileName.isPresent())
            outputFile = new File(outputDir, FileUtils.safeFilename(fileName.get()) + ".xls");
        else
            outputFile = getOutputFile(outputDir, () -> conn);

        excelEngine().save(outputFile);
        return new GeneratedReport(Optional.of(outputFile), false);
    }

    private File getOutputFile(File root, Supplier<Conn> conn) throws IOException, SQLException {
        return ReportUtils.getOutputFile(root, templatePath, this::getDefaultOutputFileName, mainDatasource, conn, proc);
    }

    private String getDefaultOutputFileName() {
        return ExcelUtils.constructFilenameForExcel(templateName);
    }

    /**
     * Добавление особых условий для использования названий для банковских валют
     */
    public ExcelReportBuilder useBankCurrencyNames(boolean flag) {
        // Only a true flag changes the processor; false leaves any earlier setting in place.
        if (flag)
            proc.useBankCurrencyNames();
        return this;
    }

}
