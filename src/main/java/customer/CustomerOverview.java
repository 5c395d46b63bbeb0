/*
 * Combines a customer with their last communication, summary and next task into one row value.
 * compareTo sorts these rows so that transferred customers come first, then customers with a task
 * coming soon, then customers ordered by state, tour search start date and name. equalsTo compares
 * the full content, getId and isMatched identify rows, and hasCurrentTask says whether the
 * customer needs attention now.
 */
package customer;

import agent.tasks.Task;

import com.google.common.collect.ComparisonChain;

import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;

import customer.model.BaseCustomer;
import customer.model.CustomerState;
import customer.model.CustomerSummary;
import customer.model.TourSearch;

import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.Optional;

import order.model.OrderSummary;

public class CustomerOverview implements Comparable<CustomerOverview>, Equivalence<CustomerOverview>, HasId {  
  public final BaseCustomer customer;
  public final Optional<String> lastCommunication;
  public final CustomerSummary summary;
  public final Optional<Task> task;
  public final boolean taskIsDue;
  
  public CustomerOverview (
      BaseCustomer customer,
      Optional<String> lastCommunication,
      CustomerSummary summary,
      Optional<Task> task,
      boolean taskIsDue
      ) {
    this.customer = customer;
    this.lastCommunication = lastCommunication;
    this.summary = summary;
    this.task = task;
    this.taskIsDue = taskIsDue;
  }
  
  /**
   * Customers with a tour search come before those without. Between two searches, the one with a
   * start date comes first, and two dates go earliest first. When neither side has a search, or
   * neither search has a date, the result is 0 and the name decides.
   */
  private Comparator<CustomerOverview> tourSearchDatesComparator () {
    return (a, b) -> ComparisonChain.start()
        .compareTrueFirst(a.summary.tourSearch.isPresent(), b.summary.tourSearch.isPresent())
        .compare(a.summary.tourSearch, b.summary.tourSearch, (tourSearchA, tourSearchB) -> {
          if (tourSearchA.isPresent() && tourSearchB.isPresent()) {
            if (tourSearchA.get().tourStartFrom.isPresent() && tourSearchB.get().tourStartFrom.isPresent()) {
              return tourSearchA.get().tourStartFrom.get().compareTo(tourSearchB.get().tourStartFrom.get());
            } else if (tourSearchA.get().tourStartFrom.isPresent()) {
              return -1;
            } else if (tourSearchB.get().tourStartFrom.isPresent()) {
              return 1;
            }
          } else if (tourSearchA.isPresent()) {
            return -1;
          } else if (tourSearchB.isPresent()) {
            return 1;
          }
          return 0;
        })
        .result();
  }

  /**
   * Keys in priority order: transferred first, then a task that is soon, then state by
   * CustomerState.comparator, then tour search dates, then name. Each later key only breaks ties
   * left by the earlier ones.
   */
  @Override public int compareTo (CustomerOverview that) {
    ComparisonChain chain = ComparisonChain.start()
        .compareTrueFirst(customer.transferred, that.customer.transferred)
        .compareTrueFirst(task.isPresent() && task.get().isSoon(), that.task.isPresent() && that.task.get().isSoon())
        .compare(customer.state, that.customer.state, CustomerState.comparator())
        .compare(this, that, tourSearchDatesComparator())
        .compare(this.customer.name, that.customer.name);
    return chain.result();
  }

  @Override public String toString() {
    return customer.name
        + " transferred=" + customer.transferred
        + " taskSoon=" + (task.isPresent() && task.get().isSoon())
        + " state=" + customer.state
        + " tSearch=" + (summary.tourSearch.isPresent()
                          ? summary.tourSearch.get().tourStartFrom.orElse(null)
                          : "<absent>");
  }

  /**
   * Content equivalence, not identity: every field must match, with lastCommunication compared
   * through eqOptStr.
   */
  @Override public boolean equalsTo (CustomerOverview t) {
    return EqChain.start()
        .check(customer.equals(t.customer))
        .eqOptStr(lastCommunication, t.lastCommunication)
        .eq(summary, t.summary)
        .eq(task, t.task)
        .eq(taskIsDue, t.taskIsDue)
        .result();
  }

  @Override public int getId () {
    return customer.id;
  }
  
  /**
   * Only the first available source counts. If a task exists, its time alone decides, so a future
   * task with a New tour search gives false. Without a task, a New tour search decides. Failing
   * that, any order with a current task decides.
   */
  public boolean hasCurrentTask () {
    if (task.isPresent()) {
      return task.get().datetime.isBefore(ZonedDateTime.now());
    } else if (summary.tourSearch.isPresent()) {
      return summary.tourSearch.get().state == TourSearch.State.New;
    } else if (summary.orders.size() > 0) {
      return summary.orders.stream().anyMatch(OrderSummary::hasCurrentTask);
    } else {
      return false;
    }
  }
  
  /**
   * True if the customer id matches or any order in the summary has the given id. With both
   * arguments empty, the result is false.
   */
  public boolean isMatched (Optional<Integer> customerId, Optional<Integer> orderId) {
    return customerId.isPresent() && customer.id == customerId.get()
        || orderId.isPresent() && summary.orders.stream()
           .anyMatch(o -> o.id == orderId.get());
  }
}
