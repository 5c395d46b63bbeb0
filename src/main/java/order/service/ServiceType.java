/*
 * Lists service kinds with the numeric ids stored for them, which differ from declaration order,
 * so lookups go by id and unknown ids map to OtherService.
 */
package order.service;

import common.base.HasId;
import common.base.util.EnumUtils;

import order.Dict;

public enum ServiceType implements HasId { 
	Flight         (0),
	Bus            (9),
	Train          (7),
	Hotel          (1), 
	Transfer       (2), 
	Insurance      (3), 
	Visa           (4), 
	OtherService   (5),
	ExcursionTour  (8);
	
	public final int id;
	public final String label;
	
	private ServiceType(int i) {
		id = i;
		 // The label comes from the dictionary while each constant is built, and toString returns
		 // it for display.
		 label = EnumUtils.getLabel(this, Dict.get());
	}
	
	public static ServiceType getById(int type) {
		return EnumUtils.getById(type, values(), OtherService);
	}
	
	@Override public int getId() {
		return id;
	}
	
	@Override public String toString() {
		return label;
	}
	
	public boolean isHotel() { return this==Hotel; }
}
