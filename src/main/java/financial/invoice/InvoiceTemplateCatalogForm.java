/*
 * Catalog list of invoice templates, driven by the INVOICE_TEMPLATE metadata with the Columns enum
 * as its table columns.
 */
package financial.invoice;

import catalog.ObjectCatalogForm;

import common.db.model.DbMetaProvider;
import common.swing.component.table.model.TableMetaColumn;

import core.forms.ObjectCatalogContext;

import financial.model.InvoiceTemplate;
import financial.model.meta.InvoiceTemplateMeta;

public class InvoiceTemplateCatalogForm  extends ObjectCatalogForm<InvoiceTemplate, InvoiceTemplateMeta> {

  public InvoiceTemplateCatalogForm(DbMetaProvider dp, ObjectCatalogContext c) {
    super(dp, c);
  }

  @Override protected InvoiceTemplateMeta meta() {
    return InvoiceTemplateMeta.INVOICE_TEMPLATE;
  }

  @Override protected TableMetaColumn<InvoiceTemplate>[] columns() {
    return Columns.values();
  }

  public enum Columns implements TableMetaColumn<InvoiceTemplate> {
    Name,
    ServiceTemplate,
    PrintTemplate;

    /**
     * Name gets a fixed 160; ServiceTemplate and PrintTemplate both return 0.
     */
    @Override public int width() {
      switch (this) {
        case Name:
          return 160;
        default:
          return 0;
      }
    }
  }
}
