/*
 * Horizontal run of cells within one row, with an overlap test and a join into one covering span.
 */
package common.swing.component.table.model;

/**
 * вспомогательный класс для работы с объединёнными ячейками строки
 */
public class MyCellSpan {
    public final int row, column, colspan;

    public MyCellSpan(int row, int column, int colspan) {
        this.row = row;
        this.column = column;
        this.colspan = colspan;
    }

    /**
     * Same row required. Touching counts as intersecting: column 2 with colspan 3 ends at 5, so a
     * span starting at column 5 intersects it.
     */
    public boolean intersects(MyCellSpan that) {
        return that.row == this.row
                && (that.column <= this.column
                ? that.column + that.colspan >= this.column
                : this.column + this.colspan >= that.column);
    }

    public MyCellSpan join(MyCellSpan that) {
        int x = Math.min(this.column, that.column);
        // Example: spans (column 2, colspan 3) and (column 4, colspan 3) give x = 2 and max end 7,
        // so w = 7 - 2 + 1 = 6.
        int w = Math.max(this.column + this.colspan, that.column + that.colspan) - x + 1;
        return new MyCellSpan(this.row, x, w);
    }
}
