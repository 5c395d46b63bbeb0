/*
 * Immutable customer core holding contact details, sex, a state pair, manager, counters and
 * timestamps. Three constructors cover a bare id-and-name form, a full form and a contact-only
 * form, and the two short forms fill in defaults. The with methods and subclasses rebuild
 * instances through the full constructor, and equals compares only a subset of the fields.
 */
package customer.model;

import agent.order.Sex;

import common.base.EqChain;
import common.date.OptDate;
import common.date.OptDateTime;

import core.model.User;

import common.base.IdName;

@SuppressWarnings("boxing")
public class BaseCustomer<S extends BaseCustomer> extends IdName<S> {

	public final OptDate dob;
	public final Sex sex;
	public final String email;
	public final String phone;
	public final boolean nonResident;
	public final String groupsLabel;
	public final CustomerState state, autoState;
	public final User manager;
	public final boolean hasNextTask, transferred;
	public final int orders;
	public final int intPassports;
	public final OptDateTime ctime, mtime;

	/**
	 * Bare form: dob stays null here, while the timestamps use OptDateTime.none(), so code reading
	 * dob from such an instance must allow null.
	 */
	public BaseCustomer(int id, String name) {
		super(id, name);
		dob = null;
		sex = Sex.Undefined;
		email = "";
		phone = "";
		groupsLabel = "";
		state = CustomerState.NO_STATE;
		autoState = CustomerState.NO_STATE;
		manager = User.NONE;
		hasNextTask = false;
		transferred = false;
		orders = 0;
		intPassports = 0;
		nonResident = false;
		ctime = OptDateTime.none();
		mtime = OptDateTime.none();
	}

	public BaseCustomer(int id, String name, OptDate dob, Sex sex, String phone, String email, String groupsLabel,
			CustomerState state, CustomerState autoState, User manager, boolean hasNextTask, boolean transferred,
			int orders, int intPassports, boolean nonResident, OptDateTime ctime, OptDateTime mtime) {
		super(id, name);
		this.dob = dob;
		this.sex = sex;
		this.email = email;
		this.phone = phone;
		this.groupsLabel = groupsLabel;
		this.state = state;
		this.autoState = autoState;
		this.manager = manager;
		this.hasNextTask = hasNextTask;
		this.transferred = transferred;
		this.orders = orders;
		this.intPassports = intPassports;
		this.nonResident = nonResident;
		this.ctime = ctime;
		this.mtime = mtime;
	}

	/**
	 * Contact-only form: it keeps the given dob, sex, phone, email and manager. States, flags,
	 * counters and timestamps get the same defaults as in the bare form.
	 */
	public BaseCustomer(int id, String name, OptDate dob, Sex sex, String phone, String email, User manager) {

		super(id, name);
		this.dob = dob;
		this.sex = sex;
		this.email = email;
		this.phone = phone;
		this.manager = manager;
		groupsLabel = "";
		state = CustomerState.NO_STATE;
		autoState = CustomerState.NO_STATE;
		hasNextTask = false;
		transferred = false;
		orders = 0;
		intPassports = 0;
		nonResident = false;
		ctime = OptDateTime.none();
		mtime = OptDateTime.none();

	}

	/**
	 * Returns a plain BaseCustomer even when called on a subclass such as Customer, so subclass
	 * fields are not carried into the result.
	 */
	public BaseCustomer withPhone(String phone) {
		return new BaseCustomer(id, name, dob, sex, phone, email, groupsLabel, state, autoState, manager, hasNextTask,
				transferred, orders, intPassports, nonResident, ctime, mtime);
	}

	public BaseCustomer withName(String name) {
		return new BaseCustomer(id, name, dob, sex, phone, email, groupsLabel, state, autoState, manager, hasNextTask,
				transferred, orders, intPassports, nonResident, ctime, mtime);
	}

	public boolean isOnTourSearch() {
		return state.stage == CustomerStage.TourSearch;
	}

	/**
	 * The label takes sex as input, so the same state can read differently for different
	 * customers.
	 */
	public String stateName() {
		return state.name(sex);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof BaseCustomer))
			return false;
		BaseCustomer c = (BaseCustomer) o;

		// Compares id, name, dob, email, phone, groupsLabel, manager, the two flags and orders,
		// and compares sex and state through eqId. autoState, intPassports, nonResident and the
		// timestamps are not compared.
		return EqChain.start().eq(id, c.id).eq(name, c.name).eq(dob, c.dob).eqId(sex, c.sex).eq(email, c.email)
				.eq(phone, c.phone).eq(groupsLabel, c.groupsLabel).eqId(state, c.state).eq(manager, c.manager)
				.eq(hasNextTask, c.hasNextTask).eq(transferred, c.transferred).eq(orders, c.orders).result();
	}

}
