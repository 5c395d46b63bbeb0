/*
 * Pairs an interaction record with the customer it belongs to and takes its id from the record.
 */
package customer.model;

import common.base.HasId;

import common.base.IdName;

public class CustomerRecord implements HasId {

	public final IdName customer;
	public final Customer.Record record;

	public CustomerRecord(IdName customer, Customer.Record record) {
		this.customer = customer;
		this.record = record;
	}

	@Override
	public int getId() {
		return record.id;
	}

}
