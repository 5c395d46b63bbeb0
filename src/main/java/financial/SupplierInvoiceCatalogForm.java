/*
 * Provides a searchable, filterable list of supplier invoices with currency totals under the
 * table. The data path is as follows: filters() and ordering() build the query from the current UI
 * state. dataLoaded() then receives the rows, fills the supplier combo from them and recomputes
 * totals. Choosing a supplier narrows the already loaded rows in memory without querying again.
 * Search text replaces the state filter entirely. User order-access restrictions are always
 * appended. A legal-entity filter is added only when a specific entity is chosen.
 */
package financial;

import agent.TourfxApp;
import agent.order.AgentOrderForm;

import catalog.FastCatalogForm;

import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.Currency;
import common.base.Money;
import common.base.StreamUtils;
import common.base.util.CollectionUtils;
import common.base.util.Pair;
import common.date.Date;
import common.date.OptDate;
import common.db.Filter;
import common.db.impl.DateFilter;
import common.db.impl.IntFilter;
import common.db.impl.OrFilter;
import common.db.impl.TextFilter;
import common.swing.component.MyStyledLabel;
import common.swing.component.StyledLabelConfig;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.SearchField;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;

import core.AppCore;

import dao.Dao;

import financial.dao.SupplierInvoiceDao;
import financial.invoice.Invoice;
import financial.model.SupplierInvoice;

import java.awt.Component;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tourism.conf.numerator.Numerator;
import tourism.dao.LegalEntityDao;
import tourism.model.LegalEntityBase;
import tourism.model.OrderAccess;
import tourism.model.Supplier;

import util.Log;

