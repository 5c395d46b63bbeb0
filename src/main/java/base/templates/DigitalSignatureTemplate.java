/*
 * Shows a quick-edit dialog for a template's electronic signature settings, which are a checkbox
 * and a document title pattern. On save, a copy of the template built from the widget values is
 * handed to the ops save call, together with the original template, the table and an invalidate
 * callback for order print items.
 */
package base.templates;

import common.swing.component.MyCheckbox;
import common.swing.component.MyLabel;
import common.swing.component.field.MyTextField;
import common.swing.form.FormBuilder;
import common.swing.quickedit.QuickEdit;
import common.swing.window.Dialogs;
import common.swing.window.QuickEditCallback;

import java.util.Optional;
import java.util.function.Supplier;

import order.output.OrderPrintItems;

public class DigitalSignatureTemplate {

  public static void showSettingsForm(Template template, TemplateTable table, TemplateOps ops) {
    MyTextField docTitleTemplate = MyTextField.create();
    // When the checkbox is turned on, the title pattern is prefilled only if it is still empty and
    // the file name contains the contract word, so text the user already typed is never
    // overwritten.
    MyCheckbox useDsCheckbox = MyCheckbox.create("Использовать ЭП", selected -> {
      if (selected && docTitleTemplate.isEmpty() && template.file.name.contains("Договор")) {
        docTitleTemplate.setText("Договор № [Номер] от [Дата]");
      }
    });
    useDsCheckbox.setToolTipText("Использовать электронную подпись");
    useDsCheckbox.setSelected(template.useDigitalSignature);
    docTitleTemplate.setText(template.docTitleTemplate);

    FormBuilder form = new FormBuilder("$label, $lcgap, $field");
    form.fullSpanField(useDsCheckbox);
    form.field(MyLabel.label("Название документа"), docTitleTemplate);
    // The edited copy is built from the widget state at save time, not from the state when the
    // form opened.
    QuickEditCallback onSave = () -> ops.saveTemplate(
     template.updateDsFields(useDsCheckbox.isSelected(), docTitleTemplate.text()),
     template,
     table,
     OrderPrintItems.SELF::invalidate
    );
    Supplier<Optional<String>> onValidate = () -> {
      // Saving is blocked only when the signature is enabled and the title is empty; with the
      // checkbox off, an empty title is accepted.
      if (useDsCheckbox.isSelected() && docTitleTemplate.isEmpty()) return Optional.of("Введите шаблон названия документа");
      return Optional.empty();
    };
    Dialogs.quickEdit(form, table, QuickEdit.Position.Center, onSave)
     .validation(onValidate)
     .width(500)
     .show();
  }

}
