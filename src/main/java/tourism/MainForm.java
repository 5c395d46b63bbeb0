/*
 * Builds the application's main window, which shows a role-dependent toolbar, a status bar,
 * menu-bar extras and a task-notification button, and starts the background jobs. On startup it
 * schedules exchange-rate updates, database backups (H2 when local, otherwise MSSQL), file sync,
 * birthday and CRM jobs, and a minute-by-minute database query service, then loads customer
 * states. Access to toolbar objects comes from a role-to-objects multimap, filtered by the objects
 * the configuration contains. The task button, the task counter and a blink timer share state:
 * notifications raise the counter and flash the frame icon until the window gains focus. On close,
 * it checks background tasks and shuts down the PDF converter.
 */
package tourism;

import agent.tasks.TaskListForm;
import agent.tasks.TaskReminder;
import agent.lanbevio.FinancialGuaranteeUpdater;

import base.backup.BackupConfiguration;
import base.backup.BackupException;
import base.backup.BackupProcess;
import base.files.AttachedFileOps;
import base.files.PdfConverter;
import base.model.Country;
import base.model.Location;

import bl.BL;
import bl.BroadcastProcessor;
import bl.Configuration;
import bl.UserSettings;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;

import common.base.AppParams;
import common.base.Guid;
import common.base.date.DateUtils;
import common.base.date.Datetime;
import common.base.util.SystemUtils;
import common.base.util.Values;
import common.date.Date;
import common.date.OptDate;
import common.db.Conn;
import common.db.DatabaseConfiguration;
import common.db.DatabaseType;
import common.swing.Resources;
import common.swing.bgtask.BackgroundTaskManager;
import common.swing.form.ComponentBar;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import config.LocalConfiguration;

import core.AppCore;
import core.ScheduledService;
import core.forms.AbstractMainForm;
import core.forms.ObjectFormContext;
import core.model.TourfxFeature;
import core.model.User;
import core.utils.MinutelyDatabaseQueryService;

import customer.CrmProc;
import customer.CustomerStates;

import db.BackupH2;
import db.DBConfigurations;

import financial.CurrencyForm;
import financial.ExchangeRateInfo;
import financial.FinancialDocumentUtils;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormManager;
import forms.FormMode;
import forms.LookAndFeelFormListener;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.jdesktop.application.Action;

import tourism.bl.BirthdayFinder;
import tourism.dao.UserDao;
import tourism.forms.AboutForm;
import tourism.model.ServiceSupplier;
import tourism.model.ServiceSupplierCompany;
import tourism.top.TopOrderCountries;

import util.AppStarter;
import util.Log;
import util.Messenger;

/**
 * Главное окно.
 **/
