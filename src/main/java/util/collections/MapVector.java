/*
 * Vector whose positions can also be addressed by name through a Mapper. Without a mapper, as in
 * ZERO, name lookups return null and contains returns false.
 */
package util.collections;

public class MapVector extends Vector {

    private Mapper mapper;
    public static MapVector ZERO = new MapVector(new Object[0], null);

    public MapVector(Object[] values, Mapper mapper) {
        super(values);
        this.mapper = mapper;
    }

    public boolean contains(String key) {
        return mapper != null && mapper.map(key) >= 0;
    }

    public Object get(String name) {
        if (mapper != null) {
            int index = mapper.map(name);
            // An index from the mapper beyond the stored values gives null here, while contains
            // only checks that the index is not negative.
            if (index >= 0 && index < size()) {
                return get(index);
            }
        }
        return null;
    }

    public void setValue(String name, Object newValue) {
    }

    /**
     * The values of this vector come first, then those of the argument. The result uses the mapper
     * passed in, not this vector's own.
     */
    public MapVector append(MapVector vector, Mapper mapper) {
        final Object[] newValues = new Object[this.size() + vector.size()];
        System.arraycopy(getValues(), 0, newValues, 0, this.size());
        System.arraycopy(vector.getValues(), 0, newValues, this.size(), vector.size());
        return new MapVector(newValues, mapper);
    }

    public String getKey(int position) {
        return mapper != null ? mapper.map(position) : null;
    }
}
