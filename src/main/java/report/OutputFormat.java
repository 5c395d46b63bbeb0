package report;

/**
 * Output target for a report.
 */
public enum OutputFormat {
    EXCEL, //xls
    WORD, //docx
    SWING,
    HTML
}
