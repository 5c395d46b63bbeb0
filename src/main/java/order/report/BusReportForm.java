/*
 * Shows a filterable report of bus passengers: ten selection lists narrow the statistics loaded by
 * BusReportDao.loadBusStat, and the table below lists the passengers that match the current
 * selection. init wires the list renderers and their onSelect handlers, builds the table columns
 * and then loads the statistics once. Every selection change calls refresh, which reconciles the
 * station lists with the selected countries, passes the selection to BusStat, rebuilds each list
 * from the narrowed values with their counts and reloads the table. The filterLock flag and the
 * stat object are the state shared along this path.
 */
package order.report;

import static order.Dict.$;

import base.model.Country;
import base.model.Location;

import beans.table2.MyTableExcelExporter;

import common.base.Guid;
import common.base.util.Match;
import common.date.OptDate;
import common.date.OptTime;
import common.date.Weekday;
import common.db.Conn;
import common.swing.component.list.MyList;
import common.swing.component.list.MyList.StyledListRenderer;
import common.swing.component.table.MyTable;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;

import core.AppCore;
import core.forms.Form;

import forms.FormManager;

import java.awt.Color;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JPanel;

import order.model.BusOperator;
import order.model.BusPassenger;
import order.model.BusStation;
import order.report.dao.BusReportDao;
import order.report.model.BusCityStation;
import order.report.model.BusParamFilters;
import order.report.model.BusStat;

import report.output.ExcelTable;

public class BusReportForm extends Form {
  /**
   * Sentinels meaning "no restriction". getFilters and the renderers recognize them by reference
   * (==), so only these exact instances count as "all"; ALL_BUS_NUMBERS is the one compared with
   * equals.
   */
  public static final Country ALL_COUNTRIES =
      new Country(-1, Guid.empty(), $("allCountries"), "");
  public static final Location ALL_CITIES =
      new Location(-1, Guid.empty(), $("allCities"), ALL_COUNTRIES);
  public static final BusCityStation ALL_STATIONS =
      new BusCityStation(ALL_CITIES, BusStation.undefined());
  public static final OptDate ALL_DATES = OptDate.date(1, 1, 1900);
  public static final OptTime ALL_TIMES = OptTime.parse("23:59");
  public static final BusOperator ALL_OPERATORS =
      new BusOperator(-1, Guid.empty(), $("allBusOperators"));
  public static final String ALL_BUS_NUMBERS = "ALL";

  /**
   * Each list holds BusStat.Param entries, pairing a filter value (param) with the number of
   * matching passengers (count).
   */
  MyList<BusStat.Param<BusCityStation>> originStation = MyList.create();
  MyList<BusStat.Param<BusCityStation>> destinationStation = MyList.create();
  MyList<BusStat.Param<Country>> originCountry = MyList.create();
  MyList<BusStat.Param<Country>> destinationCountry = MyList.create();
  MyList<BusStat.Param<OptDate>> departureDate = MyList.create();
  MyList<BusStat.Param<OptTime>> departureTime = MyList.create();
  MyList<BusStat.Param<OptDate>> arrivalDate = MyList.create();
  MyList<BusStat.Param<OptTime>> arrivalTime = MyList.create();
  MyList<BusStat.Param<BusOperator>> busOperator = MyList.create();
  MyList<BusStat.Param<String>> busNumber = MyList.create();
  MyTable<BusPassenger> table = MyTable.create();

  @Override
  public int getMinWidth() {
    return 800;
  }

  @Override
  protected JComponent build() {
    FormBuilder form = new FormBuilder("fill:100dlu:grow");
    // The single weight 0.6 sets how the height is split between the filter panel above and the
    // passenger table below.
    form.splitIntoRows(new double[] {0.6}, filterPanel(), table
        .noContentHinted($("msg.chooseBusOriginAndDestination")));
    form.panel(FormBuilder.GLUE, button($("print"), this::print), FormBuilder.UNRELATED_GAP,
        createCloseButton());
    return form.getPanel();
  }

  private JPanel filterPanel() {
    // Thirteen columns: two label-and-list pairs for countries and cities, then two 70dlu columns
    // and a growing one for the stacked date, time and operator/route lists.
    FormBuilder form = new FormBuilder(
        "80dlu, $lcgap, fill:50dlu:grow(0.4), $lcgap, " +
            "80dlu, $lcgap, fill:50dlu:grow(0.4), $fgap, " +
            "70dlu, $lcgap, 70dlu, $fgap, fill:50dlu:grow(0.2)");
    form.usePreciseLayout();
    form.emptyBorder();
    form.field(label("originCountry"));
    form.setRowGap("2px");
    form.panel(originCountry, 1, 3);
    form.nextColumn();
    form.field(label("originCity"));
    form.panel(originStation, 1, 3);
    form.nextColumn();
    form.field(label("destinationCountry"));
    form.panel(destinationCountry, 1, 3);
    form.nextColumn();
    form.field(label("destinationCity"));
    form.panel(destinationStation, 1, 3);
    form.nextColumn();
    form.field(label("departureDate"));
    form.panel(departureDate, 1, 1);
    form.field(label("arrivalDate"));
    form.setRowGap("2px");
    form.panel(arrivalDate, 1, 1);
    form.nextColumn();
    form.field(label("departureTime"));
    form.panel(departureTime, 1, 1);
    form.field(label("arrivalTime"));
    form.panel(arrivalTime, 1, 1);
    form.nextColumn();
    form.field(label("busOperator"));
    form.panel(busOperator, 1, 1);
    form.field(label("routeNumber"));
    form.panel(busNumber, 1, 1);
    return form.getPanel();
  }

