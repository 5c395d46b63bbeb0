/*
 * Adds the detail fields of a booking to the base record: author and creation time, the birth
 * certificate and parent's passport, address, cost and currency, actual payment dates, cloth
 * sizes, player number and an ordered list of chosen services. Instances are immutable, so with,
 * withId and copyWith each build a new Booking through the main constructor. equalsTo compares
 * content field by field. It skips id, ordinalNumber, author, created and cancelled, and compares
 * state, manager, program and dates by their ids.
 */
package zendatro.model;

import agent.order.Sex;

import common.base.Currency;
import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;
import common.base.Money;
import common.base.date.Datetime;
import common.base.util.EnumUtils;
import common.date.Date;

import core.model.User;

import customer.corporate.model.BaseCorporateCustomer;
import customer.corporate.model.CorporateCustomerContract;
import customer.model.NationalPassport;

import zendatro.Dict;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import order.model.Referrer;

public class Booking extends BaseBooking implements Equivalence<Booking> {

	public final User author;
	public final Datetime created;
	public final BirthCertificate birthCertificate;
	public final NationalPassport parentPassport;
	public final String regAddress;
	public final Money cost;
	public final Currency curr;
	public final Date prepaymentDate;
	public final Date paymentDate;
	public final List<Service> services;
	public final ClothSizes clothSizes;
	public final String playerNumber;

	/**
	 * toString joins series and number with " № ", and the one-string constructor splits on that
	 * same sign. A printed certificate therefore parses back into the same series and number.
	 */
	public static final class BirthCertificate implements Equivalence<BirthCertificate> {

		public final String series;
		public final String number;

		public BirthCertificate(String series, String number) {
			this.series = series;
			this.number = number;
		}

		public BirthCertificate(String fullNumber) {
			String[] parts = splitFullNumber(fullNumber);
			this.series = parts[0];
			this.number = parts[1];
		}

		@Override
		public String toString() {
			// An empty series prints as the bare number, so a value parsed from a string without
			// the sign prints back unchanged.
			if (series.isEmpty()) {
				return number;
			}
			return String.join(" № ", series, number);
		}

		/**
		 * Example: "AB № 123" has length 8 and the sign at position 3. Since 3 < 6, series becomes
		 * "AB" and number becomes "123". With no sign, series is "" and number is the whole
		 * string.
		 */
		private String[] splitFullNumber(String fullNumber) {
			String series = "";
			String number = fullNumber;
			int pos = fullNumber.indexOf("№");
			// The split happens only when at least two characters follow the sign. For "AB №1" the
			// sign is at position 3 and 3 < 3 fails, so the whole string becomes the number.
			if (pos != -1 && pos < fullNumber.length() - 2) {
				series = fullNumber.substring(0, pos).trim();
				number = fullNumber.substring(pos + 1).trim();
			}
			return new String[] { series, number };
		}

		@Override
		public boolean equalsTo(BirthCertificate other) {
			return series.equals(other.series) && number.equals(other.number);
		}
	}

	/**
	 * Each label is resolved once, while the enum constants are created, by EnumUtils.getLabel
	 * with the dictionary from Dict.get(). toString returns that stored label.
	 */
	public enum State implements HasId {

		Active(0),
		Cancelled(1),
		Prepaid(2),
		Paid(3);

		private final int id;
		private final String label;

		private State(int id) {
			this.id = id;
			this.label = EnumUtils.getLabel(this, Dict.get());
		}

		@Override
		public int getId() {
			return id;
		}

