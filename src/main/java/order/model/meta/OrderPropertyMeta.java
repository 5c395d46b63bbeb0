/*
 * Describes the OrderProperty entity, a configurable property of an order or service, for the
 * generic ObjectMeta machinery. Field gives each column a type, a size and, for Enum columns, the
 * allowed constants. An entity is keyed by Name, Scope and PackageServiceType together, and Type
 * is mandatory. builder reads each column from an ObjectBuilder and passes a fallback constant for
 * every enum.
 */
package order.model.meta;

import common.base.model.FieldMeta;
import common.base.model.FieldType;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectMeta;
import common.base.util.CollectionUtils;

import java.util.List;

import order.model.OrderProperty;
import order.model.OrderPropertyPosition;
import order.model.OrderPropertyScope;
import order.model.OrderPropertyState;
import order.model.OrderPropertyType;
import order.model.ServiceType;

@SuppressWarnings({"squid:S1888", "squid:S00115"})
public enum OrderPropertyMeta implements ObjectMeta.Entity<OrderProperty> {
    ORDER_PROPERTY,
    ;

    public enum Field implements FieldMeta {
        Name,
        State,
        Type,
        Scope,
        PackageServiceType,
        Values,
        DefaultValue,
        Width,
        Height,
        Embedded,
        Priority,
        FlexWidth,
        Position
        ;

        @Override
        public FieldType type() {
            // Five columns are Enum: State, Type, Scope, PackageServiceType and Position. Each
            // needs a case in getEnumValues below, or reading it throws.
            switch (this) {
                case Name:               return FieldType.String;
                case State:              return FieldType.Enum;
                case Type:               return FieldType.Enum;
                case Scope:              return FieldType.Enum;
                case PackageServiceType: return FieldType.Enum;
                case Values:             return FieldType.String;
                case DefaultValue:       return FieldType.String;
                case Width:              return FieldType.Short;
                case Height:             return FieldType.Byte;
                case Embedded:           return FieldType.Boolean;
                case Priority:           return FieldType.Short;
                case FlexWidth:          return FieldType.Boolean;
                case Position:           return FieldType.Enum;
                default:                 return throwNotImplemented();
            }
        }

        @Override
        public int size() {
            // Values gets 4000 so it can hold a long list; every other column, whatever its type,
            // reports 255.
            switch (this) {
                case Values: return 4000;
                default:     return 255;
            }
        }

        @Override
        public Enum<?>[] getEnumValues() {
            // The arrays returned here are the same ones the builder passes to getEnumValue, so
            // metadata and reading agree on the allowed constants.
            switch (this) {
                case State:              return OrderPropertyState.values();
                case Type:               return OrderPropertyType.values();
                case Scope:              return OrderPropertyScope.values();
                // PackageServiceType uses ServiceType, so the service kinds listed there are the
                // allowed values.
                case PackageServiceType: return ServiceType.values();
                case Position:           return OrderPropertyPosition.values();
                default:                 return throwNotImplemented();
            }
        }
    }

    @Override public FieldMeta[] fields()             { return Field.values(); }
    // The three fields together form the key, so one Name may appear once for each scope and
    // service type pairing.
    @Override public List<FieldMeta> keyFields()      { return CollectionUtils.list(Field.Name, Field.Scope, Field.PackageServiceType); }
    // Type is the only mandatory field; every enum still gets a fallback constant in builder.
    @Override public List<FieldMeta> mandatoryFields(){ return CollectionUtils.list(Field.Type); }

    @Override
    public ObjectBuilder<OrderProperty, OrderPropertyMeta> builder() {
        // Arguments go in the OrderProperty constructor's order. The fallbacks passed are Active
        // for State, TString for Type, Order for Scope, Flight for PackageServiceType and FirstRow
        // for Position. Width and Priority are read as short, Height as byte, and Embedded and
        // FlexWidth as boolean, matching type().
        return ObjectBuilder.of(ORDER_PROPERTY, builder -> new OrderProperty(
            builder.getId(), builder.getGuid(), builder.getString(Field.Name),
            builder.getEnumValue(Field.State, OrderPropertyState.values(), OrderPropertyState.Active),
            builder.getEnumValue(Field.Type, OrderPropertyType.values(), OrderPropertyType.TString),
            builder.getEnumValue(Field.Scope, OrderPropertyScope.values(), OrderPropertyScope.Order),
            builder.getEnumValue(Field.PackageServiceType, ServiceType.values(), ServiceType.Flight),
            builder.getString(Field.Values), builder.getString(Field.DefaultValue),
            builder.getShort(Field.Width), builder.getByte(Field.Height), builder.getBoolean(Field.Embedded), builder.getShort(Field.Priority),
            builder.getBoolean(Field.FlexWidth), builder.getEnumValue(Field.Position, OrderPropertyPosition.values(), OrderPropertyPosition.FirstRow)
        ));
    }
}
