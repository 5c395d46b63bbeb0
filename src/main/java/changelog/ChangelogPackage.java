/*
 * Writes one package of changes to the changelog database. It inserts a header row into changelog,
 * then one row per object record into changelog_objects, then a batch of field rows into the table
 * of each changelog value type. The constructor supplies the header values, the record list, and
 * the index that turns host, ip, object and field names into ids. Field rows need the ids of their
 * object rows, so save inserts the objects first and records their ids in objectRecordMap. Objects
 * whose schema is big are skipped at both levels.
 */
package changelog;

import com.google.common.collect.Maps;

import common.base.HasId;
import common.db.Conn;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import util.sql.SqlUpdate;

public class ChangelogPackage implements Iterable<ChangelogObjectRecord> {
  public final Date datetime;
  public final int user;
  public final int role;
  public final String host;
  public final String ip;

  public ChangelogRecordList records;
  
  private ChangelogIndex index;
  /**
   * Taken from the record list once, at construction, and written into the header row.
   */
  private int database;
  
  public ChangelogPackage(Date datetime, String host, String ip, int user, int role, ChangelogRecordList records, ChangelogIndex index) {
    this.datetime = datetime;
    this.user = user;
    this.host = host;
    this.ip = ip;
    this.role = role;
    this.records = records;
    this.index = index;
    this.database = records.getDatabase();
  }
  
  public void print() {
    if (records.isEmpty()) return;
    
    System.out.println();
    System.out.println("CHANGELOG " + datetime);
    System.out.println(user + ":" + role + ":" + host + ":" + ip);
    
    for (ChangelogObjectRecord record : records) {
      record.print();
    }
    System.out.println();
  }

  public void save() throws SQLException {
    int changelogId;
    int changelogObjectId;

    // One connection serves the whole save, because the host and ip inserts and every
    // getLastInsertedID call rely on it.
    Conn conn = Conn.createForChangelog();
    try {
      Map<ChangelogObjectRecord, Integer> objectRecordMap = Maps.newHashMap();
      SqlUpdate update = new SqlUpdate("changelog", conn);
      update.disableChangelog();
      update.set("datetime", datetime);
      update.set("user", user);
      update.set("role", role);
      // host and ip may insert new rows through this connection before the header row itself is
      // inserted.
      update.set("host", index.host(host, conn));
      update.set("ip", index.ip(ip, conn));
      update.set("database", database);
      update.insert();
      // This header id is written into every object row of the package.
      changelogId = conn.getLastInsertedID("changelog");
      
      SqlUpdate uOb = new SqlUpdate("changelog_objects", conn);
      uOb.disableChangelog();
      for (ChangelogObjectRecord record : records) {
        ObjectSchema objectSchema = DataSchema.get(record.object);
        // Big objects get no object row, and their field rows are skipped below for the same
        // reason.
        if (objectSchema.isBig()) continue;
        
        uOb.set("changelog", changelogId);
        uOb.set("object", index.object(record.object));
        uOb.set("object_id", record.id);
        uOb.set("type", record.type);
        uOb.insert();
        
        changelogObjectId = conn.getLastInsertedID("changelog_objects");
        // The map is keyed by object record, whose equality uses object and id only, so two
        // records for the same object share one entry and the later id wins.
        objectRecordMap.put(record, changelogObjectId);
      }
            
      for (ChangelogFieldType type : records.getTypes()) {
        SqlUpdate uFd = new SqlUpdate(type.getTableName(), conn);
        uFd.disableChangelog();
        // Field records are grouped by value type, one table per type, and each group is sent as
        // one batch insert.
        for (ChangelogFieldRecord fd : records.getRecords(type)) {
          ObjectSchema objectSchema = DataSchema.get(fd.getObjectRecord().object);
          FieldSchema fieldSchema = objectSchema.getField(fd.field);
          // This check must match the one for object rows, or objectRecordMap.get would find no id
          // for the field.
          if (objectSchema.isBig()) continue;
          
          uFd.set("changelog_object", objectRecordMap.get(fd.getObjectRecord()).intValue());
          uFd.set("field", index.field(fd.field));
          if (fd.value instanceof String) {
            String stringValue = (String) fd.value;
            // Strings longer than 255 characters are cut; for example, a 300-character text is
            // stored as its first 255 characters.
            if (stringValue.length() > 255) stringValue = stringValue.substring(0, 255);
            uFd.set("value", stringValue);
          } else if (fd.value instanceof Integer) {
            uFd.set("value", ((Integer) fd.value).intValue());
          } else if (fd.value instanceof Byte) {
            uFd.set("value", ((Byte) fd.value).byteValue());
          } else if (fd.value instanceof Long) {
            uFd.set("value", ((Long) fd.value).longValue());
          } else if (fd.value instanceof Date) {
            uFd.set("value", (Date) fd.value);
          } else if (fd.value instanceof ZonedDateTime) {
            uFd.set("value", (ZonedDateTime) fd.value);
          } else if (fd.value instanceof LocalDate) {
            uFd.set("value", (LocalDate) fd.value);
          } else if (fd.value instanceof HasId) {
            uFd.set("value", (HasId) fd.value);
          } else if (fd.value instanceof BigDecimal) {
            uFd.set("value", (BigDecimal) fd.value);
          } else if (fd.value instanceof Boolean) {
            uFd.set("value", ((Boolean) fd.value).booleanValue());
          } else if (fd.value == null) {
            // A null value is stored as SQL NULL only when the field schema accepts null;
            // otherwise the schema's null value is stored.
            if (fieldSchema.acceptsNull()) {
              uFd.setNull("value");
            } else {
              uFd.setObject("value", fieldSchema.getNullValue());
            }
          } else {
            // For any other value type no value column is set; the row is still batched with its
            // other columns.
            System.out.println("Unknown data type of value '" + fd.value + "'");
          }
          // Only reference rows carry an offset, and a label when one is present.
          if (type == ChangelogFieldType.REFERENCE) {
            uFd.set("offset", fd.offset);
            if (fd.label != null) uFd.set("label", fd.label);
          }
          uFd.addBatch();
        }
        uFd.insert();
      }
    } finally {
      Conn.close(conn);
    }
    
  }

  public Iterator<ChangelogObjectRecord> iterator() {
    return records.iterator();
  }

  public boolean notEmpty() {
    return !records.isEmpty();
  }
  
  
}