  @Override
  protected void init() {
    // Handlers and renderers are installed before loadFilters, so the first refresh after the
    // statistics arrive already renders and reacts correctly.
    initFilters();
    initTable();
    loadFilters();
  }

  private void initFilters() {
    originCountry.render(countryRenderer()).onSelect(param -> refresh());
    destinationCountry.render(countryRenderer()).onSelect(param -> refresh());
    originStation.render(stationRenderer()).onSelect(param -> refresh());
    destinationStation.render(stationRenderer()).onSelect(param -> refresh());
    departureDate.render(dateRenderer()).onSelect(param -> refresh());
    arrivalDate.render(dateRenderer()).onSelect(param -> refresh());
    departureTime.render(timeRenderer()).onSelect(param -> refresh());
    arrivalTime.render(timeRenderer()).onSelect(param -> refresh());
    busOperator.render(busOperatorRenderer()).onSelect(param -> refresh());
    busNumber.render(busNumberRenderer()).onSelect(param -> refresh());
  }

  private StyledListRenderer<BusStat.Param<Country>> countryRenderer() {
    return (cfg, param) -> {
      // An entry with a count of 0 is still listed but drawn grayed, as is the all-countries
      // entry.
      if (param.param == ALL_COUNTRIES || param.count == 0) {
        cfg.appendGrayed(param.param.name);
      } else {
        cfg.append(param.param.name);
      }
      appendCount(param, cfg);
    };
  }

  private StyledListRenderer<BusStat.Param<BusCityStation>> stationRenderer() {
    return (cfg, param) -> {
      Color color = foreground(param);
      // The city name is gray for the all-stations entry or a zero count, otherwise black; a
      // defined station name follows in gray parentheses.
      if (param.param == ALL_STATIONS || param.count == 0) {
        color = Colors.GRAY_DARKER;
      }
      cfg.append(param.param.city.name, color);
      if (param.param.station.isDefined()) {
        cfg.appendGrayed(" (");
        cfg.appendGrayed(param.param.station.name);
        cfg.appendGrayed(")");
      }
      appendCount(param, cfg);
    };
  }

  private void appendCount(BusStat.Param<?> param, MyList.Config cfg) {
    // Zero counts are not printed at all; for example, count 12 appends "  12" in blue.
    if (param.count > 0) {
      cfg.append("  " + param.count, Colors.RICH_BLUE);
    }
  }

  private Color foreground(BusStat.Param<?> param) {
    return param.count == 0 ? Colors.GRAY_DARKER : Color.BLACK;
  }

  private StyledListRenderer<BusStat.Param<OptDate>> dateRenderer() {
    return (cfg, param) -> {
      Color color = foreground(param);
      // The sentinel is matched before formatting, so its placeholder date is never shown; a
      // regular date is followed by its weekday text, or by nothing when the date is absent.
      if (param.param == ALL_DATES) {
        cfg.appendGrayed($("allDates"));
      } else {
        cfg.append(param.param.formatFullYear(), color);
        cfg.append(" ");
        cfg.append(param.param.mapTo(d -> getWeekday(d).ww()).orElse(""), Colors.GRAY_DARKER);
      }
      appendCount(param, cfg);
    };
  }

  private StyledListRenderer<BusStat.Param<OptTime>> timeRenderer() {
    return (cfg, param) -> {
      Color color = foreground(param);
      // An absent time is checked first and shown as an unspecified placeholder.
      if (!param.param.isPresent()) {
        cfg.appendGrayed("(");
        cfg.appendGrayed($("unspecifiedN"));
        cfg.appendGrayed(")");
      } else if (param.param == ALL_TIMES) {
        cfg.appendGrayed($("allTimes"));
      } else {
        cfg.append(param.param.toString(), color);
      }
      appendCount(param, cfg);
    };
  }

