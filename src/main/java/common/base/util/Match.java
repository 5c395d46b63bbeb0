/*
 * Wraps an Optional for chained handling. some and none run side effects and return the same
 * Match, as in match(opt).some(v -> ...).none(() -> ...), while map and filter return new Match
 * objects.
 */
package common.base.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Сопоставитель полученного значения
 */
public final class Match<T> {

    private final Optional<T> value;

    public Match(Optional<T> value) {
        this.value = value;
    }

    public static <T> Match<T> match(Optional<T> value) {
        return new Match<>(value);
    }

    public Match<T> some(Consumer<T> fn) {
        value.ifPresent(fn);
        return this;
    }

    public Match<T> none(Runnable r) {
        if (!value.isPresent())
            r.run();
        return this;
    }

    public <S> Match<S> map(Function<T, S> fn) {
        return new Match<>(value.map(fn));
    }

    public Match<T> filter(Predicate<T> fun) {
        // An empty value skips the predicate entirely.
        return new Match<>(value.isPresent() && fun.test(value.get()) ? value : Optional.empty());
    }

}
