/*
 * Evaluates the first argument's expression through the processor for the current row and adds it
 * to both the segment value and the running total.
 */
package report.calc;

import bl.calc.Variable;

import java.math.BigDecimal;

import report.model.Datasource;

public class OldSum extends OldTotal {
	
	@Override
	public void update(Datasource ds) {		
		Object o = proc.process(expr, ds);
		
		if (o instanceof Variable) {
			o = ((Variable) o).getValue();
		}
		
		// Null results are skipped. The first non-null result is kept as it is, and later ones are
		// added only when both sides are BigDecimal or both Integer; otherwise the accumulator is
		// unchanged.
		if (o != null) {
			if (value == null) {
				value = o;
			} else if (value instanceof BigDecimal && o instanceof BigDecimal) {
                try {
                    value = ((BigDecimal)value).add((BigDecimal)o);
                } catch (Exception e) {
                    e.printStackTrace();
                }
			} else if (value instanceof Integer && o instanceof Integer) {
                value = ((Integer)value).intValue() + ((Integer)o).intValue();
            }
			
			if (total == null) {
				total = o;
			} else if (total instanceof BigDecimal && o instanceof BigDecimal) {
                try {
                    total = ((BigDecimal)total).add((BigDecimal)o);
                } catch (Exception e) {
                    e.printStackTrace();
                }
			} else if (total instanceof Integer && o instanceof Integer) {
                total = ((Integer)total).intValue() + ((Integer)o).intValue();
            }
		}
	}
}
