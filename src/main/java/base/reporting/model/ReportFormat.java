package base.reporting.model;

/**
 * File format produced by a report build.
 */
public enum ReportFormat {
  MsOffice, // документ формата Microsoft Word или Excel
  Pdf,
}