public class MainForm extends AbstractMainForm
    implements LookAndFeelFormListener, FormListener {

//Переменные
    private JButton tasks = createToolButton("openTasks");
    /**
     * Running number of pending tasks shown on the tasks button; notifyOfTasks adds to it and
     * resetTaskNotification sets it back to zero.
     */
    private int taskCount;

    // Access
    private static final Map<String, String> objectToAction = new ImmutableMap.Builder<String, String>()
      .put("traveler_order", "openTravelerOrders")
      .put("contractors", "openContractors")
      .put("customers", "openCustomers")
      .put("touroperators", "openTouroperators")
      .put("camp_program_bookings", "openCampProgramBookings")
      .put("crm", "openCrm")
      .build();

    /**
     * Keys are compared with the current user's main role name, so they must match it exactly;
     * buttons are added in the order listed here. "tasks" has no entry in objectToAction and is
     * shown with the shared tasks button instead.
     */
    private static final ImmutableMultimap<String, String> roleToObjects =
        new ImmutableMultimap.Builder<String, String>()
            .putAll("Администратор", "crm", "traveler_order", "camp_program_bookings", "customers", "tasks")
            .putAll("Менеджер", "crm", "traveler_order", "camp_program_bookings", "customers", "touroperators", "tasks")
            .putAll("Главный менеджер", "crm", "traveler_order", "camp_program_bookings", "customers", "tasks")
            .putAll("Директор", "crm", "camp_program_bookings", "customers", "traveler_order")
            .putAll("Бухгалтер", "traveler_order", "contractors")
            .putAll("Кассир", "traveler_order")
            .build();

//Конструктор
    public MainForm() {
        setTitle(AppCore.conf().getTitle());
        // Registers this window as a form listener, so formClosed is called when any form managed
        // by FormManager closes.
        FormManager.self().addFormListener(this);
    }

    private static void handleMenuBarFile(File file) {}

//Открытие форм по умолчанию в зависимости от роли пользователя
    @Override
	public void openDefaultForms() {
        final User user = AppCore.currentUser();
        // Only these three roles get forms opened at login; every other role starts with none.
        switch (user.mainRole) {
            case Manager:
                openForm("traveler_order");
                if (Configuration.dev()) {
                }
                break;
            case ManagerInChief:
                openForm("traveler_order");

                // The condition guards only the crm call, so chief managers always get the order
                // list and also get the client list when CRM is enabled.
                if (AppCore.features(TourfxFeature.CRM))
                //Открыть список Клиентов
                openForm("crm");
                break;
            case Director:
                // Directors get the client list when CRM is enabled and the order list otherwise,
                // never both.
                if (AppCore.features(TourfxFeature.CRM))
                //Открыть список Клиентов
                    openForm("crm");
                else
                openForm("traveler_order");
                break;
            default:
                break;
        }
    }

//Метод открытия справочных форм
    private void openCatalogForm(String index) {
        FormManager.openCatalog(index, new FormContext(this));
    }

//Создание тулбара
    @Override
    protected JComponent createToolbar() {
        // The role name selects the toolbar buttons from roleToObjects; each candidate is also
        // dropped unless the current configuration contains that object.
        String role = AppCore.currentUser().mainRole.name;
        String gap = "10px";
        ComponentBar toolbar = new ComponentBar();
        toolbar.setOpaque(false);
        if (Configuration.dev()) toolbar.addUnrelatedGap();
        if (roleToObjects.containsKey(role)) {
            // Iterates in insertion order, so for a manager the buttons appear as crm, orders,
            // camp bookings, customers, touroperators, tasks.
            for (Iterator it = roleToObjects.get(role).iterator(); it.hasNext();) {
                String objectName = (String) it.next();
                if (AppCore.conf().containsObject(objectName)) {
                    String buttonAction = objectToAction.get(objectName);
                    // The tasks object reuses the single tasks field instead of a new button,
                    // because notifications later change that button's text and color; its count
                    // is refreshed as it is placed.
                    if ("tasks".equals(objectName)) {
                        toolbar.addGap(gap);
                        toolbar.addFixed(tasks);
                        updateTaskCount();
                    } else {
                        toolbar.addGap(gap);
                        toolbar.addFixed(createToolButton(buttonAction));
                    }
                }
            }
        }
        // The status bar holds release notes, info, update controls, then glue, which pushes the
        // role toolbar to the right edge.
        ComponentBar statusbar = new ComponentBar();
        statusbar.addRelatedGap();
        statusbar.addFixed(showReleaseNotesLink);
        statusbar.addRelatedGap();
        statusbar.addFixed(infoPanel);
        statusbar.addUnrelatedGap();
        statusbar.addFixed(updateInfoLabel);
        statusbar.addRelatedGap();
        statusbar.addFixed(installUpdateButton);
        statusbar.addUnrelatedGap();
        statusbar.addGlue();
        statusbar.addFixed(toolbar);
        statusbar.addRelatedGap();
        return statusbar;
    }

    private void openServiceSupplier() {
        FormManager.open("service_suppliers", ObjectFormContext.context(new ServiceSupplier(1, Guid.gen(),
                "Coral Travel Services and Hotels", "CRL", false, new ServiceSupplier.ContactDetails("Москва",
                "Иванова Мария", "7 (000) 000-00-00", "", "info@supplier.example", "supplier.example"),
                ImmutableList.of(new ServiceSupplierCompany(1, Guid.gen(), "ООО \"Корал-тревел\"", "основное юрлицо",
                        "MT0 123789", true, "771231457", "770982342",

                        new ServiceSupplierCompany.ContactDetails(new Location(1, Guid.gen(), "Москва",
                                new Country(1, Guid.gen(), "Россия", "RUS")), "+7 (000) 000-00-00",
                                "Москва, ул. Примерная, 1", "Москва, ул. Примерная, 2"),

                                new ServiceSupplierCompany.SimplifiedTaxation(false,
                                    new ServiceSupplierCompany.SimplifiedTaxation.Notice("", OptDate.empty())),

                        Collections.emptyList()))), null));
    }

//Действия открытия форм
    @Action public void openTravelerOrders() {
        openForm("traveler_order");
    }

    @Action public void openContractors() {
        openForm("contractors");
    }

    @Action public void openTouroperators() {
        // Opens the same "contractors" object as openContractors.
        openForm("contractors");
    }

    @Action public void openCustomers() {
        openForm("customers");
    }

    @Action public void openCampProgramBookings() {
        openCatalogForm("camp_program_bookings");
    }

    @Override
    protected void registerBL() {
        super.registerBL();
        BL.self().addProcessor(new BroadcastProcessor());
        BL.self().addActionPerformer(new FinancialDocumentUtils());
    }

//Регистрация окон
    @Override
    public void registerForms() {
        super.registerForms();
        FormManager.self.addCustomForm("about", FormMode.FORM, AboutForm.class);
        FormManager.self.addCustomForm("currencies", FormMode.FORM, CurrencyForm.class);
    }

    @Override
    protected void updateTitle() {
        String title;
        // Demo databases get a fixed demo title; otherwise the title is the configured title plus
        // the marketing version.
        if (DBConfigurations.getCurrent().isDemo())
            title = Resources.getText("demo.title", MainForm.class, AppCore.marketingVersion());
        else {
            String version;
            String marketingVer = AppCore.marketingVersion();
            // A marketing version of "0.0" adds no version suffix; "2.10" gives "<title>, версия
            // 2.10".
            if ("0.0".equals(marketingVer)) version = "";
            else version = ", версия " + marketingVer;
            title = AppCore.conf().getTitle() + version;
            // In the development configuration the current database name is appended after " :: "
            // to tell databases apart.
            if (TourfxConfiguration.dev()) title = title + " :: " + DBConfigurations.getCurrentDatabaseName();
        }
        setTitle(title);
    }

    @Override
    public int getMinWidth() {
        return Swing.scaleByFontSize(1024);
    }

    @Override
    public int getMinHeight() {
        // Scales with the font size but is capped at 800; a scaled value of 910 gives 800.
        return Math.min(Swing.scaleByFontSize(700), 800);
    }

    /**
     * Обработчик закрытия форм.
     */
    @Override
    public void formClosed(FormClosedEvent e) {
        String object = e.getObjectName();
        // When the configuration form closes while the main window is still hidden, the window is
        // built, so the main UI appears only after configuration is done.
        if ("configuration".equals(object) && !isVisible()) build();
    }

    /**
     * Marks the tasks button red and bold, adds count to the running total (2 pending plus 3 new
     * shows 5), and flashes the taskbar icon only when blink is set.
     */
    public void notifyOfTasks(int count, boolean blink) {
        tasks.setForeground(Colors.RED);
        tasks.setFont(tasks.getFont().deriveFont(Font.BOLD));
        setTaskCount(taskCount + count);
        if (blink) blinkTaskbarTab();
    }

    private void blinkTaskbarTab() {
        blinkTimer.start();
    }

    /**
     * Fires every 1000 ms, swapping the frame icon between the program icon and a transparent one
     * to make it flash while the window is unfocused.
     */
    private Timer blinkTimer = new Timer(1000, new ActionListener() {
        private ImageIcon transparentIcon = new ImageIcon("images/icon_transparent.png");

        @Override
        public void actionPerformed(ActionEvent e) {
            JFrame self = (JFrame) getComponent();
            // Once the window is focused, the normal icon comes back and the timer stops; the task
            // highlight is cleared only if the visible frame is the task list.
            if (self.isFocused() || transparentIcon == null) {
                setIconImage(getProgramIcon());
                if (FormManager.self().getCurrentVisibleFrame() instanceof TaskListForm)
                    resetTaskNotification();
                blinkTimer.stop();
            } else {
                // Compares icon images by reference to decide which of the two icons to show next.
                if (self.getIconImage() != transparentIcon.getImage())
                    setIconImage(transparentIcon);
                else setIconImage(getProgramIcon());
            }
        }
    });

    /**
     * Runs off the event thread: looks up tasks due before tomorrow on a pooled connection, logs
     * SQL errors instead of throwing, and always returns the connection in finally.
     */
    private void updateTaskCount() {
        new MySwingWorker<Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                Conn c = Conn.createPooled();
                try {
                    java.util.Date tomorrow = DateUtils.javaTomorrow();
                    Datetime until = new Datetime(tomorrow);
                    TaskReminder.findDueTasks(null, until, c, false);
                } catch (SQLException e) {
                    Log.write(e);
                } finally {
                    Conn.close(c);
                }
                return Values.VOID;
            }
        }.execute();
    }

    /**
     * Restores the default label color and plain font and sets the count to zero, undoing
     * notifyOfTasks.
     */
    public void resetTaskNotification() {
        tasks.setForeground(UIManager.getColor("label.foreground"));
        tasks.setFont(tasks.getFont().deriveFont(Font.PLAIN));
        setTaskCount(0);
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
        // Zero shows the plain tasks label; any other value uses the label form that includes the
        // count.
        if (taskCount == 0) tasks.setText(getText("label.tasks"));
        else tasks.setText(Resources.getText("label.tasksWithCount", MainForm.class, taskCount));
    }