  private StyledListRenderer<BusStat.Param<BusOperator>> busOperatorRenderer() {
    return (cfg, param) -> {
      // The zero-count test comes before isUndefined, so an undefined operator is shown as
      // "(unspecified)" only when it has passengers.
      if (param.param == ALL_OPERATORS || param.count == 0) {
        cfg.appendGrayed(param.param.name);
      } else if (param.param.isUndefined()) {
        cfg.appendGrayed("(");
        cfg.appendGrayed($("unspecifiedM"));
        cfg.appendGrayed(")");
      } else {
        cfg.append(param.param.name);
      }
      appendCount(param, cfg);
    };
  }

  private StyledListRenderer<BusStat.Param<String>> busNumberRenderer() {
    return (cfg, param) -> {
      if (ALL_BUS_NUMBERS.equals(param.param) || param.count == 0) {
        cfg.appendGrayed($("allRouteNumbers"));
      } else if (param.param.isEmpty()) {
        cfg.appendGrayed("(");
        cfg.appendGrayed($("unspecifiedM"));
        cfg.appendGrayed(")");
      } else {
        cfg.append(param.param);
      }
      appendCount(param, cfg);
    };
  }

  private Weekday getWeekday(LocalDate date) {
    // DayOfWeek numbers Monday as 1 through Sunday as 7, so subtracting 1 gives indices 0 to 6;
    // for example, a Wednesday (3) looks up Weekday 2.
    return Weekday.get(date.getDayOfWeek().getValue() - 1);
  }

  @Override
  protected void initAfterBuild() {
    // F5 only reloads the passenger rows with the current filters; the filter lists and their
    // counts are not rebuilt.
    installKeyboardShortcut("F5", this::update);
  }

  private void initTable() {
    // Currency precision 0 makes the table show currency values without decimals.
    table.setCurrencyPrecision(0);
    updateTableStructure();
    // The adapter maps a column name to a passenger field; unknown names yield null, so a column
    // added to updateTableStructure needs a matching case here.
    table.setColumnValueAdapter((order, columnName) -> {
      switch (columnName) {
        case "num":
          return order.num;
        case "origin_city":
          return order.originStation.city.name;
        case "origin_station":
          return order.originStation.toString();
        case "departure_date":
          return order.departureDate;
        case "departure_time":
          return order.departureTime;
        case "destination_city":
          return order.destinationStation.city.name;
        case "destination_station":
          return order.destinationStation.toString();
        case "arrival_date":
          return order.arrivalDate;
        case "arrival_time":
          return order.arrivalTime;
        case "bus_operator":
          return order.busOperator;
        case "seat_class":
          return order.seatClass;
        case "name":
          return order.name;
        case "dob":
          return order.dob;
        case "seat":
          return order.seat;
        case "order_id":
          return order.orderId;
        case "order_number":
          // Falls back to the numeric id when the order has no number; for example, orderNumber ""
          // with orderId 42 shows "42".
          return order.orderNumber.isEmpty() ? String.valueOf(order.orderId) : order.orderNumber;
        default:
          return null;
      }
    });
    // Opens the traveler order form for the selected row's order id, with this form passed along
    // to FormManager.open.
    table.onDoubleClick(() -> FormManager.open("traveler_order", table.getSelectedItem().orderId,
        this));
  }

  private void updateTableStructure() {
    // Clearing first keeps repeated calls from adding the columns twice; updateStructure applies
    // the new column list at the end.
    table.clearStructure();
    table.column("num", "#", Integer.class).center().width(25);
    table.column("departure_date", $("departureDate"), OptDate.class);
    table.column("departure_time", $("departureTime")).center().width(80);
    table.column("origin_station", $("originStation"));
    table.column("arrival_date", $("arrivalDate"), OptDate.class);
    table.column("arrival_time", $("arrivalTime")).center().width(80);
    table.column("destination_station", $("destinationStation"));
    table.column("bus_operator", $("busOperator"));
    table.column("seat_class", $("class")).width(80);
    table.column("name", $("passenger"));
    table.column("dob", $("dob"), OptDate.class);
    table.column("seat", $("seat")).width(70);
    table.column("order_number", $("order")).width(70);
    table.setDefaultFixedColumnWidths();
    table.updateStructure();
  }

  public void update() {
    // Without a paid license the table keeps its rows. exec runs the load, and onSuccess hands the
    // resulting list to the table.
    if (hasPaidLicense()) {
      exec(() -> load(getFilters(), conn())).onSuccess(orders -> table.setRows(orders));
    }
  }

  public List<BusPassenger> load(BusParamFilters filters, Conn conn) throws SQLException {
    // When canLoadPassengers is false no query is made and the table becomes empty, showing its
    // hint to choose an origin and a destination.
    if (!filters.canLoadPassengers()) {
      return Collections.emptyList();
    }
    return BusReportDao.load(filters, conn());
  }

  private void print() {
    // Nothing is exported when the table has no rows.
    if (table.isEmpty()) {
      return;
    }
    try {
      showWaitCursor();
      MyTableExcelExporter.export(ExcelTable.from(table), table);
    } finally {
      showDefaultCursor();
    }
  }

