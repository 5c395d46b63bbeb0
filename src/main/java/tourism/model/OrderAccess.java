/*
 * Two fixed flags, ownOrders and localOrders, with two preset combinations.
 */
package tourism.model;

public class OrderAccess {

	/**
	 * FULL has both flags false. RESTRICTED has both true.
	 */
	public static final OrderAccess FULL = new OrderAccess(false, false);

	public static final OrderAccess RESTRICTED = new OrderAccess(true, true);

	public final boolean ownOrders;
	public final boolean localOrders;


	public OrderAccess(boolean ownOrders, boolean localOrders) {
		this.ownOrders = ownOrders;
		this.localOrders = localOrders;
	}

}
