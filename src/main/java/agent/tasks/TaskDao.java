/*
 * Reads and writes rows of the tasks table together with the names of linked customers, orders,
 * contractors, users and communication types. There are two read shapes: taskRowSelect with
 * makeTaskRow builds list rows that carry one display reference and a relative date label, while
 * select with model builds full Task objects. store sends id 0 to insert and other ids to a
 * diff-based update, which first reloads the stored row. Static helpers bulk-update the reminder,
 * done-state and priority columns.
 */
package agent.tasks;

import agent.Dict;

import common.base.date.DateUtils;
import common.base.date.Datetime;
import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;
import core.model.User;

import customer.model.CommunicationType;

import dao.Dao;

import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Collection;
import java.util.Optional;

import common.base.IdName;
import util.datetime.DateFormat;
import util.datetime.DateUtil;
import util.sql.SqlUpdate;

public class TaskDao extends Dao<Task> {

  /**
   * Expects a cursor from taskRowSelect. The reference comes from the first non-zero link in the
   * order customer, order, contractor. An order shows orderString plus its number, or plus its id
   * when the number is blank, e.g. prefix "Order", id 42 and a blank number give "Order 42".
   */
  public static TaskRow makeTaskRow(SqlSelect sql, String orderString) throws SQLException {

    final String reference;
    String date;
    Datetime datetime = sql.getDatetime("datetime");
    date = getDatetimeText(datetime);

    if (sql.getInt("customer") != 0)
      reference = sql.getString("customer.name");
    else if (sql.getInt("traveler_order") != 0) {
      String order = sql.getString("traveler_order.number");
      if (order.isEmpty())
        order = String.valueOf(sql.getInt("traveler_order"));
      reference = orderString + " " + order;
    } else if (sql.getInt("contractor") != 0)
      reference = sql.getString("contractor.name");
    else
      reference = "";

    // A null datetime leaves the label empty, while the sort value falls back to the current
    // moment.
    return new TaskRow(sql.getInt("id"), sql.getString("task"),
        TaskState.getById(sql.getInt("state")), sql.getInt("priority"), reference, date,
        sql.getZonedDateTime("datetime").orElseGet(ZonedDateTime::now),
        new IdName(sql.getInt("responsible"), sql.getString("responsible.name")));

  }

  /**
   * Returns empty for null. Otherwise it uses the today, yesterday or tomorrow entry when the day
   * difference to today is 0, -1 or 1, and the formatted date for any other difference. It appends
   * the time unless that is exactly 00:00, which TaskDateTime also treats as no time set.
   */
  private static String getDatetimeText(Datetime datetime) {
    String date;
    if (datetime == null)
      date = "";
    else {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(datetime);
      int delta = DateUtil.delta(datetime, DateUtils.javaToday());
      String time = DateFormat.formatTime(datetime);
      StringBuilder builder = new StringBuilder();
      if (delta == 0)
        builder.append(Dict.$("today"));
      else if (delta == -1)
        builder.append(Dict.$("yesterday"));
      else if (delta == 1)
        builder.append(Dict.$("tomorrow"));
      else
        builder.append(DateFormat.formatDate(datetime));

      if (!"00:00".equals(time))
        builder.append(" в ").append(time);

      date = builder.toString();
    }
    return date;
  }

  /**
   * Gets a query to read the tasks list.
   */
  public static SqlSelect taskRowSelect(Conn conn) {

    // Every column that makeTaskRow reads must be selected here; callers add their own conditions,
    // as loadTaskRow does with the id.
    SqlSelect sql = new SqlSelect("tasks", conn);
    sql.select("id");
    sql.select("task");
    sql.select("state");

    sql.select("datetime");

    sql.select("customer");
    sql.select("customer.name");

    sql.select("traveler_order");
    sql.select("traveler_order.number");

    sql.select("contractor");
    sql.select("contractor.name");

    sql.select("responsible");
    sql.select("responsible.name");

    sql.select("priority");

    return sql;
  }

  @Override
  public SqlSelect select(Conn conn) {
    // The column list mirrors what model reads: done feeds completionTime, and the three
    // communication_type columns feed CommunicationType.get.
    SqlSelect select = new SqlSelect("tasks", conn);
    select.select("id");
    select.select("task");
    select.select("datetime");
    select.select("state");
    select.select("author");
    select.select("author.name");
    select.select("responsible");
    select.select("responsible.name");
    select.select("customer");
    select.select("customer.name");
    select.select("traveler_order");
    select.select("traveler_order.number");
    select.select("contractor");
    select.select("contractor.name");
    select.select("communication_type");
    select.select("communication_type.name");
    select.select("communication_type.intrinsic_type");
    select.select("done");
    select.select("reminder_sent");
    return select;
  }

  @Override
  public int store(Task task, Conn conn) throws SQLException {
    // Id 0 marks an unsaved task, so insert returns the generated key, while an update keeps and
    // returns the existing id.
    if (task.id == 0)
      return insert(task, conn);
    else {
      update(task, conn);
      return task.id;
    }
  }

