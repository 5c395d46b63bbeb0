/*
 * Stored task states with their database ids 0, 1 and 2; getById maps an id back and passes Active
 * as the fallback.
 */
package agent.tasks;

import common.base.HasId;
import common.base.util.EnumUtils;

public enum TaskState implements HasId {
  Active(0),
  Done(1),
  Removed(2);

  private final int id;

  TaskState(int id) {
    this.id = id;
  }

  @Override
  public int getId() {
    return id;
  }

  public static TaskState getById(int id) {
    return EnumUtils.getById(id, values(), Active);
  }
}
