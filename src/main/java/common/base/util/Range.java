/*
 * An inclusive integer interval [begin, end], plus split, which cuts 0..len into consecutive
 * ranges of chunk numbers each; main prints split for a set of sample lengths.
 */
package common.base.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Range {

    public final int begin;
    public final int end;

    public Range(int i, int j) {
        // Equal bounds are allowed and give a one-element range.
        Preconditions.checkArgument(j >= i);

        begin = i;
        end = j;
    }

    public String toString() {
        return "[" + begin + ", " + end + "]";
    }

    public static List<Range> split(int len, int chunk) {

        Preconditions.checkArgument(len >= 0 && chunk > 0);

        // When chunk exceeds len, a single range covers everything, e.g. split(9, 10) gives [0,
        // 9].
        if(chunk > len) {
            return Collections.singletonList(new Range(0, len)); // easy case
        }

        int i = 0;
        int j = chunk - 1;

        List<Range> ranges = Lists.newArrayList();

        // Both bounds are inclusive, so len itself is covered: split(10, 10) gives [0, 9] and [10,
        // 10], and split(100, 10) ends with [100, 100].
        while (i <= len) {
            if(j > len) {
                // Clamps the last range, e.g. split(11, 10) gives [0, 9] and then [10, 11].
                j = len; // corner case
            }

            ranges.add(new Range(i, j));

            i += chunk;
            j += chunk;
        }
        return ranges;
    }

    public static void main(String[] args) {
        print(0, split(0, 10));
        print(1, split(1, 10));
        print(9, split(9, 10));
        print(10, split(10, 10));
        print(11, split(11, 10));
        print(99, split(99, 10));
        print(100, split(100, 10));
        print(101, split(101, 10));
    }

    private static void print(int len, Collection<Range> split) {
        System.out.print("[0, " + len + "] =>  ");
        for (Range range : split) {
            System.out.print(range);
            System.out.print(", ");
        }
        System.out.println();
    }

    public int size() {
        // Counts both ends, so [3, 5] has size 3.
        return end - begin + 1;
    }

    public boolean hasInside(int val) {
        return val >= begin && val <= end;
    }

    /**
     * Same test as hasInside; subclasses may match by another rule.
     */
    public boolean contains(int val) {
        return hasInside(val);
    }

    public Collection<Integer> elements() {
        List<Integer> list = Lists.newArrayListWithCapacity(size());
        for (int i = begin; i <= end; i++) {
            list.add(i);
        }
        return list;
    }
}
