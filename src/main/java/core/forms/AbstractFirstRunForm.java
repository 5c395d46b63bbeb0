/*
 * Runs the first-run window, where the user picks a single-user or multi-user setup, then creates
 * or connects to a database and starts the application. The mode field chooses the panel that
 * build returns, and every action that changes mode calls redrawFormContents afterwards. The
 * multi-user screen holds two sets of parameter fields, one for connecting and one for creating,
 * enabled in turn by two radio buttons. Long operations run on background workers and report
 * through one shared progress panel. Subclasses supply the single-user and multi-user panels, the
 * collation and the local database setup.
 */
package core.forms;

import beans.field.TextField;
import beans.panel.SimpleGradientPanel;

import com.jidesoft.swing.MultilineLabel;

import common.base.dict.Dict;
import common.base.util.Locales;
import common.db.Conn;
import common.db.DatabaseConfiguration;
import common.db.DatabaseType;
import common.db.DbParams;
import common.forms.frame.Frame;
import common.swing.component.MyButton;
import common.swing.component.MyLabel;
import common.swing.component.MyLinkButton;
import common.swing.component.field.PasswordField;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingChunkWorker;
import common.swing.util.MySwingWorker;
import common.swing.util.ResultListener;
import common.swing.util.Swing;

import core.AppCore;
import core.KernelApplication;
import core.db.DbCreate;

import db.CreateDbResult;
import db.DBConfigurations;
import db.LocalDatabaseInstaller;

import forms.AbstractCustomForm;
import forms.FormManager;

import java.awt.Font;
import java.awt.event.ItemListener;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

import util.Log;
import common.base.util.StringUtils;

public abstract class AbstractFirstRunForm extends AbstractCustomForm {

    /**
     * Links on the first screen that switch the form to single-user or multi-user mode.
     */
    protected JButton singleUserButton = MyLinkButton.create(Dict.$("singleUserEdition"), this::singleUser);
    protected JButton multiUserButton = MyLinkButton.create(Dict.$("multiUserEdition"), this::multiUser);
    protected JLabel singleUserLabel = MyLabel.create(Dict.$("singleUserDescription"));
    protected JLabel multiUserLabel = MyLabel.create(Dict.$("multiUserDescription"));

    /**
     * Parameter fields read by connect; of the three callbacks only the second does anything,
     * refreshing the password label.
     */
    protected DbParamFields cof = new DbParamFields(() -> {
    }, this::updateSaPasswordLabel, () -> {
    });
    /**
     * Parameter fields read by createServerDatabase; updateSaPasswordLabel reads its database
     * type.
     */
    protected DbParamFields crf = new DbParamFields(() -> {
    }, this::updateSaPasswordLabel, () -> {
    });
    protected TextField user = new TextField();
    protected TextField company = new TextField();

    protected JLabel userLabel = createLabel("label.user");
    protected JLabel companyLabel = createLabel("label.agent");

    /**
     * Put in one group in init, so only one can be selected; the selection decides which field set
     * is enabled.
     */
    protected JRadioButton connectToDatabaseRadio = new JRadioButton(getText("radio.dbSettings"));
    protected JRadioButton createDatabaseRadio = new JRadioButton(getText("radio.dbCreating"));

    /**
     * Administrator password, required only when creating a server database.
     */
    protected PasswordField saPassword = new PasswordField();
    protected JLabel saPasswordLabel = MyLabel.create(Dict.$("password"));
    protected JButton createDatabaseButton = MyButton.create(Dict.$("create"), this::createServerDatabase);
    protected MyButton connectButton = MyButton.create(Dict.$("connect"), this::connect);

    /**
     * Screen that build returns; it starts on the first screen, and each change to it is followed
     * by a redraw.
     */
    ScreenMode mode = ScreenMode.FIRST_SCREEN;

    /**
     * Built through the overridable createCloseButton, which in this class exits the JVM.
     */
    JButton closeButton = createCloseButton();

