/*
 * Lists the modes of the task list and gives each one the stored task state it queries. Today and
 * Next share the Active state and differ only by the date filter in TaskListForm.update.
 */
package agent.tasks;

public enum TaskListState {
  Today(TaskState.Active),
  Next(TaskState.Active),
  Done(TaskState.Done),
  Removed(TaskState.Removed);

  public final TaskState taskState;

  TaskListState(TaskState taskState) {
    this.taskState = taskState;
  }
}
