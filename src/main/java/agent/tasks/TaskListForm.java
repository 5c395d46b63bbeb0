/*
 * Shows the user's tasks in a table filtered by one of three radio modes (today or overdue,
 * tomorrow and later, completed), or by removed tasks from the context menu. Every reload goes
 * through update, which builds a query from the current mode and the responsible-user filter, then
 * refills the table and keeps the previous selection by id. The user can add, edit, mark as done,
 * drag rows into a manual order that is saved as descending priorities, or reset that order.
 * Closed task forms and the reminder trigger reloads, through formClosed and updateRows.
 */
package agent.tasks;

import bl.BL;

import com.google.common.collect.Lists;

import common.base.HasId;
import common.base.date.DateUtils;
import common.base.util.Values;
import common.db.SqlSelect;
import common.swing.component.MyButton;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.radio.MyButtonGroup;
import common.swing.component.radio.MyStateRadioButton;
import common.swing.component.table.MyTable;
import common.swing.component.table.OrderingTableDropListener;
import common.swing.component.table.TableUtils;
import common.swing.component.table.renderer.TextRenderer;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;

import core.AppCore;
import core.forms.Form;
import core.model.User;

import customer.Dict;

import forms.FastFormContext;
import forms.FormClosedEvent;
import forms.FormListener;
import forms.FormManager;
import forms.FormMode;
import forms.ObjectForm;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.table.TableCellRenderer;

import tourism.MainForm;
import tourism.dao.UserDao;

import util.Log;
import util.Messenger;
import util.datetime.DateValue;
import util.sql.SqlUpdate;

public class TaskListForm extends core.forms.Form implements ObjectForm, FormListener {

  /**
   * Row colours chosen by the cell renderer handler from each row's state; rows that are neither
   * done nor removed use white or a due-date colour instead.
   */
  public final static Color REMOVED_BACKGROUND = Colors.MILD_PALE_GRAY;
  public final static Color REMOVED_FOREGROUND = Colors.GRAY;
  public final static Color DONE_FOREGROUND = Color.BLACK;
  public final static Color DONE_BACKGROUND = Colors.PALE_GRAY;

  /**
   * Sentinel entry meaning "no responsible filter"; update compares the selection to it by
   * identity, so it must stay the same instance that was put into the combobox.
   */
  private final User allManagers = User.createGeneric(Dict.$("allManagers"));

  MyTable<TaskRow> table = MyTable.create();
  MyCombobox<User> manager = MyCombobox.of(allManagers).dropDownAll().lowlightFirst().width(120).onSelect(this::update);

  MyStateRadioButton<String> today = new MyStateRadioButton<>(agent.Dict.$("today"), "today");
  MyStateRadioButton<String> next = new MyStateRadioButton<>(agent.Dict.$("tomorrowAndLater"), "tom");
  MyStateRadioButton<String> done = new MyStateRadioButton<>(agent.Dict.$("completedTasks"), "done");
  JButton markAsDoneButton = MyButton.button(agent.Dict.$("markAsCompleted"), this::markAsDone);

  /**
   * Every radio fires both a deselect and a select event on a switch, so only the SELECTED event
   * reloads. Button visibility is recomputed on each event, hiding "mark as completed" in the done
   * list and when no radio is selected.
   */
  ItemListener radioListener = e -> {
    if (e.getStateChange() == ItemEvent.SELECTED)
      update();
    boolean active = today.isSelected() || next.isSelected();
    markAsDoneButton.setVisible(active);
  };
  /**
   * True only while showRemoved runs, making getCurrentState report Removed.
   */
  private boolean removedMode;
  private MyButtonGroup<String> radioGroup;


  @Override
  public int getMinWidth() {
    return 500;
  }

  @Override
  protected JComponent build() {
    FormBuilder builder = new FormBuilder("fill:200dlu:grow");
    // The manager combobox and its gap are added only when the application runs multi-user.
    builder.compositePanel(
        MyButton.button(agent.Dict.$("add"), this::add),
        FormBuilder.UNRELATED_GAP,
        today, next, done,
        FormBuilder.UNRELATED_GAP,
        markAsDoneButton,
        FormBuilder.UNRELATED_GAP,
        messenger.getLabel("top"),
        FormBuilder.GLUE,
        FormBuilder.conditional(AppCore.multiUser(), manager, FormBuilder.UNRELATED_GAP),
        MyButton.button(agent.Dict.$("update"), this::update)
    );
    builder.panel(table);
    builder.buttons(createCloseButton());

    return builder.getPanel();
  }