    private enum ScreenMode {FIRST_SCREEN, SINGLE_USER, MULTI_USER, PROGRESS, ERROR}

    /**
     * Окно индикации процесса/ошибки при создании/подключении системной
     * базы данных: шаг, сообщение об ошибке, кнопки обратно, продолжить, копировать
     * Также ошибка при создании локальной базы
     */
    private final MyLabel errorScreenLabel = new MyLabel();
    /**
     * Shared by the create and connect flows; as fields, they keep any text and visibility set
     * before redrawFormContents in the panel that createProgressPanel builds.
     */
    private final MyLabel statusLabel = new MyLabel();
    private final MultilineLabel errorLabel = new MultilineLabel();
    private final MyButton stopButton = MyButton.create(Dict.$("doCancel"));
    private final MyButton copyButton = MyButton.create(Dict.$("copy"));
    /**
     * Goes back to the multi-user screen, as wired in the constructor.
     */
    private final MyButton returnButton = MyButton.create("< " + Dict.$("return"));
    /**
     * Its click action is set only after a database has been created, and points at that
     * database's configuration.
     */
    private final MyButton connectToDbButton = MyButton.create(Dict.$("connect"));

    public final int WIDTH = 570;
    public final int HEIGHT = 500;

    /**
     * The error controls start hidden; resetProgressControls and showErrorHandlingControls switch
     * them later.
     */
    public AbstractFirstRunForm() {
        setSize(WIDTH, HEIGHT);
        setMinimumSize(WIDTH, HEIGHT);

        errorLabel.setForeground(Colors.RED);
        errorLabel.setVisible(false);
        returnButton.setVisible(false);
        copyButton.setVisible(false);
        returnButton.onClick(this::multiUser);
        copyButton.onClick(() -> Swing.copyToClipboard(errorLabel.getText()));
    }

    @Override
    public void formCreated() {
        setLocationRelativeTo(null);
        setIconImage(getProgramIcon());
    }

    @Override
    protected JPanel build() {
        switch (mode) {
            case FIRST_SCREEN:
                return createFirstRunPanel();
            case SINGLE_USER:
                return createSingleUserSetupPanel();
            case MULTI_USER:
                return createMultiUserPanel();
            case PROGRESS:
                return createProgressPanel();
            case ERROR:
                return createErrorPanel();
            default:
                return new JPanel();
        }
    }

    private JPanel createProgressPanel() {
        FormBuilder b = new FormBuilder("fill:pref:grow");
        b.glueField();
        b.panel(FormBuilder.GLUE, statusLabel, FormBuilder.GLUE);

        b.setRowGap("0px");
        b.panel(errorLabel);

        b.gapRow();
        // Stop, connect, return and copy share one row; which of them show depends on the state of
        // the running flow.
        b.panel(FormBuilder.GLUE, stopButton, 0, connectToDbButton, returnButton, copyButton, FormBuilder.GLUE);
        b.glueField();

        return b.getPanel();
    }

    private JPanel createErrorPanel() {
        FormBuilder b = new FormBuilder("fill:pref:grow");
        b.glueField();
        b.panel(FormBuilder.GLUE, errorScreenLabel, FormBuilder.GLUE);
        b.panel(createLinkButton("home"));
        b.glueField();
        return b.getPanel();
    }

    private JPanel createFirstRunPanel() {
        // The middle column holds the links and their descriptions; the growing row gaps above and
        // below centre them vertically.
        FormBuilder b = new FormBuilder("60px, 0px, left:100dlu:grow, 0px, 60px");

        b.setPanel(new SimpleGradientPanel());
        b.panel(Swing.setHeight(new JPanel(), 0));

        b.setRowGap("0px:grow");
        b.nextColumn(); // <- skip column
        b.field(singleUserButton);

        b.setRowGap("4px");
        b.field(singleUserLabel);

        b.setRowGap("20px");
        b.field(multiUserButton);

        b.setRowGap("4px");
        b.field(multiUserLabel);

        b.setRowGap("0px:grow");
        b.panel(FormBuilder.GLUE, closeButton);
        // Not opaque, so the gradient background shows through.
        closeButton.setOpaque(false);

        return b.getPanel();
    }

