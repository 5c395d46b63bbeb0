/*
 * Builds and runs the application's main window. The constructor wires window and component
 * listeners, registers the frame and its tab pane with FormManager, and sets the tab close action;
 * build() then installs the look and feel and fonts, builds the menu bar from one module's menu
 * XML, and lays out toolbar, license banner and form tabs inside a JXLayer. Menu clicks flow
 * through callObject, which either runs a built-in command or passes the name to openForm, where
 * schema lookups choose the form mode. startup() schedules the changelog, update and daily banner
 * work, and shutdown() stops it and removes listeners; every closing path saves and closes forms
 * first, then disposes and exits.
 */
package core.forms;

import beans.FieldFolderWindow;
import beans.TableFolderWindow;
import beans.progress.ProgressManager;

import bl.BL;
import bl.Configuration;
import bl.UserSettings;

import com.google.common.collect.Lists;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideTabbedPane;

import common.base.AppParams;
import common.base.Either;
import common.base.ExceptionalConsumer;
import common.base.dict.Dict;
import common.base.util.SystemUtils;
import common.db.Conn;
import common.db.SqlSelect;
import common.forms.frame.TabFrame;
import common.swing.Resources;
import common.swing.component.MyLabel;
import common.swing.component.MyLinkButton;
import common.swing.form.ComponentBar;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.ResultListener;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import config.LocalConfiguration;
import config.Module;

import core.AbstractApplication;
import core.AppCore;
import core.model.User;
import core.screenshot.Screenshooter;

import db.BackupH2;
import db.DBConfigurations;

import document.model.Document;

import forms.FormContext;
import forms.FormManager;
import forms.FormMode;
import forms.FormParent;
import forms.LookAndFeelFormListener;
import forms.MinimizedForm;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.time.LocalTime;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.FontUIResource;

import laf.plaf.PgsLookAndFeel;
import laf.plaf.PlafOptions;
import laf.plaf.themes.ItcTheme;

import org.apache.log4j.Logger;
import org.jdesktop.application.Application;
import org.jdesktop.jxlayer.JXLayer;

import schema.SchemaUtils;

import update.UpdateInfo;
import update.UpdateTask;
import update.UpdateUtils;

import util.AppStarter;
import util.Log;
import util.Mail;
import util.Messenger;
import util.sql.OldSQLSelectBuilder;
import util.sql.SQL;
import util.sql.SqlUpdate;

import view.builder.MenuBuilder;
import view.builder.MenuCustomizer;

/**
 * Abstract superclass for main program form.
 */
