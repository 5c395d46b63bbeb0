/*
 * Full customer record: the BaseCustomer fields plus guid, passport, addresses, comment, group
 * links, an optional Adv, a next contact task, transfer, refusal and summary. Every copy method
 * rebuilds the base part and passes all other fields to the full constructor, which derives
 * normalizedPhone from the phone each time. Nested types hold refusals, filter choices, group
 * links and interaction records. equalsTo defines content equivalence, which is separate from the
 * inherited equals.
 */
package customer.model;

import agent.tasks.Task;

import base.model.Location;

import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;
import common.base.date.Datetime;
import common.base.util.CharUtils;
import common.base.util.StringUtils;
import common.date.OptDate;

import core.AppCore;
import core.model.User;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import tourism.model.Country;

import util.Util;

@SuppressWarnings("boxing")
public class Customer extends BaseCustomer<Customer> implements Equivalence<Customer> {

	public final String guid;
	public final OptDate nextBirthday;
	/**
	 * Derived, not passed in: both constructors recompute it from phone, so it follows the current
	 * phone.
	 */
	public final String normalizedPhone;
	public final NationalPassport nationalPassport;
	public final String additionalPhones;
	public final Location city;
	public final String address;// current address
	public final String regAddress;
	public final String comment;
	public final List<Group> groups;
	public final Optional<Adv> adv;
	public final Optional<Task> nextContact;
	public final Optional<User> transferredBy;
	public final Optional<Refusal> refusal;
	public final CustomerSummary summary;

	/**
	 * Keeps the stored hasNextTask and transferred flags, unlike with and withAddress, which go
	 * through base() and recompute them.
	 */
	public Customer withId(int id) {
		return new Customer(new BaseCustomer(id, name, dob, sex, phone, email, groupsLabel, state, autoState, manager,
				hasNextTask, transferred, orders, intPassports, nonResident, ctime, mtime), guid, nextBirthday, adv,
				nationalPassport, additionalPhones, city, address, regAddress, comment, groups, nextContact,
				transferredBy, refusal, summary);
	}

	public static class Refusal {

		public final RefusalReason reason;
		public final Optional<String> detail;

		public Refusal(RefusalReason reason, String detail) {
			this.reason = reason;
			// An empty detail becomes Optional.empty(), and a null detail throws
			// NullPointerException at isEmpty.
			this.detail = detail.isEmpty() ? Optional.empty() : Optional.of(detail);
		}

	}

	public static class FilterValues {

		public final List<CustomerGroup> groups;
		public final List<User> managers;
		public final List<Location> cities;
		public final boolean ownCustomersOnly;

		public FilterValues(List<CustomerGroup> groups, List<User> managers, List<Location> cities,
				boolean ownCustomersOnly) {
			this.groups = groups;
			this.managers = managers;
			this.cities = cities;
			this.ownCustomersOnly = ownCustomersOnly;
		}

	}

	public Customer with(List<Group> groups) {
		return new Customer(base(), guid, nextBirthday, adv, nationalPassport, additionalPhones, city, address,
				regAddress, comment, groups, nextContact, transferredBy, refusal, summary);
	}

	public Customer withAddress(String address) {
		return new Customer(base(), guid, nextBirthday, adv, nationalPassport, additionalPhones, city, address,
				regAddress, comment, groups, nextContact, transferredBy, refusal, summary);
	}

	/**
	 * hasNextTask and transferred are recomputed from whether nextContact and transferredBy are
	 * present, so copies made by with or withAddress have flags that match those fields.
	 */
	public BaseCustomer base() {

		return new BaseCustomer(id, name, dob, sex, phone, email, groupsLabel, state, autoState, manager,
				nextContact.isPresent(), transferredBy.isPresent(), orders, intPassports, nonResident, ctime, mtime);

	}

	public static final class Group implements HasId, Equivalence<Group> {

		public final int id;
		public final CustomerGroup group;

		public Group(int id, CustomerGroup group) {
			this.id = id;
			this.group = group;
		}

		@Override
		public boolean equalsTo(Group g) {
			// Only the linked CustomerGroup ids are compared and the link's own id is ignored, so
			// two links to the same group with different ids count as equal.
			return group.id == g.group.id;
		}

		@Override
		public int getId() {
			return id;
		}

	}