    /**
     * Панель настройки однопользовательской БД
     */
    protected abstract JPanel createSingleUserSetupPanel();

    /**
     * Панель создания/подключения многопользовательской БД
     */
    protected abstract JPanel createMultiUserPanel();

    /**
     * CREATE: создание много-пользовательской БД
     */
    public void createServerDatabase() {
        // Validation stops at the first problem and reports it under the creating key, leaving the
        // screen unchanged.
        DbParams params = crf.getParams();
        if (!params.isValid()) {
            messenger.showErrorText(Dict.$("fillDbParams"), "creating");
            return;
        }
        if (saPassword.password().isEmpty()) {
            messenger.showErrorText(Dict.$("fillField") + " \"" + passwordFieldName(params.type) + "\"", "creating");
            return;
        }

        showCreateScreen(Dict.$("msg.creatingDatabase"));

        // The password is read on the event thread before the worker starts.
        String password = saPassword.password();
        // Built now, so the connect button offered after success uses exactly these parameters.
        DatabaseConfiguration configuration = new DatabaseConfiguration(params);
        configuration.enableChangelog();
        // Runs DbCreate off the event thread with initServerDatabase as its setup callback; the
        // latest stage key it publishes is shown translated as the status.
        MySwingChunkWorker.<CreateDbResult, String>exec(pp -> new DbCreate().createAndInit(params, password, this::initServerDatabase, pp, collation()))
                .onProcessingLast(k -> showStatus(Dict.$(k)))
                .onSuccess(result -> {
                    if (result.isSuccess()) {
                        showStatus(Dict.$("msg.databaseCreated"));
                        Swing.setFontSize(statusLabel, Swing.largeFontSize());
                        connectToDbButton.onClick(() -> connectAndStartProgram(configuration));
                        connectToDbButton.setVisible(true);
                        stopButton.setVisible(false);
                    } else {
                        // The failure text names the stage from the result and appends the
                        // exception message when there is one.
                        String realErrMsg = String.format(Dict.$("error.creatingDatabaseAt"), Dict.$(result.stageKey()));
                        if (!result.getExceptionMessage().isEmpty())
                            realErrMsg += ":\n" + result.getExceptionMessage();
                        displayError(realErrMsg);
                    }
                });
    }

    protected abstract String collation();

    /**
     * MSSQL asks for the SA password and MariaDB for the root password; other types get the plain
     * label.
     */
    private String passwordFieldName(DatabaseType type) {
        switch (type) {
            case MSSQL:
                return Dict.$("password") + " SA";
            case MariaDB:
                return Dict.$("password") + " root";
            default:
                return Dict.$("password");
        }
    }

    /**
     * CONNECT: подключение к много-пользовательской БД
     */
    public void connect() {
        // Clears any earlier connection error before trying again.
        messenger.hide("conn");
        DbParams params = cof.getParams();
        DatabaseConfiguration configuration = new DatabaseConfiguration(params);
        configuration.enableChangelog();
        createConnectionToServerDatabaseAndStartProgram(configuration);
    }

    private void createConnectionToServerDatabaseAndStartProgram(DatabaseConfiguration configuration) {
        // Invalid settings show a permanent message, and no worker is started.
        if (configuration.isValid())
            connectAndStartProgram(configuration);
        else
            showConnError(Dict.$("error.fillDbConfFields"));
    }

