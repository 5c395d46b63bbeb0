/*
 * Runs a database backup on a Swing worker and returns the resulting zip file, or empty when the
 * backup did not finish. In local mode BackupH2 writes straight into a timestamped zip in the
 * configured backup directory. Otherwise the code first proves it can connect to the same instance
 * through localhost. It then runs a SQL Server BACKUP for the main, changelog and archive
 * databases into .bak files under the application data directory, zips them into the backup
 * directory and deletes the .bak files. Progress is reported as "stage" property changes (check,
 * backup, zip), and cancellation is checked before each database and before zipping.
 */
package base.backup;

import com.google.common.collect.ImmutableList;

import common.base.AppParams;
import common.base.util.Log;
import common.base.util.ZipUtils;
import common.swing.util.MySwingWorker;

import core.AppCore;

import db.BackupH2;
import db.DBConfigurations;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class CheckBackupProcess extends MySwingWorker<Optional<File>> {

    /**
     * Holds the server (host or host\instance), database name, credentials and the directory that
     * receives the zip.
     */
    private final BackupConfiguration conf;

    public CheckBackupProcess(BackupConfiguration conf) {
        this.conf = conf;
    }

    @Override
    protected Optional<File> doInBackground() throws Exception {
        // The returned Optional becomes the worker's result; a BackupException propagates out of
        // the worker unchanged.
        return checkBackup();
    }

    /**
     * Бэкап MSSQL поддерживает только запуск с локальной машины:
     * перед бэкапом проверяется подключение к серверу через localhost.
     */
    public Optional<File> checkBackup() throws BackupException {
        if (AppCore.local()) return checkBackupH2();
        else {
            // Runs before any .bak file is written; a failed localhost connection stops the backup
            // with BackupException.NonLocalhost.
            checkIfLocalhost();
            return checkBackupMssql();
        }
    }

    private Optional<File> checkBackupH2() {
        // The H2 path reports only the backup stage because BackupH2 writes the zip itself, so
        // there is no separate zip stage.
        firePropertyChange("stage", "check", "backup");
        File zip = getZipFile(new File(conf.backupDir));
        // A false result yields empty; this method does not delete the zip file in that case.
        boolean backuped = BackupH2.backup(DBConfigurations.getCurrent(), zip);
        return backuped ? Optional.of(zip) : Optional.empty();
    }

    /**
     * @explanation server может задаваться как host или как host\instance
     */
    public Optional<File> checkBackupMssql() throws BackupException {
        firePropertyChange("stage", "check", "backup");
        // The .bak files go to a fixed folder under the data directory, kept apart from the zip
        // directory in conf.backupDir.
        File bakDir = new File(AppParams.dataDir(), "backup");
        File zipDir = new File(conf.backupDir);
        checkDirectoryExists(bakDir);
        checkDirectoryExists(zipDir);
        // For database "shop" this gives shop, shop_changelog and shop_archive, in the same order
        // as backupFiles below.
        List<String> backupDbs = ImmutableList.of("", "_changelog", "_archive")
                .stream()
                .map(e -> conf.database + e)
                .collect(Collectors.toList());
        List<File> backupFiles = backupDbs.stream()
                .map(db -> new File(bakDir, db + ".bak"))
                .collect(Collectors.toList());
        for (String db : backupDbs) {
            // Cancelling between databases returns empty and leaves any .bak files already written
            // in place.
            if (isCancelled()) return Optional.empty();
            backupMssql(db, bakDir);
        }
        // If zipping throws, the BackupException propagates and the .bak files stay on disk.
        Optional<File> zip = zip(zipDir, backupFiles);
        zip.ifPresent(e -> {
            // Only a non-empty archive leads to removing the .bak files; a zero-length archive is
            // deleted instead, and the .bak files are kept.
            if (e.length() > 0) tryToRemove(backupFiles);
            else if (!e.delete()) Log.write("Can't delete " + e.getAbsolutePath(), getClass());
        });
        return zip;
    }

    public void checkDirectoryExists(File dir) throws BackupException {
        if (!dir.exists() && !dir.mkdirs()) {
            IOException e = new IOException("Can't create backup directory " + dir.getAbsolutePath());
            e.fillInStackTrace();
            throw new BackupException(e);
        }
    }

    /**
     * Removal failures are only logged, so a zip that was written is still returned.
     */
    private void tryToRemove(List<File> backupFiles) {
        try {
            removeBakFiles(backupFiles);
        } catch (BackupException e) {
            Logger.getLogger(CheckBackupProcess.class).error("Can't remove bak files", e);
        }
    }

    /**
     * Missing files are skipped; the first existing file that cannot be deleted stops the loop
     * with a BackupException.
     */
    private void removeBakFiles(Collection<File> backupFiles) throws BackupException {
        for (File file : backupFiles) {
            if (file.exists() && !file.delete()) {
                IOException e = new IOException("Can't remove bak file " + file.getAbsolutePath());
                e.fillInStackTrace();
                throw new BackupException(e);
            }
        }
    }

    private Optional<File> zip(File zipDir, List<File> backupFiles) throws BackupException {
        // Checked again here because the last database backup may have been cancelled or skipped.
        if (isCancelled()) return Optional.empty();
        firePropertyChange("stage", "backup", "zip");
        File zip = getZipFile(zipDir);
        try {
            Log.info("Zipping backup...", CheckBackupProcess.class);
            ZipUtils.compress(zip, backupFiles);
            Log.info("Backup zipped to " + zip.getAbsolutePath(), CheckBackupProcess.class);
        } catch (IOException e) {
            throw new BackupException(e);
        }
        return Optional.of(zip);
    }

    private File getZipFile(File zipDir) {
        // The timestamp has second precision, so two backups of one database started within the
        // same second produce the same file name.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyMMdd_HHmmss");
        String timestamp = dateFormat.format(System.currentTimeMillis());
        return new File(zipDir, conf.database + "_" + timestamp + ".zip");
    }

    private void checkIfLocalhost() throws BackupException {
        Log.info("Check backup from localhost", CheckBackupProcess.class);
        // For server "db01\SQLEXPRESS" the suffix is "\SQLEXPRESS", so the check connects to
        // "localhost\SQLEXPRESS" with the same credentials and database.
        String instance = extractInstanceSuffix(conf.server);
        BackupConfiguration localconf = new BackupConfiguration("localhost" + instance, conf.database, conf.user, conf.password, conf.backupDir);
        String connectionString = constructConnectionUrl(conf.database, localconf);
        Connection connection = null;
        Statement statement = null;
        try {
            // Loads the jTDS driver class so that DriverManager can resolve the jdbc:jtds URL.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            connection = DriverManager.getConnection(connectionString);
            statement = connection.createStatement();
            // A trivial query proves that both the connection and the login work; any SQL or
            // driver failure becomes NonLocalhost.
            statement.executeQuery("select 1");
        } catch (SQLException | ClassNotFoundException e) {
            throw new BackupException.NonLocalhost(e);
        } finally {
            // Close errors are only logged, so they never replace the exception thrown above or
            // turn a successful check into a failure.
            try {
                if (statement != null) statement.close();
                if (connection != null) connection.close();
            } catch (SQLException e) {
                Log.write(e);
            }
        }
    }

    private String extractInstanceSuffix(String server) {
        int i = server.indexOf("\\");
        // The suffix keeps the leading backslash so it can be appended directly to "localhost".
        if (i != -1) return server.substring(i);
        else return "";
    }

    private void backupMssql(String database, File bakDir) throws BackupException {
        // Returns silently on cancel; checkBackupMssql and zip check cancellation again and return
        // empty.
        if (isCancelled()) return;
        String conString = constructConnectionUrl(database, conf);
        File backupFile = new File(bakDir, database + ".bak");
        // Deletes any old .bak first, because BACKUP TO DISK appends to an existing file by
        // default, so the zipped file holds only this backup.
        removeBakFiles(Collections.singleton(backupFile));
        Connection connection = null;
        Statement statement = null;
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            connection = DriverManager.getConnection(conString);
            statement = connection.createStatement();
            Log.info("Backing up " + database, CheckBackupProcess.class);
            // The name is bracket-quoted with "]" doubled and the path is a string literal with
            // "'" doubled, so a database "a]b" becomes [a]]b].
            statement.execute("backup database [" + database.replace("]", "]]") + "]"
                    + " to disk='" + backupFile.getAbsolutePath().replace("'", "''") + "'");
            Log.info("Backed up " + database + " to " + backupFile.getAbsolutePath(), CheckBackupProcess.class);
        } catch (SQLException | ClassNotFoundException e) {
            throw new BackupException(e);
        } finally {
            try {
                if (statement != null) statement.close();
                if (connection != null) connection.close();
            } catch (SQLException e) {
                Log.write(e);
            }
        }
    }

    private String constructConnectionUrl(String database, BackupConfiguration conf) {
        String instance = "";
        String host;
        int i = conf.server.indexOf("\\");
        if (i != -1) {
            host = conf.server.substring(0, i);
            instance = conf.server.substring(i + 1);
        } else {
            host = conf.server;
        }
        String url = "jdbc:jtds:sqlserver://" + host + "/";
        String user = ";user=" + conf.user;
        String password = ";password=" + conf.password;
        String instanceSuffix = "".equals(instance) ? "" : ";instance=" + instance;
        return url + database + user + password + instanceSuffix;
    }
}
