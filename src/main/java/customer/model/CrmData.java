/*
 * Holder that bundles customer overviews, order actions and an Integer-to-Integer multimap of
 * completed action ids into one result object.
 */
package customer.model;

import com.google.common.collect.Multimap;

import customer.CustomerOverview;

import java.util.List;

import order.model.OrderAction;

public class CrmData {

	public final List<CustomerOverview> customers;
	public final List<OrderAction> orderActions;
	public final Multimap<Integer, Integer> completedActionIds;

	public CrmData(List<CustomerOverview> customers, List<OrderAction> orderActions,
			Multimap<Integer, Integer> completedActionIds) {
		this.customers = customers;
		this.orderActions = orderActions;
		this.completedActionIds = completedActionIds;
	}

}
