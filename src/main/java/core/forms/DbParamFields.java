/*
 * Builds and wires the Swing controls for choosing a database: a local option (H2) versus a
 * multi-user server, the server type, and host, catalog, login and password fields. Choosing the
 * multi option enables and darkens the server controls; choosing local disables and greys them.
 * Edits in the four text fields call the supplied updateFormParams callback. apply loads a
 * DbParams into the controls, and getParams reads them back. Calling dbTypeCombobox() switches the
 * type source from the radio buttons to the combobox for the rest of this object's life.
 */
package core.forms;

import common.db.DatabaseType;
import common.db.DbParams;
import common.swing.component.MyLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.MyTextField;
import common.swing.component.field.PasswordField;
import common.swing.component.radio.MyRadioButton;
import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemListener;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import static common.base.dict.Dict.$;
import static common.base.util.Locales.EN;
import static common.db.DatabaseType.H2;
import static common.db.DatabaseType.MSSQL;
import static common.db.DatabaseType.MariaDB;
import static java.util.stream.Stream.concat;

public class DbParamFields {

  /**
   * The first two and the last two buttons go into separate button groups in the constructor, so
   * one of each pair can be selected.
   */
  private final MyRadioButton
    singleRadio = MyRadioButton.create($("localDb")),
    multiRadio = MyRadioButton.create($("multiDb")),
    mssqlRadio = MyRadioButton.create("Microsoft SQL Server"),
    mariadbRadio = MyRadioButton.create("MariaDB");

  private final MyLabel
    serverLabel = MyLabel.create($("server")),
    dbTypeLabel = MyLabel.create($("type")),
    databaseLabel = MyLabel.create($("database")),
    loginLabel = MyLabel.create($("login")),
    passwordLabel = MyLabel.create($("password"));

  private final MyTextField
    server = MyTextField.create(),
    database = MyTextField.create(),
    login = MyTextField.create();

  private final MyCombobox<DatabaseType> dbTypeCombobox = MyCombobox.of(MSSQL, MariaDB);
  private final PasswordField password = new PasswordField();
  /**
   * The controls that turn black or grey with the multi option; radio buttons and combobox are not
   * included.
   */
  private final Component[] components =
    {dbTypeLabel, serverLabel, server, databaseLabel, database, loginLabel, login, passwordLabel, password};

  /**
   * Set once by the first dbTypeCombobox() call, after which getDatabaseType reads the combobox.
   */
  private boolean dbTypeEditedInCombobox;
  private Runnable dbTypeChangeListener;

  public DbParamFields(Runnable updateDbTypeDependables, Runnable onDbTypeChange, Runnable updateFormParams) {
    dbTypeChangeListener = onDbTypeChange;
    server.setMyLocale(EN);
    login.setMyLocale(EN);
    database.setMyLocale(EN);
    Swing.createButtonGroup(singleRadio, multiRadio);
    Swing.createButtonGroup(mssqlRadio, mariadbRadio);
    // Defaults to MSSQL in both the radio group and the combobox.
    mssqlRadio.select();
    dbTypeCombobox.setSelected(MSSQL);

    // Fires on both radios of the local/multi pair, so it runs for the button being deselected as
    // well as the one being selected.
    ItemListener enableDisableListener = e -> {
      updateDbTypeDependables.run();
      Swing.setEnabled(multiRadio.isSelected(), mssqlRadio, mariadbRadio, server, database, login, password);
      for (Component component : components)
        component.setForeground(multiRadio.isSelected() ? Color.BLACK : Colors.GRAY);
    };

    singleRadio.addItemListener(enableDisableListener);
    multiRadio.addItemListener(enableDisableListener);
    // Moves focus to the server field only when the multi option is chosen and no host has been
    // typed yet.
    multiRadio.addItemListener(e -> {
      if (multiRadio.isSelected() && "".equals(server.getText()))
        server.requestFocusInWindow();
    });

    // Reacts only while server is empty, so a type change never overwrites a host the user
    // entered; onDbTypeChange runs only when database is empty too.
    ItemListener dbTypeListener = e -> {
      if (server.isEmpty()) {
        server.requestFocus();
        if (database.isEmpty())
          onDbTypeChange.run();
      }
    };

    mssqlRadio.addItemListener(dbTypeListener);
    mariadbRadio.addItemListener(dbTypeListener);

    // All three document events call the same callback, so every insert, delete or attribute
    // change refreshes the form's parameters.
    for (JTextField field : new JTextField[] {server, database, login, password}) {
      field.getDocument().addDocumentListener(new DocumentListener(){
        @Override public void insertUpdate(DocumentEvent e) { updateFormParams.run(); }
        @Override public void removeUpdate(DocumentEvent e) { updateFormParams.run(); }
        @Override public void changedUpdate(DocumentEvent e) { updateFormParams.run(); }
      });
    }
  }

