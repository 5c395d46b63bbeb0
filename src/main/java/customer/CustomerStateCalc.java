/*
 * Derives a customer's intrinsic state from their tour search and order summaries. An active tour
 * search takes precedence over orders. Each order is mapped to a state from its cancellation, its
 * tour dates relative to a reference day, and its order status. When there are several orders, the
 * state with the lowest ordinal wins. Customers without orders are prospective or regular,
 * depending on how many orders they have ever had.
 */
package customer;

import common.base.date.DateUtils;

import customer.model.CustomerBrief;
import customer.model.CustomerIntrinsicState;
import customer.model.CustomerSummary;
import customer.model.TourSearch;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import order.TravelerOrderState;
import order.model.OrderSummary;

public class CustomerStateCalc {
  /**
   * Days after a tour ends during which the customer still shows as TourEnded.
   */
  public static final int TOUR_ENDED_GAP = 7;

  public static CustomerIntrinsicState getCustomerState (CustomerSummary summary) {
    if (summary.tourSearch.isPresent()) {
      // Conveyed and Agreed are mapped; every other search state gives TourSearch.
      // mapTourSearchState differs here and maps only New to TourSearch.
      switch (summary.tourSearch.get().state) {
        case Conveyed: return CustomerIntrinsicState.TourOptionsSent;
        case Agreed: return CustomerIntrinsicState.TourChosen;
        default: return CustomerIntrinsicState.TourSearch;
      }
    } else {
      List<OrderSummary> orders = summary.orders;
      int orderCount = summary.orderCount;
      CustomerIntrinsicState state = getCustomerState(orders, orderCount);
      return state;
    }
  }

  /**
   * Every order is mapped using the same today, and the state with the lowest ordinal wins.
   */
  public static CustomerIntrinsicState getCustomerState (List<OrderSummary> orders, int orderCount) {
    LocalDate today = LocalDate.now();
    if (orders.isEmpty()) {
      return getNonActiveState(orderCount);
    } else if (orders.size() == 1) {
      return getCustomerState(orders.get(0), orderCount, today);
    } else {
      return orders.stream()
          .map(summary -> getCustomerState(summary, orderCount, today))
          .min(Comparator.comparingInt(CustomerIntrinsicState::ordinal))
          .orElse(CustomerIntrinsicState.OrderCreated);
    }
  }
  
  private static CustomerIntrinsicState getNonActiveState (int orderCount) {
    return orderCount == 0 ? CustomerIntrinsicState.ProspectiveCustomer : CustomerIntrinsicState.RegularCustomer;
  }

  /**
   * Checks run in order, and the first that decides wins: cancellation, then a recently ended
   * tour, then departure or vacation dates, then order status. Example with the reference date on
   * the 10th: the window runs from the 3rd to the 9th. A tourEnd on the 5th falls inside it and
   * gives TourEnded, or the non-active state if the order is archived. A tourEnd on the 2nd is
   * before the window and gives the non-active state.
   */
  public static CustomerIntrinsicState getCustomerState (OrderSummary order, int orderCount,
                                                         LocalDate referenceDate) {
    if (order.state == TravelerOrderState.Cancelled || order.state == TravelerOrderState.CancelledWithPenalty) {
      return CustomerIntrinsicState.TourCancelled;
    }

    CustomerIntrinsicState state = CustomerIntrinsicState.OrderCreated;
    boolean stateIsDetermined = false;

    if (order.tourEnd.isPresent()) {
      LocalDate tourEnd = order.tourEnd.get();
      LocalDate from = referenceDate.minusDays(TOUR_ENDED_GAP);
      LocalDate to = referenceDate.minusDays(1);
      if (DateUtils.isContained(tourEnd, from, to)) {
        if (order.state == TravelerOrderState.Archived) {
          state = getNonActiveState(orderCount);
        } else {
          state = CustomerIntrinsicState.TourEnded;
        }
        stateIsDetermined = true;
      } else if (order.tourEnd.get().isBefore(from)) {
        state = getNonActiveState(orderCount);
        stateIsDetermined = true;
      }
    }

    // Example for a tour from the 12th to the 20th: a reference date of the 11th gives
    // DepartsTomorrow, the 12th gives DepartsToday, and the 15th gives OnVacation.
    if (!stateIsDetermined && order.tourStart.isPresent() && order.tourEnd.isPresent()) {
      LocalDate tourStart = order.tourStart.get();
      if (DateUtils.isContained(referenceDate, tourStart.plusDays(1), order.tourEnd.get())) {
        state = CustomerIntrinsicState.OnVacation;
        stateIsDetermined = true;
      } else if (referenceDate.equals(tourStart.minusDays(1))) {
        state = CustomerIntrinsicState.DepartsTomorrow;
        stateIsDetermined = true;
      } else if (referenceDate.equals(tourStart)) {
        state = CustomerIntrinsicState.DepartsToday;
        stateIsDetermined = true;
      }
    }

    // Used only when no date rule matched. Confirmed orders count as Paid from 99 percent paid.
    // Any other status stays OrderCreated.
    if (!stateIsDetermined) {
      if (order.state == TravelerOrderState.DocumentsGiven) {
        state = CustomerIntrinsicState.DocumentsDelivered;
      } else if (order.state == TravelerOrderState.DocumentsReady) {
        state = CustomerIntrinsicState.DocumentsReady;
      } else if (order.state == TravelerOrderState.Booked) {
        state = CustomerIntrinsicState.Booked;
      } else if (order.state == TravelerOrderState.Confirmed) {
        boolean paid = order.paidPercent >= 99;
        state = paid ? CustomerIntrinsicState.Paid : CustomerIntrinsicState.Confirmed;
      }
    }

    return state;
  }
  
  /**
   * The caller passes the dates and a fallback. A present search state decides on its own.
   * Otherwise, with no orders, the result is nonOrderState.
   */
  public static CustomerIntrinsicState getCustomerState (List<OrderSummary> orders, Optional<TourSearch.State> searchState,
      LocalDate today, CustomerIntrinsicState nonOrderState, int orderCount) {
    if (searchState.isPresent()) {
      return mapTourSearchState(searchState.get());
    } else {
      return orders.stream()
          .map(summary -> getCustomerState(summary, orderCount, today))
          .min(Comparator.comparingInt(CustomerIntrinsicState::ordinal))
          .orElse(nonOrderState);
    }
  }

  private static CustomerIntrinsicState mapTourSearchState (TourSearch.State searchState) {
    switch (searchState) {
      case Conveyed: return CustomerIntrinsicState.TourOptionsSent;
      case Agreed: return CustomerIntrinsicState.TourChosen;
      case New: return CustomerIntrinsicState.TourSearch;
      default: return CustomerIntrinsicState.Presale;
    }
  }
  
  /**
   * With no orders and no tour search, the result is the customer's stored intrinsic state, or
   * defaultState() when none is stored.
   */
  public static CustomerIntrinsicState calculateCustomerState (CustomerBrief customer) {    
    return getCustomerState(customer.summary.orders,
        customer.summary.tourSearch.map(ts -> ts.state),
        LocalDate.now(),
        customer.state.intrinsicState.orElse(customer.defaultState()),
        customer.summary.orderCount);
  }
}
