package common.swing.component.table.renderer;

/**
 * Lets a renderer report a fixed column width for the class of the values in that column.
 */
public interface FixedWidthColumn {
	@SuppressWarnings("rawtypes")
	int getFixedWidth(Class fromClass);
}
