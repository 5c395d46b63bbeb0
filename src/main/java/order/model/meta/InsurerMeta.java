/*
 * Describes the Insurer entity for the generic ObjectMeta machinery through the single constant
 * INSURER. Its one field, Name, is a String and serves as the key. builder turns the id, guid and
 * Name read from an ObjectBuilder into an Insurer.
 */
package order.model.meta;

import common.base.model.FieldMeta;
import common.base.model.FieldType;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectMeta;
import common.base.util.CollectionUtils;

import java.util.List;

import order.model.Insurer;

@SuppressWarnings("squid:S1888")
public enum InsurerMeta implements ObjectMeta.Entity<Insurer> {
    INSURER,
    ;

    public enum Field implements FieldMeta {
        Name;

        @Override
        public FieldType type() {
            switch (this) {
                case Name: return FieldType.String;
                // Name is the only constant, so this branch is reached only if a new field is
                // added without a type.
                default:   return throwNotImplemented();
            }
        }
    }

    @Override public FieldMeta[] fields()          { return Field.values(); }
    @Override public List<FieldMeta> keyFields()   { return CollectionUtils.list(Field.Name); }

    @Override
    public ObjectBuilder<Insurer, InsurerMeta> builder() {
        // Arguments go in the Insurer constructor's order: id, guid, then the Name string.
        return ObjectBuilder.of(INSURER, builder -> new Insurer(
            builder.getId(), builder.getGuid(), builder.getString(Field.Name)
        ));
    }
}
