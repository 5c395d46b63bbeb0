/*
 * Describes one output cell as an immutable value with a bold flag and an optional alignment,
 * built through the nested Builder. The instance methods bold() and align() never change a cell;
 * they copy it into a Builder with Builder.of and return a new Cell.
 */
package report.output;

import common.date.Date;

import java.util.Optional;

import util.excel.style.Align;

public class Cell {

    public final Object value;
    public final boolean bold;
    public final Optional<Align> align;

    public static class Builder {

        private final Object value;
        private boolean bold;
        private Optional<Align> align = Optional.empty();

        public Builder(Object value) {
            this.value = value;
        }

        public Builder bold() {
            bold = true;
            return this;
        }

        public Builder align(Align align) {
            this.align = Optional.of(align);
            return this;
        }

        public Cell build() {
            return new Cell(value, bold, align);
        }

        /**
         * Copies the value, the bold flag and any alignment of an existing cell, so that a single
         * property can be changed on the copy.
         */
        public static Builder of(Cell cell) {
            Builder builder = new Builder(cell.value);
            if (cell.bold)
                builder.bold();
            cell.align.ifPresent(builder::align);
            return builder;
        }
    }

    private Cell(Object value, boolean bold, Optional<Align> align) {
        this.value = value;
        this.bold = bold;
        this.align = align;
    }

    public static Builder create(String value) {
        return new Builder(value);
    }

    public static Cell of(String value) {
        return new Builder(value).build();
    }

    public static Cell of(common.date.Date value) {
        // Stores the result of getDate() as the cell value rather than the wrapper itself.
        return new Builder(value.getDate()).build();
    }
    public static Cell of(int value) {
        // Skips the Builder and boxes the number as an Integer, with no bold and no alignment.
        return new Cell(value, false, Optional.empty());
    }


    public Cell bold() {
        return Builder.of(this).bold().build();
    }

    public Cell align(Align align) {
        return Builder.of(this).align(align).build();
    }

    public boolean isBold() {
        return bold;
    }
}
