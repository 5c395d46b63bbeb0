/*
 * Compact invoice record, read from and written to JSON with the same keys: id, number, date,
 * dueDate, paid, partiallyPaid, amount and curr. Its ordering puts unpaid invoices first and the
 * soonest due ahead of later ones. shouldPay flags invoices due within a day. An empty number
 * marks a refund, whose display number is built from its date.
 */
package order.model;

import com.google.common.collect.ComparisonChain;

import common.base.Currency;
import common.base.Money;
import common.base.date.DateUtils;
import common.base.json.JsonBuilder;
import common.base.json.JsonObj;

import financial.Dict;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class InvoiceBrief implements Comparable<InvoiceBrief> {

    public final int id;
    public final String number;
    public final LocalDate date;
    public final Optional<LocalDate> dueDate;
    public final boolean paid;
    public final boolean partiallyPaid;
    public final Money amount;
    public final Currency curr;

    public InvoiceBrief(int id, String number, LocalDate date, Optional<LocalDate> dueDate, boolean paid,
            boolean partiallyPaid, Money amount, Currency curr) {
        this.id = id;
        this.number = number;
        this.date = date;
        this.dueDate = dueDate;
        this.paid = paid;
        this.partiallyPaid = partiallyPaid;
        this.amount = amount;
        this.curr = curr;
    }

    /**
     * Always returns a present Optional. A missing date becomes today's date, while dueDate stays
     * optional.
     */
    public static Optional<InvoiceBrief> fromJson(JsonObj json) {
        int id = json.getInt("id");
        String number = json.getString("number");
        LocalDate date = json.getLocalDate("date").orElseGet(LocalDate::now);
        Optional<LocalDate> dueDate = json.getLocalDate("dueDate");
        boolean paid = json.getBoolean("paid");
        boolean partiallyPaid = json.getBoolean("partiallyPaid");
        Money amount = json.getMoney("amount");
        Currency curr = json.getCurrency("curr");
        return Optional.of(new InvoiceBrief(id, number, date, dueDate, paid, partiallyPaid, amount, curr));
    }

    public static JsonBuilder toJson(InvoiceBrief b) {
        JsonBuilder bld = new JsonBuilder();
        bld.field("id", b.id);
        bld.field("number", b.number);
        bld.field("date", b.date);
        bld.fieldLocalDate("dueDate", b.dueDate);
        bld.field("paid", b.paid);
        bld.field("partiallyPaid", b.partiallyPaid);
        // The amount is written as its string form.
        bld.field("amount", b.amount.toString());
        bld.field("curr", b.curr);
        return bld;
    }

    @Override
    public int compareTo(InvoiceBrief o) {
        LocalDate min = LocalDate.of(2100, 1, 1);
        return ComparisonChain.start()
                .compareFalseFirst(paid, o.paid)
                .compare(dueDate.orElse(min), o.dueDate.orElse(min))
                .compare(date, o.date)
                .result();
    }

    public boolean shouldPay() {
        // Counts days from today to the due date, negative when overdue. Due tomorrow gives 1 and
        // qualifies, due in 2 days gives 2 and does not, and 5 days overdue gives -5 and
        // qualifies. No due date gives false.
        return dueDate.isPresent() && LocalDate.now().until(dueDate.get(), ChronoUnit.DAYS) <= 1;
    }

    public static List<JsonBuilder> toJsonList(Collection<InvoiceBrief> invoices) {
        return invoices.stream().map(InvoiceBrief::toJson).collect(Collectors.toList());
    }

    /**
     * Refunds carry no number, so a dictionary phrase holding the date as day and month is shown
     * instead.
     */
    public String number() {
        return isRefund()
                ? Dict.$("refundDated", DateUtils.formatDDMM(date))
                : number;
    }

    public boolean isRefund() {
        return number.isEmpty();
    }

}//-------------------------------------------------------------------------------------------------
