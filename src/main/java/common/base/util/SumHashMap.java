/*
 * A HashMap of running integer totals per key: add accumulates and get reports 0 for keys that
 * were never added.
 */
package common.base.util;

import com.google.common.base.Preconditions;

import java.util.HashMap;

public class SumHashMap<K> extends HashMap<K, Integer> {

    public static <K> SumHashMap<K> create() {
        return new SumHashMap<K>();
    }

    private SumHashMap() { }

    private SumHashMap(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Null keys are rejected. quant may be negative and lower the total; the new total is
     * returned.
     */
    public int add(K k, Integer quant) {
        Preconditions.checkNotNull(k);

        int prevSum = 0;

        if(containsKey(k)) {
            prevSum = super.get(k);
        }

        int sum = prevSum + quant;
        put(k, sum);

        return sum;
    }

    @Override
    public Integer get(Object key) {
        Integer r = super.get(key);
        // Absent keys read as 0, so only containsKey tells whether a key was ever added.
        return r == null ? 0 : r;
    }

    public static <K> SumHashMap<K> createWithCapacity(int size) {
        return new SumHashMap<K>(size);
    }

    public void increment(K k) {
        add(k, 1);
    }
}
