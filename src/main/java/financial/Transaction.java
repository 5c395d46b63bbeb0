/*
 * Actions for a transaction document: posting it to the accounts register and starting a new
 * document copied from it. The constructor wires copyButton to the copy action looked up by name,
 * so the button is ready as soon as the object exists.
 */
package financial;

import beans.button.ActionButton;

import bl.BL;

import common.base.date.DateUtils;

import document.DocumentFormAdapter;
import document.model.Document;
import document.model.DocumentCopyStrategy;

import forms.FormContext;
import forms.FormManager;
import forms.FormMode;

import java.sql.SQLException;

import org.jdesktop.application.Action;

import schema.SchemaUtils;

public class Transaction extends FinancialDocumentActions {

    final public ActionButton copyButton = ActionButton.create();

    public Transaction(DocumentFormAdapter adapter) {
        super(adapter);
        init();
    }

    private void init() {
        copyButton.setAction(BL.getAction("copy", document.getName(), this));
    }


    @Override
    protected void makeTransaction() throws SQLException {
        // Writes one movement dated with the document. The contractor id fills both the contractor
        // argument and the slot at the contractor schema offset. The analytics slot gets 0. The
        // same amount and currency are passed for both amount pairs.
        RegAccountsTransactions.SELF.move(conn, document.getChangelogSession(),
                document.getJavaDate("date"), document.getId(), "transaction",
                document.getInt("legal_entity"), document.getInt("contractor"),
                SchemaUtils.getOffset("reg_accounts", "contractor", "contractors"), document.getInt("contractor"),
                SchemaUtils.getOffset("reg_accounts", "analytics", "contractors"), 0,
                0, document.getCurrency("amount"), document.getInt("curr"),
                document.getCurrency("amount"), document.getInt("curr"));
    }

    /**
     * Создать на базе текущего документа новый
     */
    @Action
    public void copy() {
        // Author, input time and state are not copied. Author and input time are then set to the
        // current user and now, and marked. After the form opens, the context's document is
        // cleared so the context no longer holds the copy.
        DocumentCopyStrategy strategy = new DocumentCopyStrategy("transaction");
        strategy.exclude("author", "input_datetime", "state");
        Document copiedDocument = document.copy(strategy);
        copiedDocument.setValueAndMark("author", BL.self().getUser());
        copiedDocument.setValueAndMark("input_datetime", DateUtils.now());

        FormContext context = new FormContext(null, conn, copiedDocument);
        FormManager.self.openForm("transaction", FormMode.FORM, 0, context);
        context.setDocument(null);
    }
}
