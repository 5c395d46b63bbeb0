/*
 * Copies rows of a source table that match given conditions into the same-named table in the
 * archive database. getIds first runs one id query per non-empty parameter list against the source
 * connection and collects the ids. run then selects every non-obsolete field for those ids and
 * inserts all rows as one batch inside an archive transaction, with changelog recording turned
 * off. Rows are only copied here; nothing is removed from the source.
 */
package changelog;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import common.base.util.FileUtils;
import common.db.Conn;
import common.db.Databases;
import common.db.SqlSelect;
import common.db.SqlUtils;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import util.Log;
import util.sql.SqlUpdate;

public class Archiver {
  
  private final String source;
  private final Conn conn;
  
  /**
   * conditions are SQL condition fragments applied to every id query, and each entry of
   * conditionValues is one parameter set for them, so one id query runs per non-empty entry.
   */
  private final List<String> conditions;
  private final List<List<Object>> conditionValues;
  
  public Archiver(String source, Conn conn, List<String> conditions, List<List<Object>> conditionValues) {
    this.source = source;
    this.conn = conn;
    this.conditions = ImmutableList.copyOf(conditions);
    this.conditionValues = ImmutableList.copyOf(conditionValues);
  }

  public void run() throws SQLException {
    List<Integer> ids = getIds();
    
    // With no matching ids the method returns before any archive connection is opened.
    if (ids.isEmpty()) return;

    ObjectSchema schema = DataSchema.get(source);
    Collection<FieldSchema> fields = schema.getFields();
    SqlSelect select = new SqlSelect(source, conn);
    select.select(schema.getFieldNamesNoObsolete());
    select.condition("id", ids);
    
    Conn archive = null;
    try {
                
      archive = Conn.create(Databases.Archive);
      archive.begin();      
      // disableChangelog keeps the archive inserts from producing changelog records of their own.
      SqlUpdate update = new SqlUpdate(source, archive).disableChangelog();
      
      while (select.next()) {
        for (FieldSchema fs : fields) {
          // Obsolete fields are skipped to match the select list from getFieldNamesNoObsolete,
          // which does not fetch those columns.
          if (fs.isObsolete()) continue;
          
          String fieldName = fs.getName();
          // Binary columns are read as a stream and buffered whole into a byte array for the
          // update; an IOException is rethrown as SQLException so the catch below rolls the
          // transaction back.
          if (fs.getType() == FieldType.BINARY) {
            InputStream is = select.getDirectInputStream(fieldName);

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
              ByteStreams.copy(is, os);
              update.set(fieldName, os.toByteArray());
            } catch (IOException ex) {
              throw new SQLException(ex);
            } finally {
              FileUtils.closeQuietly(os);
            }
          } else {
            update.setObject(fieldName, SqlUtils.convertValue(select.getObject(fieldName)));
          }
        }
        // Each source row becomes one batch entry, and the single insert after the loop sends them
        // all.
        update.addBatch();
      }
      
      update.insert();
      archive.commit();
      
    } catch (SQLException ex) {
      archive.rollback();
      Log.write(ex);
      throw ex;
    } finally {
      Conn.close(archive);
    }
  }
    
  /**
   * Ids from all parameter sets are appended in order, so a row matching several sets appears more
   * than once. For example, conditionValues [[5], [], [7]] runs two queries, with parameters 5 and
   * 7.
   */
  private List<Integer> getIds() throws SQLException {
    List<Integer> ids = Lists.newArrayList();
    
    Iterator<List<Object>> valuesIterator = conditionValues.iterator();
    while (valuesIterator.hasNext()) {
      List<Object> values = valuesIterator.next();
      // An empty parameter list is skipped, so no query runs for it.
      if (!values.isEmpty()) {
        SqlSelect select = new SqlSelect(source, conn);
        select.select("id");
        for (String condition : conditions) {
          select.condition(condition);
        }
        select.getConditions().addParams(values);
        ids.addAll(select.getIntList("id"));
      }
    }
    
    return ids;
  }

  
}
