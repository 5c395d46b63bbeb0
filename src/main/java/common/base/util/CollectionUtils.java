package common.base.util;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

public class CollectionUtils {

    public static <T> List<T> list(T t) {
        // The list is fixed-size and allows a null element, unlike the ImmutableList overloads,
        // which reject nulls.
        return Collections.singletonList(t);
    }

    public static <T> ImmutableList<T> list(T t, T t2) {
        return ImmutableList.of(t, t2);
    }

    public static <T> ImmutableList<T> list(T t, T t2, T t3) {
        return ImmutableList.of(t, t2, t3);
    }

    public static <T> ImmutableList<T> list(T t, T t2, T t3, T t4) {
        return ImmutableList.of(t, t2, t3, t4);
    }

    public static <T> ImmutableList<T> list(T t, T t2, T t3, T t4, T t5) {
        return ImmutableList.of(t, t2, t3, t4, t5);
    }

    public static <T> ImmutableList<T> list(T t, T t2, T t3, T t4, T t5, T t6) {
        return ImmutableList.of(t, t2, t3, t4, t5, t6);
    }

    public static <T> ImmutableList<T> list(T t, T t2, T t3, T t4, T t5, T t6, T t7) {
        return ImmutableList.of(t, t2, t3, t4, t5, t6, t7);
    }

    /**
     * Puts t first, then the elements of t2 in order; the ImmutableList builder rejects null
     * elements.
     */
    public static <T> ImmutableList<T> list(T t, Iterable<T> t2) {
        ImmutableList.Builder<T> builder = ImmutableList.builder();
        builder.add(t);
        builder.addAll(t2);
        return builder.build();
    }

    /**
     * Both branches return an unmodifiable list, and the non-empty branch copies collection, so
     * later changes to it are not seen.
     */
    public static <T> List<T> toList(Collection<T> collection) {
        return collection.isEmpty() ?
                Collections.emptyList() : ImmutableList.copyOf(collection);
    }

    /**
     * Equal sizes are compared before the set comparison, yet duplicates are lost in the sets: [1,
     * 1, 2] and [1, 2, 2] count as equal, while [1, 2] and [1, 1, 2] do not.
     */
    public static boolean equal(Collection<Integer> col1, Collection<Integer> col2) {
        if (col1.size() != col2.size()) return false;
        ImmutableSet<Integer> c1 = ImmutableSet.copyOf(col1);
        ImmutableSet<Integer> c2 = ImmutableSet.copyOf(col2);
        return Sets.difference(c1, c2).isEmpty() && Sets.difference(c2, c1).isEmpty();
    }

    /**
     * Создает неизменяемый список из одного элемента
     *
     * @see #list(T)
     */
    public static <T> List<T> single(T t) {
        return Collections.singletonList(t);
    }

    /**
     * Создает список, добавляя к другому списку элемент в начало
     *
     * @return список
     */
    public static <T> List<T> prepend(T t, List<T> list) {
        // ImmutableList rejects null, so neither t nor any element of list may be null.
        return ImmutableList.<T>builder()
                .add(t)
                .addAll(list)
                .build();
    }

    /**
     * Создает список, добавляя к другому списку элемент в конец
     *
     * @return список
     */
    public static <T> List<T> append(List<T> list, T t) {
        return ImmutableList.<T>builder()
                .addAll(list)
                .add(t)
                .build();
    }

    /**
     * Возвращает строку, содержащую значения элементов коллекции
     */
    public static String asString(Collection<Integer> col) {
        // Gives the same format as the non-empty branch, e.g. [1, 2, 3] becomes "[1, 2, 3]".
        if (col.isEmpty())
            return "[]";
        return "[" + Joiner.on(", ").join(col) + "]";
    }

    public static final class Entries<K, V> {

        private final Map<K, V> map;

        public Entries(Map<K, V> map) {
            this.map = map;
        }

        /**
         * Применяет к каждой паре коллекции функцию
         */
        public void foreach(BiConsumer<K, V> fn) {
            map.entrySet().forEach(e -> fn.accept(e.getKey(), e.getValue()));
        }
    }

    /**
     * Для удобной итерации по парам {@code <K,V>} мапы.
     * Пример: {@code entries(map).foreach((k,v) -> {across map pair...});}
     */
    public static <K, V> Entries<K, V> entries(Map<K, V> map) {
        return new Entries<K, V>(map);
    }

    /**
     * Разбиение набора на 2: элементы, удовлетворяющие условию, и остальные.
     *
     * @param c   исходный набор из n элементов
     * @param fn функция, принимающая значение элемента
     * @ret две коллекции с общим числом элементов n: удовлетворяющие условию и - другие
     */
    public static <T> Pair<List<T>, List<T>> partition(List<T> c, Predicate<T> fn) {
        List<T> trues = Lists.newArrayList();
        List<T> falses = Lists.newArrayList();
        for (T t : c) {
            if (fn.test(t))
                trues.add(t);
            else
                falses.add(t);
        }
        // Each element goes into exactly one list, and both lists keep the input order.
        return Pair.of(trues, falses);
    }

    /**
     * Заменяет значения элементов коллекции на полученные в результате применения к ней функции
     */
    public static <T> Collection<T> replace(Collection<T> collection, UnaryOperator<T> fn) {
        // Always returns a new list; the source collection is left unchanged.
        return collection.stream().map(fn).collect(Collectors.toList());
    }

    /**
     * Соединяет списки
     *
     * @return неизменяемый список, вобравший все элементы
     */
    public static <T> List<T> join(Collection<T> l1, Collection<T> l2) {
        // Every branch returns an immutable copy, and null elements are rejected.
        if (l1.isEmpty())
            return ImmutableList.copyOf(l2);
        if (l2.isEmpty())
            return ImmutableList.copyOf(l1);
        return ImmutableList.<T>builder()
                .addAll(l1)
                .addAll(l2)
                .build();
    }

    /**
     * Преобразует список в {@link Map}
     *
     * @param keyFun   функция преобразования значения списка в ключ словаря
     * @param valueFun функция преобразования значения списка в значение словаря
     */
    public static <T, K, V> Map<K, V> toMap(List<T> list, Function<T, K> keyFun, Function<T, V> valueFun) {
        // Duplicate keys make ImmutableMap's build throw IllegalArgumentException, and null keys
        // or values are rejected as well. The result keeps the list order.
        if (list.isEmpty())
            return Collections.emptyMap();
        ImmutableMap.Builder<K, V> builder = ImmutableMap.builderWithExpectedSize(list.size());
        for (T t : list)
            builder.put(keyFun.apply(t), valueFun.apply(t));
        return builder.build();
    }
}
