/*
 * Invoice template tab. Besides the shared template table and the file-name pattern field, it
 * edits two text patterns stored in row 1 of the configuration table: the invoice service line and
 * the payment purpose. The constructor loads both values once, and each field then saves on focus
 * loss, deferred onto the Swing event queue. A save writes only when the text differs from the
 * cached value, then reloads the configuration and posts a system event.
 */
package base.templates;

import base.Dict;
import base.model.PrintTemplateType;

import beans.field.TextField;

import bl.Configuration;

import common.db.Conn;
import common.db.SqlSelect;
import common.swing.component.MyLabel;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;

import core.AppCore;
import core.utils.SystemEvents;

import java.awt.Component;
import java.sql.SQLException;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import util.Log;
import util.Messenger;
import util.sql.SqlUpdate;

public class InvoiceTemplateTab extends TemplateTab implements TemplateSettings {

  /**
   * The defaults are used by load when the stored configuration column is an empty string.
   */
  public static final String DEFAULT_INVOICE_SERVICE_TEMPLATE = "Тур по заявке № [Номер] с [НачалоТура] по [КонецТура], [Страны], 1-й турист [ПервыйТурист]";
  public static final String DEFAULT_INVOICE_PURPOSE_TEMPLATE = "Оплата за тур по Счету № [НомерСчета] от [ДатаСчета]";
  public static final String DEFAULT_ORDER_PURPOSE_TEMPLATE = "Оплата за тур по Договору № [НомерЗаявки], [Страны], с [гг(НачалоТура)], <<?{Туристы}[ФамилияИмя | ФИО]>>";

  TextField invoiceServiceTemplate = TextField.create();
  TextField invoicePurposeTemplate = TextField.create();

  /**
   * These hold the values read by load, or the defaults. The focus-loss saves compare the field
   * text against them to decide whether to write.
   */
  private String invoiceServiceTemplateValue;
  private String invoicePurposeTemplateValue;

  public InvoiceTemplateTab(Supplier<Conn> conn) {
    super(conn);
    load(conn);
    // invokeLater runs the save after the focus event has finished. The key strings are the
    // configuration column names that load reads back.
    invoiceServiceTemplate.onFocusLost(() -> SwingUtilities.invokeLater(() -> saveInvoiceStringTemplate("invoice_service_template", invoiceServiceTemplate, invoiceServiceTemplateValue, conn)));
    invoicePurposeTemplate.onFocusLost(() -> SwingUtilities.invokeLater(() -> saveInvoiceStringTemplate("invoice_purpose_template", invoicePurposeTemplate, invoicePurposeTemplateValue, conn)));
  }

  @Override
  protected PrintTemplateType templateType() {
    return PrintTemplateType.Invoice;
  }

  @Override
  public Component build() {
    // The publish button is added to the bar only when the application is not running locally.
    ComponentBar bar = ComponentBar.bar(
      unhideButton,
      0,
      editButton,
      FormBuilder.RELATED_GAP,
      FormBuilder.conditional(!AppCore.local(), publishButton),
      FormBuilder.UNRELATED_GAP,
      renameButton,
      FormBuilder.UNRELATED_GAP,
      infoLabel.label(),
      FormBuilder.GLUE,
      hiddenModeToggle
    );

    FormBuilder form = new FormBuilder("$label, $lcgap, $field");
    form.fullSpanField(applyBarBorder(bar));
    form.setRowGap("5px");
    form.panel(table);
    form.field(MyLabel.create(Dict.$("documentFileNameTemplate")), createNameTemplateField(table));
    form.field(MyLabel.create(Dict.$("invoiceServiceTemplate")), invoiceServiceTemplate);
    form.field(MyLabel.create(Dict.$("invoicePurposeTemplate")), invoicePurposeTemplate);
    // tabComponent is kept so that error messages from saves are shown relative to this panel.
    return tabComponent = form.getPanel();
  }

  private void saveInvoiceStringTemplate(String key, TextField field, String value, Supplier<Conn> conn) {
    String fieldValue = field.text();
    // Unchanged text skips the database entirely, for example when the user tabs through the field
    // without typing.
    if (!fieldValue.equals(value)) {
      try {
        Conn conn0 = conn.get();
        if (conn0 == null) {
          // no shared connection available, use a temporary one
          try (Conn connection = Conn.create()) {
            saveInvoiceStringTemplate(key, fieldValue, value, connection);
          }
        } else {
          saveInvoiceStringTemplate(key, fieldValue, value, conn0);
        }
      } catch (SQLException ex) {
        // SQL failures are logged and reported to the user, and the field keeps its edited text.
        Log.write(ex);
        Messenger.error(ex, tabComponent);
      }
    }
  }

  private void saveInvoiceStringTemplate(String key, String fieldValue, String value, Conn conn) throws SQLException {
    SqlUpdate upd = new SqlUpdate("configuration", conn);
    // The old and new values are both passed to setIfChanged. The update targets configuration row
    // id 1, the same row that load reads.
    upd.setIfChanged(key, fieldValue, value);
    upd.updateWithId(1);
    // After the write, the in-memory configuration is reloaded and a system event is posted on the
    // same connection.
    Configuration.self().reloadConfiguration();
    SystemEvents.post(1, conn);
  }

  private void load(Supplier<Conn> conn) {
    // conn.get() is used directly here, whereas the save path opens a temporary connection when it
    // returns null.
    SqlSelect sel = new SqlSelect("configuration", conn.get());
    sel.select("invoice_service_template");
    sel.select("invoice_purpose_template");
    sel.withId(1);
    try {
      if (sel.next()) {
        invoiceServiceTemplateValue = sel.getString("invoice_service_template");
        invoicePurposeTemplateValue = sel.getString("invoice_purpose_template");
        // Empty stored values fall back to the defaults. For example, a blank
        // invoice_purpose_template shows DEFAULT_INVOICE_PURPOSE_TEMPLATE, and because the cached
        // value also becomes the default, leaving the field unchanged writes nothing.
        if (invoiceServiceTemplateValue.isEmpty()) invoiceServiceTemplateValue = DEFAULT_INVOICE_SERVICE_TEMPLATE;
        if (invoicePurposeTemplateValue.isEmpty()) invoicePurposeTemplateValue = DEFAULT_INVOICE_PURPOSE_TEMPLATE;
        invoiceServiceTemplate.setText(invoiceServiceTemplateValue);
        invoicePurposeTemplate.setText(invoicePurposeTemplateValue);
      }
    } catch (SQLException e) {
      // On failure the error is only logged, and the fields and cached values keep whatever they
      // held before.
      Log.write(e);
    }
  }

  @Override
  public void saveTemplate(Template template) throws SQLException {
    ops.save(template);
  }

}
