package util.excel.style;

/**
 * style of cell: align
 */
public enum  Align {
    /**
     * Horizontal alignment of a cell; CellStyles maps each value to the POI alignment.
     */
    LEFT, CENTER, RIGHT, JUSTIFY;
}
