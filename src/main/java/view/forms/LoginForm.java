package view.forms;

import bl.BL;

import com.google.common.base.Strings;

import common.base.dict.Dict;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.component.MyButton;
import common.swing.component.MyLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import config.LocalConfiguration;

import core.AppCore;
import core.forms.Form;
import core.model.User;

import forms.FormManager;

import java.sql.SQLException;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;

import tourism.dao.UserDao;

import util.StringEncrypter;
import util.UserPasswordEncrypter;

/**
 * Multi-user login: an unlocked user from the users table and the password stored for it
 * (encrypted with UserPasswordEncrypter; an empty column means no password). On success the user
 * becomes BL's current user and the main form is built on the form's connection. The last user
 * is remembered per database under "lastLogin.&lt;configuration name&gt;" in the local
 * configuration. Closing the form quits the program.
 */
public class LoginForm extends Form {

  private static final String LAST_LOGIN = "lastLogin.";

  private final MyCombobox<User> user = MyCombobox.create();
  private final JPasswordField password = new JPasswordField();
  private final MyButton loginButton = MyButton.create(Dict.$("login"), this::login);

  /**
   * No login form is needed in single-user mode, where the built-in local user works, nor while
   * one is already open.
   */
  public static boolean noLogin() {
    return AppCore.singleUser() || FormManager.isOpen(LoginForm.class);
  }

  @Override
  public int getMinWidth() {
    return 360;
  }

  @Override
  protected String getFormTitle() {
    return Dict.$("login");
  }

  @Override
  protected JComponent build() {
    FormBuilder builder = FormBuilder.oneFieldColumn();
    builder.field(MyLabel.create(Dict.$("user")), user);
    builder.field(MyLabel.create(Dict.$("password")), password);
    builder.separator();
    builder.panel(messageLabel(), FormBuilder.GLUE, loginButton, MyButton.create(Dict.$("cancel"), this::close));
    return builder.getPanel();
  }

  @Override
  protected void init() {
    Swing.setEnterAction(password, action("login"));
    exec(() -> new UserDao().load(conn())).onSuccess(users -> {
      user.addAll(users);
      String lastLogin = LocalConfiguration.self.getString(LAST_LOGIN + conn().getConfigurationName());
      users.stream()
          .filter(u -> String.valueOf(u.getId()).equals(lastLogin))
          .findFirst()
          .ifPresent(user::setSelected);
    });
  }

  @Override
  protected void formOpened() {
    if (user.isSelected())
      password.requestFocusInWindow();
  }

  @org.jdesktop.application.Action
  public void login() {
    if (!user.isSelected()) {
      showErrorText(Dict.$("msg.selectUser"));
      return;
    }
    int userId = user.getSelected().getId();
    char[] entered = password.getPassword();
    tryRun(() -> {
      boolean valid = Arrays.equals(entered, storedPassword(userId).toCharArray());
      Arrays.fill(entered, ' ');
      if (valid) {
        logIn(userId);
      } else {
        password.setText("");
        showErrorText(Dict.$("msg.wrongPassword"));
      }
    });
  }

  private String storedPassword(int userId) throws SQLException, StringEncrypter.EncryptionException {
    String stored = SqlSelect.create("users", "password", "id", userId, conn()).getString("password");
    return Strings.isNullOrEmpty(stored) ? "" : UserPasswordEncrypter.decrypt(stored);
  }

  /**
   * The connection is handed on to the main form, so it is detached before the form closes and
   * FormManager does not close it.
   */
  private void logIn(int userId) throws SQLException {
    Conn conn = conn();
    BL.self().setUser(userId, conn);
    LocalConfiguration.storeValue(LAST_LOGIN + conn.getConfigurationName(), String.valueOf(userId));
    detachConnection();
    doClose();
    SwingUtilities.invokeLater(() -> AppCore.app().showMainForm(conn));
  }

  /**
   * Leaving the login quits the program.
   */
  @org.jdesktop.application.Action
  @Override
  public void close() {
    doClose();
    Application.getInstance().exit();
  }
}
