/*
 * Lists invoices in a searchable catalog whose rows are BaseInvoice records loaded through
 * InvoiceDao.Base and sorted by number. filters() builds the query each time it runs: free text in
 * the search field replaces the state radio buttons, otherwise the selected state picks a date and
 * state window, and in both cases an optional legal entity filter and at most one access
 * restriction for the current user are added. init loads the numerator, which decides how
 * digit-only search text is matched, and fills the legal entity list.
 */
package financial.invoice;

import agent.TourfxApp;
import agent.order.AgentOrderForm;

import catalog.FastCatalogForm;

import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import common.base.util.CollectionUtils;
import common.date.Date;
import common.db.Filter;
import common.db.impl.ConditionFilter;
import common.db.impl.DateFilter;
import common.db.impl.IntFilter;
import common.db.impl.OrFilter;
import common.db.impl.TextFilter;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.SearchField;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import core.AppCore;

import dao.Dao;

import financial.Dict;

import java.awt.Component;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JRadioButton;

import tourism.conf.numerator.Numerator;
import tourism.dao.LegalEntityDao;
import tourism.model.LegalEntityBase;
import tourism.model.OrderAccess;

import util.Log;

public class InvoiceCatalogForm extends FastCatalogForm<BaseInvoice> {

  SearchField searchField = SearchField.create(Dict.$("invoiceSearchField")).minInputSize(2);
  JRadioButton billed = new JRadioButton(Dict.$("billed.pl"));
  JRadioButton overdue = new JRadioButton(Dict.$("overdue.pl"));
  JRadioButton paid = new JRadioButton(Dict.$("paid.pl"));
  JRadioButton cancelled = new JRadioButton(Dict.$("cancelled.pl"));
  JRadioButton archived = new JRadioButton(Dict.$("archived"));
  Swing.ButtonGroupAction stateButtons =
      Swing.buttonGroup(billed, overdue, paid, cancelled, archived).withAction(this::update);
  /**
   * The first item has id 0 and stands for all legal entities; both filter builders skip the legal
   * entity filter while it is selected.
   */
  MyCombobox<LegalEntityBase> legalEntityList =
      MyCombobox.of(
              new LegalEntityBase[] {new LegalEntityBase(0, Dict.$("allLegalEntities"), "")})
          .lowlightFirst()
          .selectFirst()
          .onSelect(this::update);

  /**
   * Starts as Numerator.ID and is reset to it if loading fails, so digit-only searches can then
   * also match order ids.
   */
  private Numerator numerator = Numerator.ID;

  @Override
  protected Component topPanel() {
    return ComponentBar.of(
        searchField,
        FormBuilder.UNRELATED_GAP,
        billed,
        overdue,
        paid,
        cancelled,
        archived,
        FormBuilder.UNRELATED_GAP,
        legalEntityList,
        FormBuilder.GLUE,
        updateButton());
  }

  @Override
  public int getMinWidth() {
    return 800;
  }

  @Override
  public int getMinHeight() {
    return 500;
  }

  @Override
  protected void init() {
    if (formContext.isFormOpenedForSelecting()) {
      // When the form is opened to pick an invoice, only the billed, overdue and archived states
      // stay choosable.
      Stream.of(paid, cancelled).forEach(button -> button.setEnabled(false));
    }
    loadNumerator();
    // Stays hidden unless the load returns more than one entity; otherwise filtering stays on the
    // all item.
    legalEntityList.setVisible(false);
    loadLegalEntities();
  }

  private void loadLegalEntities() {
    exec(() -> new LegalEntityDao.Base().load(conn()))
        .onSuccess(
            list -> {
              if (list.size() > 1) {
                legalEntityList.appendAll(list);
                legalEntityList.setVisible(true);
              }
            });
  }

  @Override
  protected void initTable() {
    InvoiceTableUtils.initInvoiceColumns(table);
    attachSearchField(searchField);
  }

  private void loadNumerator() {
    try {
      // Reads the order numerator; on a database error the failure is logged and the ID numerator
      // is kept.
      numerator = AgentOrderForm.getNumerator(conn());
    } catch (SQLException e) {
      Log.write(e);
      numerator = Numerator.ID;
    }
  }

  @Override
  public void updateNoFocusTransfer() {
    super.updateNoFocusTransfer();
    // State buttons are disabled while search text is present, because filters() ignores them in
    // that case.
    stateButtons.setEnabled(searchField.text().isEmpty());
  }

  @Override
  protected ColumnValueAdapter<BaseInvoice> getColumnValueAdapter() {
    return InvoiceTableUtils.columnValueAdapter();
  }

  @Override
  protected Dao<BaseInvoice> createDao() {
    return new InvoiceDao.Base();
  }

