/*
 * Groups the field records of one changed object, identified by object name and id, together with
 * its change type. Field records are kept by field name in insertion order. add links each field
 * record back to this object record, which the field record's equality and hash need;
 * setFieldRecords does not make that link.
 */
package changelog;

import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ChangelogObjectRecord implements Iterable<ChangelogFieldRecord> {
  public final String object;
  public final int id;
  public final int originId;
  public final ChangelogType type;
  
  /**
   * Starts as the immutable empty map; both adders replace it with a LinkedHashMap before putting,
   * because putting into the empty map would throw.
   */
  private Map<String, ChangelogFieldRecord> fieldRecords = Collections.emptyMap();
  private Map<String, String> key = Collections.emptyMap();
  
  public ChangelogObjectRecord(String object, int id, int originId, ChangelogType type) {
    this.object = object;
    this.id = id;
    this.originId = originId;
    this.type = type;
  }

  /**
   * Equality and hash ignore originId, type and fields, so an ADD and a REMOVE for the same object
   * and id are equal.
   */
  public int hashCode() {
    return object.hashCode() ^ id;
  }

  public boolean equals(Object o) {
    if (!(o instanceof ChangelogObjectRecord)) return false;
    
    ChangelogObjectRecord rec = (ChangelogObjectRecord) o;
    return object.equals(rec.object) && id == rec.id;
  }

  public boolean isAdd() {
    return (type == ChangelogType.ADD);
  }

  public boolean isChange() {
    return (type == ChangelogType.CHANGE);
  }

  public boolean isRemove() {
    return (type == ChangelogType.REMOVE);
  }
  
  public void setFieldRecords(List<ChangelogFieldRecord> records) {
    if (fieldRecords.isEmpty()) fieldRecords = Maps.newLinkedHashMap();
    
    for (ChangelogFieldRecord record : records) {
      // A later record with the same field name replaces the earlier one. Records are not linked
      // back here, so their equals and hashCode need setObjectRecord to have been called
      // elsewhere.
      fieldRecords.put(record.field, record);
    }
  }

  public Iterator<ChangelogFieldRecord> iterator() {
    // Iteration is read-only, and remove on this iterator throws.
    return Iterators.unmodifiableIterator(fieldRecords.values().iterator());
  }
  
  public void print() {
    System.out.println("OBJECT  " + object + "@" + id + "   " + type);
    for (ChangelogFieldRecord r : this) {
      r.print();
    }
  }

  public void add(ChangelogFieldRecord fieldRecord) {
    if (fieldRecords.isEmpty()) fieldRecords = Maps.newLinkedHashMap();
    fieldRecords.put(fieldRecord.field, fieldRecord);
    fieldRecord.setObjectRecord(this);
  }
  
  public void setKey(Map<String, String> key) {
    // The caller's map is kept as the same instance.
    this.key = key;
  }
  
  public Map<String, String> getKey() {
    return key;
  }

  public boolean notEmpty() {
    return !isEmpty();
  }

  public boolean isEmpty() {
    return fieldRecords == null || fieldRecords.isEmpty();
  }
  
}
