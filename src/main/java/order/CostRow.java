/*
 * Bundles the editing widgets for one cost line of an order: cost, currency, discount, total, net
 * cost, a derived commission label and a description. A CalcController evaluates the two formulae
 * over the controls and reports each recalculation to the CostChangeListener, which also hears
 * about currency changes. init loads a row from an order Document and flush writes it back;
 * commission is recomputed rather than stored. CostSums reads the row through getValue and
 * getCurrency.
 */
package order;

import beans.combobox.DBComboBox;
import beans.field.CurrencyField;
import beans.field.PercentableCurrencyField;
import beans.field.TextField;
import beans.label.CurrencyLabel;

import com.jidesoft.swing.DefaultOverlayable;

import common.base.Money;
import common.base.util.Locales;
import common.db.Conn;
import common.swing.component.MyLabel;
import common.swing.util.Colors;
import common.swing.util.Swing;

import core.financial.CalcController;

import document.model.Document;

import forms.FormUtils;

import java.awt.Font;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import order.pack.PackageService;

import util.Curr;

import validation.ChangeEvent;

public class CostRow {

  public final CurrencyField cost = CurrencyField.create("cost");
  public final DBComboBox curr = new DBComboBox();
  public final MyLabel discountLabel = MyLabel.create(Dict.$("discount"));
  public final CurrencyField discount = PercentableCurrencyField.create("discount", discountValueProvider());
  public final CurrencyField total = CurrencyField.create("total_cost");
  public final CurrencyField rate = CurrencyField.create("rate");
  public final CurrencyField netCost = CurrencyField.create("net_cost");
  /**
   * "0", empty text or a single space is blanked, other non-negative text gets a leading '+', and
   * the colour is green for non-negative text and red for negative or null text. The sign is
   * decided before blanking, so a blanked zero still turns green.
   */
  private final CurrencyLabel commission = new CurrencyLabel() {
    @Override public void setText(String text) {
      boolean positive = text != null && !text.startsWith("-");
      if ("0".equals(text) || "".equals(text) || " ".equals(text)) text = "";
      else if (positive) text = '+' + text;
      super.setText(text);
      setForeground(positive ? Colors.PALE_GREEN_DARKER : Colors.PALE_RED_DARKER);
    }
  };
  public final JLabel currLabel = new JLabel();
  public final JLabel netCostCurr = new JLabel();
  public final TextField description = TextField.createWithHint("hint.surcharge", CostRow.class);
  private final DefaultOverlayable overlayNetCost;

  /**
   * Relations the calculator evaluates over the controls named in them; commission is derived from
   * cost and net cost.
   */
  private static String[] formulae = {"total_cost = cost - discount",
      "commission = окр(cost - net_cost)"};
  private final Supplier<Money> totalBeforeDiscountProvider;
  /**
   * Controls given to the calculator and switched read-only by setLocked; the description is
   * handled separately.
   */
  private JComponent[] controls = {cost, curr, discount, total, commission, netCost};
  private CalcController calc;
  private final CostChangeListener listener;
  /**
   * Names that getValue understands, in the order CostSums sums them.
   */
  public static final List<String> fields = Arrays.asList("cost", "discount", "total_cost", "commission", "net_cost");
  /**
   * Set once init has loaded the row from a stored order.
   */
  private boolean persisted;

  /**
   * Either empty or holding the one element set by setPackageService; non-empty marks the row as
   * detailed.
   */
  private List<PackageService> packageServices = Collections.emptyList();

  public CostRow(Conn conn, int defaultCurrencyId, CostChangeListener listener, Supplier<Money> totalBeforeDiscountProvider) {
    this.listener = listener;
    this.totalBeforeDiscountProvider = totalBeforeDiscountProvider;
    curr.load("currencies", conn);
    curr.setName("curr");
    Curr.setCurrencyComboboxWidth(curr);
    // Keeps both currency labels in step with the combo box, then notifies the listener.
    curr.addChangeListener((ChangeEvent e) -> {
      String currency = curr.getText();
      currLabel.setText(currency);
      netCostCurr.setText(currency);
      this.listener.currChanged();
    });
    if (defaultCurrencyId > 0) {
      curr.setID(defaultCurrencyId);
    }
    cost.setDefaultValue(BigDecimal.ZERO);
    total.setDefaultValue(BigDecimal.ZERO);
    discount.setDefaultValue(BigDecimal.ZERO);
    netCost.setDefaultValue(BigDecimal.ZERO);
    Swing.setWidth(description, 100);
    description.setHintForeground(Colors.GRAY_DARKER);
    description.setBackground(UIManager.getColor("panel.background"));
    description.setMyLocale(Locales.RU);
    description.setHorizontalAlignment(SwingConstants.RIGHT);
    commission.setName("commission");
    commission.setFont(commission.getFont().deriveFont(Font.PLAIN));

    // Overlays commission on the west edge of the net cost field; netCost() returns this wrapper
    // for layout.
    overlayNetCost = new DefaultOverlayable(netCost, commission, SwingConstants.WEST);
    overlayNetCost.setOverlayLocationInsets(new Insets(0, -5, 0, 0));
    Swing.installOverlayFocusListener(overlayNetCost);
    attachCalculator(conn);
  }

