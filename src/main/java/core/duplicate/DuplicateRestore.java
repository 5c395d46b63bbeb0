/*
 * Moves archived documents from the archive database back into the main one and then repairs
 * everything that pointed at them. restore() runs the steps in a fixed order inside one
 * main-database transaction. restoreBackup saves each archived document and its sub-documents, and
 * records the old-to-new ids per object name in restoreMap. restoreReferences and restoreChangelog
 * read that map to rewrite reference fields and changelog entries, so they must run after it.
 * removeBackupInfo then deletes the matching backup_replacement_info rows, and restoreMap keeps
 * its contents for the life of the instance.
 */
package core.duplicate;

import com.google.common.collect.Maps;

import common.db.Conn;
import common.db.Databases;
import common.db.SqlSelect;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;
import common.swing.Resources;

import core.KernelApplication;
import core.forms.AbstractForm;

import document.model.Document;
import document.model.DocumentList;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jdesktop.application.Application;

import util.Log;
import util.Messenger;
import util.sql.SqlUpdate;

/**
 * Восстановление из резервной копии
 */
public class DuplicateRestore extends Duplicate {

  /**
   * Main-database connection; restored documents, reference updates and backup_replacement_info
   * deletions all go through it and its single transaction.
   */
  private final Conn conn;
  private final AbstractForm parent;
  private final ObjectSchema restoredObject;
  /**
   * Archive ids of the root documents to restore; removeBackupInfo also uses them to find their
   * sub-documents in the archive tables.
   */
  private final Collection<Integer> restoredIDs;

  // Для восстановления: 
  // "от" - архивный ID (из backup_document архивной таблицы backup_replacement_info), "к" - текущий ID
  private final Map<String, Map<Integer, Integer>> restoreMap = new HashMap<String, Map<Integer, Integer>>();

  /**
   * 
   * @param restoredObject - какие объекты восстанавливать
   * @param restoredIDs - какие объекты восстанавливать (id)
   * @param conn - текущее соединение с основной БД
   * @param parent - для сообщения об ошибке
   */
  public DuplicateRestore(String restoredObject, Collection<Integer> restoredIDs, Conn conn, AbstractForm parent) {
    this.restoredObject = DataSchema.get(restoredObject);
    this.restoredIDs = restoredIDs;
    this.conn = conn;
    this.parent = parent;
  }
  
  /**
   * Any SQLException rolls back the main transaction, is logged and is shown to the user but not
   * rethrown, so the caller returns normally in both cases.
   */
  public void restore() {
    Conn archiveConn = null;
    try {
      archiveConn = Conn.create(Databases.Archive);
      conn.begin(); // begin основной транзакции
      // Собираем ассоциации старых/новых id
      restoreBackup(archiveConn);
      // Восстанавливаем ссылки
      restoreReferences();
      // Обновляем журнал изменений 
      restoreChangelog();
      // Удаляем резервную информацию
      removeBackupInfo(archiveConn);
      // Commit основной транзакции
      conn.commit();
    }
    catch (SQLException e) {
      conn.rollback();
      Log.write(e);
      Messenger.error(Resources.getText("error.removing", DuplicateRestore.class), e.getMessage(), parent);
    }
    finally {
      // Runs after success and failure alike, returning the main connection to its auto-commit
      // mode and releasing the archive connection.
      conn.restoreAutoCommit();
      Conn.close(archiveConn);
    }
  }

  /**
   * Восстановление данных из backup (с возможными изменениями id)
   * @param archiveConn
   * @throws SQLException
   */
  private void restoreBackup(Conn archiveConn) throws SQLException {
    DocumentList backupDocuments = new DocumentList(restoredObject);
    // Loads only the requested archived root documents; the sub-document lists iterated below come
    // back with them.
    backupDocuments.load(archiveConn, restoredIDs);
    for (Document backupDocument : backupDocuments) {
      // Archive id, captured before the save because saving into the main database may give the
      // document a different id.
      int oldId = backupDocument.getId();
      // запоминаем исходные и текущие id для всех поддокументов
      Map<Document, Integer> subIDs = new HashMap<Document, Integer>();// вспомогательный массив
      for (Iterator<DocumentList> iterator = backupDocument.iterator(); iterator.hasNext();) {
        DocumentList subDocuments = iterator.next();
        for (Document sub : subDocuments) {
          subIDs.put(sub, sub.getId());
        }
      }
      // The document is detached and its changelog disabled before it is saved through the main
      // connection; after the save its id and its sub-documents' ids may differ from the archived
      // ones.
      backupDocument.detach();
      backupDocument.disableChangelog();
      backupDocument.save(conn);
      // Example: archived document 15 saved as 42 gives restoreMap[name] = {15 → 42};
      // sub-documents get pairs under their own object names in the same way.
      int newId = backupDocument.getId();
      // запоминаем исходные и текущие id для всех поддокументов
      for (Iterator<DocumentList> iterator = backupDocument.iterator(); iterator.hasNext();) {
        DocumentList subDocuments = iterator.next();
        for (Document sub : subDocuments) {
          // The lookup uses the same Document instance recorded before the save, which pairs the
          // pre-save id with the post-save one.
          int oldSubId = subIDs.get(sub);
          int newSubId = sub.getId();
          addToRestoreMap(sub.getName(), oldSubId, newSubId);
        }
      }
      // запоминаем исходный и текущий id для данного объекта
      addToRestoreMap(restoredObject.getName(), oldId, newId);
    }
  }

