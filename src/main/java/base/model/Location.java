/*
 * Immutable named location that belongs to a Country, exposed field by field through LocationMeta,
 * with a shared undefined placeholder. For the Country field, getValue returns the Country object
 * itself. Hashing, ordering and toString use only the name, so two locations with the same name in
 * different countries hash alike and compare as 0.
 */
package base.model;

import base.model.meta.LocationMeta;

import common.base.Guid;
import common.base.HasUndefined;
import common.base.model.Entity;

public class Location extends Entity.Plain<LocationMeta, LocationMeta.Field>
    implements HasUndefined<Location>, Comparable<Location> {

  public final String  name;
  public final Country country;

  /**
   * Uses Country's own placeholder, so the undefined location's country is never null.
   */
  private final static Location undefined = new Location(0, Guid.empty(), "", Country.undefined());

  public Location(int id, Guid guid, String name, Country country) {
    super(id, guid);
    this.name = name;
    this.country = country;
  }

  @Override
  public LocationMeta meta() {
    return LocationMeta.LOCATION;
  }

  @Override
  public Object getValue(LocationMeta.Field field) {
    switch (field) {
      case Name:
        return name;
      case Country:
        return country;
      default:
        return throwNotImplemented(field);
    }
  }

  @Override
  public Location getUndefined() {
    return undefined;
  }

  public static Location undefined() {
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
  public int compareTo(Location location) {
    return name.compareTo(location.name);
  }
}
