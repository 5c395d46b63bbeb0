package order.service;

import java.util.Objects;

/**
 * A service name as used in orders, with the number of services carrying it.
 */
public class CountedServiceName {
	public final String name;
	public final int count;

	public CountedServiceName(String name, int count) {
		this.name = name;
		this.count = count;
	}

	/**
	 * The same count under another name, as after a rename.
	 */
	public CountedServiceName withName(String newName) {
		return new CountedServiceName(newName, count);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CountedServiceName && ((CountedServiceName) o).name.equals(name)
				&& ((CountedServiceName) o).count == count;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, count);
	}

	@Override
	public String toString() {
		return name;
	}
}
