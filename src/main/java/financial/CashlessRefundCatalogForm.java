/*
 * Catalog listing of cashless refunds: it declares six table columns, maps each refund to its cell
 * values, loads rows through CashlessRefundDao and restricts the rows by state.
 */
package financial;

import catalog.FastCatalogForm;

import common.base.Money;
import common.db.Filter;
import common.db.impl.IntFilter;
import common.swing.component.table.ColumnValueAdapter;

import dao.Dao;

import financial.dao.CashlessRefundDao;
import financial.model.CashlessRefund;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

public class CashlessRefundCatalogForm extends FastCatalogForm<CashlessRefund> {
    @Override
    protected void initTable() {
        table.column("number", Integer.class, Dict.$("number")).center().width(70);
        table.column("date", LocalDate.class, Dict.$("date"));
        table.column("state", Dict.$("state")).width(80);
        table.column("company", Dict.$("company"));
        table.column("amount", Money.class, Dict.$("amount"));
        table.column("comment", Dict.$("comment"));
    }

    @Override
    protected ColumnValueAdapter<CashlessRefund> getColumnValueAdapter() {
        // The state column shows the refunded label only for Refunded records and stays blank for
        // every other state. A column name not listed here falls through to null.
        return (r, column) -> {
            switch (column) {
                case "number": return r.id;
                case "date": return r.date;
                case "state": return r.state == CashlessRefund.State.Refunded ? Dict.$("refundDone") : "";
                case "company": return r.corporateCustomer.name;
                case "amount": return r.amount;
                case "comment": return r.comment;
            }
            return null;
        };
    }

    @Override
    protected Dao<CashlessRefund> createDao() {
        return new CashlessRefundDao();
    }

    @Override
    protected List<Filter> filters() {
        // When the form context carries the bank-transaction parameter, only Active refunds are
        // listed, narrower than the default below, which is the Removed-state filter negated.
        if (formContext.containsParam("bank-transaction")) {
            return Collections.singletonList(IntFilter.create("state", CashlessRefund.State.Active.getId()));
        }

        // selecting everything except removed
        return Collections.singletonList(IntFilter.create("state", CashlessRefund.State.Removed.getId()).negate());
    }
}
