/*
 * Holds, in final fields, the description of a user-defined order property: name, scope, value
 * type, default value, layout size, priority and an optional package service type. Instances sort
 * by scope ordinal, then priority, then id. value turns a stored string into a typed value chosen
 * by type. The nested State enum gives ids for active and archived properties.
 */
package order.property;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ComparisonChain;
import com.google.common.primitives.Ints;

import common.base.HasId;
import common.base.util.Option;
import common.base.util.StringUtils;
import common.date.Date;

import order.model.OrderPropertyScope;
import order.model.OrderPropertyType;
import order.service.OrderServiceType;

public class OldOrderProperty implements Comparable<OldOrderProperty>, HasId {

    public final int id;
    public final String name;
    public final OrderPropertyScope scope;
    public final OrderPropertyType type;
    public final String defaultValue;
    public final boolean embedded;
    public final int width;
    public final int height;
    public final int priority;
    public final Option<OrderServiceType> packageServiceType;

    public enum State implements HasId {

        Active(0),
        Archived(1);

        public final int id;

        private State(int id) {
            this.id = id;
        }

        @Override
        public int getId() {
            return id;
        }
    }

    public OldOrderProperty(int id, String name, OrderPropertyScope scope,
            Option<OrderServiceType> packageServiceType, OrderPropertyType type,
            String defaultValue, boolean embedded, int width, int height, int priority) {
        this.id = id;
        this.name = name;
        this.scope = scope;
        this.packageServiceType = packageServiceType;
        this.type = type;
        // Default values are cut to their first 255 characters; a null default throws
        // NullPointerException here.
        this.defaultValue = defaultValue.length() > 255 ? defaultValue.substring(0, 255) : defaultValue;
        this.embedded = embedded;
        this.width = width;
        this.height = height;
        this.priority = priority;
    }

    @Override
    public int compareTo(OldOrderProperty other) {
        // The id breaks ties, so two properties compare equal only when scope, priority and id all
        // match. With the same scope and priorities 1 and 2, the priority 1 property sorts first.
        return ComparisonChain.start().compare(scope.ordinal(), other.scope.ordinal())
                .compare(priority, other.priority).compare(id, other.id).result();
    }

    @Override
    public int getId() {
        return id;
    }

    public String nameAsIdentifier() {
        // Capitalizes the name with StringUtils.capitalizeFully, splits the result on whitespace
        // while dropping empty pieces, and joins the pieces with nothing between them, so runs of
        // spaces leave no gaps.
        return Joiner.on("").join(Splitter.on(CharMatcher.WHITESPACE).omitEmptyStrings()
                .split(StringUtils.capitalizeFully(name)));
    }

    /**
     * Преобразует строку в пользовательский тип.
     *
     * @param value
     *            строковый значение свойства
     * @return java значение свойства с определённым типом, null - если строка пустая или не может быть преобразована
     *         к данному типу.
     */
    public Object value(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        // TString returns the input unchanged.
        if (type == OrderPropertyType.TString) {
            return value;
        } else if (type == OrderPropertyType.TDate) {
            // Dates must be yyyy-MM-dd; an unparsable date falls through to the final null.
            Option<Date> dateHolder = Date.parse(value, "yyyy-MM-dd");
            if (dateHolder.defined()) {
                return dateHolder.value();
            }
        } else if (type == OrderPropertyType.TInt) {
            // Ints.tryParse returns null for non-numeric or out-of-range text, e.g. "12a" or
            // "3000000000".
            return Ints.tryParse(value);
        }
        // Reached for unparsable dates and for any type not handled above.
        return null;
    }
}
