/*
 * Pairs each output choice with the format to build and the follow-up action; for example, PdfFile
 * builds a PDF and reveals it.
 */
package base.reporting.model;

public enum ReportOutput {
  Printing(ReportFormat.MsOffice, ReportOutputType.View),
  MsOfficeFile(ReportFormat.MsOffice, ReportOutputType.RevealFile),
  PdfPrinting(ReportFormat.Pdf, ReportOutputType.View),
  PdfFile(ReportFormat.Pdf, ReportOutputType.RevealFile);

  public final ReportFormat format;
  public final ReportOutputType type;

  ReportOutput(ReportFormat format, ReportOutputType type) {
    this.format = format;
    this.type = type;
  }
}