public abstract class AbstractMainForm extends AbstractForm implements ComponentListener, LookAndFeelFormListener,
        forms.ObjectForm, MenuCustomizer, Conn.ConnectionErrorDisplay, FormParent {
    /**
     * Holds one tab per open form. It is handed to FormManager in initForm, and the close action
     * set in the constructor routes its tab close buttons to closeTab or closeMinimizedFormTab.
     */
    private JideTabbedPane formPane = new JideTabbedPane();
    protected Logger log = Logger.getLogger(AbstractMainForm.class);
    protected ComponentBar infoPanel = new ComponentBar();
    protected JLabel dbStatusLabel = new JLabel();
    protected JLabel updateInfoLabel = new JLabel();
    /**
     * Until an update is reported, clicking opens install instructions with "?" as the version;
     * showUpdateDownloaded and showUpdateAvailable replace both the text and the click handler.
     */
    protected MyLinkButton installUpdateButton = MyLinkButton.linkButton(Dict.$("howToInstall"), () -> showInstallInstructions("?"));

    protected JButton showReleaseNotesLink = Swing.createLinkButton("showReleaseNotes", this);

    /**
     * Created in the constructor before addListeners runs, so addListeners and removeListeners
     * attach and detach the same instance.
     */
    private WindowAdapter windowListener;

    /**
     * Wraps mainPanel and is created only in build(), so installKeyboardShortcut and
     * takeScreenshot rely on build() having run first.
     */
    private JXLayer<JComponent> jxLayer;
    /**
     * Stamp of the latest showInfo call, taken from System.nanoTime; a delayed hide in
     * showInfoAndHideIn fires only while its captured stamp still matches, so an older timer
     * cannot hide a newer message.
     */
    private long infoMessageId;
    /**
     * Five rows: toolbar, a 2px gap, the banner in row 3, its gap in row 4 and the form pane in
     * row 5; closeBanner and showBanner resize only rows 3 and 4.
     */
    private FormLayout layout;
    private ComponentBar banner;
    private JPanel mainPanel;
    protected boolean isMac = SystemUtils.isMac();

    protected abstract void updateShowReleaseNotes();

    protected void formOpened() {
    }

    /**
     * The order matters: windowListener must exist before addListeners uses it, and initForm
     * registers this frame and formPane with FormManager before registerForms and registerBL run.
     * The update controls start hidden until an update is reported.
     */
    protected AbstractMainForm() {
        windowListener = new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                saveAllAndExit();
            }

            public void windowOpened(WindowEvent event) {
                formOpened();
            }
        };
        addListeners();
        initForm();
        registerForms();
        registerBL();
        hideUpdateInfo();
        updateShowReleaseNotes();

        // A tab is either a TabFrame, closed through the form that owns it, or a MinimizedForm
        // placeholder, whose form is closed and whose tab is removed here; any other source is
        // ignored.
        AbstractAction action = new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                if (event.getSource() instanceof TabFrame) {
                    closeTab((TabFrame) event.getSource());
                } else if (event.getSource() instanceof MinimizedForm) {
                    closeMinimizedFormTab((MinimizedForm) event.getSource());
                }
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, Resources.getText("tooltip.close", AbstractMainForm.class));
        formPane.setCloseAction(action);
        formPane.setBorder(BorderFactory.createEmptyBorder());
    }

    /**
     * Closes the wrapped form first and then removes the placeholder tab from formPane.
     */
    private void closeMinimizedFormTab(MinimizedForm min) {
        min.getForm().close();
        formPane.remove(min);
    }

    protected void addListeners() {
        getComponent().addComponentListener(this);
        addWindowListener(windowListener);
    }

    private void removeListeners() {
        getComponent().removeComponentListener(this);
        removeWindowListener(windowListener);
    }

    /**
     * Swing labels may only be changed on the event dispatch thread, so calls from other threads
     * are queued with invokeLater; calls already on that thread update at once.
     */
    public void showConnectionLost(boolean connected) {
        if (SwingUtilities.isEventDispatchThread()) {
            updateConnectionStatus(connected);
        } else {
            SwingUtilities.invokeLater(() -> updateConnectionStatus(connected));
        }
    }

    /**
     * The label is visible only while disconnected. On false it shows the disconnected icon and
     * text and starts a 5000 ms polling Timer; on true it swaps to the connected icon and hides.
     * Timer actions run on the event dispatch thread, so the recursive call stays on the right
     * thread.
     */
    private void updateConnectionStatus(final boolean connected) {
        String prefix = connected ? "db.connected" : "db.disconnected";
        dbStatusLabel.setIcon(Resources.getIcon(prefix + ".icon", AbstractMainForm.class));
        dbStatusLabel.setText(getText(prefix + ".text"));
        dbStatusLabel.setVisible(!connected);
        if (!connected) {
            // if connection lost, check it again every five seconds
            new Timer(5000, event -> {
                // At the first successful check the timer stops itself before the connected state
                // is restored, so polling ends there.
                if (Conn.create().checkConnection()) {
                    ((Timer) event.getSource()).stop();
                    updateConnectionStatus(true);
                }
            }).start();
        }
    }

    /**
     * A null frame does nothing. Only the first opened form that owns the frame is closed; when no
     * form owns it, nothing happens.
     */
    public void closeTab(TabFrame frame) {
        if (frame == null) return;
        for (AbstractForm form : FormManager.self().getOpenedForms()) {
            // close the form that owns the frame
            if (form.ownsFrame(frame)) {
                form.close();
                break;
            }
        }
    }

    /**
     * DO_NOTHING_ON_CLOSE leaves closing to windowListener, which calls saveAllAndExit, so the
     * window stays open when the exit is cancelled or a form refuses to close. The frame is
     * registered with FormManager before its saved size is restored.
     */
    private void initForm() {
        setIconImage(getProgramIcon());
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        FormManager.self.registerMainForm(this);
        FormManager.self.setFormPane(formPane);
        getComponent().setName("main_form");
        FormManager.self.restoreMainFormSize(this);
    }

    protected void installKeyboardShortcuts() {
        installKeyboardShortcut("released PRINTSCREEN", Resources.getAction("takeScreenshot", this));
    }

    /**
     * WHEN_IN_FOCUSED_WINDOW makes the key work wherever focus is inside the window. The action's
     * toString() is the key that links the input-map entry to the action-map entry.
     */
    private void installKeyboardShortcut(final String keyStroke, final Action action) {
        InputMap inputMap = jxLayer.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = jxLayer.getActionMap();

        inputMap.put(KeyStroke.getKeyStroke(keyStroke), action.toString());
        actionMap.put(action.toString(), action);
    }

    protected abstract JComponent createToolbar();

    /**
     * Names matched here run built-in commands, and any other name falls through to openForm
     * together with the menu string. db_setup closes all forms and stops services first, and it
     * opens the setup form only when every form closed.
     */
    protected void callObject(String function, String menu) {
        if ("exit".equals(function)) {
            saveAllAndExit();
        } else if ("logoff".equals(function)) {
            logoff();
        } else if ("install_update_from_file".equals(function)) {
            installUpdateFromFile();
        } else if ("db_setup".equals(function)) {
            if (saveAndCloseAllForms()) {
                shutdown();
                showDBSetupForm();
            }
        } else if ("duplicates_remove".equals(function)) {
            FormManager.self.openForm("duplicates_remove", FormMode.FORM, 0, new FormContext(this, Conn.create()));
        } else if ("duplicates_restore".equals(function)) {
            FormManager.self.openForm("duplicates_restore", FormMode.FORM, 0, new FormContext(this, Conn.create()));
        } else if ("config".equals(function)) {
            try {
                // The config form is opened as a single record; an SQL failure is logged and shown
                // as an open-form error.
                openSingleInstanceForm("config", new FormContext(this, Conn.create()));
            } catch (SQLException e) {
                Log.write(e);
                Messenger.error(getText("error.openForm"), this);
            }
        } else if ("db_backup".equals(function)) {
            backupDatabase(false);
        } else if ("db_backup_in".equals(function)) {
            backupDatabase(true);
        } else if ("run_demo".equals(function)) {
            runDemo();
        } else if ("install_update".equals(function)) {
            showUpdateForm();
        } else if ("check_for_update".equals(function)) {
            checkForUpdate();
        } else if ("send_run_log".equals(function)) {
            sendRunLog();
        } else if ("reveal_run_log".equals(function)) {
            revealRunLog();
        } else {
            openForm(function, menu);
        }
    }

    private void showUpdateForm() {
        FormManager.open("install_update");
    }

    private void installUpdateFromFile() {
        UpdateUtils.install();
    }

    /**
     * Passes always=false, so the confirm-program-exit setting is honored.
     */
    public boolean saveAndCloseAllForms() {
        return saveAndCloseAllForms(false);
    }

    /**
     * always=true skips the confirmation dialog, which logoff relies on. Returns false when the
     * user declines; otherwise it returns what FormManager reports from saving and closing the
     * forms. A false result means the caller must keep the window open.
     */
    public boolean saveAndCloseAllForms(boolean always) {
        boolean doClose = true;
        if (!always && LocalConfiguration.self.getBoolean("confirm-program-exit")) {
            doClose = Dialogs.ask(Dict.$("msg.confirmProgramExit"), Dict.$("exitProgram"), Dict.$("cancel"), getContentPane());
        }
        if (doClose) return FormManager.self().saveAndCloseForms();
        return false;
    }

    /**
     * Registering business logic classes here
     */
    protected void registerBL() {
    }

    /**
     * Maps the two form names to window classes, so FormManager can create them when those names
     * are opened.
     */
    protected void registerForms() {
        FormManager.self.addCustomForm("table_folder_window", FormMode.FORM, TableFolderWindow.class);
        FormManager.self.addCustomForm("field_folder_window", FormMode.FORM, FieldFolderWindow.class);
    }

    /**
     * Adjust form
     */
    public void build() {

        // The look and feel, fonts and captions are set first, so that the menu bar and panels
        // created afterwards pick up the new UI defaults.
        setLookAndFeel();
        setUserFontIfNotDefault();
        setUIDefaults();
        // For each menu activation, the item's name becomes the function and the "menu" value of
        // its action becomes the menu argument.
        MenuBuilder menuBuilder = new MenuBuilder(event -> {
            callObject(getObjectName(event), getMenu(event));
        }, this);
        JMenuBar menuBar = menuBuilder.createMenuBar(getMenuStream());
        handleMenuBar(menuBar);
        setJMenuBar(menuBar);

        JPanel panel = createBackgroundPanel();
        JComponent toolbar = createToolbar();
        toolbar.setOpaque(false);

        banner = new ComponentBar();

        // The banner is built now with closeBanner as its close callback; whether and when it
        // appears is decided by displayBanner at the end of build.
        LicenseBanner licenseBanner = LicenseBanner.create(banner, this::closeBanner);

        // Rows 3 and 4 start at 0px, so the banner takes no space until showBanner resizes them.
        layout = new FormLayout("fill:default:grow", "pref,2px,0px,0px,fill:default:grow");
        PanelBuilder mainPanelBuilder = new PanelBuilder(layout, panel);
        mainPanelBuilder.add(toolbar, "1, 1");
        mainPanelBuilder.add(banner, "1, 3");
        mainPanelBuilder.add(formPane, "1, 5");
        mainPanel = mainPanelBuilder.getPanel();

        // Clearing the content pane first means a repeated build replaces the old layer instead of
        // adding a second one.
        getContentPane().removeAll();
        jxLayer = new JXLayer<>(mainPanel);
        getContentPane().add(jxLayer);
        updateTitle();

        setInfoVisible(false);
        initFormPane();
        setVisible(true);

        getContentPane().requestFocus();
        // Installed only after jxLayer exists, because installKeyboardShortcut binds into its
        // input and action maps.
        installKeyboardShortcuts();

        displayBanner(licenseBanner);
    }

    /**
     * Hiding the banner alone would leave its rows sized, so rows 3 and 4 are also set to 0px
     * before the panel is repainted.
     */
    private void closeBanner() {
        banner.setVisible(false);
        layout.setRowSpec(3, RowSpec.decode("0px"));
        layout.setRowSpec(4, RowSpec.decode("0px"));
        Swing.repaint(mainPanel);
    }

    protected void handleMenuBar(JMenuBar menuBar) {

    }

    /**
     * Type None shows nothing. Type Free uses a delay of 10 plus a random 0 to 49, that is 10 to
     * 59, and any other type uses 3; the delay goes to Swing.runInSec before showBanner runs.
     */
    private void displayBanner(LicenseBanner licenseBanner) {
        if (licenseBanner.type != LicenseBanner.BannerType.None) {
            boolean forFree = licenseBanner.type == LicenseBanner.BannerType.Free;
            int delay = forFree ? (10 + new Random().nextInt(50)) : 3;
            Swing.runInSec(delay, this::showBanner);
        }
    }

    /**
     * Mirrors closeBanner: the banner row goes back to its preferred height and the gap row to
     * 2px.
     */
    private void showBanner() {
        banner.setVisible(true);
        layout.setRowSpec(3, RowSpec.decode("pref"));
        layout.setRowSpec(4, RowSpec.decode("2px"));
        Swing.repaint(mainPanel);
    }

    /**
     * Gives the panel a one-pixel top line in a darker panel background, a 2px gap below it and a
     * slightly brightened background, so the toolbar area stands apart from the menu bar.
     */
    private JPanel createBackgroundPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createCompoundBorder(
          BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("Panel.background").darker()),
          BorderFactory.createEmptyBorder(2, 0, 0, 0)));
        panel.setBackground(Colors.brighter(UIManager.getColor("Panel.background"), 0.97));
        return panel;
    }

    /**
     * Walks the modules from last to first and takes the first one that is active and has a menu,
     * so the last such module in BL's order wins. For example, with [base, extra] both active and
     * both with menus, extra's menu.xml is used. Returns null when no module qualifies.
     */
    private InputStream getMenuStream() {
        InputStream is = null;
        List<Module> modules = Lists.newArrayList(BL.self().getModules().values());
        for (int i = modules.size() - 1; i >= 0; i--) {
            Module module = modules.get(i);
            if (!module.isActive() || !module.containsMenu()) continue;
            is = Module.class.getResourceAsStream(module.getSchemaPath("menu", "xml"));
            break;
        }
        return is;
    }

    private void initFormPane() {
        formPane.setShowCloseButton(true);
        formPane.setShowCloseButtonOnTab(true);
        formPane.setTabShape(4);
        // The custom colors are used only under PgsLookAndFeel: amber for the selected tab, white
        // for the others, black text, and a fixed gradient ratio.
        if (UIManager.getLookAndFeel() instanceof PgsLookAndFeel) {
            formPane.setTabColorProvider(new JideTabbedPane.ColorProvider() {
                private final Color selected = new Color(255, 216, 105);
                private final Color color = Color.WHITE;

                public Color getBackgroundAt(int index) {
                    return formPane.getSelectedIndex() == index ? selected : color;
                }

                public Color getForegroundAt(int index) {
                    return Color.BLACK;
                }

                public float getGradientRatio(int index) {
                    return 0.86f;
                }
            });
        }
        FormManager.self.installTabListener();
    }

    public abstract void openDefaultForms();

    /**
     * Exits only when closeAll succeeded. The exit call is delayed 0 in the dev configuration and
     * 1 otherwise.
     */
    public void saveAllAndExit() {
        if (closeAll()) {
            Swing.runInSec(Configuration.dev() ? 0 : 1, () -> Application.getInstance().exit());
        }
    }

    /**
     * Disposes the frame only when all forms were saved and closed, and returns false when the
     * user cancelled or a form stayed open.
     */
    public boolean closeAll() {
        boolean canClose = saveAndCloseAllForms();
        if (canClose) {
            dispose();
        }
        return canClose;
    }

    /**
     * Stops listeners and scheduled services first, then shuts down the connection and saves the
     * frame size, and only then releases the window through super.dispose.
     */
    public void dispose() {
        shutdown();
        Conn.create().shutdown();
        FormManager.self().saveFormSize(this);
        super.dispose();
    }

    /**
     * After a look-and-feel change, reapplies the captions and the user font and then refreshes
     * the component tree, so existing components use them.
     */
    public void lookChanged() {
        setUIDefaults();
        setUserFontIfNotDefault();
        redrawMainForm();
    }

    public void setUserFont() {
        setUserFont(true);
    }

    public void setUserFontIfNotDefault() {
        setUserFont(false);
    }

    /**
     * A font size of 0 means the user chose none: with always=false nothing changes, and with
     * always=true the Swing default size is used. Every FontUIResource entry in UIDefaults is
     * replaced with one plain Tahoma font of that size; for size 14, every default font becomes
     * Tahoma plain 14. The two link buttons were created before this runs, so they get the font
     * directly.
     */
    private void setUserFont(boolean always) {
        int fontSize = UserSettings.getFontSize();
        if (fontSize != 0 || always) {
            fontSize = fontSize == 0 ? Swing.defaultFontSize() : fontSize;
            Font font = new FontUIResource("Tahoma", Font.PLAIN, fontSize);
            UIDefaults uiDefaults = UIManager.getDefaults();
            for (Enumeration<Object> e = uiDefaults.keys(); e.hasMoreElements(); ) {
                Object key = e.nextElement();
                Object value = uiDefaults.get(key);
                if (value instanceof FontUIResource) {
                    uiDefaults.put(key, font);
                }
            }
            installUpdateButton.setFont(font);
            showReleaseNotesLink.setFont(font);
        }
    }

    /**
     * Puts fixed captions, padded with spaces, on the file chooser cancel button and the option
     * pane buttons, then adjusts disabled colors. On macOS it also adds Command-key clipboard
     * bindings to the text field and text area input maps.
     */
    private void setUIDefaults() {
        UIManager.getDefaults().put("FileChooser.cancelButtonText", "Отмена");
        UIManager.getDefaults().put("OptionPane.yesButtonText", "   Да   ");
        UIManager.getDefaults().put("OptionPane.noButtonText", "   Нет   ");
        UIManager.getDefaults().put("OptionPane.okButtonText", "   OK   ");
        Swing.changeDisabledColors();
        if (SystemUtils.isMac()) {
            // bind Command+C/V/X to copy, paste and cut in text components
            String[] maps = new String[]{"TextField.focusInputMap", "TextArea.focusInputMap"};
            for (String map : maps) {
                InputMap im = (InputMap) UIManager.get(map);
                im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.META_DOWN_MASK), "copy-to-clipboard");
                im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.META_DOWN_MASK), "paste-from-clipboard");
                im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.META_DOWN_MASK), "cut-to-clipboard");
            }
        }
    }

    /**
     * update "main form" (JFrame) LAF
     */
    protected void redrawMainForm() {
        SwingUtilities.updateComponentTreeUI(getComponent());
    }

    protected void showDBSetupForm() {
        FormManager.self.openForm("db_setup", new FormContext(this));
    }

    public void logoff() {
        if (saveAndCloseAllForms(true)) {
            shutdown();
            FormManager.self.openForm("login", new FormContext(this, Conn.create()));
        }
    }

    /**
     * Expects the event source to be a JMenuItem; the item's component name is the command name
     * that callObject dispatches on.
     */
    protected String getObjectName(ActionEvent event) {
        return ((JMenuItem) event.getSource()).getName();
    }

    /**
     * Reads the "menu" value stored on the item's action; the cast assumes it is a String or null.
     */
    protected String getMenu(ActionEvent event) {
        Action action = ((JMenuItem) event.getSource()).getAction();
        return (String) action.getValue("menu");
    }

    public void applyRestrictions() {
        //nop
    }

    public void createForm(String formName, int formMode) {
    }

    protected void openForm(String formName) {
        openForm(formName, "");
    }

    /**
     * The branches work as follows. "configuration" opens as a single record. "user_settings"
     * looks up the current user's row. Four fixed dialog names open as FORM with id 0. Custom
     * schema names open as FORM only when a custom form class is registered, and persistent schema
     * names open as CATALOG. Any other name does nothing. SQL errors are logged and shown.
     */
    protected void openForm(String formName, String menu) {
        try {
            FormContext formParent = new FormContext(this);
            if ("configuration".equals(formName)) {
                openSingleInstanceForm(formName, formParent);
            } else if ("user_settings".equals(formName)) {
                Conn conn = Conn.create();
                FormContext context = new FormContext(this, conn);
                SqlSelect sb = new SqlSelect("user_settings", conn);
                sb.select("id");
                sb.condition("user", AppCore.userId());
                int id = sb.getInt("id");

                // An id of 0 means the current user has no settings row yet, so the form is opened
                // on a new document instead of a stored record.
                if (id != 0) {
                    FormManager.self.openForm(formName, FormMode.FORM, id, context);
                } else {
                    // The new document is preset with the current user, so the form's record is
                    // tied to that user. The document is removed from the context right after
                    // openForm returns.
                    Document doc = new Document("user_settings");
                    doc.setValueAndMark("user", BL.self().getUser());
                    context.setDocument(doc);
                    FormManager.self.openForm(formName, FormMode.FORM, 0, context);
                    context.setDocument(null);
                }
            } else if (formName.equals("about") || formName.equals("login") || formName.equals("update_settings") || formName.equals("registry")) {
                FormManager.self.openForm(formName, FormMode.FORM, 0, formParent);
            } else if (SchemaUtils.isCustom(formName) && FormManager.self.hasCustomForm(formName)) {
                FormManager.self.openForm(formName, FormMode.FORM, 0, formParent);
            } else if (SchemaUtils.isPersistent(formName)) {
                FormManager.self.openForm(formName, FormMode.CATALOG, 0, formParent);
            }
        } catch (SQLException e) {
            Log.write(e);
            Messenger.error(getText("error.openForm"), this);
        }
    }

    /**
     * Opens record 1 when the table has a row with id 1, and record 0 (new) otherwise. The finally
     * block closes the connection even when the query throws.
     */
    private void openSingleInstanceForm(String formName, FormContext formParent) throws SQLException {
        Conn conn = Conn.create();
        try {
            OldSQLSelectBuilder sb = new OldSQLSelectBuilder(formName, conn);
            sb.select("id");
            sb.condition("id", 1);
            FormManager.self.openForm(formName, FormMode.FORM, SQL.notEmpty(sb) ? 1 : 0, formParent);
        } finally {
            Conn.close(conn);
        }
    }

    /**
     * LAF installation
     */
    private void setLookAndFeel() {
        // Loads the look and feel by class name and configures the Pgs options (antialiasing off,
        // no bold menu fonts, ItcTheme) before installing it. Jide extensions are added and the
        // frame is redrawn afterwards. Any failure is only printed, and the program continues with
        // the current look and feel.
        try {
            LookAndFeel lf = (LookAndFeel) Class.forName("laf.plaf.PgsLookAndFeel").newInstance();

            if (lf instanceof PgsLookAndFeel) {
                PlafOptions.setAntialiasingEnabled(false);
                PlafOptions.useBoldMenuFonts(false);
                PlafOptions.setCurrentTheme(new ItcTheme());
            }
            UIManager.setLookAndFeel(lf);
            LookAndFeelFactory.installJideExtension(3);
            redrawMainForm();
        } catch (InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException | ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    protected abstract void updateTitle();

    /**
     * Returns true if user has access to this module.
     */
    public boolean isAccessible(String item, User user, Conn dbConn) {
        // "logoff" is offered only in multi-user mode. An item mapped to a module is accessible
        // only when BL has that module loaded, and an unmapped item is always accessible.
        if ("logoff".equals(item)) {
            return AppCore.multiUser();
        } else {
            Optional<String> option = AppCore.conf().getModule(item);
            if (option.isPresent()) {
                return BL.self().getModule(option.get()) != null;
            } else {
                return true;
            }
        }
    }

    public void close() {

    }

    public abstract int getMinWidth();

    public abstract int getMinHeight();

    public void setMinDimensionsAndCenteredLocation() {
        // Passing null to setLocationRelativeTo centers the window on the screen.
        setSize(getMinWidth(), getMinHeight());
        setLocationRelativeTo(null);
    }

    /**
     * Clamps each dimension separately. With a minimum of 800x600, a resize to 700x500 first
     * becomes 800x500; the second setSize then reads the corrected width and gives 800x600.
     */
    public void componentResized(ComponentEvent event) {
        boolean tooSmallWidth = getWidth() < getMinWidth();
        boolean tooSmallHeight = getHeight() < getMinHeight();
        if (tooSmallWidth) {
            setSize(getMinWidth(), getHeight());
        }
        if (tooSmallHeight) {
            setSize(getWidth(), getMinHeight());
        }
    }

    public void componentMoved(ComponentEvent event) {

    }

    public void componentShown(ComponentEvent event) {

    }

    public void componentHidden(ComponentEvent event) {

    }

    /**
     * The scheduled service starts before any work is queued on it. In offline mode the update
     * task is skipped; otherwise it runs after 3, then daily, and receives the user's
     * disable_auto_update flag. The license banner is refreshed every day at midnight.
     */
    public void startup() {
        AppCore.scheduledService().start();
        AppCore.changelogManager().startup();
        if (!AbstractApplication.offlineMode) {
            boolean disableAutoUpdate = UserSettings.self().getBoolean("disable_auto_update");
            AppCore.scheduledService().executeInMinutesAndEveryday(
                    new UpdateTask(AbstractApplication.baseUpdateUrl(), disableAutoUpdate), 3);
        }

        AppCore.scheduledService().executeEveryday(this::updateLicenseBanner, LocalTime.of(0, 0));
    }

    /**
     * Called from dispose, logoff and db_setup. It removes the frame listeners, stops the
     * changelog manager and then stops the scheduled service with shutdownNow.
     */
    public void shutdown() {
        removeListeners();
        AppCore.changelogManager().shutdown();
        AppCore.scheduledService().shutdownNow();
    }

    public void setInfoVisible(boolean visible) {
        infoPanel.setVisible(visible);
    }

    public ComponentBar getInfoPanel() {
        return infoPanel;
    }

    public JButton createToolButton(String action) {
        JideButton button = new JideButton();
        button.setAction(Resources.getAction(action, this));
        button.setAlwaysShowHyperlink(true);
        button.setButtonStyle(JideButton.TOOLBAR_STYLE);
        button.setMargin(new Insets(4, 6, 4, 6));
        button.setFocusable(false);
        return button;
    }

    public void showInfoAndHideIn(int seconds, String text) {
        // Same as the three-argument form, with black text.
        showInfoAndHideIn(seconds, text, Color.BLACK);
    }

    /**
     * Converts seconds to milliseconds for Swing.runIn. For example, showInfoAndHideIn(5, "Saved")
     * followed by showInfo("Busy") two seconds later: at five seconds the stamps differ, so "Busy"
     * stays visible.
     */
    public void showInfoAndHideIn(int seconds, String text, Color foreground) {
        showInfo(MyLabel.create(text).foreground(foreground));
        long messageId = infoMessageId;
        Swing.runIn(1000 * seconds, () -> {
            if (infoMessageId == messageId) {
                hideInfo();
            }
        });
    }

    public void hideInfo() {
        setInfoVisible(false);
    }

    public void showInfo(String text) {
        // Empty text hides the panel instead of showing an empty label; any other text is shown in
        // a blue label.
        if (text.isEmpty()) {
            hideInfo();
        } else {
            JLabel label = new JLabel(text);
            label.setForeground(Colors.MILD_BLUE_DARKER);
            showInfo(label);
        }
    }

    public void showInfo(JComponent component) {
        // A fresh stamp is taken before the content is replaced, so hide timers from earlier
        // messages no longer match. The panel is hidden while it is rebuilt and shown again
        // afterwards.
        infoMessageId = System.nanoTime();
        setInfoVisible(false);
        infoPanel.clear();
        infoPanel.addRelatedGap();
        infoPanel.addFixed(component);
        infoPanel.addGlue();
        infoPanel.revalidate();
        setInfoVisible(true);
    }

    /**
     * Replaces the panel content with the manager's progress bar and shows the panel.
     */
    public void installProgressManagerToInformationPanel(ProgressManager progressManager) {
        infoPanel.clear();
        infoPanel.addFixed(progressManager.getProgressBar());
        infoPanel.addGlue();
        infoPanel.revalidate();
        setInfoVisible(true);
    }

    public void hideUpdateInfo() {
        updateInfoLabel.setVisible(false);
        installUpdateButton.setVisible(false);
    }

    /**
     * Switches the button to installing the downloaded update through installUpdate.
     */
    public void showUpdateDownloaded(String version) {
        updateInfoLabel.setText(Dict.$("updateDownloaded", version));
        updateInfoLabel.setVisible(true);
        installUpdateButton.setText(Dict.$("install"));
        installUpdateButton.onClick(this::installUpdate);
        installUpdateButton.setVisible(true);
    }

    /**
     * Switches the button to opening the install instructions for this version.
     */
    public void showUpdateAvailable(String version) {
        updateInfoLabel.setText(Dict.$("updateAvailable", version));
        updateInfoLabel.setVisible(true);
        installUpdateButton.setText(Dict.$("howToInstall"));
        installUpdateButton.onClick(() -> showInstallInstructions(version));
        installUpdateButton.setVisible(true);
    }

    /**
     * Builds the instruction page address, with an extra mac segment on macOS and the version as a
     * query parameter, and opens it in the browser.
     */
    private void showInstallInstructions(String version) {
        AppStarter.openInBrowser("https://vendor.example/agent/doc/update/" + (isMac ? "mac/" : "")
                + "?v=" + version);
    }


    /**
     * Hands the application name to UpdateUtils so the update is applied after the program closes;
     * IO errors are only logged.
     */
    public void installUpdate() {
        try {
            UpdateUtils.updateAfterClosing(AbstractApplication.appName());
        } catch (IOException e) {
            Log.write(e);
        }
    }

    protected String getText(String key) {
        return Resources.getText(key, getClass());
    }

    private void backupDatabase(boolean manualBackup) {
        // manualBackup is true only for the db_backup_in menu command.
        BackupH2.backup(DBConfigurations.getCurrent(), manualBackup, this);
    }

    protected void runDemo() {
    }

    /**
     * The annotation lets Resources.getAction find this method by name for the PRINTSCREEN
     * shortcut.
     */
    @org.jdesktop.application.Action
    public void takeScreenshot() {
        Screenshooter.attachTo(jxLayer, true);
    }

    public void showError(String text) {
        Messenger.error(text, this);
    }

    /**
     * Check for new version
     */
    private void checkForUpdate() {
        // succeeded always hides the checking message first. A Right value with a newer version
        // opens the update dialog, a same or older version shows the up-to-date message, and a
        // Left value shows its text as an error. failed shows a generic error.
        ResultListener<Either<String, UpdateInfo>> resultListener = new ResultListener<Either<String, UpdateInfo>>() {
            public void succeeded(Either<String, UpdateInfo> result) {
                hideInfo();
                if (result.isRight()) {
                    UpdateInfo updateInfo = result.getRight();
                    if (UpdateUtils.isVersionNewer(updateInfo.version, AppCore.version())) {
                        displayUpdateInfoDialog(updateInfo);
                    } else {
                        Messenger.message(Resources.getText("message.upToDate", AbstractMainForm.class,
                                AppCore.marketingVersion()), AbstractMainForm.this);
                    }
                } else {
                    Messenger.error(result.getLeft(), AbstractMainForm.this);
                }
            }

            public void failed(Exception e) {
                hideInfo();
                Messenger.error(Resources.getText("error.checkForUpdate", AbstractMainForm.class), AbstractMainForm.this);
            }
        };
        showInfo(Resources.getText("message.checkingForUpdate", AbstractMainForm.class));
        // The version lookup runs off the event dispatch thread through MySwingWorker, so the
        // window stays responsive; the listener receives the result afterwards.
        MySwingWorker<Either<String, UpdateInfo>> worker = new MySwingWorker<Either<String, UpdateInfo>>() {
            @Override
            protected Either<String, UpdateInfo> doInBackground() {
                return new UpdateTask(AbstractApplication.baseUpdateUrl(), false).getLastVersion();
            }
        };
        worker.setResultListener(resultListener).execute();
    }

    /**
     * On macOS the text is replaced with a fixed message and the confirm button becomes an
     * instructions button. When confirmed, macOS opens the instructions; other systems schedule an
     * UpdateTask for this UpdateInfo with zero delay.
     */
    private void displayUpdateInfoDialog(UpdateInfo updateInfo) {
        String text = Resources.getText("message.updateAvailable", AbstractMainForm.class,
                AppCore.chompFirstZero(updateInfo.version));
        if (isMac) {
            text = "Доступно обновление версии " + updateInfo.version;
        }
        if (Messenger.ask(text, isMac ? "Инструкция по установке" : Resources.getText("button.installUpdate", AbstractMainForm.class),
                Resources.getText("button.cancel", AbstractMainForm.class), this)) {
            if (isMac) {
                showInstallInstructions(updateInfo.version);
            } else {
                AppCore.scheduledService().executeAfterDelay(new UpdateTask("", updateInfo), 0);
            }
        }
    }

    @org.jdesktop.application.Action
    public void showReleaseNotes() {
        String releaseVersion = AppCore.releaseVersion();
        AppStarter.openInBrowser("https://vendor.example/agent/doc/update/" + releaseVersion);
        markReleaseNotesSeen(releaseVersion);
    }

    /**
     * Sets release_notes_seen and user on the row whose user matches the current user, through
     * upsert. try-with-resources closes the connection, and SQL errors are only logged.
     */
    private void markReleaseNotesSeen(String releaseVersion) {
        try (Conn conn = Conn.create()) {
            int userId = BL.self().getUserId();
            SqlUpdate update = new SqlUpdate("user_settings", conn);
            update.set("release_notes_seen", releaseVersion);
            update.set("user", userId);
            update.condition("user", userId);
            update.upsert();
        } catch (SQLException e) {
            Log.write(e);
        }
    }

    /**
     * Resolves to run.log in the log folder under the application data directory.
     */
    private File runlogFile() {
        File dataDir = AppParams.dataDir();
        File logDir = new File(dataDir, "log");
        return new File(logDir, "run.log");
    }

    private void revealRunLog() {
        doWithRunLog(SystemUtils::openExplorer);
    }

    /**
     * Attaches the run log to a mail to the support address.
     */
    private void sendRunLog() {
        doWithRunLog(file -> Mail.send("Лог-файл", "support@vendor.example", file));
    }

    /**
     * When the run log is missing, the user gets a message instead. Exceptions thrown by the
     * action are logged and not shown.
     */
    private void doWithRunLog(ExceptionalConsumer<File> action) {
        File file = runlogFile();
        if (file.exists()) {
            try {
                action.accept(file);
            } catch (Exception e) {
                Log.write(e);
            }
        } else {
            Messenger.message(Dict.getBase().get("msg.runLogNotFound"), this);
        }
    }

    /**
     * Rebuilds the banner on the same bar to get the current license state. Type None collapses
     * it; any other type shows it at once, without the startup delay.
     */
    public void updateLicenseBanner() {
        if (LicenseBanner.create(banner, this::closeBanner).type == LicenseBanner.BannerType.None) {
            closeBanner();
        } else {
            showBanner();
        }
    }
}
