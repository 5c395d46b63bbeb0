package common.base.util;

import common.base.HasId;

import java.util.Optional;
import java.util.function.Function;

/**
 * Идентификатор значения {@link Enum}
 */
public class EnumId {

    /** Текстовый идентификатор */
    private final String nameId;

    /** Числовый идентификатор */
    private final int intId;

    /** "Пустое" значение */
    private static final EnumId EMPTY = new EnumId(-1);

    /**
     * The int id is set to -1 here, the same value that marks "no int id" in find.
     */
    public EnumId(String name) {
        this.nameId = name;
        this.intId = -1;
    }

    /**
     * Passing -1 makes the id behave as a name id with an empty name.
     */
    public EnumId(int id) {
        nameId = "";
        intId = id;
    }

    /** Является ли значение пустым */
    public boolean isEmpty() {
        // Compares by identity: only the shared EMPTY instance counts as empty, so new EnumId(-1)
        // does not.
        return this == EMPTY;
    }

    /** Не является ли значение пустым */
    public boolean nonEmpty() {
        return !isEmpty();
    }

    /**
     * "Пустое" значение
     */
    public static EnumId empty() {
        return EMPTY;
    }

    /**
     * Находит значение {@link Enum} по идентификатору
     *
     * @param nameFn обработчик текстового идентификатора
     * @param idFn   обработчик числового идентификатора
     * @param <E>    тип значения {@link Enum}
     * @return найденное значение
     */
    public <E> Optional<E> find(Function<String, Optional<E>> nameFn, Function<Integer, Optional<E>> idFn) {
        if (nonEmpty()) {
            if (this.intId != -1)
                return idFn.apply(intId);
            else
                return nameFn.apply(nameId);
        }
        return Optional.empty();
    }

    /**
     * Находит по текстовому идентификатору
     */
    public <E extends Enum> Optional<E> findByName(E[] values) {
        if (nonEmpty())
            return EnumUtils.findByName(nameId, values);
        else
            return Optional.empty();
    }

    /**
     * Находит значение по идентификатору, если выборка не удалась, возвращает defaultValue
     */
    public <E extends Enum> E get(E[] values, E defaultValue) {
        return find(values).orElse(defaultValue);
    }

    public <E extends Enum> Optional<E> find(E[] values) {
        if (nonEmpty()) {
            // values must not be empty; values[0] decides whether lookup goes by HasId ids or by
            // ordinal.
            Enum first = values[0];
            if (this.intId != -1) {
                if (first instanceof HasId) {
                    E value = null;
                    for (E e: values) {
                        if (((HasId)e).getId() == this.intId) {
                            value = e;
                            break;
                        }
                    }
                    return Optional.ofNullable(value);
                }
                else if (intId < values.length)
                    return Optional.of(values[intId]);
                else
                    return EnumUtils.findByName(nameId, values);
            }
            return findByName(values);
        }
        return Optional.empty();
    }
}
