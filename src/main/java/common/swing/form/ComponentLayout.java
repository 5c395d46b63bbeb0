/*
 * Keeps a two-way record of which form row and column each component sits in, so a form can find
 * components by cell, get a component's row and shift rows. Components come in through
 * addComponent, or through storeComponentLocation, which first unwraps composite components. The
 * component-to-row map also gets entries for children and scroll-pane views. The column map and
 * both multimaps hold only the component itself.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class ComponentLayout {
	private Map<Component, Integer> componentToRow = Maps.newHashMap();
	/**
	 * An ArrayListMultimap, so adding the same component to a row twice stores it twice.
	 */
	private Multimap<Integer, Component> rowToComponents = ArrayListMultimap.create();

	private Map<Component, Integer> componentToColumn = Maps.newHashMap();
	private Multimap<Integer, Component> columnToComponents = ArrayListMultimap.create();
	
	public Map<Component, Integer> getComponentToRow() {
		return this.componentToRow;
	}
	
	public Multimap<Integer, Component> getRowToComponents() {
		return this.rowToComponents;
	}
	
	public void addComponent(final Component component, final int row, final int column) {
		this.componentToRow.put(component, row);
		if (component instanceof JScrollPane) {
			this.componentToRow.put(((JScrollPane) component).getViewport().getView(), row);
		}
		// A JScrollPane is also a Container, so its direct children are mapped too; only
		// componentToRow gets these child entries.
		if (component instanceof Container) {
			for (Component c : ((Container) component).getComponents()) {
				this.componentToRow.put(c, row);
			}
		}
		
		this.componentToColumn.put(component, column);
		
		this.rowToComponents.put(row, component);
		this.columnToComponents.put(column, component);
	}

	// store location is a superset of "add-component" functionality. it knows how to handle more complex components
	// like CombinedComponents and ComponentBars
	public void storeComponentLocation(final Component component, final int row, final int column) {
		// A CombinedComponents wrapper is not recorded itself, only its inner components; a
		// ComponentBar records its inner components and then itself.
		if (component instanceof CombinedComponents) {
			JComponent[] innerComps = ((CombinedComponents) component).components;
			for (JComponent innerComp : innerComps) {
				storeComponentLocation(innerComp, row, column);
			}
		}
		else if (component instanceof ComponentBar) {
			for (JComponent c : ((ComponentBar)component).getInnerComponents()) {
				storeComponentLocation(c, row, column);
			}
			addComponent(component, row, column);
		}
		else {
			addComponent(component, row, column);
		}
	}

	public void removeComponent(final Component component) {
		Integer row = this.componentToRow.get(component);
		if (row == null) {
			return;
		}
		int column = this.componentToColumn.get(component);
		
		// Only the component's own entries are removed; entries added for its children or
		// scroll-pane view remain in componentToRow.
		this.componentToRow.remove(component);
		this.componentToColumn.remove(component);
		
		this.rowToComponents.remove(row, component);
		this.columnToComponents.remove(column, component);
	}
	
	public void shiftComponentRows(final int fromRow, final int step, final int toRow) {
		// Moved components are collected apart so that a row moved onto a later row in the range
		// is not moved again. With fromRow 2, step 1 and toRow 4, rows 2, 3 and 4 end at 3, 4 and
		// 5, and anything already at row 5 is kept alongside them.
		Multimap<Integer, Component> shiftedComponents = ArrayListMultimap.create();
		for (int row = fromRow; row <= toRow; row++) {
			if (this.rowToComponents.containsKey(row)) {
				ArrayList<Component> comps = Lists.newArrayList(rowToComponents.get(row));
				rowToComponents.removeAll(row);
				shiftedComponents.putAll(row + step, comps);
			}
		}
		rowToComponents.putAll(shiftedComponents);
		
		// The reverse map is updated over a snapshot of its keys, for every entry strictly above
		// fromRow, with no toRow bound.
		for (Component comp : ImmutableSet.copyOf(componentToRow.keySet())) {
			int oldRow = componentToRow.get(comp);
			if (oldRow > fromRow) {
				componentToRow.put(comp, oldRow + step);
			}
		}
	}
	
	public Collection<Component> getComponentsAtRow(final int row) {
		if (rowToComponents.containsKey(row)) {
			return ImmutableList.copyOf(rowToComponents.get(row));
		}
		else {
			return Collections.emptyList();
		}
	}
	
	public Collection<Component> getComponents(final int row, final int column) {
		List<Component> result = Lists.newArrayList();
		
		// Intersects the row's components with the column's; components recorded only as children
		// are never returned.
		for (Component comp : this.rowToComponents.get(row)) {
			if (columnToComponents.containsEntry(column, comp)) {
				result.add(comp);
			}
		}
		
		return result;
	}
	
	/**
	 * -1 means not recorded; children and scroll-pane views mapped by addComponent are found here.
	 */
	public int getComponentRow(final Component component) {
		if (!this.componentToRow.containsKey(component)) {
			return -1;
		}

		return this.componentToRow.get(component);
	}
}
