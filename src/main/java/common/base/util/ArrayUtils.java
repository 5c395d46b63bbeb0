/*
 * Static helpers for Object arrays and int arrays: flattening a mixed array into a list,
 * prepending one element, concatenating or growing arrays through reflection so the result keeps
 * the first array's component type, and shallow cloning. addAll and add return new arrays, while
 * join may hand back one of its inputs unchanged.
 */
package common.base.util;

import com.google.common.collect.Lists;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ArrayUtils {

    /**
     * Flattens one level only. For {1, {2, 3}, List.of(4)} the result is [1, 2, 3, 4], but an
     * array nested inside an inner array stays a single element. A primitive array such as int[]
     * is not an Object[], so it is added whole, and null entries are kept as null.
     */
    public static List<Object> linearize(final Object[] oa) {
        List<Object> result = Lists.newArrayList();
        for (final Object object : oa) {
            if (object instanceof Iterable<?>) {
                for (final Object o : (Iterable<?>) object)
                    result.add(o);
            } else if (object instanceof Object[]) {
                for (final Object o : (Object[]) object)
                    result.add(o);
            } else
                result.add(object);
        }
        return result;
    }

    public static <E> Collection<E> asList(E element, E[] elements) {
        List<E> result = Lists.newArrayListWithCapacity(elements.length + 1);
        result.add(element);
        result.addAll(Arrays.asList(elements));
        return result;
    }

    @SuppressWarnings("unchecked")
    public static Object[] addAll(Object[] array1, Object[] array2) {
        // If one side is null, the result is a shallow copy of the other side; if both are null,
        // the result is null.
        if (array1 == null)
            return clone(array2);
        if (array2 == null)
            return clone(array1);
        Class<?> type1 = array1.getClass().getComponentType();
        // The result takes array1's component type, so joining a String[] with an Integer[] makes
        // a String[] and the second copy fails. The catch turns that failure into
        // IllegalArgumentException.
        Object joinedArray = Array.newInstance(type1, array1.length + array2.length);
        System.arraycopy(array1, 0, joinedArray, 0, array1.length);
        try {
            System.arraycopy(array2, 0, joinedArray, array1.length, array2.length);
        } catch (ArrayStoreException ex) {
            // Check if problem was due to incompatible types
            Class<?> type2 = array2.getClass().getComponentType();
            if (!type1.isAssignableFrom(type2))
                throw new IllegalArgumentException("Cannot store " + type2.getName() + " in an array of "
                        + type1.getName());
            throw ex;
        }
        return (Object[]) joinedArray;
    }

    public static Object[] add(Object[] array, Object element) {
        Class<?> type;
        // With no array, the new one-slot array takes the element's runtime class, so add(null,
        // "x") yields a String[] holding "x". When both are null, the result is an Object[1]
        // holding null.
        if (array != null)
            type = array.getClass();
        else if (element != null)
            type = element.getClass();
        else
            type = Object.class;
        Object[] newArray = (Object[]) copyArrayGrow1(array, type);
        // The element goes into the new last slot; a value that does not fit the component type
        // throws ArrayStoreException.
        newArray[newArray.length - 1] = element;
        return newArray;
    }

    private static Object copyArrayGrow1(Object array, Class<?> newArrayComponentType) {
        if (array != null) {
            int arrayLength = Array.getLength(array);
            Object newArray = Array.newInstance(array.getClass().getComponentType(), arrayLength + 1);
            System.arraycopy(array, 0, newArray, 0, arrayLength);
            return newArray;
        }
        return Array.newInstance(newArrayComponentType, 1);
    }

    public static Object[] clone(Object[] array) {
        if (array == null)
            return null;
        return array.clone();
    }

    public static int[] join(int[] arr, int[] arr2) {
        // When either side is empty, the other input is returned itself and not a copy, so the
        // caller shares that array.
        if (arr.length == 0) return arr2;
        if (arr2.length == 0) return arr;
        int[] result = new int[arr.length + arr2.length];
        System.arraycopy(arr, 0, result, 0, arr.length);
        System.arraycopy(arr2, 0, result, arr.length, arr2.length);
        return result;
    }
}
