/*
 * Holds one order as shown in an order list, with display helpers and payment alert levels worked
 * out once at construction. The constructor copies the given fields, then reads payment dates, the
 * supplier prepayment percent, overpayment flags and the service list out of the OrderValues. It
 * uses those, with the passed-in today, to fix both alert levels. Because the alert fields are
 * final and computed from today, an instance reflects the day it was built on.
 */
package order.model;

import agent.order.OrderValues;

import com.google.common.collect.Sets;

import common.base.HasId;
import common.base.date.DateUtils;

import core.model.User;

import customer.corporate.model.BaseCorporateCustomer;
import customer.model.BaseCustomer;

import java.time.LocalDate;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import order.TravelerOrderState;
import order.service.OrderServiceType;

import static order.model.BaseOrder.PaymentAlert.*;

public class BaseOrder implements HasId {

    public final int id;
    public final String number;
    public final LocalDate date;
    public final BaseCustomer customer;
    public final BaseCorporateCustomer corporateCustomer;
    public final String departureCity;
    public final String countries;
    public final String locations;
    public final String hotels;
    public final Optional<LocalDate> tourStart;
    public final int nights;
    public final TravelerOrderState state;
    public final boolean locked;
    public final String totalCost;
    public final int paidPercent;
    public final String touroperators;
    public final int supplierPaidPercent;
    public final User manager;
    public final String comment;
    public final String firstTourist;
    public final int touristCount;
    public final OrderValues values;
    public final PaymentAlert clientPaymentAlert;
    public final PaymentAlert supplierPaymentAlert;
    public final Optional<LocalDate> prepaymentDate;
    public final Optional<LocalDate> paymentDate;
    public final Optional<LocalDate> supplierPrepaymentDate;
    public final int supplierPrepaymentPercent;
    public final Optional<LocalDate> supplierPaymentDate;
    public final EnumSet<OrderServiceType> serviceTypes;
    public final List<InvoiceBrief> invoices;
    public final List<InvoiceBrief> refunds;
    public final List<InvoiceBrief> supplierInvoices;
    public final String confirmationNumber;
    public final Optional<AdvanceBooking> advanceBooking;
    public final boolean clientOverpaid;
    public final String clientOverpaidAmount;
    public final boolean supplierBeenOverpaid;
    public final String supplierBeenOverpaidAmount;

    public BaseOrder(int id, String number, LocalDate date, BaseCustomer customer, BaseCorporateCustomer corporateCustomer, String departureCity,
                     String countries, String locations, String hotels, Optional<LocalDate> tourStart, int nights, String firstTourist, int touristCount,
                     TravelerOrderState state, boolean locked,
                     User manager, String totalCost, int paidPercent, String touroperators, int supplierPaidPercent, String comment,
                     OrderValues values, LocalDate today, List<InvoiceBrief> invoices, List<InvoiceBrief> refunds,
                     List<InvoiceBrief> supplierInvoices, String confirmationNumber, Optional<AdvanceBooking> advanceBooking) {
        this.id = id;
        this.number = number;
        this.date = date;
        this.customer = customer;
        this.corporateCustomer = corporateCustomer;
        this.departureCity = departureCity;
        this.countries = countries;
        this.locations = locations;
        this.hotels = hotels;
        this.tourStart = tourStart;
        this.nights = nights;
        this.firstTourist = firstTourist;
        this.touristCount = touristCount;
        this.state = state;
        this.locked = locked;
        this.manager = manager;
        this.totalCost = totalCost;
        this.paidPercent = paidPercent;
        this.touroperators = touroperators;
        this.supplierPaidPercent = supplierPaidPercent;
        this.comment = comment;
        this.values = values;
        // These reads must stay before the two alert calculations below, which take
        // prepaymentDate, paymentDate, supplierPrepaymentDate, supplierPrepaymentPercent and the
        // paid percents from the fields.
        this.prepaymentDate = values.getLocalDate(OrderValues.Type.CLIENT_PREPAYMENT_DATE);
        this.paymentDate = values.getLocalDate(OrderValues.Type.CLIENT_PAYMENT_DATE);
        this.supplierPrepaymentDate = values.getLocalDate(OrderValues.Type.SUPPLIER_PREPAYMENT_DATE);
        this.supplierPrepaymentPercent = values.getInt(OrderValues.Type.SUPPLIER_PREPAYMENT_PERCENT);
        this.supplierPaymentDate = values.getLocalDate(OrderValues.Type.SUPPLIER_PAYMENT_DATE);
        clientPaymentAlert = calculateClientPaymentAlert(today);
        supplierPaymentAlert = calculateSupplierPaymentAlert(today);
        serviceTypes = restoreServiceTypes(values);
        this.invoices = invoices;
        this.refunds = refunds;
        this.supplierInvoices = supplierInvoices;
        this.confirmationNumber = confirmationNumber;
        this.advanceBooking = advanceBooking;
        clientOverpaid = values.getBoolean(OrderValues.Type.CLIENT_OVERPAID);
        clientOverpaidAmount = values.getString(OrderValues.Type.CLIENT_OVERPAID_AMOUNT);
        supplierBeenOverpaid = values.getBoolean(OrderValues.Type.SUPPLIER_BEEN_OVERVAID);
        supplierBeenOverpaidAmount = values.getString(OrderValues.Type.SUPPLIER_BEEN_OVERVAID_AMOUNT);
    }

