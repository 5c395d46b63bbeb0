/*
 * Bootstraps the desktop client: main parses command-line flags into static fields, settles the
 * data directory, configures logging and the event-queue exception handler, loads the startup
 * configuration, and then either hands off to an update or launches the Swing application
 * framework. The framework then calls startup, which registers table renderers, installs the main
 * frame, loads modules from the startup configuration and proxy settings, and defers to the
 * subclass through runApp. run chooses between first-run setup, a connection-error form and
 * tryToRun, which opens a connection, loads the license and calls showApp for login or automatic
 * sign-in. showMainForm then loads settings, access control and application state in a background
 * job behind a splash window, and afterwards builds the main form by reflection.
 */
package core;

import access.AccessControl;
import access.AccessControlLoader;

import auth.Auth;

import beans.table2.MyTableExcelExporter;
import beans.window.SplashWindow;
import beans.window.StateIndicator;

import bl.BL;
import bl.Configuration;
import bl.UserSettings;

import catalog.CatalogColumnAttrsRepository;
import catalog.CatalogFilterValuesRepository;
import catalog.dao.CatalogColumnAttrsDao;
import catalog.dao.CatalogFilterValuesDao;

import changelog.ChangelogManager;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Ints;

import common.base.AppParams;
import common.base.Guid;
import common.base.Money;
import common.base.StreamUtils;
import common.base.date.Datetime;
import common.base.dict.DictCore;
import common.base.util.Locales;
import common.base.util.SystemUtils;
import common.base.util.Values;
import common.date.OptDate;
import common.date.OptDateTime;
import common.db.Conn;
import common.db.DatabaseType;
import common.db.DbParams;
import common.db.SqlSelect;
import common.db.schema.ObjectSchemaCreator;
import common.forms.frame.Frame;
import common.forms.frame.MainFrame;
import common.swing.Resources;
import common.swing.component.table.MyTable;
import common.swing.component.table.renderer.DateRenderer;
import common.swing.component.table.renderer.MoneyRenderer;
import common.swing.util.Swing;
import common.swing2.table.editor.CurrencyEditor;
import common.swing2.table.renderer.JavaDateRenderer;
import common.web.ProxyManager;

import config.LocalConfiguration;
import config.Module;
import config.ProgramInfo;

import core.forms.AbstractMainForm;
import core.model.Role;
import core.model.User;
import core.utils.SystemEvents;

import db.DBConfigurations;
import db.DatabaseConnectionErrorForm;
import db.DbUtil;

import files.FilesModule;

import forms.FormContext;
import forms.FormManager;

import foxtrot.Job;
import foxtrot.Worker;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jdesktop.application.SessionStorage;
import org.jdesktop.application.SingleFrameApplication;

import patch.Patcher;

import update.UpdateUtils;

import util.Log;
import util.RuntimeExceptionHandler;
import util.StringEncrypter;
import util.UserPasswordEncrypter;

/**
 * Subclasses supply program info, the update URL, default database parameters, runApp,
 * loadAppState and loadCachedLists; the static accessors below cast the framework's single
 * instance to this type.
 */
public abstract class AbstractApplication extends SingleFrameApplication implements KernelApplication {
    /**
     * main reads this as the class to launch, so it has to be set before main reaches launch.
     */
    protected static Class<? extends AbstractApplication> appClass;
    /**
     * Passed to the update lookup in main and returned by appName().
     */
    protected static String appName;

    /**
     * Base configuration name that main gives to ConfLoader, both as the fallback for getConfName
     * and as the loader's second argument.
     */
    protected static String BASE_CONF;

    protected static Logger log = Logger.getLogger(AbstractApplication.class);

    /**
     * Set only by the -beta argument in main.
     */
    protected static boolean beta;


    /**
     * Set by --disable-order-service-lookup.
     */
    public static boolean disableOrderServiceLookup;


    /**
     * Set by -offline.
     */
    public static boolean offlineMode;
    /**
     * Zero unless --font-size named one of the sizes that parseFontSize recognizes.
     */
    public static int fontSize;
    /**
     * These three factories run from field initializers during construction, so an overriding
     * factory runs before the subclass's own fields and constructor body are initialized.
     */
    protected final ProgramInfo programInfo = createProgramInfo();
    protected final Configuration configuration = createConfiguration();
    protected final UserSettings userSettings = createUserSettings();

