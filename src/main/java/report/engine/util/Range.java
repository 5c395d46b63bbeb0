/*
 * Tracks the smallest and largest ints seen, starting from one value and widening as include
 * receives more.
 */
package report.engine.util;

public class Range {

	private int min;
	private int max;

	public Range(int max) {
		this.max = max;
		this.min = max;
	}

	public void include(int value) {
		if (value > max) {
			max = value;
		} else
		if (value < min) {
			min = value;
		}
	}

	public int getMax() {
		return max;
	}

	public int getMin() {
		return min;
	}

}
