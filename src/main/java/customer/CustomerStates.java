/*
 * Caches the customer states in an enum singleton. load replaces the cached list from the DAO, and
 * every static accessor reads from that list. all throws IllegalStateException until a load has
 * produced at least one state. A failed load is logged and leaves the list empty, so later lookups
 * throw as well.
 */
package customer;

import com.google.common.base.Preconditions;

import common.base.Try;
import common.db.Conn;

import customer.dao.CustomerStateDao;
import customer.model.CustomerIntrinsicState;
import customer.model.CustomerStage;
import customer.model.CustomerState;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import util.Log;

/**
 * @see CustomerIntrinsicState
 */
public enum CustomerStates {
	
	SELF;
	
	/**
	 * Copy-on-write lets readers iterate while load replaces the contents; between clear and
	 * addAll, readers see an empty list.
	 */
	private final List<CustomerState> states = new CopyOnWriteArrayList<>();
	
	public static List<CustomerState> all() {
		Preconditions.checkState(!SELF.states.isEmpty(), "States are not loaded");
		// Returns the live cached list, not a copy.
		return SELF.states;
	}
	
	public static List<CustomerState> allButRemoved() {
		// Builds a new list on each call, leaving out states whose intrinsic state is Removed.
		return all().stream()
				.filter(i -> i.isNot(CustomerIntrinsicState.Removed))
				.collect(Collectors.toList());
	}
	
	public void load(Conn conn) {
		states.clear();

		List<CustomerState> list = Try.of(() -> CustomerStateDao.loadStates(conn))
				.recover(e -> {
					Log.write(e);
					return Collections.emptyList();
				})
				.get();
		
		states.addAll(list);
	}
	
	public static CustomerState get(CustomerIntrinsicState state) {
		// Returns the first state carrying this intrinsic state and throws IllegalStateException
		// when no state carries it.
		return all().stream()
				.filter(i -> i.intrinsicState.isPresent() && i.intrinsicState.get() == state)
				.findFirst()
				.orElseThrow(() -> new IllegalStateException("Failed to map intrinsic state"));
	}
	
	public static Optional<CustomerState> getById(int id) {
		return all().stream().filter(i -> i.id == id).findFirst();
	}
	
	public static List<CustomerState> getOnStage(CustomerStage type) {
		return all().stream().filter(i -> i.stage == type).collect(Collectors.toList());
	}
	
}
