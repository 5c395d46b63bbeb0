/*
 * Builds the birthday report: a list of people with upcoming birthdays plus per-period counts.
 * loadBirthdays runs three SqlSelect sources through one date and manager filter: customers with
 * non-cancelled orders, customers with no orders at all, and, for admins only, tourists listed on
 * orders. It turns their rows into Birthday objects, attaches last-order costs, flags customers
 * already sent a birthday SMS and sorts the result. getBirthdayCustomerCounts runs lighter queries
 * over the same sources through a fixed window ending next Sunday and tallies them into
 * Birthday.Counts. Every date comes from the current clock, so results shift with the day of the
 * week.
 */
package customer.report.dao;

import agent.order.Sex;

import bl.Configuration;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import common.base.Money;
import common.base.date.DateUtils;
import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;
import core.model.User;

import customer.report.model.Birthday;
import customer.report.model.LastOrder;

import financial.calc.TravelerOrderCalculations;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import mailing.model.IntrinsicMessage;

import order.TravelerOrderState;

import sms.dao.SmsMessageDao;

public class BirthdayDao {

    /**
     * Weekday values run from Monday=1 to Sunday=7, so adding 7 minus the value lands on this
     * week's Sunday. On a Wednesday (3) it adds 4 days; on a Sunday it adds 0 and returns today.
     */
    public static LocalDate endOfWeek() {
        LocalDate today = LocalDate.now();
        return today.plusDays(7 - today.getDayOfWeek().getValue()); // Sunday of the current week
    }

    /**
     * Selects customers with no traveler_order row at all, whatever that row's state. Columns are
     * aliased to the names orderQuery uses so getBirthdays can read either query. No order columns
     * are selected, so this query must be read with withOrders false.
     */
    private static SqlSelect nonOrderQuery(Conn conn) {
        SqlSelect q = new SqlSelect("customers", conn);
        q.distinct();
        q.select("id").as("customer");
        q.select("name");
        q.select("date_of_birth").as("dob");
        q.select("next_birthday");
        q.select("sex");
        q.select("phone");
        q.select("email");
        q.select("manager");
        q.select("manager.name");
        q.condition("[id] not in (select `customer` from `traveler_order`)");
        return q;
    }

    /**
     * Returns one row per non-cancelled order with its customer's details. Sorting by tour start
     * descending puts each customer's latest tour first, and getBirthdays relies on that because
     * it keeps only the first row per customer.
     */
    private static SqlSelect orderQuery(Conn conn) {
        SqlSelect q = new SqlSelect("traveler_order", conn);
        q.distinct();
        q.select("customer");
        q.select("customer.name").as("name");
        q.select("customer.date_of_birth").as("dob");
        q.select("customer.next_birthday").as("next_birthday");
        q.select("customer.sex").as("sex");
        q.select("customer.phone").as("phone");
        q.select("customer.email").as("email");
        q.select("manager");
        q.select("manager.name");
        q.select("id").as("traveler_order");
        q.select("number").as("traveler_order_number");
        q.select("from_date").as("tour_start");
        q.select("countries").as("countries");
        q.not("state", TravelerOrderState.Cancelled);
        q.not("state", TravelerOrderState.CancelledWithPenalty);
        q.orderByDesc("from_date");
        return q;
    }

    /**
     * Has the same shape as orderQuery but is keyed on the tourists listed on orders, with manager
     * and order data taken from the order. No email column is selected, which is why getBirthdays
     * blanks the email for tourists.
     */
    private static SqlSelect touristQuery(Conn conn) {
        SqlSelect q = new SqlSelect("traveler_order_tourists", conn);
        q.distinct();
        q.select("tourist").as("customer");
        q.select("tourist.name").as("name");
        q.select("tourist.full_name").as("full_name");
        q.select("tourist.date_of_birth").as("dob");
        q.select("tourist.next_birthday").as("next_birthday");
        q.select("tourist.sex").as("sex");
        q.select("tourist.phone").as("phone");
        q.select("traveler_order.manager").as("manager");
        q.select("traveler_order.manager.name").as("manager.name");
        q.select("traveler_order");
        q.select("traveler_order.number").as("traveler_order_number");
        q.select("traveler_order.from_date").as("tour_start");
        q.select("traveler_order.countries").as("countries");
        q.not("traveler_order.state", TravelerOrderState.Cancelled);
        q.not("traveler_order.state", TravelerOrderState.CancelledWithPenalty);
        q.orderByDesc("traveler_order.from_date");
        return q;
    }


