/*
 * Parses a cell reference such as H1 or A2:B10 into start and end column letters and row numbers,
 * and prints it back in the same form.
 */
package report.engine;

public class CellRef {
	String cmin,cmax;
	int min=-1;
	int max=-1;
	/**
	 * Only the first character is taken as the column, so columns must be one letter. For "a2:a3"
	 * this gives cmin a, min 2, cmax a, max 3.
	 */
	public CellRef(String ref) {
		if (ref.contains(":")) {
			min=Integer.parseInt(ref.substring(1, ref.indexOf(":")).trim());
			max=Integer.parseInt(ref.substring(ref.indexOf(":")+1).trim().substring(1));
			cmin=ref.substring(0, 1);
			cmax=ref.substring(ref.indexOf(":")+1).trim().substring(0, 1);
		} else {
			min=max=Integer.parseInt(ref.substring(1));
			cmin=cmax=ref.substring(0, 1);
		}
	}
	@Override
	public String toString() {
		StringBuilder ret=new StringBuilder();
		ret.append(cmin).append(min);
		// The short single form is used only when both the letter and the row match.
		if (min!=max || !cmin.equals(cmax)) ret.append(":").append(cmax).append(max);
		return ret.toString();
	}
	public int getMin() {
		return min;
	}
	public int getMax() {
		return max;
	}
	public void setMax(int max) {
		this.max = max;
	}
	public void setMin(int min) {
		this.min = min;
	}
}
