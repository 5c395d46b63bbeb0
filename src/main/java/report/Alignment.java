package report;

/**
 * Horizontal alignment of a report cell.
 */
public enum Alignment {

    GENERAL, // GENERAL - automatic alignment
    LEFT,
    CENTER,
    RIGHT,
    FILL, // Will repeat the literal contents of the cell to fill the entire width of the column
    JUSTIFY,
    DISTRIBUTED; // Implies that the type of justification used is distributed

}
