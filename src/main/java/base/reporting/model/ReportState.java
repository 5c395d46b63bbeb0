package base.reporting.model;

/**
 * Progress states sent to listeners. Done ends every run.
 */
public enum ReportState {
  Started,
  Completed, // office file completed
  Failed,
  FileLockedByAnotherProcess, // файл заблокирован другим процессом
  PdfStarted,
  PdfCompleted,
  PdfConverterNotFound,
  PdfConvertFailed,
  ViewerLaunched,
  FileRevealed,
  Done, // final state
}
