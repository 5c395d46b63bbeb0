/*
 * Swing dialog for editing the invoice export settings. build lays out a folder chooser, a
 * filename template field with gray instruction text beneath it, and an open-folder checkbox,
 * followed by save and cancel buttons. initNew seeds defaults for a record that does not exist
 * yet, while putData and getData copy values between the fields and the model. Saving goes through
 * InvoiceExportSettingsDao. On close, the form publishes the current field values to its context.
 */
package financial.invoice;

import com.jidesoft.swing.MultilineLabel;

import common.beans.RequiredField;
import common.swing.component.MyCheckbox;
import common.swing.component.MyLabel;
import common.swing.component.field.MyTextField;
import common.swing.component.pathchooser.DirectoryChooser;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;

import core.forms.FastForm;

import dao.Dao;

import financial.Dict;
import financial.invoice.model.InvoiceExportSettings;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

public class InvoiceExportSettingsForm extends FastForm.Simple<InvoiceExportSettings> {

  DirectoryChooser exportFolder = new DirectoryChooser();
  MyTextField filenameTemplate = MyTextField.create();
  MyCheckbox openFolderAfterExport = MyCheckbox.create(Dict.$("openFolderAfterExport"));

  @Override public int getMinWidth() {
    return 500;
  }

  @Override protected JComponent build() {
    FormBuilder b = FormBuilder.oneColumn();
    b.vertField(MyLabel.label(Dict.$("exportFolder")), exportFolder);
    b.vertField(MyLabel.label(Dict.$("filenameTemplate")), filenameTemplate);
    b.setRowGap("2px");
    b.field(filenameInstructions());
    b.field(openFolderAfterExport);
    b.separator();
    b.buttons(saveButton(), cancelButton());
    return b.getPanel();
  }

  private MultilineLabel filenameInstructions() {
    MultilineLabel label = new MultilineLabel(Dict.$("msg.invoiceExportFilenameInstructions"));
    label.setForeground(Colors.GRAY_DARKER);
    return label;
  }

  @Override protected void initNew() {
    // The default template embeds a bracketed placeholder, which the instruction label explains.
    filenameTemplate.setText("Счет[Номер].xml");
    openFolderAfterExport.setSelected(true);
  }

  @Override protected InvoiceExportSettings getData() {
    // id() carries the loaded record's id, so saving updates that row instead of inserting
    // another.
    return new InvoiceExportSettings(id(), exportFolder.getText(), filenameTemplate.getText(),
        openFolderAfterExport.isSelected());
  }

  @Override protected void putData(InvoiceExportSettings m) {
    exportFolder.setText(m.folder);
    filenameTemplate.setText(m.filenameTemplate);
    openFolderAfterExport.setSelected(m.openFolderAfter);
  }

  @Override protected Dao<InvoiceExportSettings> dao() {
    return new InvoiceExportSettingsDao();
  }

  @Override protected List<RequiredField> required() {
    // Nothing is required, so an empty folder or template can be saved.
    return Collections.emptyList();
  }

  @Override protected void fireFormClosed(int reason) {
    // The param is set before super fires, so whoever the close event reaches can read it. It is
    // set for every close reason, cancel included, and holds the field values as they stand.
    formContext.setParam("settings", getData());
    super.fireFormClosed(reason);
  }
}
