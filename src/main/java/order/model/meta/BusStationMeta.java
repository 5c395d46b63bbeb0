/*
 * Describes the BusStation entity through BUS_STATION: Name and Address are Strings, and City is a
 * reference to a location. Name is the key and City is mandatory. refObject tells the framework
 * which entity City points at, and builder assembles a BusStation from the values read.
 */
package order.model.meta;

import base.model.meta.LocationMeta;

import common.base.model.FieldMeta;
import common.base.model.FieldType;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectMeta;
import common.base.util.CollectionUtils;

import java.util.List;

import order.model.BusStation;

@SuppressWarnings("squid:S1888")
public enum BusStationMeta implements ObjectMeta.Entity<BusStation> {
    BUS_STATION,
    ;

    public enum Field implements FieldMeta {
        Name,
        City,
        Address;

        @Override
        public FieldType type() {
            switch (this) {
                case Name:    return FieldType.String;
                // Ref fields need a matching case in refObject, or resolving them ends in
                // throwNotImplemented.
                case City:    return FieldType.Ref;
                case Address: return FieldType.String;
                default:      return throwNotImplemented();
            }
        }

        @Override
        public ObjectMeta<?> refObject() {
            switch (this) {
                // Only City is a reference. Asking Name or Address for a referenced object throws.
                case City: return LocationMeta.LOCATION;
                default:   return throwNotImplemented();
            }
        }
    }

    @Override public FieldMeta[] fields()          { return Field.values(); }
    @Override public List<FieldMeta> keyFields()   { return CollectionUtils.list(Field.Name); }
    /**
     * Only City is listed as mandatory; Name, though it is the key, is not in this list.
     */
    @Override public List<FieldMeta> mandatoryFields() { return CollectionUtils.list(Field.City); }

    @Override
    public ObjectBuilder<BusStation, BusStationMeta> builder() {
        // Argument order must match the BusStation constructor: id, guid, Name, the resolved City
        // object, Address.
        return ObjectBuilder.of(BUS_STATION, builder -> new BusStation(
            builder.getId(), builder.getGuid(), builder.getString(Field.Name), builder.getRefObject(Field.City), builder.getString(Field.Address)
        ));
    }
}
