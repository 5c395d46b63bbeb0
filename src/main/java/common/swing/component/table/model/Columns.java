/*
 * Ordered list of Column metadata with a name-to-index map kept in step by add and clear. Column
 * types pick a default alignment, and copy produces an immutable snapshot.
 */
package common.swing.component.table.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.Money;
import common.date.OptDate;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class Columns implements Iterable<Column> {
    private List<Column> columns = Lists.newArrayList();
    /**
     * Maps each column name to its position in columns.
     */
    private Map<String, Integer> indices = Maps.newHashMap();

    public static Columns create(Iterable<String> columns) {
        Columns result = new Columns();
        for (String name : columns) {
            result.add(name, String.class, name);
        }
        return result;
    }

    public Columns copy() {
        Columns result = new Columns();
        // The copy uses Guava immutable collections, so add, clear or setHorizontalAlignment on
        // the copy throw UnsupportedOperationException.
        result.columns = ImmutableList.copyOf(columns);
        result.indices = ImmutableMap.copyOf(indices);
        return result;
    }

    public Stream<Column> filter(Predicate<Column> predicate) {
        return columns.stream().filter(predicate);
    }

    /**
     * The new column's index is its list position. Adding a duplicate name points indices at the
     * newer column while the older one stays in the list.
     */
    public int add(String name, Class type, String title) {
        int index = columns.size();
        HorizontalAlignment align = getDefaultAlignment(type);
        columns.add(new Column(name, index, type, title, align));
        indices.put(name, index);
        return index;
    }

    /**
     * Dates are centered, money and BigDecimal are right-aligned, and all other types are Auto.
     */
    private HorizontalAlignment getDefaultAlignment(Class type) {
        return type == OptDate.class
                ? HorizontalAlignment.Center
                : type == Money.class || type == BigDecimal.class
                ? HorizontalAlignment.Right
                : HorizontalAlignment.Auto;
    }

    /**
     * Unknown names give -1.
     */
    public int getIndex(String name) {
        return indices.containsKey(name)
                ? indices.get(name)
                : -1;
    }

    public boolean hasName(String name) {
        return indices.containsKey(name);
    }

    public String getName(int index) {
        return columns.get(index).name;
    }

    /**
     * An unknown name reaches columns.get(-1) and throws IndexOutOfBoundsException.
     */
    public Column get(String name) {
        return columns.get(getIndex(name));
    }

    public int size() {
        return columns.size();
    }

    public void clear() {
        columns.clear();
        indices.clear();
    }

    public Column get(int index) {
        return columns.get(index);
    }

    @Override
    public Iterator<Column> iterator() {
        return columns.iterator();
    }

    /**
     * The column is replaced in place, so list position and the index map are unchanged.
     */
    public void setHorizontalAlignment(int i, HorizontalAlignment align) {
        Column col = columns.remove(i);
        columns.add(i, col.align(align));
    }
}
