/*
 * Maps a row object to the text and style ranges its cell should show.
 */
package common.swing.component.table.renderer;

@FunctionalInterface
public interface StyledRendererHandler<BO> {
	StyledValue getStyledCellValue(BO object);
}
