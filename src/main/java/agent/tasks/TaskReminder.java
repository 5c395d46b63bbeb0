/*
 * Finds the active tasks of the current user and the unassigned ones that fall due within the
 * current minute. When the latest of them is due, it refreshes open task lists, can queue a
 * clickable pop-up for each task, and signals the main form. Database reading happens in query;
 * the delayed notification runs on the Swing event thread through a timer or invokeLater.
 */
package agent.tasks;

import bl.BL;

import com.google.common.collect.Lists;

import common.base.HasId;
import common.base.date.Datetime;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.notification.NotificationQueue;

import core.forms.AbstractForm;
import core.utils.DatabaseRequest;

import forms.FormManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import tourism.MainForm;

public class TaskReminder implements DatabaseRequest {

  /**
   * One queue for the whole class, shared by every reminder instance.
   */
  private static final NotificationQueue notificationQueue = new NotificationQueue();

  @Override
  public void query(Conn conn) throws SQLException {
    findDueTasks(conn);
  }

  /**
   * The window runs from one second into the current minute up to the start of the next minute. At
   * 12:05:20 the start becomes 12:05:01 and the end is now plus 40 seconds, 12:06:00. At second 0
   * or 1 the start is now plus one second instead.
   */
  private void findDueTasks(Conn conn) throws SQLException {
    Calendar calendar = Calendar.getInstance();
    int seconds = calendar.get(Calendar.SECOND);
    int remainingSeconds = 60 - seconds;
    calendar.add(Calendar.SECOND, seconds > 1 ? -seconds + 1 : 1);
    Datetime from = new Datetime(calendar.getTimeInMillis());
    calendar = Calendar.getInstance();
    calendar.add(Calendar.SECOND, remainingSeconds);
    Datetime to = new Datetime(calendar.getTimeInMillis());

    findDueTasks(from, to, conn, true);
  }

  private static class TaskDigest {
    public final int id;
    public final String task;

    public TaskDigest(int id, String task) {
      this.id = id;
      this.task = task;
    }
  }

  public static void findDueTasks(Datetime from, Datetime to, Conn conn, boolean notify) throws SQLException {
    SqlSelect select = new SqlSelect("tasks", conn);
    select.select("id");
    select.select("task");
    select.select("datetime");

    select.condition("datetime", from, to);
    select.condition("[responsible] = " + BL.self().getUser() + " or [responsible] = 0");
    select.condition("state", new HasId[]{TaskState.Active});

    boolean found = false;
    long delay = 0;

    List<TaskDigest> digests = Lists.newArrayList();

    while (select.next()) {
      found = true;
      // Only the last row read sets the delay, so all found tasks are reported together once that
      // time comes.
      delay = select.getDatetime("datetime").getTime() - System.currentTimeMillis();
      digests.add(new TaskDigest(select.getInt("id"), select.getString("task")));
    }

    if (found) {
      if (delay > 0) {
        // Delay is cast to int milliseconds; the timer stops itself after its first tick.
        Timer timer = new Timer((int) delay, e -> {
          ((Timer) e.getSource()).stop();
          notifyOfDueTasks(digests, notify);
        });
        timer.start();

      } else {
        SwingUtilities.invokeLater(() -> notifyOfDueTasks(digests, notify));
      }
    }
  }

  private static void notifyOfDueTasks(List<TaskDigest> digests, boolean notify) {
    boolean taskFormHidden = true;

    for (AbstractForm form : FormManager.self().getOpenedForms()) {
      if (form instanceof TaskListForm) {
        ((TaskListForm) form).updateRows(digests.stream().map(d -> d.id).collect(Collectors.toSet()));
        // With several task lists open, the visibility of the last one in the iteration decides.
        taskFormHidden = !form.getComponent().isVisible();

      }
    }

    if (notify) {
      for (TaskDigest digest : digests)
        notificationQueue.add("Задача", digest.task, 5000, () -> {
          Conn conn = Conn.create();
          try {
            TaskForm.open(digest.id, conn);
          } finally {
            Conn.close(conn);
          }
        });
    }

    for (AbstractForm form : FormManager.self().getOpenedForms()) {
      if (form instanceof MainForm)
        if (taskFormHidden || !form.hasFocus())
          ((MainForm) form).notifyOfTasks(digests.size(), notify);
    }
  }
}
