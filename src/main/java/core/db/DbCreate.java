/*
 * Creates a new database set on a server and prepares it for use. createAndInit first runs
 * createDb through a connection to the server's master database, then connects to the new main
 * catalog with the given user, runs initDb and, on success, makes that configuration current.
 * createDb creates the main catalog and its changelog, archive and files catalogs, one login, and
 * a user in each catalog, reporting each step's key to the progress consumer. initDb runs the
 * schema and catalog setup in one transaction, then syncs the companion catalogs outside it. The
 * static helpers add a first administrator user when the users table is empty.
 */
package core.db;

import bl.BL;

import common.base.ThrowableConsumer;
import common.db.Conn;
import common.db.DatabaseConfiguration;
import common.db.Databases;
import common.db.DbParams;
import common.db.SqlSelect;
import common.db.schema.DataSchema;

import db.CreateDbResult;
import db.DBConfigurations;
import db.DatabaseManager;
import db.DatabaseSynchronizer;
import db.Views;

import java.sql.SQLException;
import java.util.function.Consumer;
import java.util.function.Function;

import util.Log;
import util.Util;
import util.sql.SqlUpdate;

public class DbCreate {

   /**
    * A failed createDb result is returned unchanged. Otherwise the method reconnects with the
    * caller's own params, and the connection is closed when the try block ends. The current
    * database configuration changes only after initDb returns normally, so a failed connect or
    * init leaves the previous one in place.
    */
   public CreateDbResult createAndInit (DbParams params, String masterDbName, ThrowableConsumer<Conn, SQLException> beforeSync, Consumer<String> progressConsumer, String collation) {
      CreateDbResult result = createDb (params, masterDbName, progressConsumer, collation);
      if (result.isSuccess()) {
         progressConsumer.accept ("dbInitConnect");
         DatabaseConfiguration currentDbConfig = new DatabaseConfiguration (params);
         try (Conn conn = Conn.create (currentDbConfig)) {
            try {
               conn.test();
            } catch (SQLException e) {
               // A failed connection test reports "error.dbConnect", which keeps it apart from an
               // initialization failure reported as "error.dbInit".
               result = CreateDbResult.failure (e, "error.dbConnect");
               return result;
            }
            try {
               initDb (conn, beforeSync, progressConsumer);
               DBConfigurations.setCurrentDb (currentDbConfig);
               result = CreateDbResult.success();
            } catch (SQLException e) {
               return CreateDbResult.failure (e, "error.dbInit");
            }
         }
      }
      return result;
   }

   public CreateDbResult createDb (DbParams params, String masterDbName, Consumer<String> progressConsumer, String collation) {
      // Reports a step key and returns it, so status always holds the last step started. A
      // SQLException is reported with that key: if createLogin throws, the failure carries
      // "creatingLogin".
      Function<String, String> progressFunction = status -> {
         progressConsumer.accept (status);
         return status;
      };
      String status = progressFunction.apply ("masterConnect");
      // Connects to the named master database of the server, because params.catalog does not exist
      // yet.
      DatabaseConfiguration masterDbConfig = DatabaseConfiguration.getMasterConfiguration (params.type, params.host, masterDbName);
      try {
         // An invalid master configuration fails with "masterConnect" before any connection is
         // attempted.
         if (masterDbConfig.isInvalid()) {
            return CreateDbResult.failure (status);
         }
         try (Conn conn = Conn.create (masterDbConfig)) {
            conn.test();

            String catalog = params.catalog;
            String user = params.user;
            String password = params.password;

            // The three companion catalog names are derived from the main catalog name, so they
            // follow it.
            final String changelogCatalog = Databases.Changelog.getName (catalog);
            final String archiveCatalog = Databases.Archive.getName (catalog);
            final String fileCatalog = Databases.Files.getName (catalog);

            status = progressFunction.apply ("creatingDatabase");
            conn.createDatabase (catalog, collation);
            status = progressFunction.apply ("creatingChangelogDatabase");
            conn.createDatabase (changelogCatalog, collation);
            status = progressFunction.apply ("creatingArchiveDatabase");
            conn.createDatabase (archiveCatalog, collation);
            status = progressFunction.apply ("creatingFilesDatabase");
            conn.createDatabase (fileCatalog, collation);
            status = progressFunction.apply ("creatingLogin");
            // The login is created once, while the user is then created in all four catalogs so
            // one account can reach each of them.
            conn.createLogin (catalog, user, password);
            status = progressFunction.apply ("creatingDatabaseUser");
            conn.createUser (catalog, user);
            status = progressFunction.apply ("creatingChangelogDatabaseUser");
            conn.createUser (changelogCatalog, user);
            status = progressFunction.apply ("creatingArchiveDatabaseUser");
            conn.createUser (archiveCatalog, user);
            status = progressFunction.apply ("creatingFilesDatabaseUser");
            conn.createUser (fileCatalog, user);

            conn.flushPrivileges();
            status = "";
            return CreateDbResult.success();

         }
      } catch (SQLException e) {
         Log.write (e);
         return CreateDbResult.failure (e, status);
      }
   }

