/*
 * Builds and maintains the tour cost block inside a FormBuilder grid: the main package cost with
 * its surcharges, optional per-service cost rows, the discount with exchange-rate overlays, the
 * referrer commission and the totals. createCostRows loads rows from the order's
 * traveler_order_costs table. The output methods then lay out the first grid, and later mode
 * switches, additions and removals insert or remove grid rows starting at row 10. Every CostRow
 * reports edits back through CostChangeListener, and this class recomputes totals and forwards the
 * event to the panel listener. flushCosts writes the rows back into the order document and drops
 * cost documents of this package that no row represents.
 */
package order;

import agent.order.payment.Cost;

import beans.combobox.DBComboBox;
import beans.field.PercentableCurrencyField;
import beans.field.TextField;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jgoodies.forms.layout.CellConstraints;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideButton;

import common.base.Currency;
import common.base.Money;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.Resources;
import common.swing.component.MyCheckbox;
import common.swing.component.MyFlatButton;
import common.swing.component.MyLabel;
import common.swing.component.MyLinkButton;
import common.swing.component.SolidLineSeparator;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.form.FormUtils;
import common.swing.util.Colors;
import common.swing.util.Swing;

import core.AppCore;

import document.model.Document;
import document.model.DocumentList;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import order.pack.PackagePanel;
import order.pack.PackageService;
import order.service.ServiceType;

import org.jdesktop.application.Action;

import util.Log;

import static bl.Configuration.getNationalCurrencyId;
import static com.google.common.collect.Sets.newHashSet;
import static common.base.Currency.get;
import static common.base.date.DateUtils.toOptDate;
import static common.swing.component.MyCheckbox.create;
import static common.swing.component.MyLinkButton.linkButton;
import static common.swing.form.ComponentBar.bar;
import static common.swing.form.FormBuilder.colspan;
import static common.swing.form.FormBuilder.combineShowingFirst;
import static common.swing.form.FormBuilder.grow;
import static common.swing.util.Swing.setForeground;
import static order.PackageServiceInfo.EMPTY;
import static order.LanbevioAmountsMode.Commission;
import static order.LanbevioAmountsMode.Hidden;
import static order.LanbevioAmountsMode.NetCost;
import static util.Curr.setCurrencyComboboxWidth;
import static util.Messenger.message;

/**
 * Управляет таблицей с информацией о стоимости тура.
 */
public class CostManager implements CostChangeListener {
    /**
     * Работа с БД ведётся по этому соединению.
     */
    private final Conn conn;
    /**
     * Window width that rw scales column and field widths against.
     */
    private final int windowWidth;

    /**
     * Стоимость тура (одна или несколько составляющих).
     */
    private List<CostRow> packageCosts = Lists.newArrayList();
    /**
     * Стоимость услуг тура в детальном режиме работы с сервисами тура.
     */
    private List<CostRow> serviceCosts = Lists.newArrayList();

    /**
     * Grid the cost block is laid out in. setFormBuilder must be called before any output, append,
     * remove or mode switch; only updateRates tolerates it being unset.
     */
    private FormBuilder cb;
    /**
     * Read again on every switch into detailed mode, so syncServiceCosts always aligns the service
     * rows with the package's current service list.
     */
    private final Supplier<List<PackageService>> packageServiceProvider;
    /**
     * Callback to the owning panel, used to relayout, refresh exchange rates, change width mode
     * and supply the package description as a fallback text.
     */
    private Pack pack;

    /**
     * One shared add button that is moved between layouts: onto the main row in summary mode, onto
     * the last service row in detailed mode.
     */
    private AbstractButton addSurchargeButton = createAddSurchargeButton();
    /**
     * The main package row plus this many surcharges gives the cap of 10 rows that addSurcharge
     * checks.
     */
    private static final int MAX_SURCHARGES = 9;
    /**
     * Stays null until setCostChangeListener; costChanged and currChanged do nothing while it is
     * null.
     */
    private CostChangeListener costChangeListener;
    public final MyLabel clientTotal = MyLabel.create().bold();
    public final MyLabel clientTotalCurr = MyLabel.create();
    /**
     * Multi-currency counterpart of clientTotal, placed over the same cell by postOutputTotals and
     * visible only when more than one currency is in use.
     */
    MyLabel clientTotalDetailed = MyLabel.create("0").bold();
    public final MyLabel netTotal = MyLabel.create().bold();
    public final MyLabel netTotalCurr = MyLabel.create();
    MyLabel netTotalDetailed = MyLabel.create("0").bold();
    MyLabel commissionTotal = MyLabel.create().bold();
    MyLabel commissionTotalDetailed = MyLabel.create("0").bold();
    /**
     * Created in createCostRows and null before it, so setReferrerCommissionPercent and
     * getReferrerCommission need that call first.
     */
    public PercentableCurrencyField referrerCommission;
    /**
     * When left empty it takes the main cost row's currency in setReferrerCommissionPercent.
     */
    DBComboBox referrerCurr = new DBComboBox();
    /**
     * Column header that also acts as the toggle between showing and hiding the net amounts; the
     * constructor wires its hover colours and click.
     */
    JLabel netCostLabel = grayed(createLabel("label.netCost"));

    /**
     * Exact country names for which chooseCurrency proposes USD, used only when the order has no
     * package cost row yet.
     */
    private static final Set<String> usdCountries = ImmutableSet
            .of("Австралия", "Доминикана", "Египет", "Израиль", "Индия",
                    "Канада", "Китай", "Куба", "Мексика", "США", "Турция",
                    "Тунис", "Ямайка", "Япония", "Таиланд");
    /**
     * Exact country names for which chooseCurrency proposes EUR; any country in neither set gets
     * the national currency.
     */
    private static final Set<String> eurCountries = ImmutableSet
            .of("Австрия", "Андорра", "Голландия", "Германия", "Дания",
                    "Испания", "Италия", "Кипр", "Нидерланды", "Португалия",
                    "Финляндия", "Франция", "ФРГ", "Хорватия", "Черногория");
    /**
     * Документы, изначально привязанные к ячейкам таблицы стоимости.
     */
    private Map<CostRow, Integer> boundDocumentIds = Maps.newHashMap();
    /**
     * Grid row of the totals line, recorded in outputTotals so postOutputTotals can lay the
     * multi-currency labels over the same cells.
     */
    private int totalRow;
    /**
     * Starts as NetCost. This class itself only assigns NetCost and Hidden:
     * checkLanbevioAmountsMode and a header click can hide the amounts, and a second click shows
     * them again.
     */
    private LanbevioAmountsMode lanbevioAmountsMode = NetCost;
    /**
     * Переключатель отображения стоимости услуг в туре.
     */
    private MyCheckbox detailCostCheckbox = create(Dict.$("detail"));
    private MyLinkButton fillDescriptionsButton = linkButton(Dict.$("fillDescriptions"),
            this::fillCostDescriptions);
    /**
     * Also the layout anchor: updateRates finds its row, and both mode switches remove every row
     * from 10 up to the row holding it.
     */
    private JComponent overlayLanbevioRate;
    private JComponent overlayLanbevioRate2;
    /**
     * Kept apart from the label so appendDiscountRow can re-apply the discount or commission
     * wording after the rows are rebuilt.
     */
    private String discountLabelText;
    /**
     * Флаг - отключить обновление курсов валют (на время синхронизации услуг).
     */
    private boolean skipUpdateRates;
    /**
     * Replaced in setRateOverlays; getCurrencies leaves out any row whose currency id equals this
     * one.
     */
    private Currency nationalCurrency = new Currency(0, "");
    /**
     * Shown together with lanbevioCurrentRate beside the single rate overlay when at most one
     * foreign currency is in use.
     */
    private MyLabel lanbevioRateHint;
    private MyFlatButton lanbevioCurrentRate;

