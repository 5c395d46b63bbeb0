package agent.order;

import common.base.HasId;

/**
 * Codes of traveler_order_service_sync rows, which record services imported from outside.
 */
public final class OrderSync {

	private OrderSync() {
	}

	/** What the import did to the service. */
	public enum Type implements HasId {
		Add(1);

		public final int id;

		Type(int id) {
			this.id = id;
		}

		@Override
		public int getId() {
			return id;
		}
	}

	/** Where the imported data came from. */
	public enum ExtType implements HasId {
		TourML(1);

		public final int id;

		ExtType(int id) {
			this.id = id;
		}

		@Override
		public int getId() {
			return id;
		}
	}
}
