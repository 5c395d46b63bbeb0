/*
 * Runs a Swing form for creating and editing a task: its date and time, communication type, text
 * and responsible user, plus an optional context link to a customer, traveler order or contractor.
 * Users and communication types are loaded in loadLists and then appended to the combo boxes in
 * loadedLists. An existing task fills the controls through putBaseData from a TaskRow and through
 * putData from a Task, and getData builds a Task from the controls and fields for TaskDao to save.
 * The state field drives which action buttons show, the colour of the task pane and whether inputs
 * can be edited. done and remove save and close at once, while undone and restore change only the
 * form until it is saved.
 */
package agent.tasks;

import beans.field.DateField;
import beans.field.ValidatedTimeField;

import com.google.common.collect.ImmutableList;

import common.beans.InvalidField;
import common.beans.RequiredField;
import common.db.Conn;
import common.swing.component.MyLabel;
import common.swing.component.MyTextArea;
import common.swing.component.combobox.MyCombobox;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;

import core.AppCore;
import core.forms.FastForm;
import core.model.User;

import customer.CustomerDao;
import customer.CustomerForm;
import customer.Dict;
import customer.model.CommunicationType;

import dao.Dao;

import forms.FastFormContext;
import forms.FormContext;
import forms.FormManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.font.TextAttribute;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextArea;

import tourism.dao.UserDao;

import common.base.IdName;
import util.Log;

import static common.swing.form.FormBuilder.GLUE;
import static common.swing.form.FormBuilder.UNRELATED_GAP;
import static common.swing.util.Colors.GRAY;
import static common.swing.util.Colors.PALE_YELLOW;
import static common.swing.util.Swing.menuItem;
import static common.swing.util.Swing.popupMenu;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static java.util.Optional.empty;
import static java.util.Optional.of;

public class TaskForm extends FastForm.WithBase<TaskRow, Task, TaskForm.Lists> {
  /**
   * Holds the two lists fetched together in loadLists so they can be handed to loadedLists in one
   * object.
   */
  public static class Lists {
    public final List<User> users;
    public final List<CommunicationType> communicationTypes;

    public Lists(List<User> users, List<CommunicationType> communicationTypes) {
      this.users = users;
      this.communicationTypes = communicationTypes;
    }
  }

  /**
   * Placeholder entry with id 0 that heads the combo box and is shown lowlighted; initNew selects
   * it for a new task.
   */
  private CommunicationType undefinedCommunicationType = new CommunicationType(0, Dict.$("communicationType"), empty());
  DateField date = new DateField();
  ValidatedTimeField time = new ValidatedTimeField();
  MyCombobox<CommunicationType> communicationType = MyCombobox.of(undefinedCommunicationType).width(130).lowlightFirst();
  JButton doneButton = buttonDict("taskCompleted", this::done);
  JButton undoneButton = buttonDict("taskNotCompleted", this::undone);
  JButton restoreButton = Swing.linkButton(agent.Dict.$("restore"), this::restore);
  JButton removeButton = Swing.linkButton(agent.Dict.$("remove"), this::remove);
  JButton timeShortcutButton = Swing.lookupFlatButton(this::showTimeShortCutMenu);
  MyLabel contextLabel = MyLabel.create(agent.Dict.$("context"));
  JButton contextField = Swing.linkButton(agent.Dict.$("context"), this::showContext);
  MyTextArea task = MyTextArea.create(3).maxLength(255);
  MyCombobox<User> responsible = MyCombobox.create();
  /**
   * Changed by done, undone, restore, remove and putData, and read by getData when saving.
   */
  private TaskState state = TaskState.Active;
  /**
   * Set only by done and cleared by undone.
   */
  private Optional<ZonedDateTime> completionTime = Optional.empty();
  /**
   * An empty value means no context row is built and the task pane is not recoloured during
   * context setup.
   */
  private String context = "";
  private String contextTitle = agent.Dict.$("context");
  /**
   * The else-if chain in initControlsFromContext sets at most one of these three ids, but putData
   * copies all three from the loaded task.
   */
  private Optional<Integer> customerId = Optional.empty();
  private Optional<Integer> orderId = Optional.empty();
  private Optional<Integer> contractorId = Optional.empty();

