/*
 * Immutable per-column display setting: name, hidden flag, width and whether that width is fixed.
 * Static factories cover the common flag combinations, and the width methods return modified
 * copies. Equivalence compares all four fields.
 */
package common.swing.component.table.model;

import common.base.EqChain;
import common.base.Equivalence;

public class ColumnAttr implements Equivalence<ColumnAttr> {
    public final String name;
    public final boolean hidden;
    public final int width;
    public final boolean isFixedWidth;

    public ColumnAttr(String name, boolean hidden, int width, boolean isFixedWidth) {
        this.name = name;
        this.hidden = hidden;
        this.width = width;
        this.isFixedWidth = isFixedWidth;
    }

    public static ColumnAttr prefWidth(String name, int width) {
        return new ColumnAttr(name, false, width, false);
    }

    /**
     * Builds the same value as hidden(name, width): hidden, with a non-fixed width.
     */
    public static ColumnAttr hiddenPref(String name, int width) {
        return new ColumnAttr(name, true, width, false);
    }

    public static ColumnAttr fixed(String name, int width) {
        return new ColumnAttr(name, false, width, true);
    }

    public static ColumnAttr hidden(String name, int width) {
        return new ColumnAttr(name, true, width, false);
    }

    public static ColumnAttr hiddenFixed(String name, int width) {
        return new ColumnAttr(name, true, width, true);
    }

    /**
     * Examples: a hidden column fixed at 80 prints "amount: hidden, fixed 80"; a visible non-fixed
     * 120 prints "amount 120"; a non-fixed width of 0 prints only the name, plus ": hidden" when
     * hidden.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        if (hidden) {
            sb.append(": hidden");
        }
        if (isFixedWidth) {
            if (hidden) {
                sb.append(", ");
            } else {
                sb.append(": ");
            }
            sb.append("fixed ").append(width);
        } else if (width != 0) {
            sb.append(" ").append(width);
        }
        return sb.toString();
    }

    /**
     * Copy with a new width that is also marked fixed, keeping name and hidden.
     */
    public ColumnAttr fixedWidth(int width) {
        return new ColumnAttr(name, hidden, width, true);
    }

    /**
     * Copy with a new width that keeps the existing fixed flag.
     */
    public ColumnAttr width(int width) {
        return new ColumnAttr(name, hidden, width, isFixedWidth);
    }

    /**
     * True only when name, hidden, width and fixed flag all match.
     */
    @Override
    public boolean equalsTo(ColumnAttr that) {
        return EqChain.start()
                      .eq(this.name, that.name)
                      .eq(this.hidden, that.hidden)
                      .eq(this.width, that.width)
                      .eq(this.isFixedWidth, that.isFixedWidth)
                      .result();
    }
}
