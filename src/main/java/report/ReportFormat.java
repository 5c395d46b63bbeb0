package report;

/**
 * Типы форматов шаблона
 */
public enum ReportFormat {
    /**
     * Template format picked by file extension in ReportUtils.detectFormat.
     */
    Word, // docx
    Excel, // xls
    Rtf, // rtf
    Unknown
}