  /**
   * Opens the form only when loadTaskRow finds a row, so an unknown id opens nothing; SQL errors
   * are logged and not rethrown.
   */
  public static void open(int id, Conn conn) {
    try {
      new TaskDao().loadTaskRow(id, conn).ifPresent(row -> {
        FormManager.open("tasks", id, FastFormContext.baseContext(null, row));
      });
    } catch (SQLException e) {
      Log.write(e);
    }
  }

  @Override
  public int getMinWidth() {
    return 432;
  }

  @Override
  protected JComponent build() {
    FormBuilder builder = new FormBuilder("$label, $lcgap, $field");

    builder.compositePanel(
      date.withHint(), 8, time.withHint(), timeShortcutButton,
      UNRELATED_GAP,
      communicationType,
      GLUE);

    builder.panel(task.withHint(agent.Dict.$("task")));

    // The context row is added only if context is already non-empty when build runs.
    if (!context.isEmpty()) {
      builder.setRowGap("3px");
      builder.complexField(contextLabel, contextField);
    }

    builder.field(label("responsible"), responsible);

    builder.flatSeparator();

    builder.compositePanel(
      undoneButton, 0, restoreButton, 0, removeButton,
      GLUE,
      messageLabel(),
      doneButton,
      UNRELATED_GAP,
      saveButton(), cancelButton()
    );

    messenger.setBoundControls(undoneButton, restoreButton, removeButton, doneButton);

    return builder.getPanel();
  }

  @Override
  protected void initNew() {
    // A new task defaults to the current user and the placeholder communication type, and it has
    // no state to change, so every action button is hidden.
    responsible.setSelected(AppCore.currentUser());
    communicationType.selectFirst();
    hideActionButtons();
  }

  @Override
  public void formOpened() {
    task.requestFocusInWindow();
  }

  /**
   * Starts from all buttons hidden and then shows only the ones for the current state; for
   * example, a Done task shows only undone and has its inputs locked.
   */
  private void updateActionButtons() {
    hideActionButtons();
    if (!isNew()) {
      if (state == TaskState.Active) {
        doneButton.setVisible(true);
        removeButton.setVisible(true);
      } else if (state == TaskState.Done) {
        undoneButton.setVisible(true);
        setEnabled(false);
      } else if (state == TaskState.Removed) {
        restoreButton.setVisible(true);
        setEnabled(false);
      }
    }
  }

  private void hideActionButtons() {
    restoreButton.setVisible(false);
    doneButton.setVisible(false);
    undoneButton.setVisible(false);
    removeButton.setVisible(false);
  }

  /**
   * Removed turns strikethrough on but nothing here turns it off, so restore clears the
   * strikethrough itself before calling this.
   */
  private void updateTaskPane() {
    task.setForeground(Color.BLACK);
    Color color = PALE_YELLOW;
    if (state == TaskState.Removed) {
      color = GRAY;
      setTaskStriked(true);
    } else if (state == TaskState.Done) {
      color = Colors.PALE_GRAY;
      task.setForeground(GRAY);
    }
    task.setBackground(color);
  }

  /**
   * Derives a new font from the current attribute map, passing null in place of STRIKETHROUGH_ON
   * when striked is false.
   */
  private void setTaskStriked(boolean striked) {
    Font font = task.getFont();
    Map attributes = font.getAttributes();
    attributes.put(TextAttribute.STRIKETHROUGH, striked ? TextAttribute.STRIKETHROUGH_ON : null);
    task.setFont(font.deriveFont(attributes));
  }

