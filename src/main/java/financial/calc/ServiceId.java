/*
 * Integer wrapper used as the key for per-service rows, rates and amounts.
 */
package financial.calc;

import common.base.WrappedInt;

public class ServiceId extends WrappedInt {
	
	public ServiceId(int value) {
		super(value);
	}
}
