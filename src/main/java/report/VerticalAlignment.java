package report;

/**
 * Вертикальное выравнивание.
 */
public enum VerticalAlignment {
    TOP,
    CENTER,
    BOTTOM,
    JUSTIFY, // JUSTIFY - justified text such that it lines up on both the top and the bottom of the cell.
    DISTRIBUTED // DISTRIBUTED: (Microsoft Only) Text is spaced to line up on both the top and bottom of the cell.
}