  /**
   * Customer takes priority over order, and order over contractor; each needs both its id and its
   * name param, so a lone customer-id with an order-id and order-number gives an order context.
   */
  protected void initControlsFromContext() {
    if (formContext.containsParam("customer-id") && formContext.containsParam("customer-name")) {
      contextTitle = agent.Dict.$("customer");
      context = (String) formContext.getParam("customer-name");
      customerId = of(formContext.getIntParam("customer-id"));
    } else if (formContext.containsParam("order-id") && formContext.containsParam("order-number")) {
      contextTitle = agent.Dict.$("travelerOrder");
      context = (String) formContext.getParam("order-number");
      orderId = of(formContext.getIntParam("order-id"));
    } else if (formContext.containsParam("contractor-id") && formContext.containsParam("contractor-name")) {
      contextTitle = agent.Dict.$("lanbevio");
      context = (String) formContext.getParam("contractor-name");
      contractorId = of(formContext.getIntParam("contractor-id"));
    }

    if (formContext.containsParam("task"))
      task.setText((String) formContext.getParam("task"));

    if (formContext.containsParam("date"))
      date.setLocalDate((LocalDate) formContext.getParam("date"));

    if (!context.isEmpty()) {
      contextLabel.setText(contextTitle);
      contextField.setText(context);
      // Called when there is a context so the pane colour is set as soon as the form gets one.
      updateTaskPane();
    }

    // The parent call runs last, after this form's own context fields are in place.
    super.initControlsFromContext();
  }

  /**
   * Records the completion time and saves immediately, so no further edits are possible before
   * closing.
   */
  public void done() {
    state = TaskState.Done;
    completionTime = of(ZonedDateTime.now());
    saveAndClose();
  }

  /**
   * Only returns the form to an editable active state; nothing is stored until the user saves.
   */
  public void undone() {
    state = TaskState.Active;
    completionTime = empty();
    updateTaskPane();
    undoneButton.setVisible(false);
    setEnabled(true);
  }

  private void setEnabled(boolean enabled) {
    // Text areas are made read-only through setEditable and the other controls are disabled; the
    // communication type combo is not in this list.
    for (Component control : new Component[] {task, responsible, date, time}) {
      if (control instanceof JTextArea) {
        ((JTextArea) control).setEditable(enabled);
      } else {
        control.setEnabled(enabled);
      }
    }
  }

  public void restore() {
    state = TaskState.Active;
    // Strikethrough is cleared explicitly because updateTaskPane never removes it.
    setTaskStriked(false);
    updateTaskPane();
    doneButton.setVisible(true);
    restoreButton.setVisible(false);
    setEnabled(true);
  }

