/*
 * A mailing subscriber with contact data, a state and subscriptions, compared by content through
 * equalsTo. The constructor turns a null email or phone into an empty string, so neither field is
 * ever null. with returns a copy that carries a new subscription list and leaves this one
 * unchanged.
 */
package mailing.model;

import agent.order.Sex;

import com.google.common.base.Strings;

import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;

import java.util.Collections;
import java.util.List;

public class Subscriber implements HasId, Equivalence<Subscriber> {
	public final int id;
	public final String name;
	public final Sex sex;
	public final int customerId;
	public final String email;
	public final String phone;
	public final SubscriberState state;
	public final List<Subscription> subscriptions;

	/**
	 * Starts with an empty subscription list.
	 */
	public Subscriber(int id, String name, Sex sex, int customerId, String email, String phone, SubscriberState state) {
		this(id, name, sex, customerId, email, phone, state, Collections.emptyList());
	}

	public Subscriber(int id, String name, Sex sex, int customerId, String email, String phone, SubscriberState state, List<Subscription> subscriptions) {
		this.id = id;
		this.customerId = customerId;
		this.name = name;
		this.sex = sex;
		this.email = Strings.nullToEmpty(email);
		this.phone = Strings.nullToEmpty(phone);
		this.state = state;
		this.subscriptions = subscriptions;
	}

	public Subscriber with(List<Subscription> subscriptions) {
		return new Subscriber(id, name, sex, customerId, email, phone, state, subscriptions);
	}

	public int getId() {
		return id;
	}

	/**
	 * Linear search by mailing list id; it returns null when nothing matches, so callers must
	 * check the result.
	 */
	public Subscription getSubscription(MailingList mailingList) {
		for (Subscription s : subscriptions) {
			if (s.mailingList.id == mailingList.id) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Compares content, not id or customerId; the subscriptions are compared last, through
	 * eqSubscriptions.
	 */
	@Override
	public boolean equalsTo(Subscriber other) {
		return EqChain.start()
				.eq(name, other.name)
				.eqId(sex, other.sex)
				.eq(phone, other.phone)
				.eq(email, other.email)
				.eqId(state, other.state)
				.check(() -> eqSubscriptions(other))
				.result();
	}

	/**
	 * Each own subscription needs a partner in other with the same id that is also equal by
	 * equalsTo. The size check then catches extra subscriptions in other: own ids {1,2} against
	 * {1,2,3} pass the loop but fail because 2 differs from 3.
	 */
	public boolean eqSubscriptions(Subscriber other) {
		for (Subscription s : subscriptions) {
			Subscription otherSub = other.findSubscription(s.id);
			if (otherSub != null) {
				if (!s.equalsTo(otherSub)) return false;
			} else {
				return false;
			}
		}
		return subscriptions.size() == other.subscriptions.size();
	}

	private Subscription findSubscription(int sId) {
		return HasId.find(sId, subscriptions).getOrNull();
	}

	/**
	 * True when at least one subscription limits countries.
	 */
	public boolean hasCountriesInSubscriptions() {
		for (Subscription s : subscriptions) {
			if (s.countries.size() > 0) {
				return true;
			}
		}
		return false;
	}
}