	// Fills the customer-only fields with empty defaults and a fresh GUID
	public Customer(BaseCustomer base) {

		super(base.id, base.name, base.dob, base.sex, base.phone, base.email, base.groupsLabel, base.state,
				base.autoState, base.manager, base.hasNextTask, base.transferred, base.orders, base.intPassports,
				base.nonResident, base.ctime, base.mtime);

		guid = Util.genGUID();
		nextBirthday = OptDate.noDate();
		// The passport starts with an undefined country and empty text fields.
		nationalPassport = new NationalPassport(Country.undefined, "", "", Optional.empty(), "");
		adv = Optional.empty();
		// Keeps only the digits of phone and limits the result to 15 characters; for example, "+7
		// (912) 345-67-89" becomes "79123456789".
		normalizedPhone = StringUtils.limit(CharUtils.digit().retainFrom(base.phone), 15);
		additionalPhones = "";
		city = Location.undefined();
		address = "";
		regAddress = "";
		comment = "";
		groups = Collections.emptyList();
		nextContact = Optional.empty();
		transferredBy = Optional.empty();
		refusal = Optional.empty();
		summary = CustomerSummary.empty();

	}

	public Customer(BaseCustomer base, String guid, OptDate nextBirthday, Optional<Adv> adv,
			NationalPassport nationalPassport, String additionalPhones, Location city, String address,
			String regAddress, String comment, List<Group> groups, Optional<Task> nextContact,
			Optional<User> transferredBy, Optional<Refusal> refusal, CustomerSummary summary) {

		// Every inherited field is taken from base, so base is the only source of id, name,
		// contacts and states.
		super(base.id, base.name, base.dob, base.sex, base.phone, base.email, base.groupsLabel, base.state,
				base.autoState, base.manager, base.hasNextTask, base.transferred, base.orders, base.intPassports,
				base.nonResident, base.ctime, base.mtime);

		this.guid = guid;
		this.nextBirthday = nextBirthday;
		this.nationalPassport = nationalPassport;
		this.adv = adv;
		normalizedPhone = StringUtils.limit(CharUtils.digit().retainFrom(base.phone), 15);
		this.additionalPhones = additionalPhones;
		this.city = city;
		this.address = address;
		this.regAddress = regAddress;
		this.comment = comment;
		this.groups = groups;
		this.nextContact = nextContact;
		this.transferredBy = transferredBy;
		this.refusal = refusal;
		this.summary = summary;

	}

	@Override
	public boolean equalsTo(Customer c) {

		// Compares editable content, not identity. id, guid, groupsLabel, autoState, orders, the
		// two flags, timestamps, refusal and summary are left out. state and adv are matched by
		// id, sex and city by their ids, and groups through equal.
		return EqChain.start().eq(name, c.name).eqId(state, c.state).eq(manager, c.manager)
				.eq(nationalPassport, c.nationalPassport).eq(dob, c.dob).eq(nextBirthday, c.nextBirthday)
				.eqOptId(adv, c.adv).eq(sex.id, c.sex.id).eq(email, c.email).eq(phone, c.phone)
				.eq(additionalPhones, c.additionalPhones).eq(city.getId(), c.city.getId()).eq(address, c.address)
				.eq(regAddress, c.regAddress).eq(nonResident, c.nonResident).eq(comment, c.comment)
				.eq(intPassports, c.intPassports).check(equal(groups, c.groups)).eq(nextContact, c.nextContact)
				.eq(transferredBy, c.transferredBy).result();

	}

	/**
	 * Replaces name, passport, phone, email and regAddress while keeping guid and everything else,
	 * so the result still denotes the same customer. normalizedPhone follows the new phone.
	 */
	public Customer update(String name, NationalPassport nationalPassport, String phone, String email,
			String regAddress) {

		return new Customer(new BaseCustomer(id, name, dob, sex, phone, email, groupsLabel, state, autoState, manager,
				hasNextTask, transferred, orders, intPassports, nonResident, ctime, mtime), guid, nextBirthday, adv,
				nationalPassport, additionalPhones, city, address, regAddress, comment, groups, nextContact,
				transferredBy, refusal, summary);

	}

	/**
	 * The record of any kind of interaction with a customer.
	 *
	 */
	public static class Record implements HasId {

		public final int id;
		public final Datetime datetime;
		public final CommunicationType type;
		public final User author;
		public final String summary;

		public Record(int id, Datetime datetime, CommunicationType type, User author, String summary) {
			this.id = id;
			this.datetime = datetime;
			this.type = type;
			this.author = author;
			this.summary = summary;
		}

		public static Record create(String comment) {
			// Without a type, the record uses CommunicationType.absent().
			return create(CommunicationType.absent(), comment);
		}

		public static Record create(CommunicationType type, String comment) {
			// New records carry id 0, the current time and the current user as author, and withId
			// later replaces the 0 with another id.
			return new Record(0, Datetime.now(), type, AppCore.currentUser(), comment);
		}

		@Override
		public int getId() {
			return id;
		}

		public Record withId(int id) {
			return new Record(id, datetime, type, author, summary);
		}

	}

}
