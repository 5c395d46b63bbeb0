/*
 * Right-aligned table cell renderer that turns BigDecimal and Double values into currency text
 * through Curr and clears zero results.
 */
package beans.table2.renderer;

import java.math.BigDecimal;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import util.Curr;
import util.swing.CustomRenderer;

public class OldCurrencyRenderer extends DefaultTableCellRenderer implements CustomRenderer {
	
	/**
	 * A value of -1 means no precision was given, which selects Curr.compactFormat in setValue.
	 */
	private int precision = -1;
	private boolean compact;
	
	public OldCurrencyRenderer() {
		super();
		setHorizontalAlignment(SwingConstants.RIGHT);
	}
	
	public OldCurrencyRenderer(int precision) {
		this(precision, false);
	}
	
	public OldCurrencyRenderer(int precision, boolean compact) {
		// Chaining to the no-arg constructor keeps right alignment for every constructor.
		this();
		this.precision = precision;
		this.compact = compact;
	}
	
	protected void setValue(Object value) {
		String retval = "";
		if (value instanceof BigDecimal) {
			BigDecimal bd = null;

			// make it null if the value is zero, so the plugged-in format
			// filters that display nulls as the empty string work
			if (value != null &&
					((BigDecimal)value).compareTo(BigDecimal.ZERO) != 0) {
				bd = (BigDecimal)value;
			}
			// Example: new OldCurrencyRenderer(2, true) formats with precision 2 and compact true,
			// while the default constructor uses compactFormat.
			if (precision == -1){
				retval = Curr.compactFormat(bd);
			}else{
				retval = Curr.format(bd,this.precision,compact);
			}
		}else if (value instanceof Double){
			retval = Curr.format((Double)value);
		}
		//hack
		if ("0,00".equals(retval))
			retval = "";
		super.setValue(retval);
	}
	
}
