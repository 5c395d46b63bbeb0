/*
 * Immutable task record tying a text and due time to an author, a responsible user, a
 * communication type and optional customer, order or contractor links. Equivalence compares
 * content fields. The natural order puts tasks due today before all others, then sorts by due
 * time. isSoon flags tasks due before the end of tomorrow.
 */
package agent.tasks;

import com.google.common.collect.ComparisonChain;

import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;
import common.base.date.Datetime;

import core.AppCore;
import core.model.User;

import customer.model.CommunicationType;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Optional;

import javax.annotation.Nonnull;

import common.base.IdName;

public class Task implements Equivalence<Task>, HasId, Comparable<Task> {

  public final int id;
  public final String task;
  public final ZonedDateTime datetime;
  public final User author;
  public final User responsible;
  public final CommunicationType communicationType;
  public final Optional<IdName> customer;
  public final Optional<IdName> order;
  public final Optional<IdName> contractor;
  public final Optional<ZonedDateTime> completionTime;
  public final Optional<ZonedDateTime> reminderSent;
  public final TaskState state;

  /**
   * Creates an Active task authored by the current user, with no customer, order, contractor or
   * completion time; only reminderSent comes from the caller.
   */
  public Task(int id, @Nonnull ZonedDateTime datetime, CommunicationType communicationType,
              String task, User responsible, Optional<ZonedDateTime> reminderSent) {
    this(id, task, datetime, communicationType, TaskState.Active, AppCore.currentUser(),
        responsible, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
        reminderSent);
  }

  public Task(int id, String task, ZonedDateTime datetime, CommunicationType communicationType,
              TaskState state, User author, User responsible, Optional<IdName> customer,
              Optional<IdName> order, Optional<IdName> contractor,
              Optional<ZonedDateTime> completionTime, Optional<ZonedDateTime> reminderSent) {
    this.id = id;
    this.task = task;
    this.datetime = datetime;
    this.communicationType = communicationType;
    this.state = state;
    this.author = author;
    this.responsible = responsible;
    this.customer = customer;
    this.order = order;
    this.contractor = contractor;
    this.completionTime = completionTime;
    this.reminderSent = reminderSent;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public boolean equalsTo(Task o) {
    // Covers every field except id and completionTime; state and communication type go through
    // eqId, the optional links through eqOptId, and reminderSent through eqZonedDate.
    return EqChain.start().eq(task, o.task).eqId(state, o.state).eq(author, o.author).eq(responsible,
        o.responsible).eqId(communicationType, o.communicationType).eq(datetime, o.datetime)
        .eqOptId(customer, o.customer).eqOptId(order, o.order).eqOptId(contractor, o.contractor)
        .eqZonedDate(reminderSent, o.reminderSent).result();
  }

  @Override
  public int compareTo(Task o) {
    // Today's tasks sort first, then everything by datetime, e.g. today 18:00, then yesterday
    // 10:00, then tomorrow 09:00.
    return ComparisonChain.start().compareTrueFirst(Datetime.isToday(datetime), Datetime.isToday(o.datetime))
        .compare(datetime, o.datetime).result();
  }

  public boolean isSoon() {
    // Cutoff is 23:59 tomorrow in the system zone, and overdue tasks also count as soon; on Monday
    // a Tuesday 23:00 task is soon but Wednesday 00:00 is not.
    ZonedDateTime deadline = LocalDate.now().atTime(23, 59).plusDays(1).atZone(ZoneId.systemDefault());
    return datetime.isBefore(deadline);
  }
}
