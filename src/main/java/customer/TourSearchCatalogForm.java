/*
 * A catalog of tour searches with their customers, built on FastCatalogForm. Rows come from
 * CustomerTourSearchDao, and the columns show date, customer name, state and a digest. A
 * CustomerDataFilters bar supplies the query filters. The filters object is created in init after
 * super.init, and topPanel and filters() read it, so both depend on init having run. Editing a row
 * opens the customer's form rather than the search.
 */
package customer;

import static customer.Dict.$;

import catalog.FastCatalogForm;

import common.base.date.Datetime;
import common.db.Filter;
import common.swing.component.table.ColumnValueAdapter;

import customer.dao.CustomerTourSearchDao;
import customer.model.CustomerTourSearch;

import dao.Dao;

import forms.FormClosedEvent;
import forms.FormListener;

import java.awt.Component;
import java.util.List;

public class TourSearchCatalogForm extends FastCatalogForm<CustomerTourSearch> implements FormListener {
    CustomerDataFilters filters;

    @Override
    protected Component topPanel() {
        return filters.bar();
    }

    @Override
    protected void init() {
        super.init();
        // update is the callback, so changing a filter reloads the table; the connection is
        // obtained through conn when needed.
        filters = new CustomerDataFilters(this::update, this::conn);
    }

    @Override
    protected void initTable() {
        table.column("datetime", Datetime.class, $("creationDate")).width(120);
        table.column("customer", $("customer")).width(150);
        table.column("state", $("state")).width(120);
        table.column("tour_search", $("tourParameters"));
    }

    @Override
    protected ColumnValueAdapter<CustomerTourSearch> getColumnValueAdapter() {
        return (o, name) -> {
            switch (name) {
                case "datetime": return o.tourSearch.datetime;
                case "customer": return o.customer.name;
                case "state": return o.tourSearch.state;
                case "tour_search": return TourSearchView.digest(o.tourSearch);
                default: return null;
            }
        };
    }

    @Override
    protected Dao<CustomerTourSearch> createDao() {
        return new CustomerTourSearchDao();
    }

    @Override
    public void formClosed(FormClosedEvent event) {
        // Only close events for the object name "customers" trigger a reload.
        if ("customers".equals(event.getObjectName()))
            update();
    }

    @Override
    protected List<Filter> filters() {
        // The filter bar's get is called with the field name customer.manager.
        return filters.get("customer.manager");
    }

    @Override
    public void edit() {
        // Does nothing when no row is selected; otherwise it opens the form of the selected row's
        // customer.
        table.selected()
            .map(o -> o.customer.id)
            .ifPresent(customerId -> CustomerForm.open(customerId, conn()));
    }
}
