package common.swing.form;

/**
 * Which neighbouring gap row is shown or hidden together with a row.
 */
public enum RowGap {
	TOP, BOTTOM
}
