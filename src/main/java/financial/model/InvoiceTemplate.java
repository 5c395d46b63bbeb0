/*
 * Invoice template entity holding a name, service and purpose text templates and a print template
 * reference, with each field readable by its meta field through getValue. meta() always returns
 * the single INVOICE_TEMPLATE descriptor.
 */
package financial.model;

import base.model.meta.PrintTemplateMeta;

import common.base.Guid;
import common.base.model.Entity;
import common.base.model.Ref;

import financial.model.meta.InvoiceTemplateMeta;

public class InvoiceTemplate extends Entity.Plain<InvoiceTemplateMeta, InvoiceTemplateMeta.Field> {

    public final String name;
    public final String serviceTemplate;
    public final String purposeTemplate;
    public final Ref<PrintTemplateMeta> printTemplate;

    public InvoiceTemplate(int id, Guid guid, String name, String serviceTemplate, String purposeTemplate, Ref<PrintTemplateMeta> printTemplate) {
        super(id, guid);
        this.name = name;
        this.serviceTemplate = serviceTemplate;
        this.purposeTemplate = purposeTemplate;
        this.printTemplate = printTemplate;
    }

    @Override
    public InvoiceTemplateMeta meta() {
        return InvoiceTemplateMeta.INVOICE_TEMPLATE;
    }

    @Override
    public Object getValue(InvoiceTemplateMeta.Field field) {
        // Each listed Field returns its own value, and any other field goes to
        // throwNotImplemented, so a field added to the meta also needs a case here.
        switch (field) {
            case Name:
                return name;
            case ServiceTemplate:
                return serviceTemplate;
            case PrintTemplate:
                return printTemplate;
            case PurposeTemplate:
                return purposeTemplate;
        }
        return throwNotImplemented(field);
    }

    @Override
    public String toString() {
        return name;
    }
}
