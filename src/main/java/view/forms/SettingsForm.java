/*
 * Edits the proxy and directory settings. init copies stored values into the Swing fields and then
 * sets the proxy fields' enabled state from the checkbox. store encrypts the password first, so an
 * encryption failure shows an error and writes nothing. Otherwise it normalises the port, writes
 * every value and stores the configuration, then hands the plain password and parsed port to
 * ProxyManager. A successful save returns the form's id and a failed one returns empty.
 */
package view.forms;

import com.google.common.primitives.Ints;

import common.base.dict.Dict;
import common.swing.component.MyCheckbox;
import common.swing.component.MyLabel;
import common.swing.component.field.MyTextField;
import common.swing.component.pathchooser.DirectoryChooser;
import common.swing.form.FormBuilder;
import common.web.ProxyManager;

import config.LocalConfiguration;

import core.forms.Form;

import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JPasswordField;

import util.Log;
import util.StringEncrypter;
import util.UserPasswordEncrypter;

/**
 * The program's local settings kept in config/config.properties of the data directory: the proxy
 * (its password stored encrypted) and the backup, LibreOffice and screenshot directories. Saving
 * applies the proxy at once.
 */
public class SettingsForm extends Form {

  private static final int DEFAULT_PROXY_PORT = 8080;

  /**
   * Each toggle runs updateProxyFields, so the four proxy inputs follow the checkbox; init calls
   * it once more after loading, so the state matches the stored flag.
   */
  private final MyCheckbox useProxy = MyCheckbox.create(Dict.$("useProxy"), this::updateProxyFields);
  private final MyTextField proxyAddress = MyTextField.create();
  private final MyTextField proxyPort = MyTextField.create();
  private final MyTextField proxyUser = MyTextField.create();
  private final JPasswordField proxyPassword = new JPasswordField();
  private final DirectoryChooser backupDirectory = new DirectoryChooser();
  private final DirectoryChooser libreOfficeDirectory = new DirectoryChooser();
  private final DirectoryChooser screenshotDirectory = new DirectoryChooser();

  @Override
  public int getMinWidth() {
    return 480;
  }

  @Override
  protected String getFormTitle() {
    return Dict.$("settings");
  }

  @Override
  protected JComponent build() {
    // Fields are added top to bottom in the order they appear: the proxy group, a separator, the
    // three directories, then the message and button row.
    FormBuilder builder = FormBuilder.oneFieldColumn();
    builder.field(useProxy);
    builder.field(MyLabel.create(Dict.$("proxyAddress")), proxyAddress);
    builder.field(MyLabel.create(Dict.$("proxyPort")), proxyPort);
    builder.field(MyLabel.create(Dict.$("proxyUser")), proxyUser);
    builder.field(MyLabel.create(Dict.$("password")), proxyPassword);
    builder.separator();
    builder.field(MyLabel.create(Dict.$("backupDirectory")), backupDirectory);
    builder.field(MyLabel.create(Dict.$("libreOfficeDirectory")), libreOfficeDirectory);
    builder.field(MyLabel.create(Dict.$("screenshotDirectory")), screenshotDirectory);
    builder.separator();
    builder.panel(messageLabel(), FormBuilder.GLUE, createSaveButton(), createCancelButton());
    return builder.getPanel();
  }

  /**
   * A stored proxy password that cannot be decrypted is shown empty.
   */
  @Override
  protected void init() {
    LocalConfiguration conf = LocalConfiguration.self;
    useProxy.setSelected(conf.getBoolean("use-proxy"));
    proxyAddress.setText(conf.getString("proxy.address"));
    proxyPort.setText(conf.getString("proxy.port"));
    proxyUser.setText(conf.getString("proxy.user"));
    // The catch only logs and does not return, so the directory fields below still load when the
    // password cannot be read.
    try {
      proxyPassword.setText(UserPasswordEncrypter.decrypt(conf.getString("proxy.password")));
    } catch (StringEncrypter.EncryptionException e) {
      Log.write(e);
    }
    backupDirectory.setText(conf.getString("backup-directory"));
    libreOfficeDirectory.setText(conf.getString("libre-office-directory"));
    screenshotDirectory.setText(conf.getString("screenshot.dir"));
    // Runs after every value is set so the enabled state reflects the loaded use-proxy flag, not
    // the checkbox's default.
    updateProxyFields();
  }

  private void updateProxyFields() {
    boolean enabled = useProxy.isSelected();
    proxyAddress.setEnabled(enabled);
    proxyPort.setEnabled(enabled);
    proxyUser.setEnabled(enabled);
    proxyPassword.setEnabled(enabled);
  }

  /**
   * A port that is not a number is stored as the default 8080.
   */
  @Override
  protected Optional<Integer> store() {
    // getPassword yields a char array; it is turned into a String because both the encrypter and
    // ProxyManager take the plain password as a String.
    String password = new String(proxyPassword.getPassword());
    String encryptedPassword;
    // Encryption is done before any setValue, so on failure the configuration is left exactly as
    // it was.
    try {
      encryptedPassword = UserPasswordEncrypter.encrypt(password);
    } catch (StringEncrypter.EncryptionException e) {
      Log.write(e);
      showErrorText(Dict.$("error.passwordEncryptionFailed"));
      return Optional.empty();
    }
    // The text is trimmed first, so " 3128 " parses to 3128; "abc", an empty field or a value too
    // large for an int makes tryParse return null, which selects DEFAULT_PROXY_PORT.
    Integer parsedPort = Ints.tryParse(proxyPort.text().trim());
    int port = parsedPort == null ? DEFAULT_PROXY_PORT : parsedPort;
    String address = proxyAddress.text().trim();
    String user = proxyUser.text().trim();

    LocalConfiguration conf = LocalConfiguration.self;
    // Address, port, user and password are written whether or not the proxy is enabled, so
    // unchecking the box keeps them for the next time it is checked.
    conf.setValue("use-proxy", useProxy.isSelected());
    conf.setValue("proxy.address", address);
    conf.setValue("proxy.port", String.valueOf(port));
    conf.setValue("proxy.user", user);
    conf.setValue("proxy.password", encryptedPassword);
    conf.setValue("backup-directory", backupDirectory.getText().trim());
    conf.setValue("libre-office-directory", libreOfficeDirectory.getText().trim());
    conf.setValue("screenshot.dir", screenshotDirectory.getText().trim());
    // All values are set before this single store call, and ProxyManager is updated only after it,
    // with the same trimmed address and user that were saved.
    conf.store();
    // Receives the clear-text password and the numeric port, not the encrypted string and text
    // that went into the configuration.
    ProxyManager.update(useProxy.isSelected(), address, port, user, password);
    return Optional.of(formContext.getId());
  }
}