public class SupplierInvoiceCatalogForm
    extends FastCatalogForm<SupplierInvoice> {

  /**
   * Sentinel with id 0 that stands for "no supplier filter". It is compared by identity in
   * filterBySupplier, so this exact instance must stay the first combo entry.
   */
  public final Supplier ALL_SUPPLIERS = new Supplier(0, Dict.$("allTouroperators"));

  SearchField searchField = SearchField.create(Dict.$("supplierInvoiceSearchField"));

  MyCombobox<InvState> state = MyCombobox.of(InvState.values())
      .selectFirst()
      .onSelect(this::update);

  /**
   * Starts with only the sentinel. The real suppliers are added by dataLoaded from whatever rows
   * the query returned.
   */
  MyCombobox<Supplier> supplier = MyCombobox.of(new Supplier[]{ALL_SUPPLIERS})
      .lowlightFirst()
      .selectFirst()
      .onSelect(this::filterBySupplier);

  /**
   * The first entry has id 0 and means "all legal entities". Both filter builders skip the
   * legal_entity filter when the selected id is 0.
   */
  MyCombobox<LegalEntityBase> legalEntityList = MyCombobox.of(
      new LegalEntityBase[]{new LegalEntityBase(0,
          Dict.$("allLegalEntities"),
          "")})
      .lowlightFirst()
      .selectFirst()
      .onSelect(this::update);

  MyStyledLabel totalLabel = MyStyledLabel.create().text(Dict.$("total") + ":").grayed();
  MyStyledLabel total = MyStyledLabel.create();
  MyStyledLabel eqSign = MyStyledLabel.create().text("=").grayed();
  MyStyledLabel equivTotal = MyStyledLabel.create();

  /**
   * Defaults to ID and is reloaded in init. filterByString reads it to decide whether a digit-only
   * search matches the order id or the order number.
   */
  private Numerator numerator = Numerator.ID;
  private Supplier lastFilteredSupplier = ALL_SUPPLIERS;
  /**
   * Set while dataLoaded rebuilds the supplier combo, so that the combo's select callbacks do not
   * re-filter the table mid-rebuild.
   */
  private boolean filterLock;
  /**
   * Every row from the last query, kept so that supplier filtering can restore or narrow the table
   * without reloading.
   */
  private List<SupplierInvoice> loaded = Collections.emptyList();

  /**
   * UI-level view choices, which are not the same as Invoice.State. Overdue is derived from Billed
   * plus a past due date, and Archived is a date cut over several active states.
   */
  enum InvState {
    Billed(Dict.$("billed.pl")),
    Overdue(Dict.$("overdue.pl")),
    Paid(Dict.$("paid.pl")),
    Cancelled(Dict.$("cancelled.pl")),
    Archived(Dict.$("archived"));

    public final String label;

    InvState(String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  @Override
  protected Component topPanel() {
    return ComponentBar.of(
        searchField, FormBuilder.UNRELATED_GAP,
        state, FormBuilder.UNRELATED_GAP,
        supplier, FormBuilder.UNRELATED_GAP,
        legalEntityList,
        FormBuilder.GLUE,
        updateButton());
  }

  @Override
  protected ComponentBar bottomPanel() {
    return ComponentBar.of(
        totalLabel, total, 2,
        eqSign, 2,
        equivTotal,
        FormBuilder.GLUE,
        messenger.getLabel(),
        FormBuilder.GLUE,
        FormBuilder.conditional(isSelectionMode(), messenger.getLabel("select")),
        FormBuilder.conditional(isSelectionMode(), FormBuilder.UNRELATED_GAP),
        FormBuilder.conditional(isSelectionMode(), createButton("select")),
        createCloseButton());
  }

  @Override
  public int getMinWidth() {
    return 900;
  }

  @Override
  public int getMinHeight() {
    return 500;
  }

  @Override
  protected void init() {
    // In selection mode the state view stays fixed.
    if (formContext.isFormOpenedForSelecting()) {
      state.setEnabled(false);
    }
    loadNumerator();
    // Stays hidden unless more than one legal entity exists, because choosing among a single one
    // is pointless.
    legalEntityList.setVisible(false);
    loadLegalEntities();
  }

  private void loadLegalEntities() {
    exec(() -> new LegalEntityDao.Base().load(conn()))
        .onSuccess(list -> {
          if (list.size() > 1) {
            legalEntityList.appendAll(list);
            legalEntityList.setVisible(true);
          }
        });
  }

  @Override
  protected void initTable() {
    table.column("number", Dict.$("number"))
        .center()
        .width(100);
    table.column("date", LocalDate.class, Dict.$("date"));
    table.column("due_date", Dict.$("dueDateAbbr"), LocalDate.class);
    table.column("supplier", String.class, Dict.$("lanbevio"))
        .width(100);
    table.column("confirmation_number", Dict.$("confirmationNum"))
        .width(80);
    table.column("order_number", Dict.$("order"))
        .width(70)
        .center();
    table.column("tour_start", Dict.$("tourStart"), OptDate.class);
    table.column("amount", Dict.$("amount"), Money.class)
        .width(80);
    table.column("curr", Dict.$("currAbbr"))
        .width(40);
    table.column("equiv", Dict.$("equiv"), Money.class)
        .width(80);
    table.column("equiv_curr", Dict.$("currAbbr"))
        .width(40);
    table.column("comment", Dict.$("comment"));

    // Billed invoices past their due date are drawn red and paid ones dark green. Other rows keep
    // the component's existing foreground.
    table.setCellRendererHandler((
        component,
        invoice,
        rowIndex,
        columnIndex,
        focused) -> {
      if (invoice.isDue()
          && invoice.state == Invoice.State.Billed) {
        component.setForeground(Colors.RED);
      } else if (invoice.state == Invoice.State.Paid) {
        component.setForeground(Colors.DARK_GREEN);
      }
    });

    attachSearchField(searchField);
  }

  private void loadNumerator() {
    try {
      // On a database error the form falls back to ID numbering, so digit searches then match the
      // order id.
      numerator = AgentOrderForm.getNumerator(conn());
    } catch (SQLException e) {
      Log.write(e);
      numerator = Numerator.ID;
    }
  }

  @Override
  public void updateNoFocusTransfer() {
    super.updateNoFocusTransfer();
    // A search ignores the state filter, and the supplier combo is rebuilt from the search
    // results. Both combos are disabled while text is present to show that they have no effect.
    boolean hasSearch = !searchField.text().isEmpty();
    state.setEnabled(!hasSearch);
    supplier.setEnabled(!hasSearch);
  }

  @Override
  protected ColumnValueAdapter<SupplierInvoice> getColumnValueAdapter() {
    // The date and due date are unwrapped with orNull so that empty dates render as blank cells in
    // the LocalDate columns. Unknown column ids yield null.
    return (row, columnId) -> {
      switch (columnId) {
      case "number":
        return row.number;
      case "date":
        return row.date.orNull();
      case "supplier":
        return row.supplier;
      case "confirmation_number":
        return row.order.info.confirmationNumber;
      case "order_number":
        return row.order.number();
      case "tour_start":
        return row.order.info.tourStart;
      case "amount":
        return row.amount;
      case "curr":
        return row.curr;
      case "equiv":
        return row.equivAmount;
      case "equiv_curr":
        return row.equivCurr;
      case "due_date":
        return row.dueDate.orNull();
      case "comment":
        return row.comment;
      }
      return null;
    };
  }

  @Override
  protected Dao<SupplierInvoice> createDao() {
    return new SupplierInvoiceDao();
  }

  @Override
  protected List<Filter> filters() {
    String text = searchField.text();

    // Search text and the state view are mutually exclusive filter sources.
    List<Filter> list = text.isEmpty()
        ? filterByState()
        : filterByString(text);

    OrderAccess orderAccess =
        TourfxApp.userRestrictions().orderAccess;

    // Users limited to their own orders see only invoices whose order manager is them. Users
    // limited to local orders see those managed within their office. Otherwise no access filter is
    // added.
    if (orderAccess.ownOrders) {
      list = CollectionUtils.append(list,
          IntFilter.create(
              "order_service.traveler_order.manager",
              Integer.valueOf(AppCore.userId())));
    } else if (orderAccess.localOrders) {
      int officeId = AppCore.user().officeId;
      list = CollectionUtils.append(list,
          IntFilter.create(
              "order_service.traveler_order.manager.office",
              Integer.valueOf(officeId)));
    }
    return list;
  }

  private List<Filter> filterByString(String text) {
    Filter filter;

    // Text made only of Cyrillic or Latin letters, hyphens and spaces is treated as a supplier
    // name. Anything containing a digit or other symbol is treated as a number.
    if (text.matches("[а-яА-Яa-zA-Z- ]+")) {
      filter = TextFilter.create("supplier.name", text);
    } else {
      TextFilter invNum = TextFilter.create("number", text)
          .matchFromBeginning();

      TextFilter orderNum = TextFilter.create(
          "order_service.traveler_order.number",
          text)
          .matchFromBeginning();

      TextFilter confrNum = TextFilter.create(
          "order_service.traveler_order_package.confirmation_number",
          text)
          .matchFromBeginning();

      // With ID numbering, an all-digit query is matched exactly against the order id instead of
      // by prefix against the order number. For example, "123" finds the order with id 123 or
      // invoice or confirmation numbers starting with "123".
      if (numerator.isId()
          && CharMatcher.digit().matchesAllOf(text)) {
        IntFilter idFilter = IntFilter.create(
            "order_service.traveler_order.id",
            Integer.valueOf(text));

        filter = OrFilter.create(invNum, idFilter, confrNum);
      } else {
        filter = OrFilter.create(invNum, orderNum, confrNum);
      }
    }
    List<Filter> list = Collections.singletonList(filter);

    // The singleton list is immutable, so it is copied before the legal-entity filter is added.
    if (legalEntityList.getSelected().getId() != 0) {
      list = Lists.newArrayList(list);
      list.add(IntFilter.create("legal_entity",
          legalEntityList.getSelected()));
    }
    return list;
  }

  private List<Filter> filterByState() {
    InvState st = state.getSelected();

    List<Filter> list;

    if (st == InvState.Billed
        || st == InvState.Overdue
        || st == InvState.Paid) {
      // Recent views start one year back from today with add(1) applied. Archived ends at exactly
      // one year back, so the recent and archived views split at that date.
      DateFilter yearFilter = DateFilter
          .create("date",
              Optional.of(Date.today().addYears(-1).add(1)),
              Optional.empty());

      if (st == InvState.Overdue) {
        // Overdue means still Billed with a due date no later than yesterday. An invoice due today
        // is not overdue yet.
        DateFilter dueFilter = DateFilter
            .create("due_date",
                Optional.empty(),
                Optional.of(Date.yesterday()));

        list = ImmutableList.of(
            IntFilter.create("state", Invoice.State.Billed),
            yearFilter,
            dueFilter);
      } else if (st == InvState.Paid) {
        list = ImmutableList.of(
            IntFilter.create("state", Invoice.State.Paid),
            yearFilter);
      } else {
        list = ImmutableList.of(
            IntFilter.create("state", Invoice.State.Billed),
            yearFilter);
      }
    } else if (st == InvState.Archived) {
      DateFilter filter = DateFilter
          .create("date",
              Optional.empty(),
              Optional.of(Date.today().addYears(-1)));

      // Archived covers every state in Invoice.State.active(), passed as a list of ids, but only
      // for invoices dated a year or more ago.
      list = ImmutableList.of(
          IntFilter.create(
              "state",
              StreamUtils.map(Invoice.State.active(), Invoice.State::getId)),
          filter);
    } else {
      list = Collections.singletonList(IntFilter
          .create("state", Invoice.State.Cancelled));
    }

    if (legalEntityList.getSelected().getId() != 0) {
      // The ImmutableList or singleton list cannot be added to, so it is copied first.
      list = Lists.newArrayList(list);
      list.add(IntFilter.create("legal_entity",
          legalEntityList.getSelected()));
    }
    return list;
  }

  @Override
  protected void dataLoaded(List<SupplierInvoice> list) {
    // The supplier choices come only from the loaded rows, in the order they first appear, with
    // duplicates removed by equals.
    List<Supplier> supplierList = list.stream()
        .map(i -> i.supplier)
        .distinct()
        .collect(Collectors.toList());

    // The lock is released in finally so that a failure while filling the combo cannot leave
    // supplier filtering disabled for good.
    filterLock = true;
    try {
      supplier.clear();
      supplier.add(ALL_SUPPLIERS);
      supplier.appendAll(supplierList);
      supplier.setSelected(ALL_SUPPLIERS);
    } finally {
      filterLock = false;
    }
    // Must be stored before any later supplier selection, because filterBySupplier filters this
    // list.
    this.loaded = list;
    updateTotal();
  }

  @Override
  protected Dao.OrderBy ordering() {
    // Paid invoices are sorted by date alone. The other views sort by date, then by due date.
    if (state.getSelected() == InvState.Paid) {
      return Dao.OrderBy.field("date");
    }
    return Dao.OrderBy.create()
        .orderBy("date")
        .orderBy("due_date")
        .get();
  }

  private void filterBySupplier() {
    if (filterLock) {
      return;
    }
    Supplier s = supplier.getSelected();

    // Reselecting the current supplier is ignored to avoid resetting the table rows again.
    if (s == lastFilteredSupplier) {
      return;
    }
    // The sentinel restores all loaded rows. Any other supplier keeps only the rows whose supplier
    // equals it.
    table.setRows(s == ALL_SUPPLIERS
        ? loaded
        : StreamUtils
            .filter(loaded,
                i -> i.supplier.equals(s)));

    lastFilteredSupplier = s;
  }

  @Override
  protected boolean canRemoveDuplicates() {
    return false;
  }

  /** Per-currency sums; a zero amount marks the total as undefined. */
  private static class Reg
      implements Iterable<Pair<Money, Currency>> {

    private final Map<Currency, Money> reg = Maps.newLinkedHashMap();

    private boolean hasUndefinedValue;

    public Reg() {
      this(false);
    }

    public Reg(boolean hasIndefiniteValue) {
      this.hasUndefinedValue = hasIndefiniteValue;
    }

    /**
     * A zero amount is not summed but flags the register. For example, 100 EUR + 0 USD + 50 EUR
     * gives {EUR=150} with the flag set.
     */
    public Reg add(Money m, Currency c) {
      if (m.isZero()) {
        hasUndefinedValue = true;
      } else {
        reg.merge(c, m, Money::add);
      }
      return this;
    }

    public Reg add(Reg other) {
      Reg result = new Reg(hasUndefinedValue
          || other.hasUndefinedValue);

      result.reg.putAll(reg);
      result.reg.putAll(other.reg);
      return result;
    }

    @Override
    public Iterator<Pair<Money, Currency>>
    iterator() {
      return StreamUtils.map(reg.entrySet(),
          e -> Pair.of(e.getValue(), e.getKey()))
          .iterator();
    }

    public boolean isEmpty() {
      return reg.isEmpty();
    }
  }

  private void updateTotal() {
    // Both sums run over the rows currently in the table, grouped by currency for the invoice
    // amounts and the equivalent amounts.
    Reg sum = rowStream()
        .reduce(new Reg(),
            (r, i) -> r.add(i.amount, i.curr),
            Reg::add);

    Reg equivSum = rowStream()
        .reduce(new Reg(),
            (r, i) -> r.add(i.equivAmount, i.equivCurr),
            Reg::add);

    // If any row has a zero invoice amount, the per-currency sums are not shown. Only the
    // equivalent sum is printed, in the first total label, without the "=" part.
    if (sum.hasUndefinedValue) {
      outputTotal(equivSum, total);

      totalLabel.setVisible(true);
      total.setVisible(true);
      eqSign.setVisible(false);
      equivTotal.setVisible(false);
    } else {
      // Nothing is shown when no row has a non-zero equivalent amount. Otherwise the label reads
      // "sum = equivalent sum".
      boolean hidden = equivSum.isEmpty();

      if (!hidden) {
        outputTotal(sum, total);
        outputTotal(equivSum, equivTotal);
      }
      totalLabel.setVisible(!hidden);
      total.setVisible(!hidden);
      eqSign.setVisible(!hidden);
      equivTotal.setVisible(!hidden);
    }
  }

  private void outputTotal(
      Reg sum,
      MyStyledLabel label) {
    StyledLabelConfig config =
        StyledLabelConfig.start();

    // Pairs are joined with a grayed " + ". For example, {EUR=150, USD=20} becomes "<150
    // formatted> EUR + <20 formatted> USD", with the currency codes grayed.
    for (Pair<Money, Currency> p : sum) {
      Money m = p.value1;
      Currency c = p.value2;

      if (!config.isEmpty()) {
        config.appendGrayed(" + ");
      }
      config.append(m.format(2)).append(" ")
          .appendGrayed(c.code);
    }
    config.applyTo(label);
  }

  private Stream<SupplierInvoice> rowStream() {
    return table.getRows().stream();
  }
}