  private void update(Task task, Conn conn) throws SQLException {
    // Reloading the current row lets the update write only the changed columns; if the row is gone
    // after being read, an SQLException is thrown.
    Optional<Task> stored = load(task.id, conn);
    if (stored.isPresent())
      update(task, stored.get(), conn);
    else
      throw new SQLException("Row deleted since last read");
  }

  @Override
  public Task model(SqlSelect sql, int index) throws SQLException {
    CommunicationType communicationType =
        CommunicationType.get(sql.getInt("communication_type"), sql.getString("communication_type.name"),
            sql.getInt("communication_type.intrinsic_type"));
    // A stored id of 0 means no link and becomes an empty Optional, the same convention that
    // insert writes.
    Optional<IdName> customer = sql.getInt("customer") == 0 ? Optional.empty()
        : Optional.of(new IdName(sql.getInt("customer"), sql.getString("customer.name")));
    Optional<IdName> order =
        sql.getInt("traveler_order") == 0
            ? Optional.empty()
            : Optional.of(new IdName(sql.getInt("traveler_order"), sql
                .getString("traveler_order.number")));
    Optional<IdName> contractor =
        sql.getInt("contractor") == 0 ? Optional.empty()
            : Optional.of(new IdName(sql.getInt("contractor"), sql
                .getString("contractor.name")));
    return new Task(
        sql.getInt("id"),
        sql.getString("task"),
        sql.getZonedDateTime("datetime").orElseGet(ZonedDateTime::now),
        communicationType,
        TaskState.getById(sql.getInt("state")),
        new User(sql.getInt("author"), sql.getString("author.name")),
        new User(sql.getInt("responsible"), sql.getString("responsible.name")),
        customer,
        order,
        contractor,
        sql.getZonedDateTime("done"),
        sql.getZonedDateTime("reminder_sent"));
  }

  private void update(Task task, Task stored, Conn conn) throws SQLException {
    SqlUpdate update = new SqlUpdate("tasks", conn);
    // Only task, datetime, state, communication type and responsible are compared against the
    // stored copy and written; links and reminder columns are left untouched here.
    update.setIfChanged("task", task.task, stored.task);
    update.setIfChanged("datetime", task.datetime, stored.datetime);
    update.setIfChanged("state", task.state, stored.state);
    update.setIfChanged("communication_type", task.communicationType,
        stored.communicationType);
    update.setIfChanged("responsible", task.responsible, stored.responsible);
    update.updateWithId(task.id);

    // Closing a task as Removed or Done resets the customer's next_contact to 0, but only while it
    // still points at this task, so a different pending contact is kept.
    if (task.customer.isPresent()) {
      if (task.state == TaskState.Removed || task.state == TaskState.Done) {
        SqlUpdate updateCustomers = new SqlUpdate("customers", conn);
        updateCustomers.set("next_contact", 0);
        updateCustomers.condition("next_contact", task.id);
        updateCustomers.updateWithId(task.customer.get().id);
      }
    }
  }

  private int insert(Task task, Conn conn) throws SQLException {
    SqlUpdate inserter = new SqlUpdate("tasks", conn);
    inserter.set("task", task.task);
    inserter.set("datetime", task.datetime);
    // New rows always start Active and take both author and responsible from the current user id,
    // whatever the Task holds; input_datetime records the insertion time.
    inserter.set("state", TaskState.Active);
    inserter.set("author", AppCore.currentUserId());
    inserter.set("input_datetime", Datetime.now());
    // Absent links are stored as 0, which model and makeTaskRow read back as no link.
    inserter.set("customer", task.customer.map(c -> c.id).orElse(0));
    inserter.set("contractor", task.contractor.map(c -> c.id).orElse(0));
    inserter.set("traveler_order", task.order.map(c -> c.id).orElse(0));
    inserter.set("communication_type", task.communicationType);
    inserter.set("responsible", AppCore.currentUserId());
    return inserter.inserted();
  }

  public Optional<TaskRow> loadTaskRow(int id, Conn conn) throws SQLException {
    SqlSelect select = taskRowSelect(conn);
    select.condition("id", id);
    // Passes an empty prefix for order references.
    return select.fetchFirst(sql -> makeTaskRow(sql, ""));
  }

  public static void setReminderSent(int id, ZonedDateTime when, Conn conn)
      throws SQLException {
    SqlUpdate update = new SqlUpdate("tasks", conn);
    // The stored value is read back by model into reminderSent.
    update.set("reminder_sent", when);
    update.updateWithId(id);
  }

  public static void markTasksDone(Collection<TaskRow> tasks, Conn conn) throws SQLException {
    SqlUpdate update = new SqlUpdate("tasks", conn);
    // Sets state Done and stamps done with the current time for all of the given rows in one
    // statement, matching them by id.
    update.set("state", TaskState.Done);
    update.set("done", DateUtils.now());
    update.conditionWithIds("id", tasks);
    update.update();
  }

  public static void resetPriority(Collection<Integer> ids, Conn requestConn) throws SQLException {
    SqlUpdate update = new SqlUpdate("tasks", requestConn);
    // Sets priority to 0 for every listed id in a single statement.
    update.set("priority", 0);
    update.condition("id", ids);
    update.update();
  }

}
