/*
 * Immutable description of one table column: its name, position, value type, title and alignment.
 * Changes are made by building a new instance.
 */
package common.swing.component.table.model;

/**
 * общий класс столбца метадата
 */
public class Column {
    public final String name;
    public final int index;
    public final Class type;
    public final String title;
    public final HorizontalAlignment align;

    public Column(String name, int index, Class type, String title) {
        // Columns created without an alignment get Auto.
        this(name, index, type, title, HorizontalAlignment.Auto);
    }

    public Column(String name, int index, Class type, String title, HorizontalAlignment align) {
        this.name = name;
        this.type = type;
        this.title = title;
        this.index = index;
        this.align = align;
    }

    /**
     * Returns a copy differing only in alignment; this instance is not changed.
     */
    public Column align(HorizontalAlignment align) {
        return new Column(name, index, type, title, align);
    }

    @Override
    public String toString() {
        // For example, index 2 and name "price" give "2 - price".
        return String.format("%d - %s", index, name);
    }
}
