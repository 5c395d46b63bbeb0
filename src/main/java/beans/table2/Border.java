package beans.table2;

/**
 * Which sides of a report cell get a line: a side is drawn when its value is above 0.
 */
public class Border {

	public final int left;
	public final int top;
	public final int right;
	public final int bottom;

	public Border(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