  /**
   * The state becomes Removed and the task is saved only after the popup is confirmed; cancelling
   * leaves the form unchanged.
   */
  public void remove() {
    Swing.showConfirmationPopup(new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        state = TaskState.Removed;
        saveAndClose();
      }
    }, agent.Dict.$("message.confirmRemove"), removeButton);
  }

  /**
   * Passes an empty time text so that only the date is set, then moves focus to the time field for
   * the user to type a time.
   */
  public void setToday() {
    setDatetime(ZonedDateTime.now(), "");
    time.requestFocusInWindow();
  }

  public void setTomorrow() {
    setDatetime(ZonedDateTime.now().plusDays(1), "");
    time.requestFocusInWindow();
  }

  /**
   * The date comes from the shifted moment, so at 23:50 the date moves to the next day and the
   * time text becomes 00:05.
   */
  public void setInFifteenMinutes() {
    ZonedDateTime time = ZonedDateTime.now().plusMinutes(15);
    setDatetime(time, time.format(DateTimeFormatter.ofPattern("HH:mm")));
  }

  public void setInAnHour() {
    ZonedDateTime time = ZonedDateTime.now().plusHours(1);
    setDatetime(time, time.format(DateTimeFormatter.ofPattern("HH:mm")));
  }

  /**
   * Converts through the Instant to a java.util.Date, which is what the date field accepts.
   */
  private void setDatetime(ZonedDateTime time, String timeText) {
    date.setJavaDate(Date.from(time.toInstant()));
    this.time.setTime(timeText);
  }

  @Override
  protected List<InvalidField> validate() {
    if (task.isEmpty()) {
      return singletonList(new InvalidField(task, agent.Dict.$("message.inputTask")));
    } else if (date.isClear()) {
      return singletonList(new InvalidField(date, agent.Dict.$("message.inputDate")));
    } else if (time.isFilled() && !time.isCorrect()) {
      return singletonList(new InvalidField(time, agent.Dict.$("message.invalidTime")));
    } else {
      return emptyList();
    }
  }

  @Override
  protected Lists loadLists(final Conn conn) throws SQLException {
    List<User> users = new UserDao().load(conn);
    List<CommunicationType> communicationTypes = new CustomerDao().loadCommunicationTypes(conn);
    return new Lists(users, communicationTypes);
  }

  @Override
  protected void loadedLists(Lists r) {
    responsible.appendAll(r.users);
    communicationType.appendAll(r.communicationTypes);
  }


  @Override
  protected Task getData() {
    return new Task(
      loadedData.map(it -> it.id).orElse(0),
      task.text(),
      TaskDateTime.getZonedDateTime(date.getDate2(), time.getText()),
      communicationType.getSelected(),
      state,
      loadedData.map(it -> it.author).orElse(AppCore.currentUser()),
      responsible.getSelected(),
      customerId.map(it -> new IdName(it, context)),
      orderId.map(it -> new IdName(it, context)),
      contractorId.map(it -> new IdName(it, context)),
      completionTime,
      loadedData.flatMap(it -> it.reminderSent)
    );
  }

  @Override
  protected void putBaseData(TaskRow row) {
    // The row's datetime is split into separate date and time values for the two fields.
    TaskDateTime dt = TaskDateTime.getTaskDateTime(row.datetime);
    task.setText(row.task);
    date.setDate(dt.date);
    time.setText(dt.time);
    // A fresh User is built from the row's id and name, since the row carries no full User.
    responsible.setSelected(new User(row.responsible.id, row.responsible.name));
    // Unlike putData, this leaves state and the context ids untouched and stores only the context
    // text.
    context = row.context;
  }

  protected void putData(Task data) {
    task.setText(data.task);
    TaskDateTime dt = TaskDateTime.getTaskDateTime(data.datetime);
    date.setDate(dt.date);
    time.setText(dt.time);
    communicationType.setSelected(data.communicationType);
    responsible.setSelected(data.responsible);
    state = data.state;
    // All three ids are copied, but the label and link show only the first present in the order
    // customer, order, contractor.
    customerId = data.customer.map(it -> it.id);
    contractorId = data.contractor.map(it -> it.id);
    orderId = data.order.map(it -> it.id);
    if (data.customer.isPresent()) {
      contextLabel.setText(agent.Dict.$("customer"));
      contextField.setText(data.customer.get().name);
    } else if (data.order.isPresent()) {
      contextLabel.setText(agent.Dict.$("travelerOrder"));
      String orderNum = data.order.get().name;
      // An order with an empty number is shown by its id instead, so the link never has empty
      // text.
      contextField.setText(orderNum.isEmpty() ? String.valueOf(data.order.get().id) : orderNum);
    } else if (data.contractor.isPresent()) {
      contextLabel.setText(agent.Dict.$("lanbevio"));
      contextField.setText(data.contractor.get().name);
    }

    // Refreshes the pane and the buttons after state is set, since both read it.
    updateTaskPane();
    updateActionButtons();
  }

  @Override
  protected Dao<Task> dao() {
    return new TaskDao();
  }

  @Override
  protected List<RequiredField> required() {
    return ImmutableList.of(
      req(date, agent.Dict.$("date")),
      req(task, agent.Dict.$("task"))
    );
  }

  private void showTimeShortCutMenu() {
    // The null entry puts a separator between the relative shortcuts and the day shortcuts.
    popupMenu(
      menuItem(agent.Dict.$("inFifteenMinutes"), this::setInFifteenMinutes),
      menuItem(agent.Dict.$("inAnHour"), this::setInAnHour),
      null,
      menuItem(agent.Dict.$("today"), this::setToday),
      menuItem(agent.Dict.$("tomorrow"), this::setTomorrow)
    ).show(timeShortcutButton);
  }

  /**
   * Each present id opens its own form; usually only one is set.
   */
  private void showContext() {
    openCustomer(customerId);
    openContext(orderId, "traveler_order");
    openContext(contractorId, "contractors");
  }

  private void openCustomer(Optional<Integer> customerId) {
    customerId.ifPresent(it -> CustomerForm.open(it, conn()));
  }

  /**
   * Opens the given module with a fresh, empty FormContext.
   */
  private void openContext(Optional<Integer> id, String module) {
    id.ifPresent(it -> FormManager.open(module, it, new FormContext()));
  }
}
