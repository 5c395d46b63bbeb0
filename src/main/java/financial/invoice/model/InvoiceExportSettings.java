/*
 * Immutable settings for exporting invoices: the target folder, a file name template and whether
 * the folder opens after export. DEFAULT has id 0, an empty folder and the default template, with
 * opening enabled.
 */
package financial.invoice.model;

import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;

public class InvoiceExportSettings implements HasId, Equivalence<InvoiceExportSettings> {

    public static final String DEFAULT_EXPORT_FILENAME = "Счет[Номер].xml";
    public static final InvoiceExportSettings DEFAULT = new InvoiceExportSettings(0, "", DEFAULT_EXPORT_FILENAME, true);

    public final int id;
    public final String folder;
    public final String filenameTemplate;
    public final boolean openFolderAfter;

    public InvoiceExportSettings(int id, String folder, String filenameTemplate, boolean openFolderAfter) {
        this.id = id;
        this.folder = folder;
        this.filenameTemplate = filenameTemplate;
        this.openFolderAfter = openFolderAfter;
    }

    @Override
    public int getId() {
        return this.id;
    }

    /**
     * Compares the folder, the template and the open flag but not the id, so a stored record with
     * the same values as DEFAULT counts as equivalent to it.
     */
    @Override
    public boolean equalsTo(InvoiceExportSettings o) {
        return EqChain.start()
                .eq(this.folder, o.folder)
                .eq(this.filenameTemplate, o.filenameTemplate)
                .eq(this.openFolderAfter, o.openFolderAfter)
                .result();
    }
}