    /**
     * Null until loadConfigs copies startupConf into it during startup;
     * filterModulesByConfiguration reads it.
     */
    protected OldConf conf;
    /**
     * Written by loadAccessControl inside the background job of showMainForm and read by
     * getAccessControl, both under accessControlLock; it stays null until the first load.
     */
    protected AccessControl accessControl;
    protected final SystemEvents systemEvents = new SystemEvents();
    protected final ScheduledService scheduledService = new ScheduledService();
    protected final ChangelogManager changelogManager = new ChangelogManager();
    protected final FilesModule fileManager = new FilesModule();
    protected final Object accessControlLock = new Object();

    protected final Auth auth = new Auth();
    /**
     * Loaded once in main before launch, read there for the update check's version, and copied
     * into conf by loadConfigs.
     */
    protected static transient OldConf startupConf;
    /**
     * Static initializers run when the class loads, before main replaces the default locale with
     * the Russian one, so this keeps the platform default.
     */
    public static Locale systemLocale = Locale.getDefault();

    public static void main(String[] args) {
        String configurationName = null;
        boolean dataDirSet = false;
        // -debug, --configuration, --disable-order-service-lookup, -offline and --font-size form a
        // single else-if chain, while -beta and --data-dir are tested separately; every argument
        // is also passed unchanged to launch.
        for (String arg : args) {
            if ("-beta".equals(arg)) beta = true;
            if ("-debug".equals(arg)) {
                Configuration.setDebugMode(true);
            } else if (isOption("--configuration", arg)) {
                // Takes everything after the first '='; isOption has already ensured that this
                // text is not empty.
                configurationName = arg.substring(arg.indexOf("=") + 1);
            } else if ("--disable-order-service-lookup".equals(arg)) {
                disableOrderServiceLookup = true;
            } else if ("-offline".equals(arg)) {
                offlineMode = true;
            } else if (isOption("--font-size", arg)) {
                // An unknown size word yields 0, which leaves fontSize at its default.
                fontSize = parseFontSize(arg);
            }
            if (isOption("--data-dir", arg)) {
                // isOption guarantees a value, so parseFilePath's exception for a missing value is
                // not reached from here.
                AppParams.setDataDir(parseFilePath(arg));
                dataDirSet = true;
            }
        }

        // Without --data-dir the data lives in a folder under the user's home directory on Mac,
        // and in a relative "data" folder elsewhere.
        if (!dataDirSet) {
            AppParams.setDataDir(SystemUtils.isMac() ? System.getProperty("user.home") + "/tourfx" : "data");
        }

        // Runs after the data directory is fixed, because checkDataDir, initLog4J and the
        // configuration loader all resolve paths from AppParams.dataDir().
        checkDataDir();
        initLog4J();
        initJavaLogging();
        // Installed before launch, so every event dispatched by the framework passes through the
        // proxy queue.
        setSwingUncaughtExceptionHandler();
        Locale.setDefault(Locales.RU);
        if (SystemUtils.isMac()) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("apple.awt.application.name", "TourFX");
        }
        // The configuration is loaded before the update check, since lookForUpdate needs the
        // current version from it.
        startupConf = new ConfLoader(ConfLoader.getConfName(configurationName, BASE_CONF), BASE_CONF).load();
        boolean updateStarted = false;
        Optional<File> updateFile = UpdateUtils.lookForUpdate(startupConf.getVersion(), appName);
        if (updateFile.isPresent()) {
            updateStarted = UpdateUtils.startUpdate(updateFile.get());
        }
        // When an update has been started, main returns without launching the application.
        if (!updateStarted) {
            launch(appClass, args);
        }
    }

    /**
     для windows:
     1) config переносится в <dataDir>/config
     2) templates переносится в <dataDir>/templates_backup
     3) удаляются jRegistryKey-1.4.5.dll, run.log.1, run.log.2, changes.txt
     4) run.log переносится в <dataDir>/log/run_log.backup
     */
    static private void checkDataDir() {
        // Returns at once on other systems; on Windows each step runs independently and does
        // nothing when its source is absent.
        if (!SystemUtils.isWindows()) return;
        moveDir(new File("config"), new File(AppParams.dataDir(), "config"));
        moveDir(new File("templates"), new File(AppParams.dataDir(), "templates_backup"));
        remove("jRegistryKey-1.4.5.dll");
        remove("run.log.1");
        remove("run.log.2");
        remove("changes.txt");

        File logFile = new File("run.log");
        if (logFile.exists()) {
            File backupFile = new File(AppParams.dataDir(), "log/run_log.backup");
            try {
                FileUtils.moveFile(logFile, backupFile);
            } catch (IOException e) {
                log.error("Couldn't move run.log" + logFile.getAbsolutePath() + " to " + backupFile.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Resolves the path against the working directory; an absent file is skipped without any
     * message.
     */
    static private void remove(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Copies first, then empties and deletes the source; it is skipped when the target already
     * exists, so an earlier migration is never overwritten, and on IOException the error is logged
     * and the remaining steps are skipped.
     */
    static private void moveDir(File source, File target) {
        if (source.exists() && !target.exists()) {
            try {
                common.base.util.FileUtils.copyDir(source, target);
                common.base.util.FileUtils.cleanDirectory(source);
                source.delete();
            } catch (IOException e) {
                log.error("Couldn't move " + source.getAbsolutePath() + " to " + target.getAbsolutePath(), e);
            }
        }
    }

    private static boolean isOption(String name, String arg) {
        // "--font-size=large" matches, while "--font-size=" and "--font-size" do not, so main
        // ignores an option whose value is empty.
        return arg.startsWith(name + "=") && arg.length() > (name + "=").length();
    }

    /**
     * @return Размер шрифта или 0, если значение неправильное или отсутствует
     */
    private static int parseFontSize(String arg) {
        int indexOf = arg.indexOf("=");
        if (indexOf > 0) {
            // For "--font-size=larger", indexOf is 11, the switch sees "larger" and returns
            // Swing.largerFontSize().
            switch (arg.substring(indexOf + 1)) {
                case "normal":
                    return Swing.defaultFontSize();
                case "large":
                    return Swing.largeFontSize();
                case "larger":
                    return Swing.largerFontSize();
            }
        }
        return 0;
    }

    private static String parseFilePath(String arg) {
        int indexOf = arg.indexOf("=");
        if (indexOf == -1 || indexOf == arg.length() - 1) {
            throw new IllegalArgumentException("Parameter without value in '" + arg + "'");
        }
        // A quoted value loses its first and last characters: --data-dir="C:/a b" yields C:/a b;
        // an unquoted value is returned as written after the first '='.
        if (arg.charAt(indexOf + 1) == '"') {
            return arg.substring(indexOf + 2, arg.length() - 1);
        }
        return arg.substring(indexOf + 1);
    }

    private static void initLog4J() {
        try {
            // The property is set before configure so that variable substitution in the loaded
            // log4j properties can see the log folder; Windows backslashes become forward slashes.
            System.setProperty("log4j_appender_root",
                new File(AppParams.dataDir(), "log").getAbsolutePath().replace("\\", "/"));
            PropertyConfigurator.configure(AbstractApplication.class.getResource("/util/log4j.properties"));
        } catch (Exception e) {
            // Any failure prints the stack trace and ends the process with status 1 before the
            // application launches.
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void initJavaLogging() {
        // Removes only the first handler of the java.util.logging root logger; the default JDK
        // configuration installs a single console handler there.
        java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
        if (rootLogger.getHandlers().length > 0) {
            rootLogger.removeHandler(rootLogger.getHandlers()[0]);
        }
    }

    /**
     * Resolves through the running instance, so it works only after launch has created it.
     */
    public static String baseUpdateUrl() {
        return AbstractApplication.getApplication().getBaseUpdateUrl();
    }

    public static String appName() {
        return appName;
    }

    protected abstract String getBaseUpdateUrl();

    @Override
    protected void startup() {
        if (Configuration.dev()) {
            Swing.applyClipboardWorkaround();
        }
        // Limits the framework's session-storage logger to SEVERE messages.
        java.util.logging.Logger.getLogger(SessionStorage.class.getName()).setLevel(Level.SEVERE);
        // Covers threads other than the event dispatch thread; exceptions thrown during event
        // dispatch are already routed by the queue proxy that main installed.
        Thread.setDefaultUncaughtExceptionHandler(new RuntimeExceptionHandler());
        MyTable.setExporter(MyTableExcelExporter.class);
        // MyTable picks renderers by the class of the cell value, so these types get date or money
        // renderers, and BigDecimal cells get a currency editor.
        MyTable.configure(ImmutableMap.<Class, Class>builder()
                .put(common.date.Date.class, DateRenderer.class)
                .put(LocalDate.class, DateRenderer.class)
                .put(ZonedDateTime.class, DateRenderer.class)
                .put(OptDateTime.class, DateRenderer.class)
                .put(Date.class, JavaDateRenderer.class)
                .put(OptDate.class, DateRenderer.class)
                .put(Datetime.class, JavaDateRenderer.class)
                .put(Money.class, MoneyRenderer.class).build(),
            ImmutableMap.<Class, Class>of(
                BigDecimal.class, CurrencyEditor.class));
        // Installed before runApp, so showMainForm can later pass this frame to FormManager.
        setMainFrame(new MainFrame());
        // Depends on main having loaded startupConf, and it sets conf before the modules are
        // filtered.
        loadConfigs();
        loadProxySettings();
        runApp();
    }

    protected static void setSwingUncaughtExceptionHandler() {
        // Catches every Throwable from dispatchEvent and hands it to RuntimeExceptionHandler, so
        // the dispatch thread continues with the next event.
        class EventQueueProxy extends EventQueue {
            @Override
            protected void dispatchEvent(AWTEvent newEvent) {
                try {
                    super.dispatchEvent(newEvent);
                } catch (Throwable t) {
                    RuntimeExceptionHandler.handle(t);
                }
            }
        }
        // push makes the proxy the active queue, so events posted from then on are dispatched
        // through it.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueueProxy());
    }

    private void loadProxySettings() {
        LocalConfiguration configuration = LocalConfiguration.self;
        configuration.load();
        // Only the exact string "true" turns the proxy on.
        boolean useProxy = "true".equals(configuration.getLoadedString("use-proxy"));
        String address = configuration.getLoadedString("proxy.address");
        Integer port = Ints.tryParse(configuration.getLoadedString("proxy.port"));
        // A port that Ints.tryParse cannot read as an int falls back to 8080.
        if (port == null) {
            port = 8080;
        }
        String user = configuration.getLoadedString("proxy.user");
        String password;
        try {
            // If decryption fails, the error is logged and an empty password is used, so the proxy
            // settings are still applied.
            password = UserPasswordEncrypter.decrypt(configuration.getLoadedString("proxy.password"));
        } catch (StringEncrypter.EncryptionException e) {
            password = "";
            Log.write(e);
        }
        ProxyManager.update(useProxy, address, port, user, password);
    }

    protected abstract void runApp();

    protected abstract ProgramInfo createProgramInfo();

    protected Configuration createConfiguration() {
        return new Configuration();
    }

    protected UserSettings createUserSettings() {
        return new UserSettings();
    }

    @Override
    public FilesModule getFileManager() {
        return fileManager;
    }

    @Override
    public ChangelogManager getChangelogManager() {
        return changelogManager;
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public UserSettings getUserSettings() {
        return userSettings;
    }

    @Override
    public SystemEvents getSystemEvents() {
        return systemEvents;
    }

    /**
     * Returns null until loadAccessControl has run for the current user.
     */
    @Override
    public AccessControl getAccessControl() {
        synchronized (accessControlLock) {
            return accessControl;
        }
    }

    public ProgramInfo getProgramInfo() {
        return programInfo;
    }

    @Override
    public OldConf getConf() {
        return conf;
    }

    @Override
    public ScheduledService getScheduledService() {
        return scheduledService;
    }

    public static Configuration configuration() {
        return AbstractApplication.getApplication().getConfiguration();
    }

    public static UserSettings userSettings() {
        return AbstractApplication.getApplication().getUserSettings();
    }

    public static SystemEvents systemEvents() {
        return AbstractApplication.getApplication().getSystemEvents();
    }

    public static ProgramInfo programInfo() {
        return AbstractApplication.getApplication().getProgramInfo();
    }

    public static AbstractApplication getApplication() {
        return (AbstractApplication) SingleFrameApplication.getInstance();
    }

    /**
     * Builds access control from the roles of the current user in BL, so a user must be set before
     * this runs.
     */
    protected void loadAccessControl() {
        synchronized (accessControlLock) {
            AccessControlLoader loader = new AccessControlLoader(AppCore.currentUser().roles);
            accessControl = loader.load();
        }
    }

    private String getText(String key) {
        return Resources.getText(key, getClass());
    }

    @Override
    public void showApp(Conn conn) {
        // In dev mode with multi-user, the user is set inside invokeLater, so it happens on the
        // event dispatch thread before the main form is shown.
        if (Configuration.dev() && AppCore.multiUser()) {
            // В режиме разработки автоматически входим под пользователем с id=2
            SwingUtilities.invokeLater(() -> {
                try {
                    BL.self().setUser(2, conn);
                    showMainForm(conn);
                } catch (SQLException e) {
                    Log.write(e);
                }
            });
        } else if (AppCore.singleUser()) {
            SwingUtilities.invokeLater(() -> {
                setLocalUser(conn);
                showMainForm(conn);
            });
        } else {
            // Otherwise the login form opens and receives this connection through its FormContext.
            FormManager.self.openForm("login", new FormContext(this, conn));
        }
    }

    protected abstract void loadAppState(Conn conn) throws SQLException;

    protected abstract void loadCachedLists(Conn conn) throws SQLException;

    @Override
    public void showMainForm(final Conn conn) {
        SplashWindow splashWindow = null;
        try {
            // Resolved against the working directory; when the file is missing, no splash appears
            // and loading continues.
            File file = new File("images/splash.png");
            try {
                if (file.exists()) {
                    splashWindow = new SplashWindow(ImageIO.read(file));
                    splashWindow.setLocationRelativeTo(null);
                    splashWindow.setScreenVisible(true);
                }
            } catch (IOException e) {
                Log.write(e);
            }
            if (FormManager.self != null) {
                FormManager.self.setFrame((Frame) getMainFrame());
            }
            // A stub replaces the missing splash, so the job below can report state without null
            // checks.
            final StateIndicator splashWindow2 = splashWindow == null ? new SplashWindow.Stub() : splashWindow;
            // foxtrot's Worker.post runs the job on a worker thread and returns only when it
            // finishes, while the event dispatch thread keeps processing events, so the splash can
            // repaint.
            Worker.post(new Job() {
                @Override
                public Object run() {
                    StateMessageConsumer consumer = splashWindow2::setState;
                    String s = getText("label.loadingProgram");
                    // The loading label is reset after steps that may have replaced it with their
                    // own messages through the consumer.
                    splashWindow2.setState(s);
                    try {
                        DbUtil.checkDatabaseConfiguration(conn, consumer);
                    } catch (SQLException e) {
                        Log.write(e);
                    }
                    // Configuration and user settings load before access control, catalog settings
                    // and app state; each step that can throw SQLException or Exception is logged
                    // and loading continues.
                    updateConfigurations(conn);
                    splashWindow2.setState(s);
                    loadAccessControl();
                    loadCatalogSettings(conn);
                    loadSettings(conn);

                    try {
                        loadAppState(conn);
                    } catch (SQLException e) {
                        Log.write(e);
                    }

                    try {
                        Patcher.self.run(consumer);
                    } catch (Exception e) {
                        Log.write(e);
                    }
                    splashWindow2.setState(s);
                    return Values.VOID;
                }
            });
            // The main form class named in program info is created with its no-argument
            // constructor and must extend AbstractMainForm; build runs before startup.
            Class<?> clazz = Class.forName(getProgramInfo().getMainForm());
            AbstractMainForm mf = (AbstractMainForm) clazz.newInstance();
            mf.build();
            mf.startup();
            // From here on, connection errors are reported through the main form.
            Conn.setConnectionErrorDisplay(mf);
            if (splashWindow != null) {
                splashWindow.setScreenVisible(false);
                // Clearing the reference stops the finally block from hiding the splash a second
                // time.
                splashWindow = null;
            }
            // Default forms open unless the user setting not_open_default_forms is true.
            if (!UserSettings.self().getBoolean("not_open_default_forms")) {
                mf.openDefaultForms();
            }
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            Log.write(e);
        } finally {
            if (splashWindow != null) {
                splashWindow.setScreenVisible(false);
            }
        }
    }

    /**
     * Empty hook for subclasses, called in the background job after the catalog settings are
     * loaded.
     */
    protected void loadSettings(Conn conn) {
    }

    protected void loadCatalogSettings(Conn conn) {
        try {
            // Both lists are loaded before either repository is filled, so an SQLException from
            // either load leaves both repositories unchanged.
            List attrs = CatalogColumnAttrsDao.load(AppCore.currentUserId(), conn);
            List values = CatalogFilterValuesDao.load(AppCore.currentUserId(), conn);
            CatalogColumnAttrsRepository.SELF.addAll(attrs);
            CatalogFilterValuesRepository.SELF.addAll(values);
        } catch (SQLException e) {
            Log.write(e);
        }
    }

    @Override
    public void updateConfigurations(Conn conn) {
        configuration.load(conn);
        userSettings.load(conn);
    }

    public void setLocalUser(Conn conn) {
        // Signs in a fixed local administrator with id 1 who holds the Manager and Administrator
        // roles; showApp uses this in single-user mode.
        User user = new User(1, "Администратор", Guid.empty(),
            Role.Administrator, ImmutableSet.of(Role.Manager, Role.Administrator), 1);
        BL.self().setUser(user);
    }

    protected boolean isFirstTime() {
        // True when neither config/db.conf nor config/db.properties exists under the data
        // directory, or when DBConfigurations.exists() is false.
        return (!new File(AppParams.dataDir(), "config/db.conf").exists() && !new File(AppParams.dataDir(), "config/db.properties").exists()) || !DBConfigurations.exists();
    }

    public void loadModules() {
        // The three passes keep an order: all modules are registered, then every schema is loaded,
        // then resolveCloned runs once over the full set, and only then is each module activated;
        // the dictionaries load last, keyed by module name.
        List<Module> modules = filterModulesByConfiguration(Module.loadModules("/base/config/modules.xml"));
        for (Module module : modules) {
            BL.self().addModule(module);
        }
        for (Module module : modules) {
            module.loadSchema();
        }
        ObjectSchemaCreator.resolveCloned();
        for (Module module : modules) {
            module.activate();
        }
        DictCore.load(StreamUtils.map(modules, m -> m.name));
    }

    private List<Module> filterModulesByConfiguration(Collection<Module> modules) {
        // Reads conf, so it relies on loadConfigs having assigned conf first.
        return StreamUtils.filter(modules, module -> conf.containsModule(module.getName()));
    }

    protected void loadConfigs() {
        conf = startupConf;
        loadModules();
    }

    @Override
    public void run() {
        // No database configuration starts first-run setup; a configuration without a valid entry
        // shows the connection-error form; otherwise tryToRun connects.
        if (DBConfigurations.exists()) {
            if (Conn.isValidDbConfigurationAvailable()) {
                tryToRun();
            } else {
                showDatabaseProblemForm(DatabaseConnectionErrorForm.WRONG_CONFIGURATION_MESSAGE);
            }
        } else {
            runFirstTime();
        }
    }

    protected void runFirstTime() {
        FormManager.self().openForm("first_run", new FormContext(this));
    }

    private void showDatabaseProblemForm(String message) {
        FormContext context = new FormContext(this);
        context.setParam("message", message);
        FormManager.self().openForm("conn_error_form", context);
    }

    protected void showDatabaseConfigurationForm() {
        FormManager.open("db_setup", new FormContext());
    }

    private boolean existsAndFilledOutUsersTable(Conn conn) {
        boolean exists = false;
        try {
            // Any SQLException is logged as a warning and the result is false, which sends
            // tryToRun to the database setup form.
            exists = conn.existsTable("users") && new SqlSelect("users", conn).notEmpty();
        } catch (SQLException e) {
            log.warn(e.getMessage());
        }
        return exists;
    }

    private void tryToRun() {
        String message = null;
        Conn conn = Conn.create();
        // conn.testConnection returns null on success and an error message otherwise.
        if (conn != null) {
            message = conn.testConnection();
        }
        if (conn == null || message != null) {
            // If Conn.create returned null, message is still null when the error form opens.
            showDatabaseProblemForm(message);
            Conn.close(conn);
            return;
        }
        restoreFromChangelog(conn);
        // On success the connection stays open and passes to showApp; on each other path it is
        // closed here.
        if (existsAndFilledOutUsersTable(conn)) {
            loadLicense(conn);
            showApp(conn);
        } else {
            showDatabaseConfigurationForm();
            Conn.close(conn);
        }
    }

    private void loadLicense(Conn conn) {
        AppCore.setLicense(Licensing.load(conn));
    }

    public abstract DbParams getDefaultDbParams(DatabaseType type);

    public Auth getAuth() {
        return auth;
    }

    private void restoreFromChangelog(Conn conn) {
    }

    protected void shutdown() {
    }
}
