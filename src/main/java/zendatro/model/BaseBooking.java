/*
 * Holds one camp booking as a set of public final fields fixed at construction. The fields cover
 * the manager, the program and its chosen dates, an optional agent, agent contract and referrer,
 * the child's and parent's details, contacts, the total cost, due dates and a cashless flag.
 * Booking extends this class with document, size, service and payment-date details. One of
 * Booking's constructors takes every value stored here from an existing instance.
 */
package zendatro.model;

import agent.order.Sex;

import common.base.HasId;
import common.base.Money;
import common.base.date.Datetime;
import common.date.Date;

import core.model.User;

import customer.corporate.model.BaseCorporateCustomer;
import customer.corporate.model.CorporateCustomerContract;

import java.util.Optional;

import order.model.Referrer;

/**
 * The constructor assigns each argument exactly as given, with no validation. HasId identity comes
 * from id alone.
 */
public class BaseBooking implements HasId {

	public final int id;
	public final int ordinalNumber;
	public final Booking.State state;
	public final User manager;
	public final Optional<Datetime> cancelled;
	public final CampProgram program;
	public final CampProgram.Dates programDates;
	public final Optional<BaseCorporateCustomer> agent;
	/**
	 * Stored as its own Optional, so nothing here ties its presence to whether agent is present.
	 */
	public final Optional<CorporateCustomerContract> agentContract;
	public final Optional<Referrer> referrer;
	public final String name;
	public final Date dob;
	public final Sex sex;
	public final String parentName;
	public final Sex parentSex;
	public final String phone;
	public final String email;
	public final Money totalCost;
	public final Date prepaymentDue;
	public final Date paymentDue;
	public final boolean cashless;
	public final String comment;

	public BaseBooking(int id, int ordinalNumber, Booking.State state, User manager, Optional<Datetime> cancelled, CampProgram program,
			CampProgram.Dates programDates, Optional<BaseCorporateCustomer> agent, Optional<CorporateCustomerContract> agentContract,
			Optional<Referrer> referrer, String name, Date dob, Sex sex, String parentName, Sex parentSex, String phone, String email,
			Money totalCost, Date prepaymentDue, Date paymentDue, boolean cashless, String comment) {

		this.id = id;
		this.ordinalNumber = ordinalNumber;
		this.state = state;
		this.manager = manager;
		this.cancelled = cancelled;
		this.program = program;
		this.programDates = programDates;
		this.agent = agent;
		this.agentContract = agentContract;
		this.referrer = referrer;
		this.name = name;
		this.dob = dob;
		this.sex = sex;
		this.parentName = parentName;
		this.parentSex = parentSex;
		this.phone = phone;
		this.email = email;
		this.totalCost = totalCost;
		this.prepaymentDue = prepaymentDue;
		this.paymentDue = paymentDue;
		this.cashless = cashless;
		this.comment = comment;
	}

	@Override
	public int getId() {
		return id;
	}

}
