/*
 * Definition of a custom order property: its name, lifecycle state, value type, scope, layout size
 * and placement. Fields are read generically through getValue, keyed by the metadata's Field enum.
 * A new field therefore needs both a constructor parameter and a case in that switch.
 */
package order.model;

import common.base.Guid;
import common.base.model.Entity;

import order.model.meta.OrderPropertyMeta;

public class OrderProperty extends Entity.Plain<OrderPropertyMeta, OrderPropertyMeta.Field> {

    public final String name;
    public final OrderPropertyState state;
    public final OrderPropertyType type;
    public final OrderPropertyScope scope;
    public final ServiceType packageServiceType;
    public final String values;
    public final String defaultValue;
    public final int width;
    public final int height;
    public final boolean embedded;

    /**
     * Layout settings: a priority, whether the width flexes, and which of the three rows holds the
     * property.
     */
    public final int priority;
    public final boolean flexWidth;
    public final OrderPropertyPosition position;

    public OrderProperty(int id, Guid globalId, String name, OrderPropertyState state, OrderPropertyType type,
            OrderPropertyScope scope, ServiceType packageServiceType, String values, String defaultValue, int width,
            int height, boolean embedded, int priority, boolean flexWidth, OrderPropertyPosition position) {
        super(id, globalId);
        this.name = name;
        this.state = state;
        this.type = type;
        this.scope = scope;
        this.packageServiceType = packageServiceType;
        this.values = values;
        this.defaultValue = defaultValue;
        this.width = width;
        this.height = height;
        this.embedded = embedded;
        this.priority = priority;
        this.flexWidth = flexWidth;
        this.position = position;
    }

    @Override
    public OrderPropertyMeta meta() { return OrderPropertyMeta.ORDER_PROPERTY; }

    @Override
    public Object getValue(OrderPropertyMeta.Field field) {
        switch (field) {
            case Name:               return name;
            case State:              return state;
            case Type:               return type;
            case Scope:              return scope;
            case PackageServiceType: return packageServiceType;
            case Values:             return values;
            case DefaultValue:       return defaultValue;
            case Width:              return width;
            case Height:             return height;
            case Embedded:           return embedded;
            case Priority:           return priority;
            case FlexWidth:          return flexWidth;
            case Position:           return position;
            default:                 return throwNotImplemented(field);
        }
    }

}//-------------------------------------------------------------------------------------------------
