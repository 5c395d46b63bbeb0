package common.base;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Streams;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stream shortcuts over collections; the list results are new lists in the input order.
 */
public final class StreamUtils {

	private StreamUtils() {
	}

	public static <T> Stream<T> streamOf(Iterable<T> items) {
		return Streams.stream(items);
	}

	public static <T> Stream<T> optStream(Optional<T> opt) {
		return Streams.stream(opt);
	}

	public static <T> List<T> toList(Optional<T> opt) {
		return opt.map(ImmutableList::of).orElse(ImmutableList.of());
	}

	public static <T, R> List<R> map(Iterable<? extends T> items, Function<? super T, ? extends R> fn) {
		return Streams.stream(items).map(fn).collect(Collectors.toList());
	}

	public static <T, R> Set<R> mapToSet(Iterable<? extends T> items, Function<? super T, ? extends R> fn) {
		return Streams.stream(items).map(fn).collect(Collectors.toSet());
	}

	public static <T, R> List<R> flatMap(Iterable<? extends T> items, Function<? super T, ? extends Stream<? extends R>> fn) {
		return Streams.stream(items).flatMap(fn).collect(Collectors.toList());
	}

	public static <T> List<T> filter(Iterable<? extends T> items, Predicate<? super T> predicate) {
		return Streams.stream(items).filter(predicate).collect(Collectors.toList());
	}

	public static <T> Optional<T> find(Iterable<? extends T> items, Predicate<? super T> predicate) {
		return Streams.stream(items).filter(predicate).<T>map(t -> t).findFirst();
	}

	/** Items by key; keys must be unique. */
	public static <K, T> Map<K, T> index(Iterable<T> items, Function<? super T, K> keyFn) {
		return Maps.uniqueIndex(items, keyFn::apply);
	}

	/** Items grouped by key, each group in input order. */
	public static <K, T> Multimap<K, T> multimap(Iterable<T> items, Function<? super T, K> keyFn) {
		return Multimaps.index(items, keyFn::apply);
	}

	/**
	 * Present only when every element is present, e.g. [of(1), of(2)] gives of([1, 2]) and
	 * [of(1), empty()] gives empty().
	 */
	public static <T> Optional<List<T>> sequence(Collection<Optional<T>> opts) {
		if (opts.stream().allMatch(Optional::isPresent)) {
			return Optional.of(opts.stream().map(Optional::get).collect(Collectors.toList()));
		}
		return Optional.empty();
	}

	/** Maps each item together with its zero-based index. */
	public static <T, R> List<R> zipWithIndex(List<T> items, BiFunction<? super T, Integer, ? extends R> fn) {
		List<R> result = Lists.newArrayListWithCapacity(items.size());
		for (int i = 0; i < items.size(); i++) {
			result.add(fn.apply(items.get(i), i));
		}
		return result;
	}

	/** Passes each item with its zero-based index, in iteration order. */
	public static <T> void zipCollectionWithIndex(Collection<T> items, BiConsumer<? super T, Integer> fn) {
		int i = 0;
		for (T item : items) {
			fn.accept(item, i++);
		}
	}
}
