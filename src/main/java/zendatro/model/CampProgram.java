/*
 * Describes a camp program: state, camp, cost, net cost and currency, a period, optional contract
 * and confirmation templates, its session dates and its priced services. Dates is one session with
 * a quota, a booked count and travel Times, and it sorts by start, end and then name. The shorter
 * constructors start with empty dates and services lists. with returns a copy carrying loaded
 * lists, and equalsTo compares every field, including id and both lists.
 */
package zendatro.model;

import common.base.Currency;
import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;
import common.base.Money;
import common.base.util.EnumUtils;
import common.date.Date;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import order.model.OrderTemplate;

import tourism.model.Country;

import common.base.IdName;

public class CampProgram extends IdName<CampProgram> implements Equivalence<CampProgram> {

	public static enum State implements HasId {

		Active(0),
		Cancelled(1),
		Archived(2);

		private final int id;

		private State(int id) {
			this.id = id;
		}

		@Override
		public int getId() {
			return id;
		}

		public static State getById(int id) {
			return EnumUtils.getById(id, values(), Active);
		}
	}

	/**
	 * All four times are free-text strings compared exactly. isEmpty is true only when all four
	 * are empty.
	 */
	public static final class Times implements Equivalence<Times> {

		public final String departureThere;
		public final String arrivalThere;
		public final String departureBack;
		public final String arrivalBack;

		public Times(String departureThere, String arrivalThere, String departureBack, String arrivalBack) {
			this.departureThere = departureThere;
			this.arrivalThere = arrivalThere;
			this.departureBack = departureBack;
			this.arrivalBack = arrivalBack;
		}

		@Override
		public boolean equalsTo(Times other) {
			return departureThere.equals(other.departureThere) && arrivalThere.equals(other.arrivalThere)
					&& departureBack.equals(other.departureBack) && arrivalBack.equals(other.arrivalBack);
		}

		public boolean isEmpty() {
			return departureThere.isEmpty() && arrivalThere.isEmpty() && departureBack.isEmpty() && arrivalBack.isEmpty();
		}
	}

	/**
	 * equals and hashCode use only id, so hashed collections key sessions by id. equalsTo compares
	 * content and ignores id. compareTo can return 0 for sessions with different ids that share
	 * dates and name.
	 */
	public static final class Dates implements HasId, Equivalence<Dates>, Comparable<Dates> {

		public final int id;
		public final String name;
		public final Date from;
		public final Date until;
		public final int quota;
		public final int booked;
		public final Times times;

		public Dates(int id, String name, Date from, Date until, Times times, int quota, int booked) {
			this.id = id;
			this.name = name;
			this.from = from;
			this.until = until;
			this.quota = quota;
			this.booked = booked;
			this.times = times;
		}

