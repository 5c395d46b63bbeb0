/*
 * Named communication type that may be tied to a built-in CustomerCommunicationType. get maps a
 * zero id to absent() and otherwise resolves the built-in type by its numeric id.
 */
package customer.model;

import java.util.Optional;

import common.base.IdName;

public class CommunicationType extends IdName {

	public final Optional<CustomerCommunicationType> intrinsicType;

	public CommunicationType(int id, String name, Optional<CustomerCommunicationType> intrinsicType) {
		super(id, name);
		this.intrinsicType = intrinsicType;
	}

	public static CommunicationType absent() {
		return new CommunicationType(0, "", Optional.empty());
	}

	public static CommunicationType get(int id, String name, int intrinsicId) {
		if (id == 0)
			return absent();
		// An intrinsicId that matches no constant, such as 0, leaves intrinsicType empty, and is
		// then returns false.
		return new CommunicationType(id, name, CustomerCommunicationType.find(intrinsicId));
	}

	public boolean is(CustomerCommunicationType type) {
		return intrinsicType.isPresent() && intrinsicType.get() == type;
	}

}
