/*
 * Vertical alignment choices, mapped to POI values in CellStyles.
 */
package util.excel.style;

enum Valign {
    TOP, CENTER, BOTTOM;
}
