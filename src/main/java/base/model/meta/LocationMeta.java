/*
 * Metadata for Location: a string Name and a Country field typed as a reference to
 * CountryMeta.COUNTRY. Name and Country together make up the key fields. The builder reads the
 * referenced object and casts it to Country.
 */
package base.model.meta;

import base.model.Country;
import base.model.Location;

import common.base.model.FieldMeta;
import common.base.model.FieldType;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectMeta;
import common.base.util.CollectionUtils;

import java.util.List;

public enum LocationMeta implements ObjectMeta.Entity<Location> {

  LOCATION;

  public enum Field implements FieldMeta {

    Name, Country;

    @Override
    public FieldType type() {
      switch (this) {
        case Name: return FieldType.String;
        case Country: return FieldType.Ref;
        default: return throwNotImplemented();
      }
    }

    /**
     * Only Country is a reference field. Calling refObject on Name hands off to
     * throwNotImplemented.
     */
    @Override
    public ObjectMeta<?> refObject() {
      switch (this) {
        case Country: return CountryMeta.COUNTRY;
        default: return throwNotImplemented();
      }
    }
  }

  @Override
  public FieldMeta[] fields() {
    return Field.values();
  }

  @Override
  public List<FieldMeta> keyFields() {
    return CollectionUtils.list(Field.Name, Field.Country);
  }

  @Override
  public ObjectBuilder<Location, LocationMeta> builder() {
    // The cast agrees with refObject, which names CountryMeta as the referenced metadata;
    // CountryMeta's builder produces Country instances.
    return ObjectBuilder.of(LOCATION, builder -> new Location(
        builder.getId(),
        builder.getGuid(),
        builder.getString(Field.Name),
        (Country)builder.getRefObject(Field.Country)
    ));
  }
}
