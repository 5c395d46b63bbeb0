/*
 * Keeps a process-wide cache of active order properties in an enum singleton. The cache loads
 * lazily on the first list call and reloads on every system event it receives. A reload clears and
 * refills a copy-on-write list, so readers can iterate it while a reload runs. Static helpers
 * split long values into 255-character parts, build an identifier from a property's name, and turn
 * stored text into a value typed by the property's type.
 */
package order;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import common.app.App;
import common.base.StreamUtils;
import common.base.model.FieldMeta;
import common.base.util.Log;
import common.base.util.StringUtils;
import common.date.OptDate;
import common.db.Conn;
import common.db.Criteria;
import common.db.ObjectDao;
import common.db.OrderBy;

import core.utils.SystemEventListener;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import order.model.OrderProperty;
import order.model.OrderPropertyPosition;
import order.model.OrderPropertyScope;
import order.model.OrderPropertyState;
import order.model.OrderPropertyType;
import order.model.meta.OrderPropertyMeta;

/**
 * SELF is the only instance and owns the shared cache.
 */
public enum OrderProperties implements SystemEventListener {
    SELF;

    public static final int MAX_PART_LENGTH = 255;
    public static final String CHECKBOX_CHECKED_VALUE = "+";

    /**
     * Set after the first lazy load; event-driven reloads leave it true.
     */
    private volatile boolean loaded;
    private List<OrderProperty> list = new CopyOnWriteArrayList<>();

    /**
     * Sorts by scope, package service type, position and priority, with id breaking ties so the
     * order is stable.
     */
    public static OrderBy orderBy() {
        return OrderBy.builder(OrderPropertyMeta.ORDER_PROPERTY)
                .add(OrderPropertyMeta.Field.Scope)
                .add(OrderPropertyMeta.Field.PackageServiceType)
                .add(OrderPropertyMeta.Field.Position)
                .add(OrderPropertyMeta.Field.Priority)
                .add(FieldMeta.id())
                .build();
    }

    // Splits the value into parts of at most MAX_PART_LENGTH characters
    public static List<String> splitPropertyValue(String json) {
        // Text of exactly 255 characters stays one part. Text of 600 characters splits at 0, 255
        // and 510 into parts of 255, 255 and 90.
        if (json.length() <= MAX_PART_LENGTH) {
            return Collections.singletonList(json);
        } else {
            List<String> parts = Lists.newArrayList();
            for (int start = 0; start < json.length(); start += MAX_PART_LENGTH) {
                int end = start + MAX_PART_LENGTH;
                if (end > json.length()) {
                    end = json.length();
                }

                parts.add(json.substring(start, end));
            }

            return parts;
        }
    }

    /**
     * True when the type is a combobox, editable combobox or checkbox, when the width is flexible,
     * or when the position is the second or third row.
     */
    public static boolean hasPaidFeatures(OrderProperty p) {
        return p.type == OrderPropertyType.TCombobox
                || p.type == OrderPropertyType.TEditableCombobox
                || p.type == OrderPropertyType.TCheckbox
                || p.flexWidth
                || p.position == OrderPropertyPosition.SecondRow
                || p.position == OrderPropertyPosition.ThirdRow;
    }

    /**
     * Returns the live cached list itself, not a copy.
     */
    public Collection<OrderProperty> list() {
        loadIfNeeded();
        return list;
    }

    public Collection<OrderProperty> list(OrderPropertyScope scope) {
        loadIfNeeded();
        return StreamUtils.filter(list, p -> p.scope == scope);
    }

    private void loadIfNeeded() {
        if (!loaded) {
            load();
            loaded = true;
        }
    }

    /**
     * The list is cleared only after the query succeeds, so on an SQLException the error is logged
     * and the previous contents stay.
     */
    public void load(Conn conn) {
        try {
            List<OrderProperty> properties = load(OrderPropertyState.Active, conn);
            list.clear();
            list.addAll(properties);
        } catch (SQLException e) {
            Log.write(e);
        }
    }

    /**
     * Loads every property in the given state, in the orderBy() order.
     */
    public static List<OrderProperty> load(OrderPropertyState state, Conn conn) throws SQLException {
        Criteria.Int statusCrit = Criteria.eq(OrderPropertyMeta.Field.State, state, App.dbMeta(OrderPropertyMeta.ORDER_PROPERTY));
        return ObjectDao.<OrderPropertyMeta, OrderProperty>of(OrderPropertyMeta.ORDER_PROPERTY, App.conf()).loadAll(statusCrit, orderBy(), conn);
    }

    @Override
    public void systemEventReceived(String event) {
        // Any event reloads, whatever its text.
        load();
    }

    /**
     * Opens its own connection and closes it when the load finishes.
     */
    private void load() {
        try (Conn conn = Conn.create()) {
            load(conn);
        }
    }

    /**
     * Reads the cache directly without triggering a lazy load, so it returns empty until something
     * has loaded the list.
     */
    public static Optional<OrderProperty> get(int id) {
        for (OrderProperty p : SELF.list) {
            if (p.getId() == id) {
                return Optional.of(p);
            }
        }
        return Optional.empty();
    }

    /**
     * The capitalized name has whitespace and '/' removed, e.g. "Hotel Name/Room" becomes
     * "HotelNameRoom".
     */
    public static String identifier(OrderProperty p) {
        CharMatcher cm = CharMatcher.whitespace().or(CharMatcher.is('/'));
        return Joiner.on("").join(Splitter.on(cm)
                .omitEmptyStrings()
                .split(StringUtils.capitalizeFully(p.name)));
    }

    public static Object value(OrderProperty p, String text) {
        // Null or empty text gives null for every type.
        if (text == null || text.isEmpty()) {
            return null;
        }

        switch (p.type) {
            case TString:
                return text;
            case TCheckbox:
                // Only "+" counts as checked; any other non-empty text gives false.
                return CHECKBOX_CHECKED_VALUE.equals(text);
            case TCombobox:
                return text;
            case TEditableCombobox:
                return text;
            case TDate:
                return OptDate.parseReversed(text);
            case TInt:
                // Ints.tryParse returns null for non-numeric or out-of-range text.
                return Ints.tryParse(text);

        }

        // Types without a case above also yield null.
        return null;
    }
}
