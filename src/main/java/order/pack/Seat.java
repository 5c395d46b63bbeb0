/*
 * Pairs a tourist with a seat label; withSeat returns a new Seat for the same tourist instead of
 * changing this one.
 */
package order.pack;

/**
 * Место на рейс
 */
public class Seat implements Comparable<Seat> {
	final public Tourist tourist;
	final private String seat;
	
	public Seat(Tourist tourist, String seat) {
		this.tourist = tourist;
		this.seat = seat;
	}


	public boolean isDefined() {
		return !seat.isEmpty();
	}


	public String seat() {
		return seat;
	}


	public String name() {
		return tourist.name;
	}


	@Override
	public int compareTo(Seat o) {
		// Ordering is by seat label only, while equality below is by tourist identity, so two
		// seats that compare as equal need not be equal.
		return seat.compareTo(o.seat);
	}


	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof Seat)) return false;
		Seat other = (Seat) o;
		return tourist == other.tourist;
	}


	public Seat withSeat(String seat) {
		return new Seat(tourist, seat);
	}
}