//Действия при запуске программы
    @Override
    public void startup() {
        super.startup();

        ScheduledService scheduler = AppCore.scheduledService();

        ExchangeRateInfo.SELF.start();

        // The financial guarantee updater is not scheduled in the free edition; the random value 0
        // to 7 is passed as its second scheduling argument, so its timing differs from one client
        // to another.
        if (!AppCore.isFree())
            scheduler.executeInMinutesAndEveryday(new FinancialGuaranteeUpdater(), 10, new Random().nextInt(8));

        // Local installations back up the H2 database through two schedules; other installations
        // use the MSSQL backup, which does nothing unless a backup directory is configured.
        if (AppCore.local()) {
            final H2AutoBackup backup = new H2AutoBackup();
            scheduler.executeInMinutesAndEveryday(backup, 5, 1);
            scheduler.executeEveryday(backup, 17);
        } else {
            scheduler.executeInMinutesAndEveryday(new MssqlAutoBackup(), 10, 1);
        }

        // One CRM processor instance serves both the delayed first run and the daily run.
        CrmProc proc = new CrmProc();

        scheduler.executeAfterDelay(() -> new AttachedFileOps().sync(), 2);
        scheduler.executeNowAndEveryday(new BirthdayFinder(), 8);

        scheduler.executeAfterDelay(proc, 1);
        scheduler.executeEveryday(proc, 8);

        scheduleMinutelyDatabaseQueryService();
        loadOnStartup();
    }

    private void loadOnStartup() {
        // try-with-resources closes the connection even if loading customer states throws.
        try (Conn c = Conn.create()) {
            CustomerStates.SELF.load(c);
        }
    }

    private void expireInTwoMonths() {
        Date maxDate = Date.of(25, 5, 2024);
        if (Date.today().laterThan(maxDate)) {
            String courseLink = "https://vendor.example/agent/doc/update/";
            Messenger.message("<html>Данная версия программы устарела. <a href=\"" + courseLink + "\">Установите</a> последнее обновление.", this);
            warnIfNonStandardTourfxFolder();
        }
    }

    private void warnIfNonStandardTourfxFolder() {
        // Normalizes the working directory to lower case with forward slashes before comparing it
        // to the standard install folder, so "C:\Tourfx" counts as a match.
        if (!"c:/tourfx".equals(SystemUtils.USER_DIR.toLowerCase().replace("\\", "/")))
            Messenger.message("ВНИМАНИЕ!\nПрограмма установлена в нестандартную папку " + SystemUtils.USER_DIR
                + "\nНе забудьте изменить папку при установке программы!", this);
    }

    /**
     * Периодически выполнять запросы в БД.
     */
    private void scheduleMinutelyDatabaseQueryService() {
        // Runs the minute service with the task reminder, which gives the application a regular
        // minute-by-minute task check.
        AppCore.scheduledService().executeEveryMinute(new MinutelyDatabaseQueryService(
                AppCore.systemEvents(), new TaskReminder()));
    }

