/*
 * Mutable list of ColumnAttr settings looked up by column name, with a merge that lets one set
 * override another by name. Equivalence ignores order. The list passed to the constructor is
 * stored, not copied, so later changes through setFixedWidth show up in it.
 */
package common.swing.component.table.model;

import com.google.common.collect.Lists;

import common.base.Equivalence;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ColumnAttrs implements Iterable<ColumnAttr>, Equivalence<ColumnAttrs> {

    private List<ColumnAttr> attrs;

    public ColumnAttrs() {
        this.attrs = Lists.newArrayList();
    }

    public ColumnAttrs(List<ColumnAttr> attrs) {
        this.attrs = attrs;
    }

    /**
     * The loop keeps the last index whose name matches. An existing entry is removed and its fixed
     * copy is appended at the end, so its position changes; an unknown name is appended as a new
     * visible fixed entry.
     */
    public void setFixedWidth(String name, int width) {
        int ind = -1;
        for (int i = 0; i < attrs.size(); i++) {
            if (attrs.get(i).name.equals(name)) {
                ind = i;
            }
        }
        if (ind == -1) {
            attrs.add(ColumnAttr.fixed(name, width));
        } else {
            ColumnAttr remove = attrs.remove(ind);
            attrs.add(remove.fixedWidth(width));
        }
    }

    @Override
    public Iterator<ColumnAttr> iterator() {
        return attrs.iterator();
    }

    public Stream<ColumnAttr> stream() {
        return attrs.stream();
    }

    public Stream<ColumnAttr> filter(Predicate<ColumnAttr> predicate) {
        return attrs.stream().filter(predicate);
    }

    /**
     * Returns the first entry with that name, or empty.
     */
    public Optional<ColumnAttr> get(String name) {
        return attrs.stream().filter(x -> x.name.equals(name)).findFirst();
    }

    public static ColumnAttrs of(ColumnAttr... args) {
        return new ColumnAttrs(Lists.newArrayList(args));
    }

    /*
    Returns the attributes of the parameter plus those of this object whose names the parameter lacks
     */
    public ColumnAttrs mergeFrom(ColumnAttrs that) {
        // When this set is empty, the parameter itself is returned rather than a copy.
        if (attrs.isEmpty()) return that;
        // Result order is all of that's entries first, then this set's missing names. For example,
        // this [a, b] merged from [b'] gives [b', a].
        List<ColumnAttr> newAttrs = Lists.newArrayList(that);
        Set<String> names = that.attrs.stream().map(attr -> attr.name).collect(Collectors.toSet());
        for (ColumnAttr attr : attrs) {
            if (!names.contains(attr.name)) {
                newAttrs.add(attr);
            }
        }
        return new ColumnAttrs(newAttrs);
    }

    /**
     * Order and duplicates are ignored: each entry on either side needs an equal entry on the
     * other, so [a, a] is equivalent to [a].
     */
    @Override
    public boolean equalsTo(ColumnAttrs that) {
        // они равны если попарно одинаковы
        for (ColumnAttr attr : this.attrs) {
            boolean found = false;
            for (ColumnAttr attrInParam : that.attrs) {
                if (attr.equalsTo(attrInParam)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        for (ColumnAttr attr : that.attrs) {
            boolean found = false;
            for (ColumnAttr attrInThis : this.attrs) {
                if (attrInThis.equalsTo(attr)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