  /**
   * Detaches any previous calculator before creating a new one so that only one reacts to the
   * controls; every recalculation is reported as a cost change.
   */
  private void attachCalculator(Conn conn) {
    if (calc != null) calc.detach();
    calc = new CalcController(formulae, controls, conn, true);
    calc.setListener((source, calculator) -> listener.costChanged());
  }

  /**
   * The description replaces the hint only when the stored note is non-empty. Commission is not
   * stored, so it is recomputed from the loaded cost and net cost before the row is marked
   * persisted.
   */
  public CostRow init(Document order) {
    String note = order.getString("description");
    if (!note.isEmpty()) {
      description.setOldHint("");
      description.setToolTipText("");
      description.setText(note);
    }
    cost.setValue(order.getBigDecimal("cost"));
    curr.setID(order.getInt("curr"));
    discount.setValue(order.getBigDecimal("discount"));
    total.setValue(order.getBigDecimal("total_cost"));
    netCost.setValue(order.getBigDecimal("net_cost"));
    calc.calc("commission");
    persisted = true;
    return this;
  }

  public boolean wasPersisted() {
    return persisted;
  }

  /**
   * Writes the values back under the same keys init reads, plus the detailed flag; package
   * services are attached as a parameter only for a detailed row.
   */
  public Document flush(Document document) {
    document.setValue("description", description.text());
    document.setValue("cost", cost.getValue());
    document.setValue("curr", curr.getID());
    document.setValue("discount", discount.getValue());
    document.setValue("total_cost", total.getValue());
    document.setValue("net_cost", netCost.getValue());
    document.setValue("detailed", isDetailed());
    if (isDetailed()) {
      document.setParam("package_services", packageServices);
    }
    return document;
  }

  public String getCurrency() {
    return curr.getText();
  }

  /**
   * Maps a name from fields to its control; an unknown name or an empty control yields zero, so
   * sums never receive null.
   */
  public BigDecimal getValue(String field) {
    BigDecimal value = null;
    if ("cost".equals(field)) {
      value = cost.getValue();
    } else if ("discount".equals(field)) {
      value = discount.getValue();
    } else if ("total_cost".equals(field)) {
      value = total.getValue();
    } else if ("commission".equals(field)) {
      value = commission.getValue();
    } else if ("net_cost".equals(field)) {
      value = netCost.getValue();
    }
    return value == null ? BigDecimal.ZERO : value;
  }

  /**
   * True only when all five amount fields, the commission label included, have empty text.
   */
  public boolean isEmpty() {
    return "".equals(cost.getText()) && "".equals(discount.getText())
        && "".equals(total.getText()) && "".equals(commission.getText())
        && "".equals(netCost.getText());
  }

  public JComponent netCost() {
    return overlayNetCost;
  }

  public void setPackageService(PackageService packageServiceRow) {
    packageServices = Collections.singletonList(packageServiceRow);
  }

  public List<PackageService> getPackageServices() {
    return packageServices;
  }

  public boolean isDetailed() {
    return !packageServices.isEmpty();
  }

  public PackageService getPackageService() {
    if (packageServices.size() > 0) return packageServices.get(0);
    return null;
  }

  /**
   * Zeroes cost and net cost and sets total to the negated discount, which matches total_cost =
   * cost - discount with cost at zero: a discount of 15 leaves a total of -15.
   */
  public void clearAmounts() {
    cost.setValue(Money.ZERO);
    netCost.setValue(Money.ZERO);
    total.setValue(discount.getMoney().negate());
  }

  /**
   * Reads the supplier field only when called, because the discount field is built in a field
   * initializer before the constructor assigns totalBeforeDiscountProvider.
   */
  private Supplier<Money> discountValueProvider() {
    return new Supplier<Money>() {
      @Override public Money get() {
        return totalBeforeDiscountProvider.get();
      }
    };
  }

  /**
   * Locks or unlocks the description and every calculated control together.
   */
  public void setLocked(boolean readOnly) {
    description.setEditable(!readOnly);
    Stream.of(controls).forEach(control -> FormUtils.setReadOnly(control, readOnly));
  }
}