  @Override
  protected void init() {
    radioGroup = MyButtonGroup.create(today, next, done);
    today.setSelected(true);

    today.addItemListener(radioListener);
    next.addItemListener(radioListener);
    done.addItemListener(radioListener);

    manager.setEnabled(!AppCore.isFree() && BL.isSupervisors());

    table.disableSorting();
    table.enableMultiSelection();
    table.column("task", agent.Dict.$("task"));
    table.column("context", agent.Dict.$("clientOrOrder"));
    table.column("datetime", agent.Dict.$("dateAndTime"));
    table.column("responsible", agent.Dict.$("responsible"));
    // The "done" name also handled by the value adapter is not a column declared here.
    table.updateStructure();

    table.setFixedWidth("datetime", 150);
    table.setRelativeWidth("task", 100);
    table.setRelativeWidth("context", 10);
    table.setFixedWidth("responsible", 120);
    table.updateColumnSizes();

    table.setRenderer("task", new TextRenderer());

    table.installKeyStrokeHandler(KeyStroke.getKeyStroke("ENTER"), this::edit);
    table.setRowHeight(24);
    Swing.changeFontSize(table, 2);
    table.onDoubleClick(this::edit);
    // Maps a logical column name to the row field shown; names not listed yield Values.VOID.
    table.setColumnValueAdapter((row, columnName) -> {
      if ("done".equals(columnName)) {
        return row.getState() == TaskState.Done;
      } else if ("task".equals(columnName))
        return row.task;
      else if ("context".equals(columnName))
        return row.context;
      else if ("datetime".equals(columnName))
        return row.datetimeLabel;
      else if ("responsible".equals(columnName))
        return row.responsible;
      else
        return Values.VOID;
    });

    // Selected rows keep the table's selection colours. For active tasks the background marks
    // urgency: a task dated before today, or today at exactly 00:00, is pale red; any other time
    // today is pale yellow; later dates stay white. For example, today 00:00 is red while today
    // 09:30 is yellow.
    table.setCellRendererHandler((c, row, r, col, selected) -> {
      if (selected)
        return;

      Color fg;
      Color bg;
      if (row.getState() == TaskState.Done) {
        fg = DONE_FOREGROUND;
        bg = DONE_BACKGROUND;
      } else if (row.getState() == TaskState.Removed) {
        bg = REMOVED_BACKGROUND;
        fg = REMOVED_FOREGROUND;
      } else {
        bg = Color.WHITE;
        fg = Color.BLACK;

        ZonedDateTime datetime = row.datetime;
        LocalDate today = ZonedDateTime.now().toLocalDate();
        LocalDate date = datetime.toLocalDate();

        if (date.isBefore(today) || date.isEqual(today) && datetime.getHour() == 0 && datetime.getMinute() == 0)
          bg = Colors.PALE_RED;
        else if (date.isEqual(today))
          bg = Colors.PALE_YELLOW;
      }
      c.setForeground(fg);
      c.setBackground(bg);
    });

    // The new order is saved first and the visible rows are swapped only when saving succeeds, so
    // a failed save leaves the table as it was.
    OrderingTableDropListener.install(table, (from, to) -> {
      List<TaskRow> list = Lists.newArrayList(table.getRows());
      list.add(to, list.remove(from));

      try {
        reorder(list);
        TableUtils.swap(from, to, table);
      } catch (SQLException e) {
        Log.write(e);
        Messenger.error(agent.Dict.$("error.reordering"), this);
      }
    });

    TableCellRenderer defaultRenderer = table.getTableHeader().getDefaultRenderer();
    // Header of the first column is drawn grey; displayRowCount writes the row count into it.
    TableCellRenderer headerRenderer = (tbl, value, selected, focus, row, column) -> {
      Component c = defaultRenderer.getTableCellRendererComponent(tbl, value, selected, focus, row, column);
      c.setForeground(Colors.GRAY);
      return c;
    };

    table.getColumnModel().getColumn(0).setHeaderRenderer(headerRenderer);

    JPopupMenu menu = table.getContextMenu();
    // Both items go in at index 0, so "show removed" ends up first, "order by date/time" second,
    // and the separator at index 2 follows them.
    menu.insert(Swing.menuItem(agent.Dict.$("orderByDatetime"), this::orderByDatetime), 0);
    menu.insert(Swing.menuItem(agent.Dict.$("showRemoved"), this::showRemoved), 0);
    menu.insert(new JSeparator(), 2);
  }

