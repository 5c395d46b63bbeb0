/*
 * Named print template for invoices that holds only an id and a name.
 */
package financial.invoice.model;

import common.base.IdNameBased;

public class InvoicePrintTemplate extends IdNameBased {

    public InvoicePrintTemplate(int id, String name) {
        super(id, name);
    }
}