  /**
   * Adds one old→new pair under the object name and creates the inner map on first use; a repeated
   * old id overwrites the earlier pair.
   */
  private void addToRestoreMap(String object, int oldId, int newId) {
    Map<Integer, Integer> stringSubMap = restoreMap.get(object);
    if (stringSubMap == null) {
      stringSubMap = new HashMap<Integer, Integer>();
      restoreMap.put(object, stringSubMap);
    }
    stringSubMap.put(oldId, newId);
  }

  /**
   * Visits every object type in the schema and each of its reference fields, including the link to
   * a parent. For each referenced type found in restoreMap, it re-points the rows recorded in
   * backup_replacement_info from the archived id to the restored one. Updates for one object type
   * share a single batched SqlUpdate.
   */
  private void restoreReferences() throws SQLException {
    for (ObjectSchema nextObject : DataSchema.self()) {
      boolean updated = false;
      SqlUpdate updater = new SqlUpdate(nextObject.getName(), conn);
      for (FieldSchema refField : nextObject.getRefFieldsIncludingToParent()) {
        // проверяем multi-ref
        for (int i = 0; i < refField.getRefCount(); i++) {
          String refObject = refField.getRefObjectName(i);
          // Only types restored in this run are handled, so fields pointing at other types cause
          // no query.
          if (restoreMap.containsKey(refObject)) {
            // Получаем ассоциацию старых/текущих id
            Map<Integer, Integer> subMap = restoreMap.get(refObject);
            Map<Integer, Integer> documentToBackupMap = getDocumentToBackupMap(refObject, nextObject.getName(), refField
                .getName(), subMap.keySet());
            for (Map.Entry<Integer, Integer> entry : documentToBackupMap.entrySet()) {
              int documentId = entry.getKey();
              int backupDocumentId = entry.getValue();
              // Возвращаем объект на место архивного
              updater.set(refField.getName(), subMap.get(backupDocumentId).intValue());
              updater.condition("id", documentId);
              // For a multi-ref field with a selector column, the selector must also equal i, so
              // only rows whose reference is of this target type change.
              if (refField.getRefCount() > 1 && refField.getSelector() != null) {
                updater.condition(refField.getSelector(), i);
              }
              updater.addBatch();
              updated = true;
            }
          }
        }
      }
      // A type with no matching rows sends no statement.
      if (updated) {
        updater.update();
      }
    }
  }

  /**
   * Returns current document id → archived id it referred to. The rows come from the main
   * database's backup_replacement_info, narrowed to the referenced type, the referring object and
   * field, and the archived ids just restored.
   */
  private Map<Integer, Integer> getDocumentToBackupMap(String backupObject, String referencedObject, String referencedField,
      Set<Integer> backupDocumentIDs)
      throws SQLException {
    SqlSelect sql = new SqlSelect("backup_replacement_info", conn);
    sql.select("document");
    sql.select("backup_document");
    sql.condition("backup_object", backupObject);
    sql.condition("object", referencedObject);
    sql.condition("field", referencedField);
    sql.condition("backup_document", backupDocumentIDs);
    return sql.getIntToInt();
  }

