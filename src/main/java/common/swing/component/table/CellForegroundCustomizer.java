package common.swing.component.table;

import java.awt.Color;
import java.util.Optional;

/**
 * Text colour for a cell, by row and column name; empty keeps the colour already chosen.
 */
@FunctionalInterface
public interface CellForegroundCustomizer<R> {
    Optional<Color> getForeground(R row, String columnName);
}