    /**
     * The table itself is built later, through setFormBuilder, createCostRows and output; only the
     * header behaviour and the control styling are set up here.
     */
    public CostManager(Conn conn, Pack pack, Supplier<List<PackageService>> packageServiceProvider, int windowWidth) {
        this.conn = conn;
        this.packageServiceProvider = packageServiceProvider;
        this.pack = pack;
        this.windowWidth = windowWidth;
        netCostLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                // Hover feedback: the header lightens while the pointer is over it and returns to
                // the darker grey on exit.
                Swing.setForeground(netCostLabel, Colors.GRAY_DARKER);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                Swing.setForeground(netCostLabel, Colors.GRAY);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                switchLanbevioAmounts();
            }
        });
        detailCostCheckbox.small(Colors.GRAY_DARKER);
        fillDescriptionsButton.hidden().grayed().fontSize(9);
        discountLabelText = Dict.$("discount");
    }

    /**
     * Sets the starting mode before toggleDetailCost is attached, so later checkbox changes
     * rebuild the rows for the new mode.
     */
    public void setDetailedMode(boolean detailedMode) {
        detailCostCheckbox.setSelected(detailedMode);
        detailCostCheckbox.onChange(this::toggleDetailCost);
    }

    /**
     * Appends cost, currency and net cost of every visible row in display order, then the discount
     * field of the first listed row; with no rows nothing is added.
     */
    public void appendFocusSequence(List<JComponent> sequence) {
        List<CostRow> costs = currentCosts();
        for (CostRow cost : costs) {
            sequence.add(cost.cost);
            sequence.add(cost.curr);
            sequence.add(cost.netCost);
        }
        if (costs.size() > 0) {
            sequence.add(costs.get(0).discount);
        }
    }

    /**
     * A zero percent leaves the stored commission unchanged. An empty referrer currency is filled
     * from the main cost row, so createCostRows must have run first.
     */
    public void setReferrerCommissionPercent(Money percent) {
        if (!percent.isZero()) {
            referrerCommission.setPercentValue(percent);
        }
        if (referrerCurr.isClear()) {
            referrerCurr.setID(packageCosts.get(0).curr.getID());
        }
    }

    /**
     * Also saved in discountLabelText, because appendDiscountRow sets the label text again
     * whenever the rows are rebuilt.
     */
    public void setShowCommissionLabel(boolean showCommissionLabel) {
        discountLabelText = Dict.$(showCommissionLabel ? "commission" : "discount");
        packageCosts.get(0).discountLabel.setText(discountLabelText);
    }

    public Optional<BigDecimal> getReferrerCommission() {
        BigDecimal value = referrerCommission.getValue();
        return value == null ? Optional.empty() : Optional.of(value);
    }

    public int getReferrerCurr() {
        return referrerCurr.getID();
    }

    public void setRateOverlays(DefaultOverlayable overlayLanbevioRate,
                                MyLabel lanbevioRateHint,
                                MyFlatButton lanbevioCurrentRate,
                                DefaultOverlayable overlayLanbevioRate2,
                                Currency nationalCurrency) {
        this.overlayLanbevioRate = overlayLanbevioRate;
        this.lanbevioRateHint = lanbevioRateHint;
        this.lanbevioCurrentRate = lanbevioCurrentRate;
        this.overlayLanbevioRate2 = overlayLanbevioRate2;
        this.nationalCurrency = nationalCurrency;
    }

    public void setFormBuilder(FormBuilder formBuilder) {
        this.cb = formBuilder;
    }

    /**
     * The new row must already be in the list, because its grid position comes from the row count.
     * With the main row plus one new surcharge the count is 2, so row = 10 + 1 * 2 = 12: the 5px
     * gap lands on 12 and the content row on 13, matching what addCosts produces.
     */
    public void append(CostRow cost) {
        int row = 10 + (currentCosts().size() - 1) * 2;
        cb.insertRow(row, "pref");
        cb.insertRow(row, "5px");
        row++;
        cb.addComponents(row, FormBuilder.__, cost.cost, cost.curr, cost.netCost(), cost.netCostCurr);
        // Column 1 gets a remove button next to the growing description field; the amounts go in
        // the columns after it.
        cb.addComponent(row, 1, 1, ComponentBar.bar(createRemoveButton(cost), 1, grow(cost.description)), CellConstraints.FILL);
    }

    /**
     * Finds the first grid row holding this cost's amount field and removes it together with the
     * gap row just above it. If the field is not in the grid, nothing changes.
     */
    public void remove(CostRow cost) {
        int matchRow = -1;
        for (int row = 1; row <= cb.getRowCount(); row++) {
            if (cb.getComponentsAtRow(row).contains(cost.cost)) {
                matchRow = row;
                break;
            }
        }
        if (matchRow != -1) {
            cb.removeRows(matchRow - 1, matchRow);
        }
    }

    /**
     * Only ever switches to Hidden, and only when the first visible row has a non-zero net cost;
     * an empty table keeps the current mode.
     */
    public void checkLanbevioAmountsMode() {
        List<CostRow> costs = currentCosts();
        if (costs.size() > 0) {
            if (costs.get(0).netCost.notZero()) {
                lanbevioAmountsMode = Hidden;
            }
        }
    }

    /**
     * The order of these calls is the top-to-bottom order of the grid: header and cost rows,
     * surcharges, discount with rates, referrer commission, totals. After that, the totals text
     * and the visibility of the net amounts are set.
     */
    public void output() {
        outputCost();
        outputSurcharges();
        outputDiscount();
        outputReferrerCommission();
        outputTotals();
        updateTotals();
        updateLanbevioAmounts();
    }

    public void outputCost() {
        cb.setRowSpec("bottom:" + Swing.scaleByFontSize(14) + "px");
        cb.setCellAlignment(CellConstraints.FILL, CellConstraints.TOP);
        // The detail checkbox and the fill-descriptions link appear in the header only when the
        // invoice feature is on; otherwise that cell stays empty.
        cb.row(AppCore.featuresInvoice() ? bar(detailCostCheckbox, fillDescriptionsButton, FormBuilder.GLUE) : FormBuilder.__,
                colspan(2, grayed(createLabel("label.forClient"))), colspan(2, netCostLabel));
        if (isDetailedCostMode()) {
            for (CostRow cost : serviceCosts) {
                cb.setCellAlignment(CellConstraints.FILL, CellConstraints.DEFAULT);
                // The first service row shows the main package currency combo, and the other rows
                // show a plain currency label, because bindServiceCostCurrencies keeps every
                // service currency equal to that combo.
                boolean first = cost == serviceCosts.get(0);
                boolean last = cost == serviceCosts.get(serviceCosts.size() - 1);
                ComponentBar description = last ? bar(addSurchargeButton, 1, grow(cost.description)) : bar(17, grow(cost.description));
                JComponent curr = first ? packageCosts.get(0).curr : bar(4, cost.currLabel);
                cb.row(description, cost.cost, curr, cost.netCost(), cost.netCostCurr);
            }
        } else {
            // Summary mode shows only the main row here; surcharges follow from outputSurcharges.
            CostRow cost = packageCosts.get(0);
            cb.setCellAlignment(CellConstraints.FILL, CellConstraints.DEFAULT);
            cb.row(bar(addSurchargeButton, 1, grow(cost.description)), cost.cost, cost.curr, cost.netCost(), cost.netCostCurr);
        }
    }

    private static <T extends JComponent> T grayed(T c) {
        return setForeground(c, Colors.GRAY_DARKER);
    }

    /**
     * Index 0 is the main row laid out by outputCost, so only surcharges from index 1 on get a
     * row, each with its own remove button.
     */
    public void outputSurcharges() {
        for (int i = 1; i < packageCosts.size(); i++) {
            CostRow cost = packageCosts.get(i);
            cb.setCellAlignment(CellConstraints.FILL, CellConstraints.DEFAULT);
            cb.row(bar(createRemoveButton(cost), 1, grow(cost.description)), cost.cost, cost.curr, cost.netCost(), cost.netCostCurr);
        }
    }

    /**
     * The discount lives only on the main package row. Its row also carries the rate overlay,
     * which later serves as the anchor for updateRates and the mode switches.
     */
    public void outputDiscount() {
        CostRow cost = packageCosts.get(0);
        cb.field(cost.discountLabel); cb.nextColumn();
        cb.field(cost.discount); cb.nextColumn();
        cb.compositeFieldSpan(1, 4, cost.currLabel); cb.nextColumn();
        cb.field(overlayLanbevioRate);
        // Puts the builder's cursor back at the first column so the next output method starts a
        // fresh row.
        cb.firstColumn();
    }

    private void outputReferrerCommission() {
        setCurrencyComboboxWidth(referrerCurr);
        cb.field(new JLabel(Dict.$("referrerCommission")));
        cb.nextColumn();
        cb.field(referrerCommission);
        cb.nextColumn();
        cb.field(referrerCurr);
        cb.firstColumn();
    }

    /**
     * Повторное создание строк с обменными курсами по первой и второй валюте.
     */
    public void updateRates() {
        // Skipped while no grid is set and while syncServiceCosts is inserting or removing service
        // rows.
        if (cb != null && !skipUpdateRates) {
            int firstRow = cb.getComponentRow(overlayLanbevioRate);
            // Clears the rate area from column 7, the same column that outputRates fills, in the
            // row holding the first overlay.
            cb.removeComponents(firstRow, 7);
            outputRates(firstRow);
        }
    }

    /**
     * The national currency is not counted. With exactly two foreign currencies, for example USD
     * and EUR, both rate overlays sit side by side across three columns; otherwise the hint, the
     * current-rate button and one overlay are shown.
     */
    private void outputRates(int firstRow) {
        if (getCurrencies().size() == 2) {
            cb.addComponent(firstRow, 7, 3, bar(grow(overlayLanbevioRate), 4, grow(overlayLanbevioRate2)));
        } else {
            cb.addComponent(firstRow, 7, 1, bar(lanbevioRateHint, 0, lanbevioCurrentRate, 2, grow(overlayLanbevioRate)));
        }
    }

    /**
     * Separator, label and then single-currency totals: client amount with its code, then the net
     * and commission labels combined in one cell, then the net currency code.
     */
    public void outputTotals() {
        cb.setRowGap("8px");
        cb.panel(new SolidLineSeparator(Colors.GRAY));
        cb.field(createLabel("label.total"));
        cb.nextColumn();
        // Recorded at the client-total cell so postOutputTotals can add the multi-currency labels
        // to the same row.
        totalRow = cb.getCurrentRealRow();
        cb.setCellAlignment(CellConstraints.RIGHT, CellConstraints.DEFAULT);
        cb.field(clientTotal);
        cb.nextColumn();
        cb.compositeFieldSpan(1, 4, clientTotalCurr);
        cb.nextColumn();
        cb.setCellAlignment(CellConstraints.RIGHT, CellConstraints.DEFAULT);
        cb.field(combineShowingFirst(netTotal, commissionTotal));
        cb.nextColumn();
        cb.compositeFieldSpan(1, 1, netTotalCurr);
    }

    /**
     * Must run after outputTotals. The detailed net and commission labels share one cell, and
     * updateLanbevioTotalsVisibility decides which of them shows.
     */
    public void postOutputTotals() {
        cb.addComponent(totalRow, 3, 3, clientTotalDetailed);
        cb.addComponent(totalRow, 7, 3, netTotalDetailed);
        cb.addComponent(totalRow, 7, 3, commissionTotalDetailed);
    }

    /**
     * Commission is client cost minus net cost, per currency. Example: client 1000 USD and net 900
     * USD give one currency, so the labels read 1000 / USD, 900 / USD and commission 100. With two
     * or more currencies the single labels keep their old text but are hidden, and the detailed
     * labels show the per-currency text.
     */
    public void updateTotals() {
        CompositeAmount costs = getCompositeCost();
        CompositeAmount netCosts = getCompositeNetCost();
        CompositeAmount commissions = costs.subtract(netCosts);

        int maxCurrencies = Math.max(costs.getCurrencies().size(), netCosts.getCurrencies().size());
        if (maxCurrencies == 0) {
            clientTotal.setText("0");
            clientTotalCurr.setText("");
            netTotal.setText("0");
            netTotalCurr.setText("");
            commissionTotal.setText("0");
        } else if (maxCurrencies == 1) {
            List<Currency> currencies = costs.getCurrencies();
            // Uses the client currency unless only net amounts have a currency selected, in which
            // case the net side's currency is taken.
            Currency currency = currencies.size() > 0 ? currencies.get(0) : netCosts.getCurrencies().get(0);
            clientTotal.setText(costs.formattedAmount(currency));
            clientTotalCurr.setText(currency.code);
            netTotal.setText(netCosts.formattedAmount(currency));
            netTotalCurr.setText(currency.code);
            commissionTotal.setText(commissions.formattedAmount(currency));
        }
        clientTotal.setVisible(maxCurrencies <= 1);
        clientTotalCurr.setVisible(maxCurrencies <= 1);
        clientTotalDetailed.setVisible(maxCurrencies > 1);
        // The detailed texts are refreshed in every case, so they are already current when a
        // second currency appears.
        clientTotalDetailed.setText(costs.toString0());
        netTotalDetailed.setText(netCosts.toString0());
        commissionTotalDetailed.setText(commissions.toString0());
        // This is overridden straight away by updateLanbevioTotalsVisibility, which also takes
        // the mode into account.
        netTotalCurr.setVisible(maxCurrencies <= 1);
        // Final say on the visibility of the net and commission totals, based on both the currency
        // count and the current amounts mode.
        updateLanbevioTotalsVisibility(maxCurrencies);
    }

    /**
     * NetCost shows the net totals, Commission shows the commission totals, and Hidden shows
     * neither and also hides the net currency code. The currency count picks the single label or
     * the detailed one.
     */
    private void updateLanbevioTotalsVisibility(int maxCurrencies) {
        netTotal.setVisible(maxCurrencies <= 1 && lanbevioAmountsMode == NetCost);
        netTotalDetailed.setVisible(maxCurrencies > 1 && lanbevioAmountsMode == NetCost);
        netTotalCurr.setVisible(maxCurrencies <= 1 && lanbevioAmountsMode != Hidden);
        commissionTotal.setVisible(maxCurrencies <= 1 && lanbevioAmountsMode == Commission);
        commissionTotalDetailed.setVisible(maxCurrencies > 1 && lanbevioAmountsMode == Commission);
    }

    /**
     * Called by the CostRows, which receive this class as their listener. Until the panel listener
     * is set, the call is ignored and totals are not recomputed.
     */
    @Override
    public void costChanged() {
        if (costChangeListener == null) {
            return;
        }
        updateTotals();
        fireCostChanged();
    }

    @Override
    public void currChanged() {
        if (costChangeListener == null) {
            return;
        }
        updateTotals();
        fireCurrChanged();
    }

    private static JLabel createLabel(String name) {
        return Resources.createLabel(name, CostManager.class);
    }

    /**
     * Each cost document of this package becomes a row. A row linked to a package service goes to
     * serviceCosts only when the package uses detailed cost; an unlinked row goes to packageCosts;
     * a linked row in non-detailed mode is kept in neither list, so flushCosts later drops its
     * document. Saved documents are remembered by id so they are reused when saving.
     */
    public void createCostRows(String country, Document travelerOrder, Document pkg) {
        boolean detailedCost = pkg.getBoolean("detail_package_service_cost");
        DocumentList packageServices = pkg.getTable("traveler_order_package_services");
        Map<CostRow, PackageServiceInfo> packageServicesMap = Maps.newHashMap();
        for (Document itemCost : travelerOrder.getTable("traveler_order_costs")) {
            if (belongsToThisService(itemCost, pkg)) {
                // Starts with currency 0, then init fills the row from the stored document.
                CostRow costRow = new CostRow(conn, 0, this, totalBeforeDiscount()).init(itemCost);
                if (itemCost.getId() != 0) {
                    boundDocumentIds.put(costRow, itemCost.getId());
                }
                Optional<Document> packageService = findPackageService(itemCost, packageServices);
                if (detailedCost && packageService.isPresent()) {
                    Document service = packageService.get();
                    PackageServiceInfo info = new PackageServiceInfo(ServiceType.getById(service.getInt("type")),
                            toOptDate(service.getJavaDate("date")), service.getInt("nights"), service.getId(),
                            service.getInt("package_service_cost"));
                    packageServicesMap.put(costRow, info);
                    serviceCosts.add(costRow);
                } else if (!packageService.isPresent()) {
                    packageCosts.add(costRow);
                }
            }
        }
        // There is always a main package row, because many methods read packageCosts.get(0). A new
        // one takes the currency proposed for the destination country.
        if (packageCosts.isEmpty()) {
            packageCosts.add(new CostRow(conn, chooseCurrency(country), this, totalBeforeDiscount()));
        }
        // Rows without service info compare as EMPTY.
        serviceCosts.sort(serviceCostComparator(packageServicesMap));
        bindServiceCostCurrencies();
        // Must follow the main-row guarantee above, because the commission field is created
        // against the main row's cost field.
        referrerCommission = PercentableCurrencyField.create("referrer_commission", packageCosts.get(0).cost);
        referrerCommission.setValue(travelerOrder.getBigDecimal("referrer_commission"));
        // The currencies are loaded before the stored id is set, so the id can match a loaded
        // entry.
        referrerCurr.load("currencies", conn);
        referrerCurr.setID(travelerOrder.getInt("referrer_commission_curr"));
    }

    /**
     * Лямбда, возвращающая стоимость перед скидкой.
     */
    private Supplier<Money> totalBeforeDiscount() {
        // Evaluated on every call, so it reflects the current mode and lists. Detailed mode sums
        // only the service rows and leaves surcharges out; summary mode sums every package row,
        // for example main 1000 plus surcharge 200 gives 1200.
        return () -> {
            Money total = Money.ZERO;
            if (isDetailedCostMode()) {
                for (CostRow cost : serviceCosts) {
                    total = total.add(cost.cost.getMoney());
                }
            } else {
                for (CostRow cost : packageCosts) {
                    total = total.add(cost.cost.getMoney());
                }
            }
            return total;
        };
    }

    /**
     * The discount exists only on the main package row.
     */
    public Money discount() {
        return packageCosts.get(0).discount.getMoney();
    }

    private Comparator<CostRow> serviceCostComparator(Map<CostRow, PackageServiceInfo> packageServicesMap) {
        return (cost1, cost2) -> {
            PackageServiceInfo info1 = packageServicesMap.getOrDefault(cost1, EMPTY);
            PackageServiceInfo info2 = packageServicesMap.getOrDefault(cost2, EMPTY);
            return info1.compareTo(info2);
        };
    }

    /**
     * Синхронизировать изменение валюты в итоговой стоимости
     * с валютами в составляющих услуг.
     */
    private void bindServiceCostCurrencies() {
        // Every change of the main currency is copied to all service rows. The list is read when
        // the event fires, so service rows added later by syncServiceCosts also follow it.
        DBComboBox main = packageCosts.get(0).curr;
        main.addChangeListener(event -> {
            int curr = main.getID();
            serviceCosts.forEach(cost -> cost.curr.setID(curr));
        });
    }

    /**
     * Matches the country name exactly against the two sets, with USD checked first; any other
     * name gets the national currency.
     */
    private int chooseCurrency(String country) {
        if (usdCountries.contains(country)) {
            return getCurrencyId("USD");
        } else if (eurCountries.contains(country)) {
            return getCurrencyId("EUR");
        } else {
            return getNationalCurrencyId();
        }
    }

    /**
     * Looks the currency up by name in the currencies table; a failed query is logged and returns
     * 0.
     */
    private int getCurrencyId(String name) {
        SqlSelect select = new SqlSelect("currencies", conn);
        select.select("id");
        select.condition("name", name);
        try {
            return select.getInt("id");
        } catch (SQLException e) {
            Log.write(e);
            return 0;
        }
    }

    /**
     * Запись таблицы стоимости тура.
     */
    public void flushCosts(Document travelerOrder, Document pkg) {
        // A snapshot of the existing cost documents is taken first. Every package row is written,
        // and service rows only in detailed mode, each into its bound document or a new one.
        // Afterwards every document of this package that no row wrote is removed from the order.
        Set<Document> itemCosts = newHashSet(travelerOrder.getTable("traveler_order_costs").getDocuments());
        Set<Document> dirtyCosts = newHashSet();
        for (CostRow costRow : packageCosts) {
            setTourDescription(costRow);
            flushCost(costRow, travelerOrder, pkg, itemCosts, dirtyCosts);
        }
        if (isDetailedCostMode()) {
            for (CostRow costRow : serviceCosts) {
                flushCost(costRow, travelerOrder, pkg, itemCosts, dirtyCosts);
            }
        }
        itemCosts.stream()
                .filter(itemCost -> belongsToThisService(itemCost, pkg) && !dirtyCosts.contains(itemCost))
                .forEach(itemCost -> {
                    travelerOrder.getTable("traveler_order_costs").remove(itemCost);
                });
    }

    /**
     * Every document written here is recorded as dirty, so the clean-up in flushCosts keeps it.
     */
    private void flushCost(CostRow costRow, Document travelerOrder, Document pkg, Set<Document> itemCosts, Set<Document> dirtyCosts) {
        Document itemCost = getCostDocument(costRow, travelerOrder);
        costRow.flush(itemCost);
        dirtyCosts.add(itemCost);
        // The snapshot predates this save, so a freshly created document is not in it and gets
        // appended to the order.
        addCostDocumentIfNew(itemCost, travelerOrder, pkg, itemCosts);
    }

    /**
     * Подставить описание тура в подсказку стоимости тура, если описание не задано.
     */
    private void setTourDescription(CostRow costRow) {
        // Applies only to the main row and only when its description is empty; that row then shows
        // the package description as its hint.
        if (costRow == packageCosts.get(0) && costRow.description.text().isEmpty()) {
            costRow.description.setOldHint(pack.getPackageDescription());
        }
    }

    /**
     * An unsaved package (id 0) is linked by object in the service parameter, which
     * belongsToThisService matches by identity; a saved package is linked by its id value.
     */
    private void addCostDocumentIfNew(Document itemCost, Document travelerOrder, Document pkg, Set<Document> itemCosts) {
        if (!itemCosts.contains(itemCost)) {
            travelerOrder.add(itemCost);
            if (pkg.getId() == 0) {
                itemCost.setParam("service", pkg);
            } else {
                itemCost.setValue("service", pkg.getId());
            }
        }
    }

    /**
     * Возвращает документ из заказа travelerOrder, привязанный к строке стоимости,
     * или новый документ, потенциально готовый к вставке в заказ.
     */
    private Document getCostDocument(CostRow costRow, Document travelerOrder) {
        // A row whose bound document is no longer in the order table gets a new document, as an
        // unbound row does.
        Optional<Document> itemCost = Optional.empty();
        if (boundDocumentIds.containsKey(costRow)) {
            int id = boundDocumentIds.get(costRow);
            itemCost = travelerOrder.getTable("traveler_order_costs").findDocument("id", id);
        }
        return itemCost.orElseGet(() -> new Document("traveler_order_costs"));
    }

    /**
     * The main row plus nine surcharges makes 10, so the limit message names MAX_SURCHARGES. A new
     * surcharge takes the main row's currency, or 0 if none is selected; it is added to the list
     * before append, which needs the updated count, and then gets the focus.
     */
    @Action
    public void addSurcharge() {
        if (packageCosts.size() == 10) {
            message(Resources.getText("message.maxSurcharges", CostManager.class, MAX_SURCHARGES), addSurchargeButton.getParent());
        } else {
            CostRow cost = new CostRow(conn, getMainPackageCurrencyId(), this, totalBeforeDiscount());
            packageCosts.add(cost);
            append(cost);
            pack.update();
            cost.cost.requestFocusInWindow();
        }
    }

    /**
     * Returns 0 when there is no package row or its currency combo has nothing selected.
     */
    private int getMainPackageCurrencyId() {
        int currencyId = 0;
        if (packageCosts.size() > 0 && packageCosts.get(0).curr.isSelected()) {
            currencyId = packageCosts.get(0).curr.getID();
        }
        return currencyId;
    }

    /**
     * Removes the row from the list and the grid, then recomputes totals and relayouts.
     * currChanged is fired because the set of currencies may have shrunk.
     */
    private void removeSurcharge(CostRow cost) {
        packageCosts.remove(cost);
        remove(cost);
        updateTotals();
        pack.update();
        fireCurrChanged();
    }

    /**
     * Calls the listener directly with no null check, unlike costChanged and currChanged.
     */
    public void fireCostChanged() {
        costChangeListener.costChanged();
    }

    public void fireCurrChanged() {
        costChangeListener.currChanged();
    }

    /**
     * Строка стоимости принадлежит услуге, если совпадает сохранённый идентификатор услуги
     * или вспомогательный параметр service ссылается на эту услугу (или её копию).
     */
    private boolean belongsToThisService(Document itemCost, Document pkg) {
        // A cost matches this package when the package is saved and the stored service id is
        // equal, or when the service parameter is this very package object or its cloned instance.
        Object service = itemCost.getParam("service");
        return (pkg.getId() != 0 && itemCost.getInt("service") == pkg.getId())
                || (service != null && (service == pkg || service == pkg.getClonedInstance()));
    }

    /**
     * Поиск услуги пакета, привязанной к данной строке стоимости.
     */
    private Optional<Document> findPackageService(Document itemCost, DocumentList packageServices) {
        // Links are by cost document id; a zero link is skipped, so an unsaved cost document,
        // whose id is 0, never matches.
        return packageServices.getDocuments().stream()
                .filter(packageService -> packageService.getInt("package_service_cost") != 0
                        && packageService.getInt("package_service_cost") == itemCost.getId())
                .findAny();
    }

    /**
     * Sums the after-discount total of every row per currency, skipping rows without a selected
     * currency. In detailed mode this includes the main row, whose amounts toggleDetailCost clears
     * so they are not counted twice.
     */
    public CompositeAmount getCompositeCost() {
        CompositeAmount totalCost = new CompositeAmount();
        allCosts().stream().filter(cost -> cost.curr.isSelected()).forEach(cost -> {
            totalCost.add(cost.total.getValue(), get(cost.curr.getText(), cost.curr.getID()));
        });
        return totalCost;
    }

    /**
     * Возращает валюты, присутствующие в списке сумм услуг. Валюта расчёта не возвращается.
     */
    public List<Currency> getCurrencies() {
        // Considers only the visible rows. Duplicates are removed through the Currency's own
        // equality, and the national currency never appears.
        return currentCosts().stream()
                .filter(cost -> cost.curr.isSelected() && cost.curr.getID() != nationalCurrency.getId())
                .map(cost -> get(cost.curr.getText(), cost.curr.getID()))
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Себестоимость.
     */
    public CompositeAmount getCompositeNetCost() {
        // Same selection as getCompositeCost, but it sums net cost instead of the after-discount
        // total.
        CompositeAmount totalCost = new CompositeAmount();
        allCosts().stream().filter(cost -> cost.curr.isSelected()).forEach(cost -> {
            totalCost.add(cost.netCost.getValue(), get(cost.curr.getText(), cost.curr.getID()));
        });
        return totalCost;
    }

    /**
     * Rows are skipped when they have no currency or no defined total. An empty description on the
     * main row is replaced with the package description; order follows allCosts.
     */
    public Collection<Cost> getCosts() {
        List<Cost> costs = Lists.newArrayList();
        for (CostRow cost : allCosts()) {
            if (!cost.curr.isClear() && cost.total.isDefined()) {
                String description = cost.description.text();
                if (description.isEmpty() && !packageCosts.isEmpty() && cost == packageCosts.get(0)) {
                    description = pack.getPackageDescription();
                }
                costs.add(new Cost(cost.total.getValue(), get(cost.curr.getText(), cost.curr.getID()), description));
            }
        }
        return costs;
    }

    /**
     * Same rules as getCosts, applied to net cost.
     */
    public Collection<Cost> getNetCosts() {
        List<Cost> netCosts = Lists.newArrayList();
        for (CostRow cost : allCosts()) {
            if (!cost.curr.isClear() && cost.netCost.isDefined()) {
                String description = cost.description.text();
                if (description.isEmpty() && !packageCosts.isEmpty() && cost == packageCosts.get(0)) {
                    description = pack.getPackageDescription();
                }
                netCosts.add(new Cost(cost.netCost.getValue(), get(cost.curr.getText(), cost.curr.getID()), description));
            }
        }
        return netCosts;
    }

    public void setCostChangeListener(PackagePanel listener) {
        this.costChangeListener = listener;
    }

    /**
     * Clicks go straight to addSurcharge, including its 10-row limit.
     */
    private JButton createAddSurchargeButton() {
        JButton button = new JideButton(new ImageIcon("images/icons/small-plus-gray.png"));
        button.setToolTipText(getText("tooltip.addSurcharge"));
        button.addActionListener(event -> addSurcharge());
        return button;
    }

    /**
     * A surcharge that was never saved and is still empty is removed at once; any other row asks
     * for confirmation first.
     */
    private JButton createRemoveButton(CostRow cost) {
        JideButton button = new JideButton(new ImageIcon("images/icons/small-cross.png"));
        button.setToolTipText(getText("tooltip.removeSurcharge"));
        button.addActionListener(event -> {
            if (!cost.wasPersisted() && cost.isEmpty()) {
                removeSurcharge(cost);
            } else {
                showRemoveConfirmationPopup(button, cost);
            }
        });
        return button;
    }

    /**
     * The popup opens just below the button; confirming removes the row and closes it, and cancel
     * only closes it.
     */
    private void showRemoveConfirmationPopup(JideButton button, CostRow cost) {
        JidePopup removeConfirm = new JidePopup();
        JButton yes = Swing.createLinkButton(getText("label.removeSurcharge"));
        yes.setForeground(Colors.RED);
        yes.addActionListener(event -> {
            removeSurcharge(cost);
            removeConfirm.hidePopup();
        });
        JButton no = Swing.createLinkButton(getText("label.cancel"));
        no.addActionListener(event -> removeConfirm.hidePopup());
        removeConfirm.getContentPane().add(ComponentBar.of(5, yes, no, 5));
        removeConfirm.showPopup((int) button.getLocationOnScreen().getX(),
                (int) button.getLocationOnScreen().getY() + button.getHeight(), button);
    }

    private String getText(String key) {
        return Resources.getText(key, CostManager.class);
    }

    /**
     * The typed text is read before the hint changes and written back when it is non-empty and
     * differs from the new description, so a user-entered description is kept.
     */
    public void updateCostDescription(String description) {
        TextField descriptionField = packageCosts.get(0).description;
        String oldDescription = descriptionField.text();
        descriptionField.setOldHint(description);
        if (!oldDescription.isEmpty() && !oldDescription.equals(description)) {
            descriptionField.setText(oldDescription);
        }
    }

    /**
     * Sets both the cost and the total to the same amount, ignoring any discount, and refreshes
     * the totals without notifying the listener.
     */
    public void setCost(Money cost) {
        packageCosts.get(0).cost.setValue(cost);
        packageCosts.get(0).total.setValue(cost);
        updateTotals();
    }

    /**
     * Переключить отображение сумм туроператора (показать/скрыть).
     */
    @Action
    public void switchLanbevioAmounts() {
        // NetCost becomes Hidden; Hidden, and also Commission, becomes NetCost.
        if (lanbevioAmountsMode == NetCost) {
            lanbevioAmountsMode = Hidden;
        } else {
            lanbevioAmountsMode = NetCost;
        }
        updateLanbevioAmounts();
    }

    /**
     * Установить флаги видимости для всех сумм с туропаратором.
     */
    private void updateLanbevioAmounts() {
        // Header text and tooltip flip between show and hide. Each visible row shows its net
        // amount only in NetCost mode and hides its net currency only in Hidden mode. The totals
        // use the currency count of the client cost only, and the panel is told about the change.
        boolean hiddenMode = lanbevioAmountsMode == Hidden;
        netCostLabel.setText(getText(hiddenMode ? "action.showLanbevioAmounts" : "label.netCost"));
        netCostLabel.setToolTipText(getText(hiddenMode ? "tooltip.showAmounts" : "tooltip.hideAmounts"));
        for (CostRow cost : currentCosts()) {
            cost.netCost().setVisible(lanbevioAmountsMode == NetCost);
            cost.netCostCurr.setVisible(lanbevioAmountsMode != Hidden);
        }
        updateLanbevioTotalsVisibility(getCompositeCost().getCurrencies().size());
        pack.lanbevioAmountsModeChanged();
    }

    public LanbevioAmountsMode getLanbevioAmountsMode() {
        return lanbevioAmountsMode;
    }

    /**
     * The checkbox already holds its new value. Entering detailed mode clears the main row's
     * amounts, which the service rows replace; leaving it sums the service rows back into the main
     * row before the summary layout is rebuilt.
     */
    private void toggleDetailCost() {
        boolean detailedCostMode = isDetailedCostMode();
        if (detailedCostMode) {
            packageCosts.get(0).clearAmounts();
            showServiceCosts();
        } else {
            sumServiceCosts();
            showPackageCosts();
        }
        updateFillDescriptionsButton(detailedCostMode);
    }

    private void updateFillDescriptionsButton(boolean detailedCostMode) {
        // Shown only in detailed mode and only when at least one detailed row still has an empty
        // description.
        boolean showButton = detailedCostMode && currentCosts().stream().anyMatch(c -> c.isDetailed() && c.description.isEmpty());
        fillDescriptionsButton.setVisible(showButton);
    }

    /**
     * Amounts are added without currency conversion, relying on the service rows sharing the main
     * currency. Example: services 500 and 300 with discount 50 give cost 800 and total 750; net
     * amounts are summed the same way.
     */
    private void sumServiceCosts() {
        Money totalCost = Money.ZERO;
        Money totalNetCost = Money.ZERO;
        for (CostRow detailedCostRow : serviceCosts) {
            totalCost = totalCost.add(detailedCostRow.cost.getMoney());
            totalNetCost = totalNetCost.add(detailedCostRow.netCost.getMoney());
        }
        CostRow costRow = packageCosts.get(0);
        costRow.cost.setValue(totalCost);
        costRow.netCost.setValue(totalNetCost);
        costRow.total.setValue(totalCost.subtract(costRow.discount.getMoney()));
    }

    public boolean isDetailedCostMode() {
        return detailCostCheckbox.isSelected();
    }

    /**
     * Each service row with a saved cost document is initialised from the first package service
     * whose cost id matches; rows without a saved id or a match stay as they are. The fill button
     * is then updated as if detailed mode were on.
     */
    public void bindServicesToCosts(List<PackageService> packageServices) {
        serviceCosts.forEach(cost -> {
            int costId = boundDocumentIds.getOrDefault(cost, 0);
            if (costId != 0) {
                List<PackageService> filtered = packageServices.stream()
                        .filter(packageService -> packageService.getCostId() == costId)
                        .collect(Collectors.toList());
                if (!filtered.isEmpty()) {
                    initServiceDetailedCostRow(cost, filtered.get(0));
                }
            }
        });
        updateFillDescriptionsButton(true);
    }

    /**
     * Narrow layout: every row from 10 up to the rate row is removed, which clears the old cost
     * rows and the discount row, and addCosts rebuilds them before the totals, rates and outer
     * layout are refreshed.
     */
    private void showPackageCosts() {
        pack.setWideMode(false);
        cb.setColumnSpec(1, "right:" + rw(122) + "px");
        cb.removeRows(10, cb.getComponentRow(overlayLanbevioRate));
        updateLanbevioAmounts();
        addCosts();
        updateTotals();
        pack.updateExchangeRates();
        pack.update();
    }

    /**
     * Wide layout for service rows. syncServiceCosts runs before addCosts so the rebuilt rows
     * match the current service list.
     */
    public void showServiceCosts() {
        pack.setWideMode(true);
        cb.setColumnSpec(1, "right:" + rw(200) + "px");
        cb.removeRows(10, cb.getComponentRow(overlayLanbevioRate));
        syncServiceCosts();
        updateLanbevioAmounts();
        addCosts();
        updateTotals();
        pack.updateExchangeRates();
        pack.update();
    }

    /**
     * Aligns service rows with services by position, leaving rows that have no linked service
     * alone. Example: services [A, B] and rows [X linked to C, Brow]. At index 0, X is not A and
     * the next row is not A's, so a new A row is inserted, giving [A', X, Brow]. At index 1, X is
     * not B but the next row is, so X is dropped, giving [A', Brow]. Rows beyond the service count
     * are trimmed. Rate rebuilding is paused meanwhile.
     */
    private void syncServiceCosts() {
        skipUpdateRates = true;
        List<PackageService> packageServices = packageServiceProvider.get();
        for (int idx = 0; idx < packageServices.size(); idx++) {
            PackageService packageService = packageServices.get(idx);
            if (idx < serviceCosts.size()) {
                CostRow cost = serviceCosts.get(idx);
                if (cost.getPackageServices().size() > 0 && cost.getPackageService() != packageService) {
                    if (idx + 1 < serviceCosts.size() && serviceCosts.get(idx + 1).getPackageService() == packageService) {
                        serviceCosts.remove(idx);
                    } else {
                        serviceCosts.add(idx, createServiceCostRow(packageService));
                    }
                }
            } else {
                serviceCosts.add(createServiceCostRow(packageService));
            }
        }
        for (int idx = serviceCosts.size() - 1; idx >= packageServices.size(); idx--) {
            serviceCosts.remove(idx);
        }
        skipUpdateRates = false;
    }

    /**
     * New rows take the main currency, matching what bindServiceCostCurrencies enforces.
     */
    private CostRow createServiceCostRow(PackageService packageService) {
        CostRow cost = new CostRow(conn, getMainPackageCurrencyId(), this, totalBeforeDiscount());
        return initServiceDetailedCostRow(cost, packageService);
    }

    /**
     * The caret is set to 0 so the start of a long description is visible in the narrow field.
     * Linking the service lets syncServiceCosts and updateCostDescriptionHint find the row again.
     */
    private CostRow initServiceDetailedCostRow(CostRow cost, PackageService packageService) {
        cost.description.width(rw(200));
        cost.description.setHorizontalAlignment(SwingConstants.LEFT);
        setCostDescriptionHint(cost, packageService.shortDescription());
        cost.description.setCaretPosition(0);
        cost.setPackageService(packageService);
        return cost;
    }

    /**
     * Установить подсказку для поля Детальное описание в строке стоимости.
     * При отсутствии описания задаётся подсказка из описания услуги.
     */
    private void setCostDescriptionHint(CostRow cost, String packageServiceDescription) {
        // The hint is applied when the row has no own text, or cleared when the service has no
        // description; the row's own text is never changed here.
        if (packageServiceDescription.isEmpty() || cost.description.isEmpty()) {
            cost.description.setOldHint(packageServiceDescription);
            cost.description.setToolTipText(packageServiceDescription);
        }
    }

    /**
     * Adds a gap row and a content row at the given offset, with label, discount and currency
     * label, and rebuilds the rate cell in that row from column 7.
     */
    private void appendDiscountRow(int rowOffset) {
        CostRow cost = packageCosts.get(0);
        cost.discountLabel.setText(discountLabelText);
        cb.insertRow(rowOffset, "pref");
        cb.insertRow(rowOffset, "5px");
        cb.addComponents(rowOffset + 1, cost.discountLabel, cost.discount, bar(4, cost.currLabel), FormBuilder.__, FormBuilder.__);
        outputRates(rowOffset + 1);
    }

    /**
     * Rebuilds the cost rows from row 10 as gap-plus-content pairs and then the discount row. In
     * detailed mode the last service row carries the add button and the first one shows the main
     * currency combo. Non-detailed rows, which include surcharges in detailed mode, get the add
     * button only on the very first row and a remove button otherwise.
     */
    private void addCosts() {
        int row = 10;
        List<CostRow> costs = currentCosts();
        for (CostRow cost : costs) {
            cb.insertRow(row, "pref");
            cb.insertRow(row, "5px");
            row++;
            if (cost.isDetailed()) {
                boolean last = cost == serviceCosts.get(serviceCosts.size() - 1);
                ComponentBar description = last ? bar(addSurchargeButton, 1, cost.description) : bar(17, cost.description);
                JComponent curr = cost == serviceCosts.get(0) ? packageCosts.get(0).curr :  bar(4, cost.currLabel);
                cb.addComponents(row, description, cost.cost, curr, cost.netCost(), cost.netCostCurr);
            } else {
                cb.addComponents(row, FormBuilder.__, cost.cost, cost.curr, cost.netCost(), cost.netCostCurr);
                if (cost == costs.get(0)) {
                    cb.addComponent(row, 1, 1, bar(addSurchargeButton, 1, grow(cost.description)), CellConstraints.FILL);
                } else {
                    cb.addComponent(row, 1, 1, bar(createRemoveButton(cost), 1, grow(cost.description)), CellConstraints.FILL);
                }
            }
            row++;
        }
        appendDiscountRow(row);
    }

    /**
     * Все составляющие стоимости (при детальном отображении — сначала услуги, затем стоимость тура и доплаты).
     */
    private List<CostRow> allCosts() {
        // Always a fresh immutable copy. Unlike currentCosts, it keeps the main package row in
        // detailed mode, so saving and the totals include its surcharges and discount holder.
        if (!isDetailedCostMode()) {
            return ImmutableList.copyOf(packageCosts);
        } else {
            ImmutableList.Builder<CostRow> costs = ImmutableList.builder();
            costs.addAll(serviceCosts);
            costs.addAll(packageCosts);
            return costs.build();
        }
    }

    /**
     * Оплата услуг при детальном отображении и вся цена при общем отображении.
     */
    private List<CostRow> currentCosts() {
        // In detailed mode the main row is left out, because the service rows take its place on
        // screen; surcharges remain.
        if (!isDetailedCostMode()) {
            return ImmutableList.copyOf(packageCosts);
        } else {
            ImmutableList.Builder<CostRow> costs = ImmutableList.builder();
            costs.addAll(serviceCosts);
            if (packageCosts.size() > 1) {
                costs.addAll(packageCosts.subList(1, packageCosts.size()));
            }
            return costs.build();
        }
    }

    /**
     * Добавление подсказки в строки стоимости, связанные с услугой,
     * при изменении названия или диапазона дат услуги.
     */
    public void attachCostDescriptionUpdater(List<PackageService> services) {
        // Each service refreshes the hints of its linked cost rows when its name field loses focus
        // or its dates change.
        services.forEach(service -> {
            service.name.onFocusLost(() -> updateCostDescriptionHint(service));
            service.addDatesChangeListener(() -> updateCostDescriptionHint(service));
        });
    }

    private void updateCostDescriptionHint(PackageService packageService) {
        // Every service row linked to the changed service gets its hint refreshed, even when the
        // row has its own text, which setCostDescriptionHint then leaves alone.
        serviceCosts.stream()
                .filter(cost -> cost.getPackageServices().contains(packageService))
                .forEach(cost -> setCostDescriptionHint(cost, packageService.shortDescription()));
    }

    /**
     * Вернуть иностранную валюту (USD или EUR), если среди валют стоимости она единственная.
     */
    public Optional<Currency> getSingleForeignCurrency() {
        // Built from getCurrencies, so the national currency is already excluded. Exactly one of
        // USD or EUR must remain: both USD and EUR, or neither, give an empty result.
        Set<Currency> foreignCurrencies = getCurrencies().stream()
                .filter(c -> "USD".equals(c.code) || "EUR".equals(c.code))
                .collect(Collectors.toSet());
        if (foreignCurrencies.size() == 1) {
            return Optional.of(foreignCurrencies.iterator().next());
        }
        return Optional.empty();
    }

    /**
     * Заполнить пустые описания услуг содержимым из соответствующих подсказок.
     */
    private void fillCostDescriptions() {
        // Each detailed row with an empty description takes its hint as text, and the hint and
        // tooltip are cleared so the same text does not also show as hint.
        fillDescriptionsButton.setVisible(false);
        for (CostRow cost : currentCosts()) {
            if (cost.isDetailed() && cost.description.isEmpty()) {
                String fillerText = cost.description.getHint();
                cost.description.setOldHint("");
                cost.description.setToolTipText("");
                cost.description.setText(fillerText);
            }
        }
    }

    /**
     * Delegates to FormUtils with the window width given to the constructor.
     */
    private int rw(int width) {
        return FormUtils.rw(width, windowWidth);
    }

    /**
     * Locks only the visible rows, so in detailed mode the hidden main package row is not touched.
     */
    public void setLocked(boolean locked) {
        Stream.of(addSurchargeButton, detailCostCheckbox, fillDescriptionsButton)
                .forEach(b -> b.setEnabled(!locked));
        for (CostRow cost : currentCosts()) {
            cost.setLocked(locked);
        }
    }

    public interface Pack {
        void update();
        void updateExchangeRates();
        void setWideMode(boolean wideMode);
        void lanbevioAmountsModeChanged();
        /**
         * Fallback text for the main row's description, used in hints, when saving and in getCosts
         * and getNetCosts.
         */
        String getPackageDescription();
    }
}