  @Override
  protected List<Filter> filters() {
    String text = searchField.text();
    List<Filter> filters;
    if (text.isEmpty()) {
      filters = filterByState();
    } else {
      filters = filterByString(text);
    }
    // At most one restriction is added, checked in this order: own orders filters by order
    // manager, else own customers only by customer manager, else local orders by the current
    // user's office; with none set no restriction is added.
    OrderAccess orderAccess = TourfxApp.userRestrictions().orderAccess;
    if (orderAccess.ownOrders)
      filters =
          CollectionUtils.append(filters, IntFilter.create("order.manager", AppCore.userId()));
    else if (TourfxApp.userRestrictions().ownCustomersOnly)
      filters =
          CollectionUtils.append(
              filters,
              IntFilter.create("customer.manager", AppCore.userId()));
    else if (orderAccess.localOrders)
      filters =
          CollectionUtils.append(
              filters,
              IntFilter.create(
                  "order.manager.office", AppCore.currentUser().officeId));

    return filters;
  }

  private List<Filter> filterByString(String text) {
    Filter filter;
    // Text made only of Cyrillic or Latin letters, hyphens and spaces is a buyer search, so "Doe"
    // filters by buyer. Anything else searches the invoice number together with the order: with
    // the ID numerator and all digits, "123" matches number "123" or order id 123; otherwise
    // "A-12" matches invoice number or order number.
    if (text.matches("[а-яА-Яa-zA-Z- ]+")) {
      filter = TextFilter.create("buyer", text);
    } else {
      TextFilter numberFilter = TextFilter.create("number", text);
      if (numerator.isId() && CharMatcher.digit().matchesAllOf(text)) {
        filter = OrFilter.create(numberFilter, IntFilter.create("order", Integer.valueOf(text)));
      } else {
        filter =
            OrFilter.create(numberFilter, TextFilter.create("order.number", text));
      }
    }
    List<Filter> filters = Collections.singletonList(filter);
    if (legalEntityList.getSelected().getId() != 0) {
      // The list from singletonList cannot grow, so it is copied before the legal entity filter is
      // appended; the same holds for the immutable lists in filterByState.
      filters = Lists.newArrayList(filters);
      filters.add(IntFilter.create("legal_entity", legalEntityList.getSelected()));
    }
    return filters;
  }

  private List<Filter> filterByState() {
    List<Filter> filters;
    if (billed.isSelected() || paid.isSelected() || overdue.isSelected()) {
      // Billed, paid and overdue views only show invoices dated from one year back, moved forward
      // by add(1); older ones appear only in the archive view.
      @SuppressWarnings("squid:S2259")
      DateFilter dateFilter =
          DateFilter.create(
              "date", Optional.of(Date.today().addYears(-1).add(1)), Optional.empty());
      if (overdue.isSelected()) {
        // Overdue means still Billed with a due date up to yesterday; partially paid invoices are
        // not included here.
        DateFilter dueDateFilter =
            DateFilter.create("due_date", Optional.empty(), Optional.of(Date.yesterday()));
        filters =
            ImmutableList.of(
                IntFilter.create("state", Invoice.State.Billed), dateFilter, dueDateFilter);

      } else if (billed.isSelected()) {
        DateFilter dueDateFilter =
            DateFilter.create(
                "due_date", Optional.of(Date.today()), Optional.empty());
        @SuppressWarnings("squid:S2259")
        OrFilter noDueDateFilter =
            OrFilter.create(
                ConditionFilter.create("[due_date] is null"), dueDateFilter);
        filters =
            ImmutableList.of(
                IntFilter.create(
                    "state",
                    Invoice.State.Billed.getId(),
                    Invoice.State.PartiallyPaid.getId()),
                dateFilter,
                noDueDateFilter);
      } else {
        filters = ImmutableList.of(IntFilter.create("state", Invoice.State.Paid), dateFilter);
      }
    } else {
      // Archive shows active-state invoices dated up to a year ago; if no state button is selected
      // at all, the cancelled branch below applies.
      if (archived.isSelected()) {
        DateFilter dateFilter =
            DateFilter.create(
                "date", Optional.empty(), Optional.of(Date.today().addYears(-1)));
        filters =
            ImmutableList.of(
                IntFilter.create(
                    "state",
                    Invoice.State.active().stream()
                        .map(Invoice.State::getId)
                        .collect(Collectors.toList())),
                dateFilter);
      } else {
        filters =
            Collections.<Filter>singletonList(IntFilter.create("state", Invoice.State.Cancelled));
      }
    }
    if (legalEntityList.getSelected().getId() != 0) {
      filters = Lists.newArrayList(filters);
      filters.add(IntFilter.create("legal_entity", legalEntityList.getSelected()));
    }
    return filters;
  }

  @Override
  protected Dao.OrderBy ordering() {
    return Dao.OrderBy.startOrderBy("number").get();
  }

}
