package common.swing.form;

/**
 * Logical grid cell (column x, row y); also used as a (colspan, rowspan) pair.
 */
public record Coord(int x, int y) {
}
