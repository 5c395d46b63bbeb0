/*
 * One table row of the task list. Every field except state is final; markAsDone sets the state to
 * Done before it removes the row. A priority above 0 marks manual ordering, which update keeps
 * instead of sorting by datetime.
 */
package agent.tasks;

import common.base.HasId;

import java.time.ZonedDateTime;

import common.base.IdName;

public class TaskRow implements HasId {

  public final int id;
  public final String task;
  public final String context;
  public final String datetimeLabel;
  public final ZonedDateTime datetime;
  private TaskState state;
  private final int priority;
  public final IdName responsible;

  public TaskRow(int id,
                 String task,
                 TaskState state,
                 int priority,
                 String context,
                 String datetimeLabel,
                 ZonedDateTime datetime,
                 IdName responsible) {
    this.id = id;
    this.task = task;
    this.state = state;
    this.priority = priority;
    this.context = context;
    this.datetimeLabel = datetimeLabel;
    this.datetime = datetime;
    this.responsible = responsible;
  }

  public TaskState getState() {
    return state;
  }

  public void setState(TaskState state) {
    this.state = state;
  }

  @Override
  public int getId() {
    return id;
  }

  public int priority() {
    return priority;
  }
}
