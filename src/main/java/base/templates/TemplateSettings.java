/*
 * Mixin for template tabs that supplies shared borders, form builders and a file-name pattern
 * editor bound to a template table. The implementing class provides saveTemplate, which the editor
 * runs on a worker thread whenever the pattern text of the remembered template changes.
 * createNameTemplateField wires focus, key and selection events, so leaving the field or changing
 * the selection commits pending text to the previously selected template before the newly selected
 * one is loaded.
 */
package base.templates;

import base.Dict;

import common.base.util.Match;
import common.swing.component.MyLabel;
import common.swing.component.field.MyTextField;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.MySwingWorker;

import java.sql.SQLException;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public interface TemplateSettings {

  Border BAR_BORDER = BorderFactory.createEmptyBorder(3, 3, 2, 3);
  Border TAB_FORM_BORDER = BorderFactory.createEmptyBorder(8, 8, 7, 7);

  void saveTemplate(Template template) throws SQLException;

  default FormBuilder createTabFormBuilder() {
    FormBuilder form = new FormBuilder("fill:default:grow");
    form.setBorder(TAB_FORM_BORDER);
    return form;
  }

  default ComponentBar applyBarBorder(ComponentBar bar) {
    bar.setBorder(BAR_BORDER);
    return bar;
  }

  default ComponentBar createNameTemplateBar(TemplateTable table) {
    return applyBarBorder(ComponentBar.of(
     MyLabel.create(Dict.$("documentFileNameTemplate")),
     FormBuilder.grow(createNameTemplateField(table))
    ));
  }

  /**
   * Mutable single-value box that lets lambdas share and reassign state; a null value counts as
   * not set.
   */
  class ValueHolder<T> {

    private T value;

    public ValueHolder() {

    }

    public ValueHolder(T value) {
      this.value = value;
    }

    public void set(T value) {
      this.value = value;
    }

    public T get() {
      return value;
    }

    public boolean isSet() {
      return value != null;

    }

    public boolean notSet() {
      return !isSet();
    }

    public void reset() {
      this.value = null;
    }

  }

  default MyTextField createNameTemplateField(TemplateTable table) {
    ValueHolder<Template> currentTemplate = new ValueHolder<>();
    ValueHolder<Boolean> inputInProgress = new ValueHolder<>(false);
    MyTextField field = MyTextField.create();
    // Gaining focus marks typing as in progress, and losing focus clears the mark and commits the
    // text.
    field.onFocusChanged(() -> inputInProgress.set(true), () -> {
      inputInProgress.set(false);
      updateNameTemplate(field, table, currentTemplate);
    });
    // Each key press refreshes the selected row so the renderer below can show the live text.
    field.onKeyPress(key -> table.updateRow(table.getSelectedRow()));
    table.onSelect(tmp -> {
      updateNameTemplate(field, table, currentTemplate);
    });
    // while the field has focus, the table shows the text being typed
    table.setNameTemplateRenderer(() -> inputInProgress.get() ? Optional.of(field.text()) : Optional.empty());
    // This first call fills the field from the row selected at build time; with no selection the
    // holder stays unset.
    updateNameTemplate(field, table, currentTemplate);
    return field;
  }

  default void updateNameTemplate(MyTextField field, TemplateTable table, ValueHolder<Template> templateHolder) {
    if (templateHolder.notSet()) {
      table.selected().ifPresent(template -> {
        templateHolder.set(template);
        field.setText(template.nameTemplate);
      });
    } else {
      Template oldTemplate = templateHolder.get();
      String newNameTemplate = field.text();
      String oldNameTemplate = oldTemplate.nameTemplate;
      // The check compares references, so the remembered template counts as selected only while
      // the table still holds that exact instance.
      boolean oldTemplateSelected = templateHolder.get() == table.getSelectedItem();
      if (!newNameTemplate.equals(oldNameTemplate)) {
        Template newTemplate = oldTemplate.updateNameTemplate(newNameTemplate);
        // The save runs off the event thread and the row is replaced only if it succeeds. The
        // holder switches to the new instance right away, before the save finishes.
        MySwingWorker.exec(() -> saveTemplate(newTemplate)).onSuccessRun(() -> table.replaceRow(oldTemplate, newTemplate));
        if (oldTemplateSelected) {
          templateHolder.set(newTemplate);
        }
      }
      // When the selection has moved, the field reloads from the newly selected row, or becomes
      // empty with no selection, and the holder follows it. For example, editing row A then
      // clicking row B saves A's text and shows B's pattern.
      if (!oldTemplateSelected) {
        String selectedNameTemplate = table.selected().map(t -> t.nameTemplate).orElse("");
        if (!newNameTemplate.equals(selectedNameTemplate)) {
          field.setText(selectedNameTemplate);
        }
        Match.match(table.selected())
         .some(templateHolder::set)
         .none(templateHolder::reset);
      }
    }
  }

}
