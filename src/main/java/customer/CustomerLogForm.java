/*
 * Table form that lists customer communication records (time, customer, manager, summary) with a
 * filter bar above the table. When a "customers" form closes, it reloads the list. Edit opens the
 * customer that owns the selected record.
 */
package customer;

import catalog.FastCatalogForm;

import common.base.date.Datetime;
import common.db.Filter;
import common.swing.component.table.ColumnValueAdapter;

import customer.dao.CustomerRecordDao;
import customer.model.CustomerRecord;

import dao.Dao;

import forms.FormClosedEvent;
import forms.FormListener;

import java.awt.Component;
import java.util.List;

import common.base.IdName;

public class CustomerLogForm extends FastCatalogForm<CustomerRecord> implements FormListener {
  /**
   * Created in init, so topPanel and filters() must not run before it.
   */
  CustomerDataFilters filters;
  
  @Override protected Component topPanel () {
    return filters.bar();
  }
  
  @Override protected void init () {
    super.init();
    // The filter bar calls update when a filter changes, which reloads the table.
    filters = new CustomerDataFilters(this::update, this::conn);
  }

  @Override protected void initTable () {
    table.column("datetime", Datetime.class, Dict.$("dateAndTime"))
    .width(120);
    
    table.column("customer", Dict.$("customer"))
    .width(150);
    
    table.column("author", Dict.$("manager"))
    .width(120);
    
    table.column("summary", Dict.$("communicationSummary"));
  }

  @Override protected ColumnValueAdapter<CustomerRecord> getColumnValueAdapter () {
    return (record, columnName) -> {
      switch (columnName) {
        case "datetime": return record.record.datetime;
        // The customer field is read as an IdName, which gives the display name here and the id in
        // edit().
        case "customer": return ((IdName) record.customer).name;
        case "author": return record.record.author.name;
        // Adds a space before each line break, e.g. "call\nagain" becomes "call \nagain".
        case "summary": return record.record.summary.replace("\n", " \n");
        default: return null;
      }
    };
  }

  @Override protected Dao<CustomerRecord> createDao () {
    return new CustomerRecordDao();
  }
  
  @Override public void formClosed (FormClosedEvent ev) {
    // Only a closed form whose object name is "customers" triggers a reload; other forms are
    // ignored.
    if ("customers".equals(ev.getObjectName())) {
      update();
    }
  }

  @Override protected List<Filter> filters () {
    return filters.get("author");
  }

  @Override public void edit () {
    // Does nothing when no row is selected.
    table.selected().map(cr -> ((IdName) cr.customer).id).ifPresent(customerId -> {
      CustomerForm.open(customerId, conn());
    });
  }
}
