/*
 * Records changes to the changelog. It loads the changelog data schema, decides whether logging is
 * active, builds record lists from documents or SQL updates, and saves them. Readiness is lazy:
 * notReady calls startup while logging is enabled but not ready, and startup succeeds only when
 * the changelog database answers and has a changelog table. Saving either adds the records to a
 * session or wraps them in a ChangelogPackage stamped with time, host, ip, user and role. That
 * package is submitted to a single-thread executor, so packages are written in submission order,
 * off the caller's thread.
 */
package changelog;

import bl.Configuration;

import common.base.date.DateUtils;
import common.db.Conn;
import common.db.Databases;
import common.db.schema.DataSchema;
import common.db.schema.DataSchemaLoader;
import common.db.schema.ObjectSchema;
import common.swing.Resources;
import common.util.NetworkUtils;

import config.Schema;

import core.AppCore;
import core.KernelApplication;
import core.forms.Form;
import core.model.User;

import document.model.Document;

import forms.FormContext;
import forms.FormManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.swing.JMenuItem;

import org.jdesktop.application.Application;

import util.Log;
import util.sql.SqlUpdate;

public class ChangelogManager {
  
  /**
   * Filled by the constructor from the bundled XML, and passed to ChangelogIndex when it is built.
   */
  private final DataSchema dataSchema = new DataSchema();
  private ExecutorService service;
  /**
   * Set only after both the executor and the index exist; save uses service and index without
   * checking them.
   */
  private boolean ready;
  
  private ChangelogIndex index;
  
  
  /**
   * Reads the schema XML from the classpath into the given schema and returns that same instance.
   */
  public static DataSchema loadChangelogDataSchema(DataSchema schema) {
    InputStream is = Schema.class.getResourceAsStream("/changelog/config/changelog_data_schema.xml");
    DataSchemaLoader loader = new DataSchemaLoader(schema);
    loader.load(is, Optional.empty());
    return schema;
  }

  /**
   * Load changelog schema. 
   */
  public ChangelogManager() {
    loadChangelogDataSchema(dataSchema);
  }
  
  public void startup() {
    if (disabled()) return;
    
    Conn conn = Conn.create(Databases.Changelog);
    // Stays true if the connection cannot be created, fails its check, lacks the changelog table
    // or throws; in any of these cases ready stays false.
    boolean notReady = true;
    if (conn != null) {
      try {
        notReady = (!conn.checkConnection());
        if (!notReady) notReady = (!conn.existsTable("changelog")); 
      } catch (SQLException ex) {
        Log.write(ex);
      } finally {
        Conn.close(conn);
      }
    }
    
    if (notReady) return;
    
    // Stops any earlier executor and clears ready before a new executor is created.
    shutdown();
    try {
      service = Executors.newSingleThreadExecutor();
      // If loading the index throws, ready stays false, so the next notReady call tries startup
      // again.
      index = new ChangelogIndex(dataSchema);
      ready = true;
    } catch (SQLException ex) {
      Log.write(ex);
    }
  }
  
  public void shutdown() {
    ready = false;
    if (service != null) {
      // shutdownNow interrupts a running save, and queued packages are not run.
      service.shutdownNow();
      service = null;
    }
  }
  
  public boolean disabled() {
    Configuration conf = Configuration.self();
    return !conf.changelogEnabled();
  }

  public void saveChanges(Document document, ChangelogSession session) {
    DocumentChangelogCreator creator;
    // Documents whose schema is missing, a service or big are not logged.
    if (notReady() || notChangelogged(document.getName())) return;
    
    creator = new DocumentChangelogCreator(document);
    save(creator.getRecords(), session);
  }

  public ChangelogRecordList createUpdateRecords(SqlUpdate update) throws SQLException {
    if (notReady() || notChangelogged(update.getSource())) return ChangelogRecordList.EMPTY;
    
    SqlUpdateChangelogCreator creator = new SqlUpdateChangelogCreator(update);
    return creator.createUpdateRecords().getRecords();
  }

  public ChangelogRecordList createInsertRecords(SqlUpdate update) throws SQLException {
    if (notReady() || notChangelogged(update.getSource())) return ChangelogRecordList.EMPTY;
    
    SqlUpdateChangelogCreator creator = new SqlUpdateChangelogCreator(update);
    return creator.createInsertRecords().getRecords();
  }

  public ChangelogRecordList createBatchInsertRecords(SqlUpdate update, int index) throws SQLException {
    if (notReady() || notChangelogged(update.getSource())) return ChangelogRecordList.EMPTY;
    
    SqlUpdateChangelogCreator creator = new SqlUpdateChangelogCreator(update);
    return creator.createBatchInsertRecords(index).getRecords();
  }

  /**
   * Unlike the other create methods, delete records skip the notChangelogged check, so they are
   * built for any source.
   */
  public ChangelogRecordList createDeleteRecords(SqlUpdate update) throws SQLException {
    if (notReady()) return ChangelogRecordList.EMPTY;
    
    SqlUpdateChangelogCreator creator = new SqlUpdateChangelogCreator(update);
    return creator.createDeleteRecords().getRecords();
  }

  /**
   * While logging is enabled but not ready, each call retries startup, which opens a new
   * connection every time until it succeeds.
   */
  public boolean notReady() {
    boolean disabled = disabled();
    if (!disabled && !ready) startup();
    return (disabled || !ready);
  }
    
  private boolean notChangelogged(String source) {
    ObjectSchema schema = DataSchema.get(source);
    return (schema == null || schema.isService() || schema.isBig());
  }

  public void save(ChangelogRecordList records, ChangelogSession session) {
    if (records.isEmpty()) return;
    // With a session, the records are collected there instead of being saved now.
    if (session != null) {
      session.add(records);
    } else {
      save(records);
    }
  }
  
  /**
   * Uses service and index directly, so it depends on readiness having been checked. Time, host,
   * user and role are captured at submission, and errors from the background save are only logged.
   */
  public void save(ChangelogRecordList records) {
    User user = AppCore.currentUser();
    ChangelogPackage cPackage = new ChangelogPackage(DateUtils.now(), NetworkUtils.HOSTNAME, NetworkUtils.IP, user.getId(), user.mainRole.id, records, index);
    service.submit(() -> {
      try {
        cPackage.save();
      } catch (Exception ex) {
        Log.write(ex);
      }
    });
  }

  public DataSchema getDataSchema() {
    return dataSchema;
  }
  
  public static void attachToForm(Form form, String object, int id, Optional<Function<String, String>> fieldLabelProvider) {
    JMenuItem itemChangelog = new JMenuItem(Resources.getText("item.changelog", ChangelogManager.class));
    itemChangelog.addMouseListener(new MouseAdapter() {
      
      @Override
      public void mousePressed(MouseEvent e) {
        // The manager is looked up from the running application on each click, not captured when
        // the item is created.
        KernelApplication app = (KernelApplication) Application.getInstance(); 
        app.getChangelogManager().showObjectChangelog(object, id, fieldLabelProvider);
      }
    });
    form.getContextMenu().add(itemChangelog);
  }
  
  private void showObjectChangelog(String object, int id, Optional<Function<String, String>> fieldLabelProvider) {
    FormContext context = new FormContext();
    context.setParam("object", object);
    context.setParam("id", id);
    // The label provider is passed to the form only when one is present.
    fieldLabelProvider.ifPresent(flp -> context.setParam("field-label-provider", flp));

    FormManager.self().openForm("object_changelog", context);
  }
  
}