//Действия при закрытии программы
    @Override
    public void shutdown() {
        super.shutdown();
        // Resets the cached top order countries after the base shutdown has run.
        TopOrderCountries.SELF.reset();
    }

//Метод для проверки доступа к объектам
    @Override
    protected void openForm(String objectName, String objectMode) {
        // The wait cursor is restored in finally, so it is reset on every path, including the
        // early returns for help, site and blocked reports.
        Swing.showWaitCursor(getContentPane());
        try {
            if ("help".equals(objectName)) {
                AppStarter.openInBrowser("https://vendor.example/agent/doc/");
                return;
            }

            if ("site".equals(objectName)) {
                AppStarter.openInBrowser("https://vendor.example/");
                return;
            }

            // Any form opened in reports mode is refused with an access-denied message when
            // reports are blocked for this user.
            if ("reports".equals(objectMode)) {
                try (Conn conn = Conn.create()) {
                    if (UserDao.isBlockAccessToReports(conn)) {
                        Dialogs.message(base.Dict.$("accessDenied") + "!", getComponent());
                        return;
                    }
                }
            }

            super.openForm(objectName, objectMode);
        } finally {
            Swing.showDefaultCursor(getContentPane());
        }
    }

    @Override
    public boolean isAccessible(String key, User user, Conn c) {
        boolean access;

        switch (key) {
        case "backup":
            // && binds tighter than ||, so backup is always open locally; in multi-user mode it
            // also needs a non-Mac system and the base access check.
            access = AppCore.local() || AppCore.multiUser() && !isMac && super.isAccessible(key, user, c);
            break;
        case "install_update":
        case "install_update_from_file":
            access = !isMac;
            break;
        case "multi_user_configuration":
            access = AppCore.multiUser() && super.isAccessible(key, user, c);
            break;
        case "single_user_configuration":
            access = !AppCore.multiUser();
            break;
        case "send_db":
            access = false;
            break;
        case "db_backup":
        case "db_backup_in":
            // Database backup items apply only to non-demo H2 databases.
            access = c.conf().type() == DatabaseType.H2 && !c.conf().isDemo();
            break;
        case "db_setup":
            access = true;
            break;
        case "reports_menu":
            // Mirrors the reports check in openForm, so the reports menu is hidden when access to
            // reports is blocked.
            access = !UserDao.isBlockAccessToReports(c);
            break;
        default:
            // Keys not handled here fall back to the base class's access rules.
            access = super.isAccessible(key, user, c);
        }

        return access;
    }

