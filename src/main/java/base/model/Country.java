/*
 * Immutable country entity with a name and a code that also serves as its own undefined
 * placeholder. getValue exposes both fields through CountryMeta.Field. Ordering, hashing and
 * toString all use the name alone, so the code never affects them.
 */
package base.model;

import base.model.meta.CountryMeta;

import common.base.Guid;
import common.base.HasUndefined;
import common.base.model.Entity;

public class Country extends Entity.Plain<CountryMeta, CountryMeta.Field>
    implements HasUndefined<Country>, Comparable<Country> {

  public final String name;
  public final String code;

  /**
   * One shared placeholder with id 0, an empty guid and empty strings. getUndefined and
   * undefined() both return this same instance.
   */
  private final static Country undefined = new Country(0, Guid.empty(), "", "");

  public Country(int id, Guid guid, String name, String code) {
    super(id, guid);
    this.name = name;
    this.code = code;
  }

  @Override
  public CountryMeta meta() {
    return CountryMeta.COUNTRY;
  }

  @Override
  public Object getValue(CountryMeta.Field field) {
    switch (field) {
      case Name:
        return name;
      case Code:
        return code;
      default:
        return throwNotImplemented(field);
    }
  }

  @Override
  public Country getUndefined() {
    return undefined;
  }

  public static Country undefined() {
    return undefined;
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public int compareTo(Country country) {
    return name.compareTo(country.name);
  }
}
