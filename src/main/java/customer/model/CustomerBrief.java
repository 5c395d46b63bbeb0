/*
 * Lightweight view of a customer's id, state pair, manager id and summary, from which a default
 * intrinsic state is derived.
 */
package customer.model;

public class CustomerBrief {

	public final int id;
	public final CustomerState state, autoState;
	public final int managerId;
	public final CustomerSummary summary;

	public CustomerBrief(int id, CustomerState state, CustomerState autoState, int managerId,
			CustomerSummary summary) {
		this.id = id;
		this.state = state;
		this.autoState = autoState;
		this.managerId = managerId;
		this.summary = summary;
	}

	/**
	 * Later checks override earlier ones, so with two orders and a tour search present the result
	 * is TourSearch.
	 */
	public CustomerIntrinsicState defaultState() {
		CustomerIntrinsicState val = CustomerIntrinsicState.Presale;
		if (summary.orders.size() > 0)
			val = CustomerIntrinsicState.OrderCreated;
		if (summary.tourSearch.isPresent())
			val = CustomerIntrinsicState.TourSearch;
		return val;
	}

	public boolean hasManualState() {
		return autoState != CustomerState.NO_STATE;
	}

}