    /**
     * Counts are computed without the filter, so they describe the whole counting window while the
     * list follows the filter.
     */
    public static Birthday.Data loadBirthdays(Birthday.Query filter, boolean filterByManager, boolean isAdmin, Conn conn) throws SQLException {

        Birthday.Counts count = getBirthdayCustomerCounts(filterByManager, isAdmin, conn);
        List<Birthday> result = Lists.newArrayList();

        LocalDate today = DateUtils.today();
        LocalDate tomorrow = DateUtils.tomorrow();
        LocalDate endOfWeek = endOfWeek();

        // Only order-based rows go through putCosts; order-less rows have last-order id 0, which
        // putCosts would pass through unchanged anyway.
        result.addAll(putCosts(getBirthdays(
                applyFilters(orderQuery(conn),
                        filter, filterByManager, "manager", "customer.date_of_birth", "customer.next_birthday",
                        today, tomorrow, endOfWeek)
                , today, true, false), conn));

        result.addAll(getBirthdays(
                applyFilters(nonOrderQuery(conn),
                        filter, filterByManager, "manager", "date_of_birth", "next_birthday",
                        today, tomorrow, endOfWeek)
                , today, false, false));


        // The sent-SMS check covers only the customer ids gathered so far. Tourist rows are added
        // after it and keep the unmailed flag they were built with.
        Set<Integer> ids = result.stream().map(c -> c.id).collect(Collectors.toSet());
        Set<Integer> sent = SmsMessageDao.checkCreated(IntrinsicMessage.HappyBirthday, ids, conn);

        List<Birthday> result2 = result.stream().map(c -> sent.contains(c.id) ? c.mailedRecently() : c).collect(Collectors.toList());


        if(isAdmin) {

            result2.addAll(putCosts(getBirthdays(
                    applyFilters(touristQuery(conn),
                            filter, filterByManager, "traveler_order.manager", "tourist.date_of_birth", "tourist.next_birthday",
                            today, tomorrow, endOfWeek)
                    , today, true, true), conn));
        }

        // Sorting happens last, so tourist rows are placed among customer rows by
        // Birthday.comparator instead of trailing them.
        List<Birthday> result3 = Ordering.from(Birthday.comparator()).sortedCopy(result2);

        return new Birthday.Data(count, result3);
    }

    /**
     * Batches every non-zero order id into one TravelerOrderCalculations run in the national
     * currency. Each Birthday is then replaced by a copy carrying that order's cost, converted to
     * an int through Money.intValue. Entries without an order pass through unchanged, and an empty
     * id list skips the calculation and returns the input list itself.
     */
    private static List<Birthday> putCosts(List<Birthday> birthdays, Conn conn) throws SQLException {
        List<Integer> orderIds = birthdays.stream()
                .filter(b -> b.lastOrder.id != 0)
                .map(b -> b.lastOrder.id)
                .collect(Collectors.toList());

        if(!orderIds.isEmpty()) {
            TravelerOrderCalculations calc = new TravelerOrderCalculations(
                    Configuration.getNationalCurrencyId(), orderIds, conn).calculate();
            return birthdays.stream()
                    .map(b -> {
                        if(b.lastOrder.id == 0) return b;
                        int totalPrice = Money.valueOf(calc.getCalc(b.lastOrder.id).cost).intValue();
                        return b.withCost(totalPrice);
                    }).collect(Collectors.toList());
        }
        return birthdays;
    }

