/*
 * Customer states with numeric ids, localized labels and display colors, each mapped to a
 * CustomerStage that decides whether it is active. Ordering comparisons walk values() in
 * declaration order.
 */
package customer.model;

import common.base.HasId;
import common.base.util.EnumUtils;
import common.swing.util.Colors;

import customer.Dict;

import java.awt.Color;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The states a customer can be in, in the order of declaration used by
 * {@link #isAfter} and {@link #isBefore}.
 */
public enum CustomerIntrinsicState implements HasId {

	Presale(1), TourSearch(2), TourOptionsSent(3), TourChosen(4), OrderCreated(5), Booked(6), Confirmed(
			7), NotConfirmed(8), Paid(9), DocumentsReady(
					10), DocumentsDelivered(11), TourCancelled(12),
	DepartsTomorrow(13), DepartsToday(14), OnVacation(15), TourEnded(16), 
	ProspectiveCustomer(17), RegularCustomer(18),Removed(19), BlackListed(20);
	
	public static final Color CONFIRMED_FOREGROUND = Colors.darker(Colors.DARK_GREEN, 0.6);

	public final int id;
	public final String label;

	private CustomerIntrinsicState(int id) {
		this.id = id;
		// The label is looked up from the dictionary when the constant is created, so it reflects
		// the dictionary as it was at class initialization.
		label = EnumUtils.getLabel(this, Dict.get());
	}

	public static Optional<CustomerIntrinsicState> find(int id) {
		return Stream.of(values()).filter(c -> c.id == id).findFirst();
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return label;
	}

	public static Optional<String> nameForFemale(Optional<CustomerIntrinsicState> state) {
		// Only TourEnded has a female variant, and a missing or empty dictionary entry yields
		// empty.
		if (state.isPresent() && state.get() == TourEnded) {
			String $ = Dict.$("CustomerIntrinsicState.tourEndedF");
			return $.isEmpty() ? Optional.empty() : Optional.of($);
		}
		return Optional.empty();
	}

	public CustomerStage stage() {
		return CustomerStage.get(this);
	}

	public boolean isAfter(CustomerIntrinsicState state) {
		if (state == this)
			return false;
		// Whichever of this or state the walk reaches first decides the result.
		// Paid.isAfter(Booked) sees Booked at position 6 before Paid at 9 and returns true. A null
		// state never matches, so the walk reaches this and returns false.
		for (CustomerIntrinsicState cs : values()) {
			if (cs == this)
				return false;
			if (cs == state)
				return true;
		}
		return false;
	}

	public boolean isBefore(CustomerIntrinsicState state) {
		if (state == this)
			return false;
		// Mirrors isAfter: Booked.isBefore(Paid) reaches Booked first and returns true. A null
		// state also yields true, because the walk stops at this.
		for (CustomerIntrinsicState cs : values()) {
			if (cs == this)
				return true;
			if (cs == state)
				return false;
		}
		return false;
	}

	public boolean isActive() {
		return stage().isActive();
	}

	public Color foreground() {
		// Green marks chosen, paid or documented tours, red marks unconfirmed or cancelled ones,
		// and every unlisted state, such as Presale or Booked, gets the default color.
		switch (this) {
		case Paid:
		case DocumentsReady:
		case DocumentsDelivered:
		case TourChosen:
			
			return Colors.DARK_GREEN;
		case BlackListed:
			return Colors.SOFT_BLACK;
		case Confirmed:
			return CONFIRMED_FOREGROUND;
		case NotConfirmed:
		case TourCancelled:
			return Colors.RED;
		case Removed:
			return Colors.GRAY;
		default:
			return Colors.MILD_BLUE_DARKER;
		}
	}

}
