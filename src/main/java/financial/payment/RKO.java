/*
 * Posts a cash-out document to the accounts register, builds the print datasource for its
 * spreadsheet template, and on cancellation releases the cash supplier invoices tied to it.
 * makeTransaction passes the document's fields to RegAccountsTransactions.move under the "rko"
 * type. getDatasource reads one rko row joined with legal entity, author, recipient and analytics,
 * then derives the printed number, the national-currency sum, that sum in words and an optional
 * equivalent line. cancelTransaction runs the base cancel first, then resets the invoices and
 * refreshes the order digest. All methods work on the inherited conn and document.
 */
package financial.payment;

import base.reporting.model.PrintDocumentType;

import bl.Configuration;

import common.db.SqlSelect;

import document.DocumentFormAdapter;

import financial.FinancialDocumentActionsWithPrinting;
import financial.PaymentForm;
import financial.RegAccountsTransactions;
import financial.invoice.Invoice;

import java.math.BigDecimal;
import java.sql.SQLException;

import order.dao.InvoiceBriefDao;
import order.output.OrderDatasourceLoader;

import report.model.BasicDatasource;
import report.model.RowDatasource;

import schema.SchemaUtils;

import util.Curr;
import util.sql.SqlUpdate;

public class RKO extends FinancialDocumentActionsWithPrinting {
    @Override
    protected void makeTransaction() throws SQLException {
        // The analytics type is converted from the rko schema's offset to the reg_accounts one.
        // analytics2 always gets the fixed traveler_order_services offset in reg_accounts,
        // whatever the document holds.
        RegAccountsTransactions.SELF.move(conn, document.getChangelogSession(), document.getJavaDate("date"), document.getId(), "rko",
                document.getInt("legal_entity"),
                document.getInt("recipient"), document.getInt("recipient_type"),
                document.getInt("analytics"), SchemaUtils.transformOffset(document.getInt("analytics_type"), "rko", "analytics", "reg_accounts", "analytics"),
                document.getInt("analytics2"), SchemaUtils.getOffset("reg_accounts", "analytics2", "traveler_order_services"),
                document.getBigDecimal("amount"), document.getInt("curr"), document.getBigDecimal("equiv_amount"), document.getInt("equiv_curr"));
    }

    /**
     * Template path returned by getTemplate when the document is printed.
     */
    private static final String TEMPLATE = "agent/financial/РКО.xls";

    public RKO(DocumentFormAdapter form) {
        super(form);
    }

    @Override
    protected PrintDocumentType printDocumentType() {
        return PrintDocumentType.Rko;
    }

    @Override
    protected String getTemplate() {
        return TEMPLATE;
    }

    @Override
    protected BasicDatasource getDatasource() throws SQLException {
        // Read once and used twice: to format the printed sum, and to decide whether the
        // equivalent line appears.
        String nationalCurrencyCode = Configuration.getNationalCurrencyCode();
        // Restricted to the row with the current document id. The dotted and colon paths pull
        // columns from joined tables, and each alias becomes a field name for the template.
        SqlSelect q = new SqlSelect("rko", conn);
        q.select("id");
        q.select("number");
        q.select("date").as("ДатаСокр");
        q.select("legal_entity.legal_name").as("Организация");
        q.select("legal_entity.chief_accountant").as("ГлавныйБухгалтер");
        q.select("legal_entity.director").as("Директор");
        q.select("legal_entity.inn").as("ИНН");
        q.select("legal_entity.ogrn").as("ОГРН");
        q.select("legal_entity.payer_info").as("ИнформацияОПлательщике");
        q.select("author.name").as("Кассир");
        q.select("recipient:contractors.name");
        q.select("recipient:customers.name");
        q.select("recipient:customers.national_passport_number").as("Получатель.Паспорт.Номер");
        q.select("recipient:customers.national_passport_issued_by").as("Получатель.Паспорт.КемВыдан");
        q.select("recipient:customers.national_passport_issue_date").as("Получатель.Паспорт.ДатаВыдачи");
        q.select("recipient:customers.national_passport_subdivision_number").as("Получатель.Паспорт.КодПодразделения");
        q.select("person").as("Кому");
        q.select("analytics.manager.name").as("Менеджер");
        q.select("analytics.id");
        q.select("analytics.number");
        q.select("amount");
        q.select("curr");
        q.select("curr.name");
        q.select("equiv_amount");
        q.select("equiv_curr");
        q.select("equiv_curr.name");
        q.select("amount_nc");
        q.condition("id", document.getId());
        RowDatasource datasource = RowDatasource.createWithNext(q);
        // The getters on q from here on read the same query that the datasource was just created
        // from.
        String documentNumber = q.getString("number");
        // A blank number falls back to the row id. For example, id 1057 with an empty number
        // prints "1057".
        if (documentNumber.isEmpty()) {
            documentNumber = String.valueOf(q.getInt("id"));
        }
        datasource.setValue("НомерДокумента", documentNumber);
        datasource.setValue("Дата", formatDate(q.getJavaDate("date")));
        datasource.setValue("НомерЗаявки", OrderDatasourceLoader.getDocumentNumber(q, "analytics."));
        BigDecimal amount;
        // When the document currency is the national one, amount is used as is; otherwise the
        // stored amount_nc is used, so the sum and its words are always in national currency. For
        // example, 100 in another currency with amount_nc 9000 prints 9000.
        if (Configuration.getNationalCurrencyId() == q.getInt("curr")) {
            amount = q.getCurrency("amount");
        } else
            amount = q.getCurrency("amount_nc");
        datasource.setValue("Сумма", Curr.formatShortName(amount, nationalCurrencyCode));
        datasource.setValue("СуммаПрописью", Curr.inWords(amount, nationalCurrencyCode, true, false));
        datasource.setValue("Получатель", getRecipient(q));
        String equivCurrName = q.getString("equiv_curr.name");
        // The equivalent currency's name is compared with the national currency code. The
        // equivalent line is added only when they differ, so it is left out when the equivalent is
        // already national.
        if (!nationalCurrencyCode.equals(equivCurrName))
            datasource.setValue("Эквивалент", Curr.formatShortName(q.getCurrency("equiv_amount"), equivCurrName));
        return datasource;
    }

    /**
     * The recipient is either a contractor or a customer. The contractor name is used unless it is
     * empty, in which case the customer name is used; if both are empty, the result is empty.
     */
    private String getRecipient(SqlSelect query) throws SQLException {
        String name = query.getString("recipient:contractors.name");
        if ("".equals(name))
            name = query.getString("recipient:customers.name");
        return name;
    }


    @Override
    protected void cancelTransaction() throws SQLException {
        // The base cancel runs first. Then every cash supplier invoice paid by this document goes
        // back to Billed and gets payment_document 0, which unlinks it from the document.
        super.cancelTransaction();
        SqlUpdate update = new SqlUpdate("supplier_invoice", conn);
        update.set("state", Invoice.State.Billed);
        update.set("payment_document", 0);
        // Only cash invoices are reset here; SettlementAccountOff resets the bank-transfer ones
        // the same way.
        update.condition("payment_method", PaymentForm.Cash);
        update.condition("payment_document", document.getId());
        update.update();

        // Recomputes the supplier invoice digest of the order in analytics after the invoice rows
        // change.
        InvoiceBriefDao.updateSupplierInvoicesDigest(document.getInt("analytics"), conn);
    }
}