    private EnumSet<OrderServiceType> restoreServiceTypes(OrderValues values) {
        // Services are stored as a string of one-character symbols. Each character is looked up
        // with getBySymbol, unknown symbols are skipped, and repeats collapse in the set.
        String str = values.getString(OrderValues.Type.SERVICES);
        // EnumSet.copyOf needs at least one element when given a plain collection, so an empty
        // string returns noneOf directly.
        if (str.isEmpty())
            return EnumSet.noneOf(OrderServiceType.class);
        HashSet<OrderServiceType> st = Sets.newHashSet();
        for (int i = 0; i < str.length(); i++) {
            OrderServiceType.getBySymbol(String.valueOf(str.charAt(i))).ifPresent(st::add);
        }
        return EnumSet.copyOf(st);
    }

    public String client() {
        // A corporate customer with a nonzero id takes precedence; otherwise the private
        // customer's name is shown.
        return corporateCustomer.id != 0 ? corporateCustomer.name : customer.name;
    }

    public String tourists() {
        // Gives the first tourist followed by the count, such as a name then x 3 for three
        // tourists. A count of zero or below gives an empty string.
        return touristCount > 0 ? firstTourist + " x " + touristCount : "";
    }

    public String paid() {
        // An overpaid amount string, when present, is shown instead of the percentage. Otherwise
        // 100 with the overpaid flag shows as >100%, 40 shows as 40%, and 0 shows nothing.
        if (!clientOverpaidAmount.isEmpty())
            return clientOverpaidAmount;
        String prefix = (clientOverpaid && paidPercent == 100) ? ">" : "";
        return paidPercent > 0 ? prefix + paidPercent +  "%" : "";
    }

    public String paidToSupplier() {
        // Follows the same rule as paid, using the supplier overpayment fields, so 100 with the
        // flag set gives >100%.
        if (!supplierBeenOverpaidAmount.isEmpty())
            return supplierBeenOverpaidAmount;
        String prefix = (supplierBeenOverpaid && supplierPaidPercent == 100) ? ">" : "";
        return supplierPaidPercent > 0 ? prefix + supplierPaidPercent +  "%" : "";
    }

    public enum PaymentAlert {
        None, Info, Warn, Alert
    }

    private PaymentAlert calculateSupplierPaymentAlert(LocalDate today) {
        // Applies only while the supplier is paid under 100%. The prepayment date is checked
        // first, and only while the paid percent is below the prepayment percent: a day difference
        // of 0 or 1 gives Alert, anything else gives Info. The payment date is looked at only if
        // that left None, giving Alert at 1 or less, overdue included, and Info otherwise. For
        // example, 30% paid of a 50% prepayment due in 5 days gives Info, and the payment date is
        // not consulted.
        PaymentAlert alert = None;
        if (supplierPaidPercent < 100) {
            if (supplierPrepaymentDate.isPresent() && (supplierPaidPercent < supplierPrepaymentPercent)) {
                int diff = DateUtils.untilExcludingWeekends(today, supplierPrepaymentDate.get());
                alert = (diff >= 0 && diff <= 1) ? Alert : Info;
            }
            if (alert == None && supplierPaymentDate.isPresent()) {
                int diff = DateUtils.untilExcludingWeekends(today, supplierPaymentDate.get());
                alert = diff <= 1 ? Alert : Info;
            }
        }
        return alert;
    }

    private PaymentAlert calculateClientPaymentAlert(LocalDate today) {
        // The prepayment date counts only while nothing is paid, and the payment date while under
        // 100%. In both, a day difference of exactly 2 gives Warn, and 1 or less, overdue
        // included, gives Alert. The payment check runs second and overwrites the prepayment
        // result whenever it matches, so nothing paid, prepayment 1 day off and payment 2 days off
        // ends as Warn.
        PaymentAlert alert = None;
        if (prepaymentDate.isPresent()) {
            int diff = DateUtils.untilExcludingWeekends(today, prepaymentDate.get());
            if (paidPercent == 0) {
                if (diff == 2)
                    alert = Warn;
                else if (diff <= 1)
                    alert = Alert;
            }
        }
        if (paymentDate.isPresent()) {
            int diff = DateUtils.untilExcludingWeekends(today, paymentDate.get());
            if (paidPercent < 100) {
                if (diff == 2)
                    alert = Warn;
                else if (diff <= 1)
                    alert = Alert;
            }
        }
        return alert;
    }

    public boolean hasService(Set<OrderServiceType> filterTypes) {
        // Every requested type must be present, and an empty filter set always matches.
        for (OrderServiceType t : filterTypes) {
            if (!serviceTypes.contains(t))
                return false;
        }
        return true;
    }

    @Override
    public int getId() {
        return id;
    }
}