  /**
   * Turns on all-mode and clears the selected radio so the removed list shows with no mode
   * highlighted. update reads the state synchronously before its fetch runs, so resetting
   * removedMode in finally does not affect that load. Clearing the radio sends only a DESELECTED
   * event, which hides the mark-as-done button without a second reload.
   */
  private void showRemoved() {
    removedMode = true;
    radioGroup.setAllMode(true);

    try {
      selectedRadio().setSelected(false);
      update();
    } finally {
      removedMode = false;
      // setAllMode(true) is called both at the start and at the end
      radioGroup.setAllMode(true);
    }
  }

  /**
   * Writes priorities in descending order from the list size down to 1, in a single batch without
   * changelog entries. With three rows A, B, C, A gets 3, B 2 and C 1, which matches update
   * ordering by priority descending.
   */
  private void reorder(List<TaskRow> list) throws SQLException {
    if (list.isEmpty())
      return;

    int priority = list.size();
    SqlUpdate update = new SqlUpdate("tasks", conn());
    update.disableChangelog();
    for (TaskRow row : list) {
      update.set("priority", priority--);
      update.condition("id", row.id);
      update.addBatch();
    }
    update.update();
  }

  @Override
  protected void formOpened() {
    // A local setup has no user list and loads tasks at once; otherwise users are loaded first.
    // The combobox's select handler is update.
    if (AppCore.local())
      update();
    else
      loadUsers();
  }

  private void loadUsers() {
    exec(() -> new UserDao().load(conn())).onSuccess(users -> {
      manager.appendAll(users);
      manager.setSelected(AppCore.currentUser());
    });
  }

  @Override
  protected void formActivated() {
    // One-shot timer: it stops itself on its first tick, which comes 3 seconds after activation,
    // and then clears the main form's task notification if there is a main form.
    Timer timer = new Timer(1000, e -> {
      ((Timer) e.getSource()).stop();
      MainForm mainForm = getMainForm();
      if (mainForm != null)
        mainForm.resetTaskNotification();
    });
    timer.setInitialDelay(3000);
    timer.start();
  }

  @Override
  public void createForm(String objectName, int id) {
    createForm();
  }

  @Override
  public void applyRestrictions() {
  }

  private MainForm getMainForm() {
    return (MainForm) FormManager.self().getMainForm();
  }

  /**
   * The query runs through exec and rows are applied in onSuccess. The selected id is captured
   * before the fetch so that selection survives the reload.
   */
  private void update() {
    TaskListState currentState = getCurrentState();

    SqlSelect sql = TaskDao.taskRowSelect(conn());
    sql.condition("state", new HasId[]{currentState.taskState});

    if (AppCore.local()) {
      // Local mode always shows the current user's tasks together with unassigned ones
      // (responsible 0).
      sql.condition("[responsible] = " + AppCore.userId() + " or [responsible] = 0");
    } else {
      User selected = manager.getSelected();
      if (selected != allManagers) {
        // A null manager selection falls back to id 0, which shows only unassigned tasks.
        int userId = selected == null ? 0 : selected.getId();
        sql.condition("[responsible] = " + userId + " or [responsible] = 0");
      }
    }

    if (currentState == TaskListState.Today) {
      sql.notNull("datetime");
      // Today's list keeps only dated tasks from the open lower bound up to today, so overdue
      // tasks appear too.
      sql.condition("datetime", DateValue.INFINITY, DateUtils.javaToday());

    } else if (currentState == TaskListState.Next) {
      // Tasks with no datetime are listed among the later tasks.
      sql.conditionWithParamList("[datetime] >= ? or [datetime] is null", Collections.singletonList(DateUtils.javaTomorrow()));
    }

    if (currentState.taskState == TaskState.Done)
      sql.orderByDesc("done");
    else {
      sql.orderByDesc("priority");
      sql.orderBy("datetime");
      sql.orderBy("id");
    }

    String dict = agent.Dict.$("orderNum");
    int selectedId = table.getSelectedId();

    exec(() -> sql.fetch(rs -> TaskDao.makeTaskRow(rs, dict))).onSuccess(rows -> {
      // The database order is kept while any row has a manual priority above 0. Otherwise the rows
      // are re-sorted in memory by datetime.
      boolean manualOrder = rows.stream().anyMatch(r -> r.priority() > 0);
      if (!manualOrder)
        moveWithoutTimeToTheBottom(rows);

      table.setRows(rows);
      if (table.getRowCount() > 0)
        table.getColumnModel().getSelectionModel().setSelectionInterval(1, 1);
      table.requestFocusInWindow();

      displayRowCount();
      if (selectedId != 0)
        table.selectRowWithId(selectedId);
    });
  }

