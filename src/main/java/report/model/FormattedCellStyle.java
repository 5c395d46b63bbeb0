/*
 * Pairs a cell style with a format string so that the pair can serve as a map key.
 */
package report.model;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

public class FormattedCellStyle {
    private HSSFCellStyle style;

    private String format;

    public FormattedCellStyle(HSSFCellStyle style, String format) {
        this.style = style;
        this.format = format;
    }

    /**
     * Two instances are equal when the style index and format match; a null format throws.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FormattedCellStyle)) {
            return false;
        }
        FormattedCellStyle other = (FormattedCellStyle) o;
        return style.getIndex() == other.style.getIndex() && format.equals(other.format);
    }

    @Override
    public int hashCode() {
        // XOR of index and format hash, e.g. index 3 and hash 5 give 6.
        return style.getIndex() ^ format.hashCode();
    }
}
