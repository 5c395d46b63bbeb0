/*
 * Builds a report file in the background and sends progress to a ReportState listener. buildReport
 * picks a build step by format and a final step by output type, then runs the build through
 * MySwingChunkWorker. The build step either returns the office file as it is or converts it to PDF
 * in a configured or default directory. A present file goes to the final step and then to the
 * onFileReady handler. Both success and failure end with Done, and failures first get a more
 * specific state.
 */
package base.reporting;

import base.files.PdfConverter;
import base.files.model.LibreOfficeNotFoundException;
import base.files.model.PdfConvertException;
import base.reporting.dao.DocumentOutputPathsDao;
import base.reporting.model.PrintDocumentType;
import base.reporting.model.ReportFormat;
import base.reporting.model.ReportOutputType;
import base.reporting.model.ReportState;

import common.base.Try;
import common.base.util.Log;
import common.base.util.SystemUtils;
import common.db.Conn;
import common.swing.util.MySwingChunkWorker;
import common.swing.util.Swing;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import report.ReportUtils;

import util.AppStarter;
import util.Util;

public class ReportManager {

  private final ReportBuilder reportBuilder;
  private final Consumer<ReportState> stateListener;
  private final Supplier<Conn> conn;
  private final PrintDocumentType printDocumentType;

  /**
   * Defaults to a no-op so buildReport works when no handler was registered; onFileReady replaces
   * it, keeping only the last handler set.
   */
  private Consumer<File> onFileReady = (file) -> { };

  public ReportManager(ReportBuilder reportBuilder,
                       PrintDocumentType printDocumentType,
                       Consumer<ReportState> stateListener,
                       Supplier<Conn> conn) {
    this.reportBuilder = reportBuilder;
    this.stateListener = stateListener;
    this.conn = conn;
    this.printDocumentType = printDocumentType;
  }

  /**
   * Обработчик вызывается, когда в переданном формате файл готов.
   */
  public void onFileReady(Consumer<File> ready) {
    this.onFileReady = ready;
  }

  public void buildReport(ReportFormat format, ReportOutputType outputType) {
    ReportBuildProcess process = getProcess(format);
    ReportBuildAction finalAction = getFinalAction(outputType);
    runReportBuildProcess(process, finalAction);
  }

  private ReportBuildProcess getProcess(ReportFormat format) {
    switch (format) {
      case MsOffice:
        return this::createOfficeFile;
      case Pdf:
        return this::createPdf;
      default:
        throw new IllegalStateException("Not implemented");
    }
  }

  private ReportBuildAction getFinalAction(ReportOutputType outputType) {
    switch (outputType) {
      case View:
        return this::openReport;
      case RevealFile:
        return this::revealReport;
      default:
        // WriteFile and DoNothing land here, so the built file is not opened or revealed but is
        // still passed to the onFileReady handler.
        return (file, consumer) -> {};
    }
  }

  private void runReportBuildProcess(ReportBuildProcess process, ReportBuildAction finalAction) {
    // Only the last state of each batch delivered to onProcessing is forwarded, so intermediate
    // states can be skipped when several arrive together.
    MySwingChunkWorker.exec(process::run)
        .onProcessing(list -> stateListener.accept(Util.lastOf(list)))
        .onSuccess(file -> {
          if (file.isPresent()) {
            finalAction.perform(file.get(), stateListener);
            onFileReady.accept(file.get());
          } else {
            stateListener.accept(ReportState.Failed);
          }
          stateListener.accept(ReportState.Done);

        })
        .onFailure(e -> {

          Log.write(e);

          // The checks run in order, so a more specific state wins; for example a
          // PdfConvertException whose cause mentions Could not store document is reported as a
          // locked file rather than a conversion failure.
          if (e instanceof LibreOfficeNotFoundException) {
            stateListener.accept(ReportState.PdfConverterNotFound);
          } else if (e instanceof FileNotFoundException && isFileLocked(e)) {
            stateListener.accept(ReportState.FileLockedByAnotherProcess);
          } else if (e instanceof PdfConvertException) {
            if (e.getCause().getMessage().contains("Could not store document")) {
              stateListener.accept(ReportState.FileLockedByAnotherProcess);
            } else {
              stateListener.accept(ReportState.PdfConvertFailed);
            }
          } else {
            stateListener.accept(ReportState.Failed);
          }

          // Done is sent five seconds later rather than at once, so the failure state stays the
          // latest one for that time.
          Swing.runInSec(5, () -> stateListener.accept(ReportState.Done));
        });
  }

  private boolean isFileLocked(Throwable e) {
    // Matches the English lock message or the Russian word for access, as in an access-denied
    // message; a null message counts as not locked.
    return e.getMessage() != null &&
        (e.getMessage().contains("used by another process")
         || e.getMessage().contains("доступ")); // отказано в доступе
  }

  public Optional<File> createOfficeFile(Consumer<ReportState> stateListener) throws Exception {
    stateListener.accept(ReportState.Started);
    return reportBuilder.get();
  }

  /**
   * When the builder produces nothing this returns empty without sending PdfStarted; otherwise the
   * converter's result replaces the office file as the report.
   */
  public Optional<File> createPdf(Consumer<ReportState> stateListener) throws Exception {
    stateListener.accept(ReportState.Started);
    Optional<File> file = reportBuilder.get();
    if (file.isPresent()) {
      stateListener.accept(ReportState.PdfStarted);
      File officeFile = file.get();
      // The database is read only on this PDF path; an empty result, such as a non-Pro edition or
      // a blank path, selects the default directory.
      File outputDir = DocumentOutputPathsDao.getOutputDir(printDocumentType, conn.get())
          .orElseGet(ReportUtils.defaultPdfOutputDir());
      file = PdfConverter.convertToPdf(officeFile, outputDir);
      if (!officeFile.delete()) { // если сразу удалить не удалось, удаляем при выходе
        officeFile.deleteOnExit();
      }
    }
    return file;
  }

  /**
   * Отображает каталог с файлом отчета.
   */
  public void revealReport(File reportFile, Consumer<ReportState> stateListener) {
    stateListener.accept(ReportState.FileRevealed);
    revealInExplorer(reportFile);
  }

  public void openReport(File reportFile, Consumer<ReportState> stateListener) {
    stateListener.accept(ReportState.ViewerLaunched);
    AppStarter.open(reportFile);
  }

  private void revealInExplorer(File reportFile) {
    Try.run(() -> SystemUtils.openExplorer(reportFile));
  }

}