//Метод для открытия списка текущих задач
    @Action public void openTasks() {
        openForm("tasks");
    }

//Метод открытия списка Клиентов
    @Action public void openCrm() {
        // CRM opens when the feature is enabled, in the free edition, or without a license; only
        // licensed editions lacking the feature see the pro-only message.
        if (AppCore.features(TourfxFeature.CRM) || AppCore.isFree() || !AppCore.isLicensed()) {
            openForm("crm");
        } else {
            Dialogs.message(common.base.dict.Dict.getBase().get("message.proOnly"), null);
        }
    }

//Метод для отображения ссылки на вывод информации об обновлении программы
    @Override
    protected void updateShowReleaseNotes() {
        String current = AppCore.releaseVersion();
        // Holds the release version for which the user last saw the notes.
        String stored = UserSettings.self().getString("release_notes_seen");
        String labelText = Resources.getText("label.showReleaseNotes", MainForm.class, current) + customAnnounce(current);
        showReleaseNotesLink.setText(labelText);
        showReleaseNotesLink.setForeground(Colors.MILD_BLUE);
        // The link stays visible until the stored version equals the current one; with current
        // "2.9.16" and stored "2.9" it shows, with its announcement suffix.
        showReleaseNotesLink.setVisible(!current.equals(stored));
    }

    private String customAnnounce(String currentVersion) {
        // Versions are matched as exact strings, not prefixes, so "2.9.16" and "2.9" each get
        // their own text and other versions get none.
        if ("2.10".equals(currentVersion)) return " — Электронное подписание договора";
        if ("2.9.16".equals(currentVersion)) return " — QR-код для оплаты";
        if ("2.7".equals(currentVersion)) return " — CRM";
        if ("2.9".equals(currentVersion)) return " — Файлы и сканирование";
        return "";
    }

    @Override
    protected void handleMenuBar(JMenuBar menuBar) {
        // The horizontal glue pushes the exchange-rate label, its button and the background task
        // button to the right end of the menu bar.
        menuBar.add(Box.createHorizontalGlue());

        menuBar.add(ExchangeRateInfo.SELF.label());
        menuBar.add(Swing.gap(2));
        menuBar.add(ExchangeRateInfo.SELF.button());

        menuBar.add(Swing.gap(2));
        menuBar.add(BackgroundTaskManager.SELF.button());
        menuBar.add(Swing.gap(2));
    }

    @Override
    public boolean saveAndCloseAllForms(boolean exitProgram) {
        // Forms are saved and closed only after background tasks are stopped or none are running;
        // refusing to stop them cancels the whole close.
        if (checkBackgroundTasks())
            return super.saveAndCloseAllForms(exitProgram);
        else return false;
    }

    private boolean checkBackgroundTasks() {
        if (BackgroundTaskManager.SELF.isRunning()) {
            // Cancels all background tasks on confirmation; declining returns false so the window
            // stays open.
            if (Dialogs.ask(Dict.$("msg.stopBackgroundTasks"), Dict.$("stopAll"), Dict.$("cancel"),
                    getContentPane()))
                BackgroundTaskManager.SELF.cancelAll();
            else
                return false;
        }
        return true;
    }

    @Override
    public void dispose() {
        try {
            // super.dispose runs in finally, so the window is disposed even if shutting down the
            // PDF converter throws.
            PdfConverter.shutdown();
        } finally {
            super.dispose();
        }
    }

    @Override
    public void setUserFontIfNotDefault() {
        super.setUserFontIfNotDefault();
        // Reapplies the standard button font to the tasks button, which otherwise keeps a font
        // derived earlier, for example the bold one set by notifyOfTasks.
        tasks.setFont(UIManager.getFont("Button.font"));
    }

    /**
     * Backs up a server database into the locally configured backup directory, and does nothing if
     * that setting is absent, the directory does not exist, or the database is embedded.
     */
    private static final class MssqlAutoBackup implements Runnable {
        @Override
        public void run() {
            LocalConfiguration.getStringOpt("backup-directory")
                .map(File::new)
                .filter(File::exists)
                .ifPresent(d -> {
                    try {
                        DatabaseConfiguration conf = DBConfigurations.getCurrent();
                        if (!conf.isEmbedded()) {
                            BackupConfiguration backupConf = BackupConfiguration.create(conf, d.getAbsolutePath());
                            BackupProcess backupProcess = new BackupProcess(backupConf);
                            backupProcess.runMssqlBackup();
                        }
                    } catch (BackupException e) {
                        // Backup failures are logged, not thrown, so one failed scheduled run does
                        // not stop later runs.
                        Log.write(e);
                    }
                });
        }
    }

    /**
     * Zips the current H2 database into a backup folder under the data directory, copies the zip
     * to the backup directory, and then deletes old backup files for this configuration.
     */
    private static final class H2AutoBackup implements Runnable {
        @Override
        public void run() {
            File backup = new File(AppParams.dataDir(), "backup");
            // Goes on only if the backup folder exists or can be created; if creation fails, the
            // run is skipped without any report.
            if (backup.exists() || backup.mkdirs()) {
                DatabaseConfiguration conf = DBConfigurations.getCurrent();
                // The zip name is derived from the configuration name, so each database
                // configuration gets its own backup files.
                File zip = new File(backup, BackupH2.getBackupZipName(conf.name));
                BackupH2.backup(conf, zip);
                BackupH2.copyToBackupDirectory(zip);
                BackupH2.deleteOldBackupFiles(conf);
            }
        }
    }
}
