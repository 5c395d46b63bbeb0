/*
 * Maps schema field types to changelog value types, each of which is stored in its own table named
 * by getTableName. convert returns null for any schema type not in the map, so callers receive
 * null for unmapped types.
 */
package changelog;

import com.google.common.collect.ImmutableMap;

import common.db.schema.FieldSubtype;
import common.db.schema.FieldType;

public enum ChangelogFieldType {
  INT, LONG, STRING, TEXT, REFERENCE, DATETIME, BOOLEAN, CURRENCY;
  
  private static final ImmutableMap<FieldType, ChangelogFieldType> typeMap;
  
  static {
    // LOCAL_DATE is logged as INT and TIME as STRING, so their values go to the int and string
    // tables.
    typeMap = new ImmutableMap
      .Builder<FieldType, ChangelogFieldType>()
      .put(FieldType.ID, INT)
      .put(FieldType.INTEGER, INT)
      .put(FieldType.STRING, STRING)
      .put(FieldType.TEXT, TEXT)
      .put(FieldType.REFERENCE, REFERENCE)
      .put(FieldType.BOOLEAN, BOOLEAN)
      .put(FieldType.DATE, DATETIME)
      .put(FieldType.LOCAL_DATE, INT)
      .put(FieldType.DATETIME, DATETIME)
      .put(FieldType.TIME, STRING)
      .put(FieldType.CURRENCY, CURRENCY)
      .build();
  }  
  
   
  public static ChangelogFieldType convert(FieldType type, FieldSubtype subType) {
    // An INTEGER field with the BIGINT subtype is the only case mapped to LONG; other INTEGER
    // subtypes map to INT.
    if (type == FieldType.INTEGER && subType == FieldSubtype.BIGINT) return LONG;

    return typeMap.get(type);
  }  
  
  /**
   * For example, REFERENCE gives "changelog_reference".
   */
  public String getTableName() {
    return "changelog_" + this.name().toLowerCase();
  }
  

}
