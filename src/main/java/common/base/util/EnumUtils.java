/*
 * Builds dictionary keys and resolves display labels for enum constants, either from a Dict or
 * through MyResources. It also searches enum or HasId arrays by name, id or identity. Each search
 * scans linearly and stops at the first match, so with duplicate names or ids the earliest element
 * wins.
 */
package common.base.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import common.base.HasId;
import common.base.dict.Dict;

import java.util.Optional;

public class EnumUtils {

    /**
     * @param en with properties in forms en:
     *           EnClass.enValue=...
     */
    public static String getLabel(Enum<?> en) {
        return getLabel(en, en.getClass());
    }

    /**
     * @param en with properties in forms en:
     *           EnClass.enValue=...
     *           OuterClass.EnClass.enValue=...
     */
    public static String getLabel(Enum<?> en, Dict dict) {
        // simpleDictKey -> enclosingDictKey
        String s = dict.get(simpleDictKey(en));
        // A null or empty result under the simple key falls back to the key prefixed with the
        // enclosing class name.
        return Strings.isNullOrEmpty(s) ? dict.get(enclosingDictKey(en)) : s;
    }

    public static String simpleDictKey(Enum<?> en) {
        return en.getDeclaringClass().getSimpleName()
                + "." + ucName(en);
    }

    public static String ucName(Enum<?> en) {
        return StringUtils.uncapitalize(en.name());
    }

    public static String enclosingDictKey(Enum<?> en) {
        String name = en.getDeclaringClass().getSimpleName();
        // Only the immediately enclosing class is prepended, and for a top-level enum this key
        // equals simpleDictKey. For example, a constant of enum Color nested in Palette gets
        // "Palette.Color." plus ucName here, against "Color." plus ucName from simpleDictKey.
        if (en.getDeclaringClass().getEnclosingClass() != null) {
            name = en.getDeclaringClass().getEnclosingClass().getSimpleName() + "." + name;
        }
        return name + "." + ucName(en);
    }

    public static String getLabel(Enum<?> en, Class<?> cls) {
        return MyResources.getText(en.getDeclaringClass().getSimpleName()
                + "." + ucName(en), cls);
    }

    /**
     * Поиск элемента по известному id
     *
     * @param id  id элемента
     * @param mus массив элементов
     * @return элемент по id
     */
    public static <E extends HasId> E getById(int id, E[] mus, E defaultMunit) {
        // A null default fails fast with NullPointerException even when a match exists; when
        // nothing matches, the default is returned.
        Preconditions.checkNotNull(defaultMunit);
        E index = defaultMunit;
        for (E mu : mus) {
            if (mu.getId() == id) {
                index = mu;
                break;
            }
        }
        return index;
    }

    public static <E extends Enum> Optional<E> findByName(String value, E[] values) {
        Optional<E> result = Optional.empty();
        for (E el : values) {
            // The comparison with name() is exact and case-sensitive, and a null value never
            // matches, giving an empty result.
            if (el.name().equals(value)) {
                result = Optional.of(el);
                break;
            }
        }
        return result;
    }

    public static <E extends HasId> Optional<E> findById(int id, E[] values) {
        E result = null;
        for (E el : values) {
            if (el.getId() == id) {
                result = el;
                break;
            }
        }
        return Optional.ofNullable(result);
    }

    public static <E extends Enum> boolean contains(E value, E... list) {
        for (E el : list) {
            // Identity comparison is enough for enum constants; an empty list gives false.
            if (el == value) return true;
        }
        return false;
    }
}