    private void connectAndStartProgram(DatabaseConfiguration configuration) {
        // Switches to the progress panel before the worker starts, so the stop button is visible.
        showConnectScreen();

        // On failure the message shows on the progress panel; the stop button interrupts the
        // worker and returns to the multi-user screen.
        MySwingWorker.exec(() -> {
                    // The test connection is closed on exit, and the database is made current only
                    // after conn.test() succeeds.
                    try (Conn conn = Conn.create(configuration)) {
                        conn.test();
                        DBConfigurations.setCurrentDb(configuration);
                    }
                })
                .onSuccessRun(() -> {
                    // On success the form closes and the application starts with a connection from
                    // Conn.create(), after setCurrentDb has run.
                    close();
                    ((KernelApplication) Application.getInstance()).showApp(Conn.create());
                })
                .onFailure(e -> displayError(Dict.$("error.connectionError", e.getMessage())))
                .interruptWith(stopButton, c -> multiUser());
    }

    private void showConnError(String msg) {
        messenger.showErrorTextPermanently(msg, "conn");
    }
    private void showDbCreateError(String msg) {
        messenger.showErrorTextPermanently(msg, "creating");
    }

    private void showMainForm(Conn conn) {
        close();
        ((KernelApplication) Application.getInstance()).showMainForm(conn);
    }

    @Action
    public void singleUser() {
        // Focus goes to the user field once the single-user panel is built.
        mode = ScreenMode.SINGLE_USER;
        redrawFormContents();
        user.requestFocusInWindow();
    }

    @Action
    public void multiUser() {
        mode = ScreenMode.MULTI_USER;
        redrawFormContents();
        setFocusOnMultiUserScreen();
    }

    @Override
    protected void init() {
        Font font = new Font("Arial", Font.BOLD, 24);
        singleUserButton.setFont(font);
        singleUserButton.setBorder(BorderFactory.createEmptyBorder());
        multiUserButton.setFont(font);
        multiUserButton.setBorder(BorderFactory.createEmptyBorder());

        closeButton.setText(getText("label.close"));

        user.setMyLocale(Locales.RU);
        company.setMyLocale(Locales.RU);

        ButtonGroup group = new ButtonGroup();
        group.add(createDatabaseRadio);
        group.add(connectToDatabaseRadio);

        // Connecting is the default choice.
        connectToDatabaseRadio.setSelected(true);

        // Both field sets start from the application's MSSQL defaults.
        DbParams params = AppCore.app().getDefaultDbParams(DatabaseType.MSSQL);
        cof.apply(params);
        crf.apply(params);
        updateSaPasswordLabel();

        // Item events fire for the button being deselected too, so only the newly selected one
        // runs the update.
        ItemListener itemListener = e -> {
            if (((JRadioButton) e.getSource()).isSelected()) {
                updateMultiUserPanel();
            }
        };
        createDatabaseRadio.addItemListener(itemListener);
        connectToDatabaseRadio.addItemListener(itemListener);
        // Applies the starting state, because the radio above was selected before the listener was
        // attached.
        updateMultiUserPanel();
    }

    protected void updateMultiUserPanel() {
        boolean createDb = createDatabaseRadio.isSelected();
        crf.setEnabled(createDb);
        saPasswordLabel.setEnabled(createDb);
        saPassword.setEnabled(createDb);
        createDatabaseButton.setEnabled(createDb);

        // Only one half of the panel is enabled at a time.
        cof.setEnabled(!createDb);
        connectButton.setEnabled(!createDb);
        setFocusOnMultiUserScreen();
    }

    private void setFocusOnMultiUserScreen() {
        if (createDatabaseRadio.isSelected()) {
            setFocus(createDatabaseButton, crf.server(), saPassword, crf.database());
        } else {
            setFocus(connectButton, cof.server(), cof.database(), cof.login(), cof.password());
        }
    }

    private void setFocus(JButton b, JTextField ... fields) {
        boolean focus = false;
        // The first empty field gets focus: with the server filled and the database empty, the
        // database field is focused. When all are filled, the action button gets focus.
        for (JTextField field : fields) if (StringUtils.isEmpty(field.getText())) {
            field.requestFocus();
            focus = true;
            break;
        }
        if (!focus)
            b.requestFocus();
    }

    @Action
    public void home() {
        mode = ScreenMode.FIRST_SCREEN;
        redrawFormContents();
    }

