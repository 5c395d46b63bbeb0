/*
 * Edit form for one invoice template, bound to the INVOICE_TEMPLATE metadata. It always opens in
 * Edit mode and lays out name, service template, purpose template and print template on one row
 * each. Reference combo boxes get no add-item entry. Their choices come from loadRefs, which
 * filters by print template type.
 */
package financial.invoice;

import base.model.PrintTemplateType;
import base.model.meta.PrintTemplateMeta;

import common.app.App;
import common.base.model.Obj;
import common.base.model.ObjectMeta;
import common.db.Conn;
import common.db.Criteria;
import common.swing.form.FormMode;
import common.swing.form.NewFormBuilder;

import core.forms.ObjectForm;
import core.forms.ObjectFormParams;

import financial.model.InvoiceTemplate;
import financial.model.meta.InvoiceTemplateMeta;

import java.sql.SQLException;
import java.util.List;

public class InvoiceTemplateForm extends ObjectForm.Simple<InvoiceTemplate, InvoiceTemplateMeta, InvoiceTemplateMeta.Field> {
  
  public InvoiceTemplateForm(ObjectFormParams<InvoiceTemplate> p) {
    super(p);
  }

  @Override public int getMinWidth() {
    return 520;
  }

  @Override protected InvoiceTemplateMeta meta() {
    return InvoiceTemplateMeta.INVOICE_TEMPLATE;
  }

  @Override protected FormMode getFormMode() {
    return FormMode.Edit;
  }

  @Override protected NewFormBuilder form() {
    NewFormBuilder f = NewFormBuilder.oneFieldColumn();
    f.row(field(InvoiceTemplateMeta.Field.Name));
    f.row(field(InvoiceTemplateMeta.Field.ServiceTemplate));
    f.row(field(InvoiceTemplateMeta.Field.PurposeTemplate));
    f.row(field(InvoiceTemplateMeta.Field.PrintTemplate));
    return appendSeparatorAndBottomBarTo(f);
  }

  @Override protected boolean insertComboboxAddItem(InvoiceTemplateMeta.Field f) {
    // Returning false for every field keeps the add-item entry out of all reference combo boxes.
    return false;
  }

  // Only invoice print templates are offered as references
  @Override protected List<? extends Obj> loadRefs(ObjectMeta<?> meta, Conn c) throws SQLException {
    // The criterion matches the print template Type field against PrintTemplateType.Invoice,
    // resolved through the database metadata of this form's meta. It is then applied to whichever
    // meta is being loaded.
    Criteria.Int criteria = Criteria.eq(PrintTemplateMeta.Field.Type, PrintTemplateType.Invoice, App.dbMeta(meta()));
    return genericDao().loadRefs(meta, criteria, c);
  }
}
