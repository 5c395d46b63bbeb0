/*
 * Handles the single custom action "save_financial_document". Unless the form context carries
 * "no-warnings", it asks for confirmation, then saves and closes the OldDocumentForm passed as the
 * action's data.
 */
package financial;

import bl.Action;
import bl.CustomActionPerformer;

import document.OldDocumentForm;

import forms.FormContext;

import util.Messenger;

public class FinancialDocumentUtils implements CustomActionPerformer {
    @Override
    public String[] getActions() {
        return new String[] {"save_financial_document"};
    }

    @Override
    public Object perform(Action action, FormContext formContext) {
        // Other action names are ignored; the result is always null.
        if ("save_financial_document".equals(action.getName())) {
            saveFinancialDocument(action, formContext);
        }
        return null;
    }

    protected void saveFinancialDocument(Action action, FormContext context) {
        // The action data must be an OldDocumentForm, or the cast throws.
        OldDocumentForm form = (OldDocumentForm) action.getData();
        boolean save=true;
        if (!context.containsParam("no-warnings")) {
            // The question warns that the document is saved but not transacted; answering no
            // leaves the form open and unsaved.
            save = Messenger.askYesNo("Документ будет сохранен, но не проведен (оплата не будет зачтена).\n"+
                    "Чтобы провести документ необходимо нажать кнопку \"OK\".\n\nСохранить?", form.getComponent());
        }
        if (save) {
            form.saveAndClose();
        }
    }
}