    @Action
    public void createLocalDatabase() {
        // The H2 configuration is made current before the installer runs.
        DbParams params = AppCore.app().getDefaultDbParams(DatabaseType.H2);
        DatabaseConfiguration c = new DatabaseConfiguration(params);
        DBConfigurations.setCurrentDb(c);

        // Queued on the event thread; the installer starts right after without waiting for it.
        SwingUtilities.invokeLater(() -> showCreateScreen(Dict.$("localSetup")));

        LocalDatabaseInstaller.InitMethod f = this::initLocalDatabase;
        LocalDatabaseInstaller worker = new LocalDatabaseInstaller(c, f);
        worker.setResultListener(new ResultListener<Void>() {
            @Override
            public void succeeded(Void result) {
                // Success goes straight to the main form; failure is logged and shows the error
                // screen.
                showMainForm(Conn.create());
            }

            @Override
            public void failed(Exception e) {
                Log.write(e);
                showErrorScreen("error.localSetup");
            }
        });
        worker.execute();
    }

    /**
     * Fills the new local database; it is handed to LocalDatabaseInstaller as its setup method.
     */
    protected abstract void initLocalDatabase(Conn connection) throws SQLException;

    /**
     * Passed to DbCreate.createAndInit as the setup callback; by default it adds the administrator
     * user, and subclasses may override it.
     */
    protected void initServerDatabase(Conn connection) throws SQLException {
        DbCreate.addUserAdministrator(connection);
    }

    private void showErrorScreen(String msgKey) {
        mode = ScreenMode.ERROR;
        // The message is looked up with getText, not Dict.
        errorScreenLabel.setText(getText(msgKey));
        redrawFormContents();
    }

    private void showCreateScreen(String msg) {
        mode = ScreenMode.PROGRESS;
        // The status and control visibility are set before the redraw, so the new progress panel
        // shows them.
        showStatus(msg);
        resetProgressControls();
        redrawFormContents();
    }

    private void showConnectScreen() {
        mode = ScreenMode.PROGRESS;
        showStatus(Dict.$("dbConnect"));
        resetProgressControls();
        redrawFormContents();
    }

    private void displayError(String stringMessage) {
        errorLabel.setText(stringMessage);
        // The status text is cleared, so only the error shows.
        statusLabel.setText("");
        showErrorHandlingControls();
    }

    private void showStatus(String status) {
        statusLabel.setText(status);
    }

    private void showErrorHandlingControls() {
        errorLabel.setVisible(true);
        stopButton.setVisible(false);
        returnButton.setVisible(true);
        copyButton.setVisible(true);
    }

    private void resetProgressControls() {
        errorLabel.setVisible(false);
        stopButton.setVisible(true);
        returnButton.setVisible(false);
        copyButton.setVisible(false);
        connectToDbButton.setVisible(false);
    }

    @Override
    protected void recalculateHeight() {
        // Do not allow auto-sizing method
    }

    @Override
    public int getWidth() {
        // Width is pinned to the minimum width; with recalculateHeight disabled, the size stays
        // fixed.
        return getMinWidth();
    }

    @Override
    public int getMinWidth() {
        return 600;
    }

    @Override
    public int getHeight() {
        return 420;
    }

    @Override
    public void dispose() {
        ((Frame) getComponent()).dispose();
        // The frame is disposed first, then the form is removed from FormManager.
        FormManager.self().unregisterForm(this);
        FormManager.self().detach(this);
    }

    @Override
    public JButton createCloseButton() {
        // Closing the first-run window ends the whole program.
        return MyButton.create(Dict.$("close"), () -> System.exit(0));
    }

    private void updateSaPasswordLabel() {
        // Types other than MSSQL and MariaDB leave the label's previous text.
        switch (crf.getDatabaseType()) {
            case MSSQL:
                saPasswordLabel.setText(Dict.$("password") + " SA");
                break;
            case MariaDB:
                saPasswordLabel.setText(Dict.$("password") + " root");
                break;
        }
    }
}