  /**
   * Re-reads only the given task ids and replaces the matching rows in place. Ids that are not in
   * the table are ignored, and an empty set skips the query.
   */
  public void updateRows(Set<Integer> ids) {
    if (ids.isEmpty())
      return;

    int selectedId = table.getSelectedItem() == null ? 0 : table.getSelectedItem().getId();

    SqlSelect sql = TaskDao.taskRowSelect(conn());
    sql.condition("id", ids);

    String dict = agent.Dict.$("orderNum");

    exec(() -> sql.fetch(rs -> TaskDao.makeTaskRow(rs, dict))).onSuccess(rows -> {
      for (TaskRow row : rows)
        table.find(r -> r.getId() == row.getId())
          .ifPresent(r -> table.replaceRow(r.index, row));

      table.selectRowWithId(selectedId);
    });
  }

  private void displayRowCount() {
    int rows = table.getRowCount();
    // A count of zero clears the header text instead of showing 0.
    table.getTableHeader().getColumnModel().getColumn(0).setHeaderValue(rows > 0 ? rows : "");
  }

  /**
   * Sorts in place by ascending datetime, with an extra comparison on hour and minute when two
   * values compare equal.
   */
  private void moveWithoutTimeToTheBottom(List<TaskRow> list) {
    list.sort((r1, r2) -> {
      int diff = r1.datetime.compareTo(r2.datetime);
      if (diff == 0) {
        int h1 = r1.datetime.getHour();
        int h2 = r2.datetime.getHour();
        int m1 = r1.datetime.getMinute();
        int m2 = r2.datetime.getMinute();

        boolean noTime1 = h1 == 0 && m1 == 0;
        boolean noTime2 = h2 == 0 && m2 == 0;

        if (noTime1 && noTime2)
          return 0;
        else if (noTime1)
          return 1;
        else if (noTime2)
          return -1;
        else if (h1 == h2)
          return m1 - m2;
        else
          return h1 - h2;

      } else
        return diff;
    });
  }

  /**
   * removedMode wins over the radios; if no radio is selected the result falls back to Today.
   */
  private TaskListState getCurrentState() {
    TaskListState state = TaskListState.Today;
    if (removedMode)
      state = TaskListState.Removed;

    else if (!today.isSelected()) {
      if (done.isSelected())
        state = TaskListState.Done;
      else if (next.isSelected())
        state = TaskListState.Next;
    }
    return state;
  }

  private JRadioButton selectedRadio() {
    // Returns today when neither done nor next is selected.
    return done.isSelected() ? done : next.isSelected() ? next : today;
  }

  private void add() {
    FormManager.open("tasks", 0, this);
  }

  private void edit() {
    if (table.getSelectedItem() == null)
      return;

    int id = table.getSelectedItem().id;

    FastFormContext context = FastFormContext.baseContext(this, table.getSelectedItem());
    context.setId(id);
    FormManager.open("tasks", id, context);
  }

  public void markAsDone() {
    if (table.getMultiSelectedCount() == 0) {
      showMessageText(agent.Dict.$("message.selectTasks"), "top");
      return;
    }
    Collection<TaskRow> rows = table.getMultiSelected();

    // Each row is set to Done before it leaves the table, so anything still holding the row sees
    // the new state.
    execute(() -> TaskDao.markTasksDone(rows, conn())).onSuccess(v -> {
      for (TaskRow row : rows)
        row.setState(TaskState.Done);
      table.removeRows(rows);
      table.repaint();
    });
  }

  private void orderByDatetime() {
    if (table.isEmpty())
      return;

    Collection<Integer> ids = table.getIds();

    // Clears the stored priorities of every shown task, then reloads so the list falls back to
    // date/time ordering.
    execute(() -> TaskDao.resetPriority(ids, conn())).onSuccess(v -> update());
  }

  @Override
  public void formClosed(FormClosedEvent event) {
    // Any task form closed in FORM mode triggers a full reload of the list.
    if ("tasks".equals(event.getObjectName()) && event.getMode() == FormMode.FORM)
      update();
  }
}
