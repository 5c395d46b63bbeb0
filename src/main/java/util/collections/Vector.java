package util.collections;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Immutable-size tuple with value equality. The hash is the XOR of the element hashes, computed
 * once at construction.
 */
public class Vector implements Serializable {

	public static Vector ZERO = new Vector(new Object[0]);
	/** Shared instance used by Vector.getSharedInstance(Object[]). */
	private static Vector sharedInstance;
	private final Object[] values;
	private int hashCode;

	/**
	 * Convenience constructor.
	 * <p/>
	 * Creates a new vector. The elements of
	 * the vector are set to <code>null</code>.
	 *
	 * @param numberOfDimensions the number of dimensions in the vector.
	 */
	public Vector(int numberOfDimensions) {
		this(new Object[numberOfDimensions]);
	}

	public Vector(Object value) {
		this(new Object[]{value});
	}

	public Vector(List<Object> objectList) {
		this(objectList.toArray(new Object[objectList.size()]));
	}

	/**
	 * The fixed-arity constructors skip cloning because the array is freshly built here.
	 */
	public Vector(Object one, Object two) {
		this(new Object[]{one, two}, false);
	}

	public Vector(Object one, Object two, Object three) {
	    this(new Object[]{one, two, three}, false);
	}

    public Vector(Object one, Object two, Object three, Object four) {
        this(new Object[]{one, two, three, four}, false);
    }

    public Vector(Object one, Object two, Object three, Object four, Object five) {
        this(new Object[]{one, two, three, four, five}, false);
    }

    /**
	 * Creates a new Vector. The values specified by value parameter are copied to local values array.
	 *
	 * @param values
	 *         an array containing the value of the vector.
	 */
	public Vector(Object[] values) {
        this(values, true);
	}

	public Vector(Object[] values, boolean cloneValues) {
		if (values == null) throw new IllegalArgumentException("The array of values must not be null");

		if (cloneValues) {
			this.values = values.clone();
		} else {
			this.values = values;
		}

        updateHashcode();
	}

    /**
     * XOR ignores order, so [a,b] and [b,a] share a hash; equals still tells them apart.
     */
    private void updateHashcode() {
        int hashCode = 0;

        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                hashCode ^= values[i].hashCode();
            }
        }

        this.hashCode = hashCode;
    }

    /**
     * a copy of value array
     */
    public Object[] getValues() {
        return values.clone();
    }

    public Object get(int dimension) {
        return values[dimension];
    }


	public int size() {
		return values.length;
	}

	public boolean equals(Object that) {
		if (that == this) return true;
		if (that instanceof Vector) {
			Vector vector = (Vector) that;

			return Arrays.equals(values, vector.values);

		} else {
			return false;
		}
	}

	public int hashCode() {
		return hashCode;
	}

	public String toString() {
        return Arrays.asList(values).toString();
	}

	/**
	 * Reuses one static instance, overwritten on every call, and rebuilt only when the argument
	 * count changes. A returned vector changes on the next call, so it must not be kept, e.g. as a
	 * map key.
	 */
	public static Vector getSharedInstance(Object... args) {
		if(sharedInstance == null || sharedInstance.size() != args.length) {
			sharedInstance = new Vector(args.length);
		}

		int i = 0;
		for(Object arg : args) {
			sharedInstance.values[i++] = arg;
		}

        // The contents were written directly into the array, so the cached hash must be
        // recomputed.
        sharedInstance.updateHashcode();

		return sharedInstance;
	}

}
