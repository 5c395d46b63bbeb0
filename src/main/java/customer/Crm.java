/*
 * Picks the configured order actions that are currently due for an order summary and saves
 * completion flags through CrmDao. An action must be absent from completedActionIds and pass
 * actionMatches: state range, visa and flight needs, and a due date anchored to payment, visa
 * documents, tour start or tour end. Today's date and time come from the system clock on each
 * call.
 */
package customer;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import common.db.Conn;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import order.MatchedOrderAction;
import order.TravelerOrderState;
import order.model.OrderAction;
import order.model.OrderRelativeDate;
import order.model.OrderSummary;

public class Crm {
    private final List<OrderAction> orderActions;
    private final Supplier<Conn> conn;
    /**
     * Key is the order summary id, values are completed action ids; containsEntry checks the exact
     * pair, so an action done for one order can still match another.
     */
    protected Multimap<Integer, Integer> completedActionIds = ArrayListMultimap.create();

    public Crm(List<OrderAction> orderActions, Supplier<Conn> conn) {
        this.orderActions = orderActions;
        this.conn = conn;
    }
    
    public List<MatchedOrderAction> matchOrderActions (OrderSummary summary) {
        return orderActions.stream()
            .filter(action -> !completedActionIds.containsEntry(summary.id, action.id) && actionMatches(action, summary))
            .map(action -> new MatchedOrderAction(action, summary.id))
            .collect(Collectors.toList());
    }

    private boolean actionMatches(OrderAction action, OrderSummary summary) {
        // The state must lie within fromState..toState inclusive; when both are equal, only that
        // state passes.
        if (summary.state.compareTo(action.fromState) < 0 || summary.state.compareTo(action.toState) > 0) return false;
        
        if (action.withVisa && !summary.withVisa()) return false;

        OrderRelativeDate relativeDate = action.relativeDate;
        LocalDate today = LocalDate.now();
        LocalTime now = LocalTime.now();
        // tourStartsOrToday is true for a start today or earlier; tourStartsTomorrow is only
        // computed for a future start.
        boolean tourStartsTomorrow = false, tourStartsOrToday = false, tourStartedBeforeToday = false;
        if (summary.tourStart.isPresent()) {
            int compareToToday = summary.tourStart.get().compareTo(today);
            tourStartsOrToday = compareToToday <= 0;
            tourStartedBeforeToday = compareToToday < 0;
            if (!tourStartsOrToday) {
                tourStartsTomorrow = summary.tourStart.get().isEqual(today.plusDays(1));
            }
        }

        boolean flightPresenseAgrees = action.flightPresence.matches(summary.withFlight());
        boolean visaAgrees = !(action.withVisa && !summary.withVisa());

        if (action.relativeDate == OrderRelativeDate.Undefined) {
            // Undated actions match, unless the tour starts tomorrow or has already started and
            // the action covers only Confirmed; such an action drops out the day before departure.
            return visaAgrees && flightPresenseAgrees && (!(tourStartsTomorrow | tourStartsOrToday) || action.fromState != action.toState || action.toState != TravelerOrderState.Confirmed);
        } else if (relativeDate == OrderRelativeDate.BeforePayment || relativeDate == OrderRelativeDate.Payment) {
            // Payment actions need a known payment date and an order that is not fully paid, and
            // they stop once the tour has started.
            if (!summary.paymentDate.isPresent() || summary.isFullyPaid()) return false;
            return isDue(summary.paymentDate.get(), action, today) && !(tourStartsOrToday);
        } else if (relativeDate == OrderRelativeDate.BeforeVisaDocsTaking || relativeDate == OrderRelativeDate.VisaDocsTaking) {
            if (!(summary.visa.isPresent() && summary.visa.get().deliveryDueDate.isPresent())) return false;
            // Visa-document actions stop from the day before tour start.
            return isDue(summary.visa.get().deliveryDueDate.get(), action, today) && !(tourStartsTomorrow | tourStartsOrToday);
        } else if (relativeDate == OrderRelativeDate.BeforeTourStart || relativeDate == OrderRelativeDate.TourStart || relativeDate == OrderRelativeDate.AfterTourStart) {
            if (!summary.tourStart.isPresent()) return false;
            boolean isDue = isDue(summary.tourStart.get(), action, today);
            if (relativeDate == OrderRelativeDate.BeforeTourStart) {
                return !tourStartsOrToday && isDue && flightPresenseAgrees;
            } else if (relativeDate == OrderRelativeDate.TourStart) {
                // в день вылета действие актуально, пока до вылета больше трёх часов
                if (flightPresenseAgrees && summary.withFlight() && summary.tourStartsOn(today)) {
                    Optional<LocalTime> departTime = summary.departureTime();
                    // With a known departure time on the departure day, only the clock decides:
                    // for departure at 15:00, now + 3h must be before 15:00, so the action matches
                    // until 12:00.
                    if (departTime.isPresent()) return now.isBefore(departTime.get()) && now.plusHours(3).isBefore(departTime.get()); 
                }
                // Otherwise the action stays due through the start day, but not after it.
                return !tourStartedBeforeToday && isDue && flightPresenseAgrees;
            } else {
                // AfterTourStart has no upper date limit here.
                return isDue && flightPresenseAgrees;
            }
        } else if (relativeDate == OrderRelativeDate.BeforeTourEnd || relativeDate == OrderRelativeDate.TourEnd || relativeDate == OrderRelativeDate.AfterTourEnd) {
            if (!summary.tourEnd.isPresent()) return false;
            return isDue(summary.tourEnd.get(), action, today);
        } else return false;
    }

    private boolean isDue(LocalDate relativeDate, OrderAction action, LocalDate today) {
        // The action is due on the date resolved from the anchor and offset and on every later
        // day.
        LocalDate dueDate = action.relativeDate.resolve(relativeDate, action.relativeDateOffset);
        return today.compareTo(dueDate) >= 0;
    }
    
    public void switchOrderActionCompleted (int orderSummaryId, int orderActionId, boolean value) throws SQLException {
        // Uses a new CrmDao and a fresh conn.get() on each call, and leaves completedActionIds
        // unchanged.
        new CrmDao().switchOrderAction(orderSummaryId, orderActionId, value, conn.get());
    }
    
    public void setCompletedActionIds (Multimap<Integer, Integer> orderSummaryToOrderActions) {
        // Replaces the whole map rather than merging into it.
        this.completedActionIds = orderSummaryToOrderActions;
    }
    
    public Supplier<Conn> conn () {
        return conn;
    }
}
