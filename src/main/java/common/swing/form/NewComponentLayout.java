/*
 * Keeps a two-way index of where each Comp sits in a form grid: the row and column of each
 * component, and the components in each row and each column. storeComponentLocation is the entry
 * point; it flattens NewCombinedComponents groups and NewComponentBar contents so each inner Comp
 * gets the same row and column as its holder, then calls addComponent. addComponent also records
 * only a row for a scroll pane's view and a container's direct children, so getComponentRow can
 * find them. removeComponent and shiftComponentRows keep the indexes up to date as rows change.
 */
package common.swing.form;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.awt.Component;
import java.awt.Container;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;

public class NewComponentLayout {
    private Map<Comp, Integer> componentToRow = Maps.newHashMap();
    private Multimap<Integer, Comp> rowToComponents = ArrayListMultimap.create();
    private Map<Comp, Integer> componentToColumn = Maps.newHashMap();
    private Multimap<Integer, Comp> columnToComponents = ArrayListMultimap.create();

    public Map<Comp, Integer> getComponentToRow() {
        return componentToRow;
    }

    public Multimap<Integer, Comp> getRowToComponents() {
        return rowToComponents;
    }

    public void addComponent(Comp comp, int row, int column) {
        componentToRow.put(comp, row);
        // Lazy components are skipped here because their component() throws.
        if (!(comp instanceof LazyComp)) {
            Component component = comp.component();
            if (component instanceof JScrollPane) {
                // A scroll pane's view is recorded by row only, not in the column map or
                // rowToComponents.
                componentToRow.put(Comp.wrap(((JScrollPane) component).getViewport().getView()),
                        row);
            }
            // A bar reports its own Comps, stored unwrapped; other containers report their direct
            // Swing children, stored wrapped. In both cases only the row is recorded.
            if (component instanceof NewComponentBar) {
                for (Comp c : ((NewComponentBar) component).components()) {
                    componentToRow.put(c.unwrap(), row);
                }
            } else if (component instanceof Container) {
                for (Component c : ((Container) component).getComponents()) {
                    componentToRow.put(Comp.wrap(c), row);
                }
            }
        }

        // These three maps receive only the Comp itself, not its children.
        componentToColumn.put(comp, column);
        rowToComponents.put(row, comp);
        columnToComponents.put(column, comp);
    }

    public void storeComponentLocation(Comp component, int row, int column) {
        if (component instanceof NewCombinedComponents) {
            for (Comp comp : ((NewCombinedComponents) component).components()) {
                storeComponentLocation(comp.unwrap(), row, column);
            }
        } else {
            Comp comp = component.unwrap();
            if (!(comp instanceof LazyComp)) {
                Component jcomponent = comp.component();
                if (jcomponent instanceof NewComponentBar) {
                    for (Comp c : ((NewComponentBar) jcomponent).components()) {
                        storeComponentLocation(c.unwrap(), row, column);
                    }
                }
            }
            addComponent(comp, row, column);
        }
    }

    public void removeComponent(Comp component) {
        // A Comp with no recorded row is ignored.
        Integer row = componentToRow.get(component);
        if (row == null) {
            return;
        }
        int column = componentToColumn.get(component);

        componentToRow.remove(component);
        componentToColumn.remove(component);
        rowToComponents.remove(row, component);
        columnToComponents.remove(column, component);
    }

    /**
     * Moves rows fromRow through toRow by shiftAmount in rowToComponents, collecting them in delta
     * first so a moved row is neither moved again nor merged into a row still waiting to move; for
     * example, shifting rows 3 to 5 by 2 lands them on 5 to 7, with the old row 5 ending at 7. The
     * componentToRow loop shifts every entry whose row is strictly above fromRow, with no upper
     * bound. The column maps are not touched.
     */
    public void shiftComponentRows(int fromRow, int shiftAmount, int toRow) {
        Multimap<Integer, Comp> delta = ArrayListMultimap.create();
        for (int r = fromRow; r <= toRow; r++) {
            if (rowToComponents.containsKey(r)) {
                List<Comp> components = Lists.newArrayList(rowToComponents.get(r));
                rowToComponents.removeAll(r);
                delta.putAll(r + shiftAmount, components);
            }
        }
        rowToComponents.putAll(delta);

        // Iterates over a snapshot of the keys while their values are replaced.
        for (Comp c : ImmutableSet.copyOf(componentToRow.keySet())) {
            int row = componentToRow.get(c);
            if (row > fromRow) {
                componentToRow.put(c, row + shiftAmount);
            }
        }
    }

    public Collection<Comp> getComponentsAtRow(int row) {
        if (rowToComponents.containsKey(row)) {
            return ImmutableList.copyOf(rowToComponents.get(row));
        }
        return Collections.emptyList();
    }

    /**
     * Components that are in both the given row and the given column, in row insertion order; an
     * unknown row gives an empty list.
     */
    public Collection<Comp> getComponents(int row, int column) {
        List<Comp> result = Lists.newArrayList();
        for (Comp comp : rowToComponents.get(row)) {
            if (columnToComponents.containsEntry(column, comp)) {
                result.add(comp);
            }
        }
        return result;
    }

    public int getComponentRow(Component component) {
        Comp comp = Comp.wrap(component);
        return getCompRow(comp);
    }

    /**
     * Returns -1 for a Comp that was never recorded.
     */
    public int getCompRow(Comp comp) {
        if (!componentToRow.containsKey(comp)) {
            return -1;
        }
        return componentToRow.get(comp);
    }

    /**
     * True once any component has been added to a row.
     */
    public boolean isBuilt() {
        return !rowToComponents.isEmpty();
    }

}