		@Override
		public boolean equalsTo(Dates other) {
			return EqChain.start()
					.eq(name, other.name)
					.eq(from, other.from)
					.eq(until, other.until)
					.eq(quota, other.quota)
					.eq(booked, other.booked)
					.eq(times, other.times)
					.result();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof Dates)) {
				return false;
			}
			Dates that = (Dates) obj;
			return this.id == that.id;
		}

		@Override
		public int hashCode() {
			return id;
		}

		@Override
		public int getId() {
			return id;
		}

		/**
		 * Example: two sessions both starting on the same day, one ending on the 10th and one on
		 * the 14th. from compares as 0, so until decides and the first sorts earlier. name breaks
		 * a remaining tie.
		 */
		@Override
		public int compareTo(Dates other) {
			int r = from.compareTo(other.from);
			if (r == 0) {
				r = until.compareTo(other.until);
			}
			if (r == 0) {
				r = name.compareTo(other.name);
			}
			return r;
		}

		/**
		 * With name "Smena 1" and both dates set, the result is "Smena 1 (<from> - <until>)". With
		 * an empty name it begins with a space before the parenthesis. With no name and a missing
		 * date it is "".
		 */
		@Override
		public String toString() {
			StringBuilder str = new StringBuilder();
			if (!name.isEmpty()) {
				str.append(name);
			}
			if (from != null && until != null) {
				str.append(" (");
				str.append(from.format());
				str.append(" - ");
				str.append(until.format());
				str.append(")");
			}
			return str.toString();
		}

	}

	/**
	 * A camp service offered in this program with its sale cost and net cost. equalsTo ignores id.
	 */
	public final static class Service implements Equivalence<Service>, HasId {

		public final int id;
		public final CampService service;
		public final Money cost;
		public final Money netCost;

		public Service(int id, CampService service, Money cost, Money netCost) {
			this.id = id;
			this.service = service;
			this.cost = cost;
			this.netCost = netCost;
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public boolean equalsTo(Service other) {
			return EqChain.start()
					.eq(service, other.service)
					.eq(cost, other.cost)
					.eq(netCost, other.netCost)
					.result();
		}
	}

	public final State state;
	public final Camp camp;
	public final Money cost;
	public final Currency curr;
	public final Money netCost;
	public final Date from;
	public final Date until;
	public final Optional<OrderTemplate> contractTemplate;
	public final Optional<OrderTemplate> confirmationTemplate;
	public final List<Dates> dates;
	/**
	 * Kept apart from services. The 12-argument constructor stores the given count while leaving
	 * services empty, so the two need not agree.
	 */
	public final int serviceCount;
	public final List<Service> services;

	/**
	 * Builds a program from id and name only. It is Active, has a camp with id 0, empty name and
	 * an empty country, zero costs, currency from Currency.get("RUB", 1), no templates and empty
	 * lists. from and until are null here, so readers must handle null.
	 */
	public CampProgram(int id, String name) {
		super(id, name);
		this.state = State.Active;
		this.camp = new Camp(0, "", new Country(0, ""));
		this.cost = Money.ZERO;
		this.curr = Currency.get("RUB", 1);
		this.netCost = Money.ZERO;
		this.from = null;
		this.until = null;
		this.serviceCount = 0;
		this.contractTemplate = Optional.empty();
		this.confirmationTemplate = Optional.empty();
		this.dates = Collections.emptyList();
		this.services = Collections.emptyList();
	}

	/**
	 * Delegates with empty dates and services lists. with attaches them later as a new instance.
	 */
	public CampProgram(int id, State state, String name, Camp camp, Money cost, Currency curr, Money netCost, Date from, Date until,
			int serviceCount, Optional<OrderTemplate> contractTemplate, Optional<OrderTemplate> confirmationTemplate) {
		this(id, state, name, camp, cost, curr, netCost, from, until, serviceCount, contractTemplate, confirmationTemplate,
				Collections.emptyList(), Collections.emptyList());
	}

	public CampProgram(int id, State state, String name, Camp camp, Money cost, Currency curr, Money netCost, Date from, Date until,
			int serviceCount, Optional<OrderTemplate> contractTemplate, Optional<OrderTemplate> confirmationTemplate, List<Dates> dates,
			List<Service> services) {
		super(id, name);
		this.state = state;
		this.camp = camp;
		this.cost = cost;
		this.curr = curr;
		this.netCost = netCost;
		this.from = from;
		this.until = until;
		this.serviceCount = serviceCount;
		this.contractTemplate = contractTemplate;
		this.confirmationTemplate = confirmationTemplate;
		this.dates = dates;
		this.services = services;
	}

	/**
	 * Every field except the two lists is carried over unchanged.
	 */
	public CampProgram with(List<Dates> dates, List<Service> services) {
		return new CampProgram(id, state, name, camp, cost, curr, netCost, from, until, serviceCount, contractTemplate, confirmationTemplate,
				dates, services);
	}

	/**
	 * Unlike equalsTo in Dates and Service, this comparison includes id. The dates and services
	 * lists go through equal after all scalar fields.
	 */
	@Override
	public boolean equalsTo(CampProgram other) {
		return EqChain.start()
				.eq(id, other.id)
				.eq(state.getId(), other.state.getId())
				.eq(name, other.name)
				.eq(camp, other.camp)
				.eq(cost, other.cost)
				.eq(curr, other.curr)
				.eq(netCost, other.netCost)
				.eq(from, other.from)
				.eq(until, other.until)
				.eq(serviceCount, other.serviceCount)
				.eq(contractTemplate, other.contractTemplate)
				.eq(confirmationTemplate, other.confirmationTemplate)
				.check(equal(dates, other.dates))
				.check(equal(services, other.services))
				.result();
	}

}
