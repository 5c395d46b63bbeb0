/*
 * Holds one changed field of a changelog entry: its field name, changelog type and value, plus an
 * offset, label and origin value for references. Equality and hash combine the owning object
 * record's object and id with the field name. setObjectRecord must therefore be called before the
 * record is compared or hashed, or those calls throw NullPointerException.
 * ChangelogObjectRecord.add makes that call.
 */
package changelog;

public final class ChangelogFieldRecord {
  private ChangelogObjectRecord objectRecord;
  
  public final String field;
  public final ChangelogFieldType type;
  public final Object value;
  
  public final int offset;
  public final String label;
  public final int originValue;

  
  public ChangelogFieldRecord(String field, ChangelogFieldType type, Object value) {
    this.field = field;
    this.type = type;
    this.value = value;
    
    this.originValue = 0;
    this.offset = 0;
    this.label = null;
  }
  
  public ChangelogFieldRecord(String field, Object value, int offset, String label, int originValue) {
    this.field = field;
    this.type = ChangelogFieldType.REFERENCE;
    // A null reference value is stored as 0, so reference rows always carry a value.
    this.value = value == null ? 0 : value;
    this.offset = offset;
    this.label = label;
    this.originValue = originValue;
  }

  public void setObjectRecord(ChangelogObjectRecord objectRecord) {
    this.objectRecord = objectRecord;
  }
  
  public ChangelogObjectRecord getObjectRecord() {
    return objectRecord;
  }
  
  public void print() {
    System.out.print("  " + field + ":" + type + "  " + value);
    if (type == ChangelogFieldType.REFERENCE) System.out.print(":" + offset + " -> " + label);
    System.out.println();
  }

  public boolean equals(Object o) {
    if (!(o instanceof ChangelogFieldRecord)) return false;
    
    ChangelogFieldRecord fr = (ChangelogFieldRecord) o;
    // Two records are equal when they have the same object, id and field name, whatever their type
    // or value.
    return objectRecord.object.equals(fr.objectRecord.object) && objectRecord.id == fr.objectRecord.id && (field == null && fr.field == null || field != null && field.equals(fr.field));
  }
  
  public int hashCode() {
    return objectRecord.object.hashCode() ^ objectRecord.id ^ (field == null ? 0 : field.hashCode());
  }
  
  public String stringValue() {
    // A null value gives an empty string rather than "null".
    if (value == null) return "";    
    return String.valueOf(value);
  }
  
}