  /**
   * Sub-document ids are read from the archive tables, where the referring field links them to the
   * restored root ids, so that their backup_replacement_info rows can be deleted too. Only
   * backup_replacement_info rows are deleted, and through the main transaction.
   */
  private void removeBackupInfo(Conn archiveConn) throws SQLException {
    // сохраняем набор поддокументов (нужно для последующего удаления)
    Map<String, Collection<Integer>> subObjectIds = Maps.newHashMap();
    for (ObjectSchema subObject : restoredObject.getSubObjects()) {
      SqlSelect sql = new SqlSelect(subObject.getName(), archiveConn);
      sql.select("id");
      sql.condition(subObject.getFieldReferring(restoredObject.getName()), restoredIDs);
      Collection<Integer> ids = sql.getIntList("id");
      // An empty result is left out of the map, so the lookup below yields null, which
      // deleteBackupReplacementInfo treats as nothing to delete.
      if (ids.size() > 0) {
        subObjectIds.put(subObject.getName(), ids);
      }
    }
    // удаляем из backup_replacement_info основную запись
    deleteBackupReplacementInfo(restoredObject.getName(), restoredIDs);
    // удаляем из backup_replacement_info поддокументы данной записи
    for (ObjectSchema subObject : restoredObject.getSubObjects()) {
      deleteBackupReplacementInfo(subObject.getName(), subObjectIds.get(subObject.getName()));
    }
  }

  /**
   * Deletes through the main connection, so the deletion commits or rolls back with the rest of
   * the restore; the guard skips null or empty id sets without a query.
   */
  private void deleteBackupReplacementInfo(String restoredObject, Collection<Integer> restoredObjectIds) throws SQLException {
    if (restoredObjectIds == null || restoredObjectIds.size() == 0) {
      return;
    }
    SqlUpdate sql2 = new SqlUpdate("backup_replacement_info", conn);
    sql2.disableChangelog();
    sql2.condition("backup_object", restoredObject);
    sql2.condition("backup_document", restoredObjectIds);
    sql2.delete();
  }
  
  /**
   * Обновление id для изменений в журнале
   */
  private void restoreChangelog() throws SQLException {
    Conn changelogConn = null;
    try {
      changelogConn = Conn.create(Databases.Changelog);
      changelogConn.begin();
      DataSchema changelogSchema = ((KernelApplication) Application.getInstance()).getChangelogManager().getDataSchema();
      updateChangelogObjects(changelogConn, changelogSchema);
      changelogConn.commit();
    }
    catch (SQLException e) {
      if (changelogConn != null) {
        changelogConn.rollback();
      }
      Log.write(e);
      throw e;
    }
    finally {
      Conn.close(changelogConn);
    }
  }

  private void updateChangelogObjects(Conn changelogConn, DataSchema changelogSchema) throws SQLException {
    // With nothing restored there is nothing to renumber, so the query on the objects table is
    // skipped as well.
    if (restoreMap.size() == 0) {
      return;
    }
    Map<String, Integer> objectNameFromChangelogMap = getObjectNameToId(changelogConn, changelogSchema);
    for (Map.Entry<String, Map<Integer, Integer>> entry : restoreMap.entrySet()) {
      String objectName = entry.getKey();
      Map<Integer, Integer> map = entry.getValue();
      updateObjectIdInChangelogObjects(objectNameFromChangelogMap.get(objectName), map, changelogConn);
    }
  }

  /**
   * Reads every row of the changelog's objects table and keeps the id only for names present in
   * restoreMap.
   */
  private Map<String, Integer> getObjectNameToId(Conn changelogConn, DataSchema changelogSchema) throws SQLException {
    Map<String, Integer> objectNameToId = Maps.newHashMap();
    SqlSelect selectObjects = new SqlSelect("objects", changelogConn, changelogSchema);
    selectObjects.select("id");
    selectObjects.select("name");
    while (selectObjects.next()) {
      String name = selectObjects.getString("name");
      if (restoreMap.containsKey(name)) {
        objectNameToId.put(name, selectObjects.getInt("id"));
      }
    }
    return objectNameToId;
  }

  /**
   * 
   * @param objectId - объект, для которого корректировать
   * @param map - "от" (архивные id), "к" (текущие id)
   * @param changelogConn
   * @throws SQLException
   */
  private void updateObjectIdInChangelogObjects(int objectId, Map<Integer, Integer> map, Conn changelogConn)
      throws SQLException {
    if (map == null || map.size() == 0) {
      return;
    }
    // Builds one batched statement per object type. Example: object 3 with pair 15 → 42 gives
    // object_id = 42 where object = 3 and object_id = 15.
    SqlUpdate updateChangelogObjects = new SqlUpdate("changelog_objects", changelogConn);
    for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
      int backupId = entry.getKey();
      int newId = entry.getValue();
      updateChangelogObjects.set("object_id", newId);
      updateChangelogObjects.condition("object", objectId);
      updateChangelogObjects.condition("object_id", backupId);
      updateChangelogObjects.addBatch();
    }
    updateChangelogObjects.update();
  }

}
