/*
 * Declares customer actions: read or set the state with a remark, create an order, remove the tour
 * search.
 */
package customer;

import customer.model.CustomerIntrinsicState;
import customer.model.CustomerState;

public interface CustomerBridge {
	
	CustomerState getState();
	
	void setState(CustomerIntrinsicState is, String remark);
	
	void createOrder();

  void removeTourSearch(CustomerIntrinsicState customerState);
}
