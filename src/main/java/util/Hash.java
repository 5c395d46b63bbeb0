/*
 * Keeps string-keyed values in a map together with a running hash code. Each non-null value passed
 * to put is folded into that code, so hashCode depends only on values. Equality instead compares
 * the two maps key by key.
 */
package util;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

public class Hash<V> {

	private final Map<String, V> hash;
	/**
	 * Stays zero until the first non-null value is put.
	 */
	private int hashCode;

	public Hash() {
		hash = Maps.newHashMap();
	}

	public Hash(String key, V value) {
		hash = ImmutableMap.of(key, value);
	}

	public void put(String key, V value) {
		hash.put(key, value);

		// While the running code is zero, the value's hash replaces it; otherwise it is XORed in.
		// For example, values hashing to 5 and then 3 give 5, then 6.
		if (hashCode == 0) {
			hashCode = value != null ? value.hashCode() : 0;
		} else {
			if (value != null) {
				hashCode ^= value.hashCode();
			}
		}
	}

	public Object get(String key) {
		return hash.get(key);
	}

	public int size() {
		return hash.size();
	}

	public Collection<V> values() {
		return hash.values();
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object hash2) {
		if (hash2 == this) {
			return true;
		}

		if (!(hash2 instanceof Hash)) {
			return false;
		}

		Hash<V> h = (Hash<V>) hash2;
		// A size mismatch settles inequality before any values are looked up.
		if (h.hash.size() != hash.size()) {
			return false;
		}

		boolean result = true;
		for (Map.Entry<String, V> entry : hash.entrySet()) {
			if (Util.notEqual(entry.getValue(), h.hash.get(entry.getKey()))) {
				result = false;
				break;
			}
		}

		return result;
	}
}
