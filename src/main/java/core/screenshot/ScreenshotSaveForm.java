/*
 * Asks for a directory and file name for a screenshot. On save it puts dir, filename and the
 * open-folder flag into formContext, fires a "screenshot_save" FormClosedEvent through
 * FormManager, then closes. The directory is loaded from and stored to LocalConfiguration under
 * "screenshot.dir", with an empty stored value replaced by data/screenshots.
 */
package core.screenshot;

import beans.field.TextField;

import common.base.util.Locales;
import common.swing.form.FormBuilder;
import common.swing.util.MyFocusTraversalPolicy;
import common.swing.util.Swing;

import config.LocalConfiguration;

import core.forms.Form;

import forms.FormClosedEvent;
import forms.FormManager;
import forms.FormMode;

import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.sql.SQLException;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import org.jdesktop.application.Action;

public class ScreenshotSaveForm extends Form {
  public static final String DEFAULT_SCREENSHOT_DIR = "data" + File.separator + "screenshots";
  TextField dir = TextField.create();
  TextField file = TextField.create();
  JCheckBox openFolderCheckBox = createCheckbox("checkbox.openFolder");

  public int getMinWidth() {
    return 430;
  }

  protected JComponent build() {
    FormBuilder builder = new FormBuilder("$label, $lcgap, $field");
    builder.field(createLabel("label.dir"), dir);
    builder.field(createLabel("label.file"), file);
    builder.separator();
    builder.panel(openFolderCheckBox, FormBuilder.GLUE, createButton("save"), createCancelButton());
    return builder.getPanel();
  }

  /**
   * The window stays on top. The file name is prefilled from Screenshooter.getFilename and
   * selected so typing replaces it; Enter saves and Escape closes.
   */
  protected void init() {
    ((Window) getComponent()).setAlwaysOnTop(true);
    file.setMyLocale(Locales.EN);
    file.setText(Screenshooter.getFilename());
    file.selectAll();
    file.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (Swing.isEnter(e)) {
          save();
        } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
          close();
        }
      }
    });
    // Stops Enter from moving focus so Enter in the file field reaches the key listener and saves.
    MyFocusTraversalPolicy.disableTransferByEnter(dir, file);
  }

  protected void formOpened() {
    file.requestFocusInWindow();
  }

  @Action
  public void save() {
    formContext.setParam("dir", dir.getText());
    formContext.setParam("filename", file.getText());
    formContext.setParam("open-folder", openFolderCheckBox.isSelected());
    FormManager.self().fireFormClosed(new FormClosedEvent("screenshot_save", FormMode.FORM, 0, null, formContext));
    close();
  }

  protected void loadParameters() throws SQLException {
    String dir = LocalConfiguration.self.getString("screenshot.dir");
    if ("".equals(dir)) {
      dir = DEFAULT_SCREENSHOT_DIR;
    }
    this.dir.setText(dir);
  }

  protected void saveParameters() throws SQLException {
    LocalConfiguration.self.storeValue("screenshot.dir", dir.getText());
  }
}