    /**
     * Reads every row of q and keeps only the first row per customer id; with the order queries
     * sorted newest tour first, that row is the latest order. withOrders must match whether q
     * selected the order columns, and isTourist stops the email column from being read.
     */
    private static List<Birthday> getBirthdays(SqlSelect q, LocalDate today, boolean withOrders, boolean isTourist) throws SQLException {

        Set<Integer> customerIds = Sets.newHashSet();

        List<Birthday> result = Lists.newArrayList();
        while(q.next()) {
            int customer = q.getInt("customer");
            if(customerIds.contains(customer)) continue;

            // A missing birth date or next birthday falls back to today, which also feeds into the
            // age calculation.
            LocalDate dob = q.getLocalDate("dob").orElseGet(() -> today);
            LocalDate nextBirthday = q.getLocalDate("next_birthday").orElseGet(() -> today);
            Sex sex = Sex.getById(q.getInt("sex"));

            LastOrder lastOrder;
            if (withOrders) {
                lastOrder = new LastOrder(q.getInt("traveler_order"), q.getString("traveler_order_number"),
                        q.getLocalDate("tour_start"), q.getString("countries"), 0);
            } else {
                lastOrder = new LastOrder(0, "", Optional.empty(), "", 0);
            }

            result.add(new Birthday(
                    customer, q.getString("name"), dob, nextBirthday, ageOf(dob, today), sex, q.getString("phone"), isTourist ? "" : q.getString("email"),
                    new User(q.getInt("manager"), q.getString("manager.name")),
                    isTourist, lastOrder, false));

            customerIds.add(customer);
        }
        return result;
    }

    /**
     * Compares dob with its anniversary in the current year. For someone born 30 years before the
     * current year whose anniversary is still ahead, until gives 30 and that is returned; once the
     * anniversary has passed, one is subtracted.
     */
    private static int ageOf(LocalDate dob, LocalDate today) {
        LocalDate b = birthday(dob, today);
        int lived = (int) dob.until(b, ChronoUnit.YEARS);
        if(b.isBefore(today)) lived--;
        return lived;
    }

    /**
     * LocalDate.withYear moves a 29 February birth date to 28 February in non-leap years.
     */
    private static LocalDate birthday(LocalDate dob, LocalDate today) {
        return dob.withYear(today.getYear());
    }

    /**
     * Adds the manager restriction, a period condition on the next-birthday column and a non-null
     * birth-date requirement. Field names are passed in because each source query reaches these
     * columns by a different path. For example, on a Wednesday NextWeek passes endOfWeek+1 (next
     * Monday) and endOfWeek+7 (the following Sunday) as bounds. A filter value not matched by the
     * switch adds no date condition.
     */
    private static SqlSelect applyFilters(SqlSelect q, Birthday.Query filter, boolean filterByManager, String managerField, String dateOfBirthField, String nextBirthdayField, LocalDate today, LocalDate tomorrow, LocalDate endOfWeek) {
        if(filterByManager) q.condition(managerField, AppCore.currentUserId());
        switch (filter) {
            case Today:
                q.condition(nextBirthdayField, today);
                break;
            case Tomorrow:
                q.condition(nextBirthdayField, tomorrow);
                break;
            case ThisWeek:
                q.condition(nextBirthdayField, today, endOfWeek);
                break;
            case NextWeek:
                q.condition(nextBirthdayField, endOfWeek.plusDays(1), endOfWeek.plusDays(7));
                break;
        }
        q.notNull(dateOfBirthField);
        return q;
    }


    /**
     * The select is distinct over customer and next birthday, so a customer with several orders
     * yields one row for counting.
     */
    private static SqlSelect orderCountQuery(Conn conn) {
        SqlSelect q = new SqlSelect("traveler_order", conn);
        q.distinct();
        q.select("customer");
        q.select("customer.next_birthday").as("birthday");
        q.not("state", TravelerOrderState.Cancelled);
        q.not("state", TravelerOrderState.CancelledWithPenalty);
        return q;
    }