		public static State getById(int id) {
			return EnumUtils.getById(id, values(), Active);
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * A program service chosen for this booking, with its cost for the booking. equalsTo ignores
	 * id: it compares the program service with its own equalsTo and the cost with equals.
	 */
	public static class Service implements Equivalence<Service>, HasId {

		public final int id;
		public final CampProgram.Service programService;
		public final Money cost;

		public Service(int id, CampProgram.Service programService, Money cost) {
			this.id = id;
			this.programService = programService;
			this.cost = cost;
		}

		/**
		 * The copy gets id 0 but shares the same program service and cost references. copyWith
		 * relies on this so copied services carry none of the source's ids.
		 */
		public Service copy() {
			return new Service(0, programService, cost);
		}

		@Override
		public boolean equalsTo(Service other) {
			return this.programService.equalsTo(other.programService) && this.cost.equals(other.cost);
		}

		@Override
		public int getId() {
			return id;
		}

	}

	/**
	 * Several neighbouring parameters share a type, such as the four Date arguments, which
	 * alternate due date and actual date. Callers must match positions exactly, because a swap
	 * still compiles.
	 */
	public Booking(int id, int ordinalNumber, State state, User author, User manager, Datetime created, Optional<Datetime> cancelled,
			CampProgram program, CampProgram.Dates programDates, Optional<BaseCorporateCustomer> agent,
			Optional<CorporateCustomerContract> agentContract, Optional<Referrer> referrer, String name, BirthCertificate birthCertificate,
			Date dob, Sex sex, ClothSizes clothSizes, String playerNumber,
			String parentName, Sex parentSex, NationalPassport parentPassport, String phone, String email, String regAddress, Money cost,
			Currency curr, Money totalCost,
			Date prepaymentDue, Date prepaymentDate, Date paymentDue, Date paymentDate, boolean cashless, String comment,
			List<Service> services) {

		super(id, ordinalNumber, state, manager, cancelled, program, programDates, agent, agentContract, referrer, name, dob, sex, parentName,
				parentSex, phone, email, totalCost, prepaymentDue, paymentDue, cashless, comment);

		this.author = author;
		this.created = created;
		this.birthCertificate = birthCertificate;
		this.clothSizes = clothSizes;
		this.playerNumber = playerNumber;
		this.parentPassport = parentPassport;
		this.regAddress = regAddress;
		this.cost = cost;
		this.curr = curr;
		this.prepaymentDate = prepaymentDate;
		this.paymentDate = paymentDate;
		this.services = services;
	}

	/**
	 * Takes all base-record values from base, including the two due dates. The actual prepayment
	 * and payment dates come from the arguments.
	 */
	public Booking(BaseBooking base, User author, Datetime created, BirthCertificate birthCertificate, ClothSizes clothSizes,
			String playerNumber, NationalPassport parentPassport, String regAddress, Money cost, Currency curr, Date prepaymentDate,
			Date paymentDate,
			List<Service> services) {

		this(base.id, base.ordinalNumber, base.state, author, base.manager, created, base.cancelled, base.program, base.programDates,
				base.agent, base.agentContract, base.referrer, base.name, birthCertificate,
				base.dob, base.sex, clothSizes, playerNumber, base.parentName, base.parentSex, parentPassport, base.phone, base.email,
				regAddress, cost, curr, base.totalCost, base.prepaymentDue,
				prepaymentDate, base.paymentDue, paymentDate, base.cashless, base.comment, services);
	}

	/**
	 * Only program and services change. programDates is kept from this booking, not taken from the
	 * new program.
	 */
	public Booking with(CampProgram program, List<Service> services) {
		return new Booking(id, ordinalNumber, state, author, manager, created, cancelled, program, programDates, agent, agentContract, referrer,
				name, birthCertificate, dob, sex, clothSizes, playerNumber, parentName, parentSex, parentPassport,
				phone, email, regAddress, cost, curr, totalCost,
				prepaymentDue, prepaymentDate, paymentDue, paymentDate, cashless, comment, services);
	}

	/**
	 * All other fields, including the services list reference, are passed unchanged, so both
	 * bookings share one list object.
	 */
	public Booking withId(int id) {
		return new Booking(id, ordinalNumber, state, author, manager, created, cancelled, program, programDates, agent, agentContract, referrer,
				name, birthCertificate, dob, sex, clothSizes, playerNumber, parentName, parentSex, parentPassport,
				phone, email, regAddress, cost, curr, totalCost,
				prepaymentDue, prepaymentDate, paymentDue, paymentDate, cashless, comment, services);
	}

	/**
	 * The result has id 0, state Active, no prepayment or payment date, cashless false, an empty
	 * comment and service copies with id 0. Due dates and totalCost are carried over from this
	 * booking.
	 */
	public Booking copyWith(CampProgram program, CampProgram.Dates programDates) {
		var serviceCopies = services.stream()
				.map(Service::copy)
				.collect(Collectors.toList());
		return new Booking(0, ordinalNumber, State.Active, author, manager, created, cancelled, program, programDates, agent, agentContract,
				referrer, name, birthCertificate, dob, sex, clothSizes, playerNumber, parentName, parentSex, parentPassport,
				phone, email, regAddress, cost, curr, totalCost,
				prepaymentDue, null, paymentDue, null, false, "", serviceCopies);
	}

	/**
	 * Because state, manager, program and dates are compared by id only, a program with the same
	 * id but other content still counts as equal here. sex and parentSex go through eqId, and
	 * services are compared as lists through equal.
	 */
	@Override
	public boolean equalsTo(Booking other) {
		return EqChain.start()
				.eq(state.id, other.state.id)
				.eq(manager.getId(), other.manager.getId())
				.eq(program.id, other.program.id)
				.eq(programDates.id, other.programDates.id)
				.eq(agent, other.agent)
				.eq(agentContract, other.agentContract)
				.eq(referrer, other.referrer)
				.eq(name, other.name)
				.eq(birthCertificate, other.birthCertificate)
				.eq(dob, other.dob)
				.eqId(sex, other.sex)
				.eq(clothSizes, other.clothSizes)
				.eq(playerNumber, other.playerNumber)
				.eq(parentName, other.parentName)
				.eqId(parentSex, other.parentSex)
				.eq(parentPassport, other.parentPassport)
				.eq(phone, other.phone)
				.eq(email, other.email)
				.eq(regAddress, other.regAddress)
				.eq(cost, other.cost)
				.eq(curr, other.curr)
				.eq(totalCost, other.totalCost)
				.eq(prepaymentDue, other.prepaymentDue)
				.eq(prepaymentDate, other.prepaymentDate)
				.eq(paymentDue, other.paymentDue)
				.eq(paymentDate, other.paymentDate)
				.eq(cashless, other.cashless)
				.eq(comment, other.comment)
				.check(equal(services, other.services))
				.result();
	}

}
