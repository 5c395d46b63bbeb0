/*
 * Wraps a value that may be null, with a single shared empty instance. of maps null and empty
 * Optionals to that instance, which lets defined() compare by identity; the accessors read the
 * field directly, so value() on the empty instance returns null.
 */
package common.base.util;

import java.util.Optional;
import java.util.function.Consumer;

public class Option<T> {
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    private final static Option UNDEF = new Option(null);

    public static <T> Option<T> undef() {
        return UNDEF;
    }

    public static <T> Option<T> of(T t) {
        // A nested Optional is unwrapped recursively, e.g. of(Optional.of("a")) holds "a" itself,
        // and of(Optional.empty()) gives the empty instance.
        return t == null ? undef() : t instanceof Optional ? of(((Optional<T>)t).orElse(null)) : new Option<T>(t);
    }

    public static <T> Option<T> opt(T t) {
        return of(t);
    }

    public boolean defined() {
        // An identity test is enough because the constructor is private and of never wraps null in
        // a new instance.
        return this != UNDEF;
    }

    public boolean undefined() {
        return !defined();
    }

    public static Option<Boolean> falseAsUndef(boolean b) {
        return b ? of(true) : undef();
    }

    public T getOrElse(T t1) {
        return defined() ? value() : t1;
    }

    public T value() {
        return value;
    }

    public T get() {
        return value;
    }

    public T getOrNull() {
        return value;
    }

    public Option<T> ifPresent(Consumer<? super T> consumer) {
        if(value != null) {
            consumer.accept(value);
        }
        return this;
    }

    public Option<T> ifAbsent(Runnable runnable) {
        if(value == null) {
            runnable.run();
        }
        return this;
    }

    public boolean isPresent() {
        return value != null;
    }

    public Optional<T> toOptional() {
        if(isPresent()) {
            return Optional.of(value);
        } else {
            return Optional.empty();
        }
    }
}