  public JRadioButton singleRadio() {
    return singleRadio;
  }

  public JRadioButton multiRadio() {
    return multiRadio;
  }

  public JRadioButton mssqlRadio() {
    return mssqlRadio;
  }

  public JRadioButton mariadbRadio() {
    return mariadbRadio;
  }

  public MyLabel dbTypeLabel() {
    return dbTypeLabel;
  }

  /**
   * The select listener is attached on the first call only, so repeated calls never register
   * onDbTypeChange more than once.
   */
  public MyCombobox<DatabaseType> dbTypeCombobox() {
    if(!dbTypeEditedInCombobox) {
      dbTypeEditedInCombobox = true;
      dbTypeCombobox.onSelect(dbTypeChangeListener);
    }
    return dbTypeCombobox;
  }

  public MyLabel serverLabel() {
    return serverLabel;
  }

  public MyLabel databaseLabel() {
    return databaseLabel;
  }

  public MyLabel loginLabel() {
    return loginLabel;
  }

  public MyLabel passwordLabel() {
    return passwordLabel;
  }

  public MyTextField server() {
    return server;
  }

  public MyTextField database() {
    return database;
  }

  public MyTextField login() {
    return login;
  }

  public PasswordField password() {
    return password;
  }

  /**
   * Embedded params only select the local option and leave the text fields unchanged. For a
   * server, the fields are filled before multiRadio is selected, so its listeners already see the
   * loaded host.
   */
  public void apply(DbParams params) {
    if(params.isEmbedded())
      singleRadio.setSelected(true);
    else {
      mariadbRadio.setSelected(params.type == MariaDB);
      dbTypeCombobox.setSelected(params.type);
      server.setText(params.host);
      database.setText(params.catalog);
      login.setText(params.user);
      password.setText(params.password);
      multiRadio.setSelected(true);
    }
  }

  public boolean isMulti() {
    return multiRadio.isSelected();
  }

  public boolean isSingle() {
    return singleRadio.isSelected();
  }

  public DbParams getParams() {
    // In local mode the type is H2, but the current text of the disabled fields is still included.
    return new DbParams(getDatabaseType(), server.text(), database.text(), login.text(), password.password());
  }

  /**
   * Requires all four values to be non-empty, whichever mode is selected.
   */
  public boolean isValid() {
    return !server.isEmpty() && !database.isEmpty() && !login.isEmpty() && !password.password().isEmpty();
  }

  /**
   * Example: before any dbTypeCombobox() call, with multi and MariaDB selected, this gives
   * MariaDB; after that call it returns the combobox choice regardless of the radios.
   */
  public DatabaseType getDatabaseType() {
    if(dbTypeEditedInCombobox)
      return dbTypeCombobox.getSelected();
    return isSingle() ? H2 :
        mssqlRadio.isSelected() ? MSSQL :
            MariaDB;
  }

  /**
   * Covers text fields, combobox and labels; the four radio buttons keep their state.
   */
  public void setEnabled(boolean enabled) {
    concat(fields(), labels()).forEach(component -> component.setEnabled(enabled));
  }

  public void setFontSize(int fontSize) {
    concat(fields(), labels()).forEach(component -> Swing.setFontSize(component, fontSize));
  }

  private Stream<JComponent> fields() {
    return Stream.of(server, dbTypeCombobox, database, login, password);
  }
  private Stream<JLabel> labels() {
    return Stream.of(serverLabel, dbTypeLabel, databaseLabel, loginLabel, passwordLabel);
  }

}