   /**
    * Expects a connection to the new main catalog. Everything up to commit runs in one
    * transaction: any SQLException rolls it back, is logged and is rethrown, and autocommit is
    * restored in every case.
    */
   public void initDb (Conn conn, ThrowableConsumer<Conn, SQLException> beforeSync, Consumer<String> progressConsumer) throws SQLException {
      try {
         conn.begin();
         progressConsumer.accept ("dbSync");
         new DatabaseSynchronizer (DataSchema.self(), conn).synchronize();
         DatabaseManager.indexObjects (DataSchema.self(), conn);
         progressConsumer.accept ("dbInitCatalogs");
         DatabaseManager.initialize (conn);
         Views.SELF.updateViews (conn);
         DatabaseManager.markLastSync (conn);
         // The caller's hook runs inside the transaction after the last-sync mark, so its writes
         // commit or roll back together with the rest.
         beforeSync.accept (conn);
         BL.self().setUser (1, conn);
         conn.commit();
      } catch (SQLException e) {
         conn.rollback();
         Log.write (e);
         throw e;
      } finally {
         conn.restoreAutoCommit();
      }
      // These syncs run after commit and after autocommit is restored, so a failure here does not
      // undo the committed initialization. syncFiles is given the connection's configuration, not
      // the connection.
      DatabaseManager.syncChangelog (conn);
      DatabaseManager.syncArchive (conn);
      DatabaseManager.syncFiles (conn.conf());
   }

   /**
    * Acts only when the users table is empty, so repeated calls add no second user. The role link
    * is written only when the role lookup returns a positive id, and office is set to 1 only if
    * the users schema has that field.
    */
   public static void addUserAdministrator (Conn conn) throws SQLException {
      if (new SqlSelect ("users", conn).isEmpty()) {
         int defaultRole = getAdminRoleId (conn);
         SqlUpdate sql = new SqlUpdate ("users", conn);
         // Changelog recording is turned off for both inserts, the user row and the user_roles
         // row.
         sql.disableChangelog();
         sql.set ("guid", Util.genGUID());
         sql.set ("name", "Администратор");
         if (defaultRole > 0) {
            sql.set ("default_role", defaultRole);
         }
         if (DataSchema.get ("users").containsField ("office")) {
            sql.set ("office", 1);
         }
         sql.insert();
         // The new user's id is read back so the user_roles row can point at it.
         int userId = conn.getLastInsertedID ("users");
         if (defaultRole > 0) {
            SqlUpdate userRolesSql = new SqlUpdate ("user_roles", conn);
            userRolesSql.disableChangelog();
            userRolesSql.set ("role", defaultRole);
            userRolesSql.set ("user", userId);
            userRolesSql.insert();
         }
      }
   }

   /**
    * Looks up the role with the same name literal used for the user; the caller treats any value
    * of zero or less as no role found.
    */
   public static int getAdminRoleId (Conn conn) throws SQLException {
      SqlSelect sql = new SqlSelect ("roles", conn);
      sql.select ("id");
      sql.condition ("name", "Администратор");
      return sql.getInt ("id");
   }

}