    /**
     * Counts tourists on non-cancelled orders, one row per tourist and next birthday.
     */
    private static SqlSelect touristCountQuery(Conn conn) {
        SqlSelect q = new SqlSelect("traveler_order_tourists", conn);
        q.distinct();
        q.select("tourist").as("customer");
        q.select("tourist.next_birthday").as("birthday");
        q.not("traveler_order.state", TravelerOrderState.Cancelled);
        q.not("traveler_order.state", TravelerOrderState.CancelledWithPenalty);
        return q;
    }

    /**
     * Counts customers who have no traveler_order row, mirroring nonOrderQuery.
     */
    private static SqlSelect nonOrderCountQuery(Conn conn) {
        SqlSelect q = new SqlSelect("customers", conn);
        q.distinct();
        q.select("id").as("customer");
        q.select("next_birthday").as("birthday");
        q.condition("[id] not in (select `customer` from `traveler_order`)");
        return q;
    }

    /**
     * Restricts rows to next birthdays from today through next week's Sunday, the widest span any
     * count needs; on a Wednesday that ends 11 days after today.
     */
    private static SqlSelect applyFilters(SqlSelect q, boolean filterByManager, String nextBirthdayField, String customerManagerField) {
        q.notNull(nextBirthdayField);
        q.condition(nextBirthdayField, LocalDate.now(), endOfWeek().plusDays(7));
        if(filterByManager) {
            q.condition(customerManagerField, AppCore.currentUserId());
        }
        return q;
    }

    /**
     * A date after endOfWeek is counted only as next week. Any other date counts toward this week,
     * and today's and tomorrow's dates are counted again in their own tallies, so thisWeekCount
     * includes them. Rows with a null birthday count nowhere, though applyFilters already excludes
     * them.
     */
    private static Birthday.Counts countBirthdays(SqlSelect q, LocalDate today, LocalDate tomorrow, LocalDate endOfWeek) throws SQLException {
        int todayCount = 0;
        int tomorrowCount = 0;
        int thisWeekCount = 0;
        int nextWeekCount = 0;
        while(q.next()) {
            Optional<LocalDate> opt = q.getLocalDate("birthday");
            if(opt.isPresent()) {
                LocalDate d = opt.get();
                if(d.isAfter(endOfWeek)) {
                    nextWeekCount++;
                    continue;
                }
                thisWeekCount++;

                if(d.isEqual(today)) {
                    todayCount++;
                } else if(d.isEqual(tomorrow)) {
                    tomorrowCount++;
                }
            }
        }

        return new Birthday.Counts(todayCount, tomorrowCount, thisWeekCount, nextWeekCount);
    }


    /**
     * Sums the order-based and order-less counts with Counts.plus and adds tourist counts only for
     * admins, matching the sources loadBirthdays lists.
     */
    public static Birthday.Counts getBirthdayCustomerCounts(boolean filterByManager, boolean isAdmin, Conn conn) throws SQLException {

        LocalDate today = DateUtils.today();
        LocalDate tomorrow = DateUtils.tomorrow();
        LocalDate endOfWeek = endOfWeek();

        Birthday.Counts result = countBirthdays(
                applyFilters(orderCountQuery(conn),
                        filterByManager, "customer.next_birthday", "manager"),
                today, tomorrow, endOfWeek)
                .plus(
                        countBirthdays(
                                applyFilters(nonOrderCountQuery(conn),
                                        filterByManager, "next_birthday", "manager"),
                                today, tomorrow, endOfWeek)
                );


        if(isAdmin) {
            result = result.plus(
                    countBirthdays(
                            applyFilters(touristCountQuery(conn),
                                    filterByManager, "tourist.next_birthday", "traveler_order.manager"),
                            today, tomorrow, endOfWeek
                    )
            );
        }
        return result;

    }
}
