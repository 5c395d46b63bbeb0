/*
 * Single-constant metadata enum for Country. It declares two string fields, makes Name the key
 * field, and supplies an ObjectBuilder that assembles a Country from the id, the guid and both
 * field values.
 */
package base.model.meta;

import base.model.Country;

import common.base.model.FieldMeta;
import common.base.model.FieldType;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectMeta;
import common.base.util.CollectionUtils;

import java.util.List;

public enum CountryMeta implements ObjectMeta.Entity<Country> {

  COUNTRY;

  public enum Field implements FieldMeta {

    Name, Code;

    @Override
    public FieldType type() {
      switch (this) {
        case Name: return FieldType.String;
        case Code: return FieldType.String;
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
    return CollectionUtils.list(Field.Name);
  }

  @Override
  public ObjectBuilder<Country, CountryMeta> builder() {
    // The arguments follow Country(id, guid, name, code). Both Name and Code are read with
    // getString, matching their String field type.
    return ObjectBuilder.of(COUNTRY, builder -> new Country(
        builder.getId(),
        builder.getGuid(),
        builder.getString(Field.Name),
        builder.getString(Field.Code)
    ));
  }
}
