/*
 * Traveler order states, each with a stored numeric id and a Russian label that toString returns.
 * getById maps an id back to a constant, falling back to Undefined for unknown ids. activeStates
 * and isActive share one fixed set that leaves out Undefined, CancelledOld, NotConfirmed and
 * Cancelled.
 */
package order;

import com.google.common.collect.ImmutableList;

import common.base.HasId;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public enum TravelerOrderState implements HasId {

	Undefined(-100, " "),

	CancelledOld(-1, "Аннулирована"),

	Active(0, "В работе"),

	Archived(1, "В архиве"),

	FromArchive(2, "Из архива"),

	CancelledWithPenalty(3, "Аннулирована со штрафом"),

	Booked(4, "Забронирована"),

	Confirmed(5, "Подтверждена"),

	NotConfirmed(8, "Не подтверждена"),

	DocumentsReady(9, "Документы готовы"),

	/**
	 * Ids do not follow declaration order (7 comes after 9, 6 is last), so code must use id, never
	 * ordinal, for stored values.
	 */
	DocumentsGiven(7, "Документы выданы"),

	Cancelled(6, "Аннулирована");

	private static final EnumSet<TravelerOrderState> ACTIVE_STATES = EnumSet.of(Active, Archived, FromArchive,
			CancelledWithPenalty, Booked, Confirmed, DocumentsReady, DocumentsGiven);

	public int id;

	public String label;

	private TravelerOrderState(int id, String label) {
		this.id = id;
		this.label = label;
	}

	@Override
	public int getId() {
		return id;
	}

	public static Set<TravelerOrderState> activeStates() {
		return ACTIVE_STATES;
	}

	public static List<TravelerOrderState> actionStates() {
		// A separate, fixed list in this order, with Archived last; it omits FromArchive and
		// CancelledWithPenalty, which activeStates includes.
		return ImmutableList.of(Active, Booked, Confirmed, DocumentsReady, DocumentsGiven, Archived);
	}

	@Override
	public String toString() {
		return label;
	}

	public static TravelerOrderState getById(int id) {
		// Linear scan; getById(6) returns Cancelled, while an id with no match such as 42 returns
		// Undefined.
		TravelerOrderState result = Undefined;
		for (TravelerOrderState state : values()) {
			if (state.id == id) {
				result = state;
				break;
			}
		}
		return result;
	}

	public boolean isActive() {
		return ACTIVE_STATES.contains(this);
	}
}
