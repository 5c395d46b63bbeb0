/*
 * Shows a table of airports beside a country list that filters it. init adds an "all countries"
 * entry and any country passed by the opener, then loads all countries and per-country airport
 * counts off the UI thread. The counts map is shared with the list renderer, which shows each
 * country with its count. Selecting a country calls update(), and filters() turns the selection
 * into a country-id filter, or none for the all-countries entry. Closing an airports form reloads
 * the counts and repaints the list. Adding and selecting both go through a paid-license check.
 */
package order;

import catalog.FastCatalogForm;

import com.google.common.base.Joiner;
import com.google.common.collect.Ordering;

import common.db.Conn;
import common.db.Filter;
import common.db.impl.IntFilter;
import common.swing.component.MyFlatButton;
import common.swing.component.list.MyList;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;

import dao.Dao;

import forms.FormClosedEvent;
import forms.FormContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;

import order.dao.AirportDao;
import order.model.Airport;

import tourism.dao.CountryDao;
import tourism.model.Country;

public class AirportCatalogForm extends FastCatalogForm<Airport> {

  /**
   * Entry with id 0 that is compared by identity (==) in the renderer, filters and
   * contextForAdding, so it never shows a count and never becomes a filter.
   */
  public static final Country ALL_COUNTRIES = new Country(0, Dict.$("allCountries"));

  MyList<Country> countryList = MyList.create();
  JButton addButton = MyFlatButton.flatButton(icons().add(), Dict.$("add"), this::add);
  JButton editButton = MyFlatButton.flatButton(icons().edit(), Dict.$("edit"), this::edit);
  /**
   * Maps country id to airport count; it starts empty so every country shows 0 until a load
   * finishes, and each load replaces it whole.
   */
  private Map<Integer, Integer> counts = Collections.emptyMap();

  @Override protected JComponent build() {
    FormBuilder builder = new FormBuilder("fill:170px, $lcgap, $field");
    builder.panel(countryList, 1, 2);
    builder.nextColumn();
    builder.compositeField(addButton, editButton);
    builder.setRowGap("4px");
    builder.panel(table, 1, 1);
    builder.panel(bottomPanel());
    return builder.getPanel();
  }

  @Override public int getMinWidth() {
    return 600;
  }

  public static final class Data {
    public final List<Country> countries;
    public final Map<Integer, Integer> counts;

    public Data(List<Country> countries, Map<Integer, Integer> counts) {
      this.countries = countries;
      this.counts = counts;
    }
  }

  @Override protected void init() {
    countryList.add(ALL_COUNTRIES);
    // A country from the opener is added and selected at once, before the background load supplies
    // the full list.
    if (formContext.containsParam("country")) {
      Country param = formContext.getParam("country");
      countryList.add(param);
      countryList.select(param);
    } else
      countryList.selectFirstItem();
    countryList.setItemRendererHandler((label, value) -> {
      if (value == ALL_COUNTRIES) {
        label.setForeground(Colors.GRAY_DARKER);
      } else {
        // A country with no entry in the map shows 0, e.g. a country with no airports yet.
        int count = counts.getOrDefault(value.id, 0);
        MyList.outputLabelWithCount(value.name, count, label);
      }
    });
    countryList.onSelect(country -> update());
    // Countries and counts load together; on success counts is replaced before addAll, so the new
    // items render with their counts.
    MySwingWorker.exec(() -> {
      List<Country> countries = CountryDao.loadAll(conn());
      Map<Integer, Integer> counts = AirportDao.getCountsByCountry(conn());
      return new Data(countries, counts);
    }).onFailure(failureHandler()).onSuccess(result -> {
      counts = result.counts;
      countryList.addAll(result.countries);
    });
  }

  @Override protected void initTable() {
    table.column("code", Dict.$("code")).width(40);
    table.column("name", Dict.$("name"));
    table.column("country", Dict.$("country"));
    table.column("terminals", Dict.$("terminals"));
  }

  @Override protected ColumnValueAdapter<Airport> getColumnValueAdapter() {
    return (airport, column) -> {
      switch (column) {
        case "code":
          return airport.code;
        case "name":
          return airport.name;
        case "country":
          return airport.country.name;
        case "terminals":
          // Sorts terminals in their natural order before joining, e.g. B and A give "A, B".
          return Joiner.on(", ").join(Ordering.natural().sortedCopy(airport.terminals));
      }
      return null;
    };
  }

  @Override protected Dao<Airport> createDao() {
    return new AirportDao();
  }

  @Override protected List<Filter> filters() {
    // No selection or the all-countries entry gives no filter; otherwise a single int filter on
    // "country", e.g. id 7 gives [country = 7].
    return countryList.selected()
        .filter(c -> c != ALL_COUNTRIES)
        .<Filter>map(c -> IntFilter.create("country", c.id))
        .map(Collections::singletonList)
        .orElseGet(Collections::emptyList);
  }

  @Override protected FormContext contextForAdding() {
    FormContext context = super.contextForAdding();
    // Passes the selected country on so AirportForm.initNew can preselect it for a new airport.
    if (countryList.isItemSelected() && countryList.getSelectedItem() != ALL_COUNTRIES)
      context.setParam("country", countryList.getSelectedItem());
    return context;
  }

  @Override public void openedFormClosed(FormClosedEvent event) {
    super.openedFormClosed(event);
    // Only a closed "airports" form triggers a count reload, since saving an airport can change
    // the counts.
    if ("airports".equals(event.getObjectName())) {
      updateCountryList();
    }
  }

  private void updateCountryList() {
    // Without a connection the refresh is skipped; the captured conn is the one the worker uses.
    Conn conn = conn();
    if (conn != null) {
      MySwingWorker.exec(() -> AirportDao.getCountsByCountry(conn)).onFailure(failureHandler()).onSuccess(v -> {
        counts = v;
        // Only counts change, so a repaint is enough and the list items stay as they are.
        countryList.repaint();
      });
    }
  }

  /**
   * When hasPaidLicense() returns false, add and select do nothing.
   */
  @Override public void add() {
    if (hasPaidLicense())
      super.add();
  }

  @Override public void select() {
    if (hasPaidLicense())
      super.select();
  }
}