  //####### here starts filters

  private void loadFilters() {
    // Without the pro edition the statistics are never loaded, so stat stays the empty BusStat and
    // no refresh runs.
    if (!AppCore.isPro()) {
      showProOnlyMessage();
      return;
    }
    exec(() -> BusReportDao.loadBusStat(conn())).onSuccess(stat -> {
      // The statistics are loaded once and kept; every later refresh narrows them in memory
      // through setFilters instead of querying again.
      this.stat = stat;
      refresh();
    });
  }

  /**
   * Rebuilds a list while keeping its selection where possible: the old selection is re-selected
   * if values contains an equal entry, otherwise, or when nothing was selected, the first item is
   * selected.
   */
  private <T extends BusStat.Param<?>> void updateFilter(MyList<T> list, List<T> values) {
    Optional<T> selected = list.selected();
    list.clear();
    list.addAll(values);
    Match.<T>match(selected)
        .some(t -> {
          if (values.contains(t)) {
            list.select(t);
          } else {
            list.selectFirstItem();
          }
        })
        .none(list::selectFirstItem);
  }

  /**
   * Starts as an empty BusStat and is replaced by loadFilters; the filter lists are rebuilt from
   * it.
   */
  private BusStat stat = new BusStat();

  /**
   * updateFilter changes selections on lists whose onSelect handlers call refresh; while this flag
   * is set those nested calls return at once, so one rebuild runs at a time.
   */
  private boolean filterLock;

  private void refresh() {
    if (filterLock) return;
    filterLock = true;
    updateFilters();
    update();
    filterLock = false;
  }

  private void updateFilters() {
    // Runs before setFilters so that a station that no longer fits its country is dropped before
    // the statistics are narrowed.
    checkFilterConcordance();
    stat.setFilters(getFilters());
    updateFilter(originCountry, stat.originCountries());
    updateFilter(destinationCountry, stat.destinationCountries());
    updateFilter(originStation, stat.originStations());
    updateFilter(destinationStation, stat.destinationStations());
    updateFilter(departureDate, stat.departureDates());
    updateFilter(departureTime, stat.departureTimes());
    updateFilter(arrivalDate, stat.arrivalDates());
    updateFilter(arrivalTime, stat.arrivalTimes());
    updateFilter(busOperator, stat.busOperators());
    updateFilter(busNumber, stat.busNumbers());
  }

  private void checkFilterConcordance() {
    // For example, with a country selected in the origin list and an origin station whose city
    // belongs to another country, the station list falls back to its first item.
    if (!checkFilterConcordance(selectedOriginStation(), selectedOriginCountry())) {
      originStation.selectFirstItem();
    }
    if (!checkFilterConcordance(selectedDestinationStation(), selectedDestinationCountry())) {
      destinationStation.selectFirstItem();
    }
  }

  private boolean checkFilterConcordance(Optional<BusCityStation> station,
      Optional<Country> country) {
    // Either side being "all" or unselected never conflicts; otherwise the station's city country
    // must equal the selected country.
    if (station.isPresent() && country.isPresent()) {
      return station.get().city.country.equals(country.get());
    } else {
      return true;
    }
  }

  private BusParamFilters getFilters() {
    // Each selection is unwrapped to its value, and an "all" sentinel becomes an empty Optional,
    // so empty means no restriction for that field.
    return new BusParamFilters(selectedOriginCountry(),
        selectedOriginStation(),
        selectedDestinationCountry(),
        selectedDestinationStation(),
        departureDate.selected().map(p -> p.param).filter(d -> d != ALL_DATES),
        departureTime.selected().map(p -> p.param).filter(t -> t != ALL_TIMES),
        arrivalDate.selected().map(p -> p.param).filter(d -> d != ALL_DATES),
        arrivalTime.selected().map(p -> p.param).filter(t -> t != ALL_TIMES),
        busOperator.selected().map(p -> p.param).filter(o -> o != ALL_OPERATORS),
        busNumber.selected().map(p -> p.param).filter(n -> !n.equals(ALL_BUS_NUMBERS)));
  }

  private Optional<BusCityStation> selectedDestinationStation() {
    return destinationStation.selected().map(p -> p.param).filter(s -> s != ALL_STATIONS);
  }

  private Optional<Country> selectedDestinationCountry() {
    return destinationCountry.selected().map(p -> p.param).filter(c -> c != ALL_COUNTRIES);
  }

  private Optional<BusCityStation> selectedOriginStation() {
    return originStation.selected().map(p -> p.param).filter(s -> s != ALL_STATIONS);
  }

  private Optional<Country> selectedOriginCountry() {
    return originCountry.selected().map(p -> p.param).filter(c -> c != ALL_COUNTRIES);
  }
}
