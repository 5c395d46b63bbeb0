package common.swing.form;

/**
 * Number of logical cells a component covers.
 */
public record Span(int colspan, int rowspan) {
}
