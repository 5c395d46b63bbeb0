/*
 * A Swing tab that shows a customer's communication log and the next planned contact. It lets the
 * user add, edit and remove log records, edit or complete the next contact, and send an SMS
 * meeting reminder. The caller builds the tab, fills the combobox choices with setListValues,
 * loads records with setLog and the task with putData, and reads getData, getNextContactData and
 * validate when saving. Records with id 0 exist only in memory until the caller persists them.
 * Layout changes are made by row index in two FormBuilders: form for the whole tab and logForm for
 * the log panel.
 */
package customer;

import agent.tasks.Task;
import agent.tasks.TaskDao;
import agent.tasks.TaskDateTime;

import base.util.PhoneParser;

import beans.field.DateField;
import beans.field.ValidatedTimeField;

import bl.BL;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.date.DateUtils;
import common.base.date.Datetime;
import common.beans.InvalidField;
import common.db.Conn;
import common.forms.InlineMessenger;
import common.swing.component.MyButton;
import common.swing.component.MyLabel;
import common.swing.component.MyScrollPane;
import common.swing.component.MyTextArea;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.MyTextControl;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.quickedit.QuickEdit;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import core.AppCore;
import core.model.User;

import customer.model.BaseCustomer;
import customer.model.CommunicationType;
import customer.model.Customer.Record;
import customer.model.CustomerCommunicationType;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import mailing.SendSmsPopup;
import mailing.model.IntrinsicMessage;

import util.Log;
import util.Messenger;

public class CustomerLogTab {
    private static final String REC_SUMMARY_ROWSPEC = "fill:pref";
    private static final String REC_ROWGAP = "5px";
    /**
     * Index 0 is communicationTypeHintItem; notSelectedCommunicationType treats that item as no
     * type chosen.
     */
    MyCombobox<CommunicationType> communicationType = MyCombobox.create();
    /**
     * Index 0 is a generic placeholder user drawn in gray. getNextContactData replaces a chosen
     * user with id 0 by the current user.
     */
    MyCombobox<User> responsible = MyCombobox.create();
    MyTextArea summary = createSummaryField();
    MyScrollPane summaryScrollPane = new MyScrollPane(summary, BorderFactory.createLineBorder(Colors.GRAY_DARKER), true);
    DateField nextContactDate = DateField.create();
    MyLabel nextContactDatetimeLabel = MyLabel.create().foreground(Colors.MILD_BLUE_DARKER);
    ValidatedTimeField nextContactTime = new ValidatedTimeField();
    MyCombobox<CommunicationType> nextContactType = MyCombobox.create();
    MyLabel nextContactTypeLabel = MyLabel.create().grayed();
    MyLabel responsibleLabel = MyLabel.create().foreground(Colors.MILD_BLUE);
    MyTextArea nextContactTopic = MyTextArea.create(2).maxLength(255);
    JTextArea nextContactTopicLabel = Swing.createAreaLabel();
    /**
     * Commits the record typed into summary through commitEditedRecord.
     */
    JButton saveToLogButton = Swing.button(Dict.$("add"), this::commitEditedRecord).fieldSized();
    JPanel tabPanel = new JPanel();
    JPanel logPanel = new JPanel();
    /**
     * Both SMS buttons start hidden and get sendSms as their click action in the constructor.
     * putData and updateSmsReminderButton show them only for at-the-office contacts.
     */
    MyButton smsButton = MyButton.button("SMS", () -> {}).fieldSized().hidden();
    MyButton smsInEditButton = MyButton.button("SMS", () -> {}).fieldSized().hidden();
    JButton completedButton = Swing.linkButton(Dict.$("taskCompleted"), this::makeNextContactCompleted)
            .foreground(Colors.SOFT_BLACK);
    JButton editNextContactButton = Swing.linkButton(Dict.$("change"), this::editNextContact).foreground(Colors.GRAY);
    MyScrollPane logScrollPane = new MyScrollPane(logPanel);
    private FormBuilder form;
    private final Supplier<Conn> conn;
    private final Supplier<BaseCustomer> customer;
    private final InlineMessenger messenger;
    /**
     * Id 0 placeholder put first in both type comboboxes and rendered gray by
     * initCommunicationTypeCombobox.
     */
    private final CommunicationType communicationTypeHintItem = new CommunicationType(0, Dict.$("communicationType"),
            Optional.empty());
    /**
     * Records in display order. Entries with id 0 are unsaved and are what getData returns.
     */
    private final List<Record> log = Lists.newArrayList();
    /**
     * Keyed by instance identity, so records with equal content still keep separate rows. Each
     * value is the logForm row of a record's header bar; its summary sits two rows below.
     */
    private final Map<Record, Integer> recordRowIndices = new IdentityHashMap<>();
    private FormBuilder logForm;
    private List<CommunicationType> communicationTypes = Collections.emptyList();
    private int customerId;
    private Optional<Task> nextContact = Optional.empty();
    /**
     * Row of the next contact date bar in form. redrawNextContact also uses the gap row after it
     * and the topic row two below it.
     */
    private int nextContactFirstRow;
    private JButton addRecordButton = Swing.button(Dict.$("addRecord"), this::showAddRecordMenu);
    /**
     * Row in form that holds logScrollPane. commitRecord resizes this row and the gap row after
     * it.
     */
    private int logRow;
    /**
     * Time the reminder SMS went out. It is copied into the Task that getNextContactData returns.
     */
    private Optional<ZonedDateTime> reminderSent = Optional.empty();
    /**
     * Text of the last discarded SMS draft, offered again the next time the popup opens.
     */
    private String lastSms = "";

    public CustomerLogTab(Supplier<Conn> conn, Supplier<BaseCustomer> customer, InlineMessenger messenger) {
        this.conn = conn;
        this.customer = customer;
        this.messenger = messenger;
        // Hint items are added before any real choices, and setListValues only appends, so index 0
        // stays the hint.
        communicationType.addAll(communicationTypeHintItem);
        nextContactType.addAll(communicationTypeHintItem);
        responsible.lowlightFirst()
                .setItemRendererHandler((l, i) -> {
                    l.setText(i.withInitials());
                    l.setForeground(i == responsible.getItemAt(0) ? Colors.GRAY_DARKER : Color.BLACK);
                });
        responsible.addAll(User.createGeneric(Dict.$("executor")));
        communicationType.setSelectedIndex(0);
        nextContactType.setSelectedIndex(0);
        responsible.setSelectedIndex(0);
        initCommunicationTypeCombobox(communicationType, summary);
        initCommunicationTypeCombobox(nextContactType, nextContactTopic);
        nextContactType.onSelectionChange(l -> updateSmsReminderButton());
        nextContactTopicLabel.setBackground(Colors.PALE_YELLOW);
        // Each button passes itself so the SMS popup is anchored to the button that was clicked.
        Stream.of(smsButton, smsInEditButton).forEach(b -> b.onClick(() -> sendSms(b)));
    }

    /**
     * With viewMode true, lays out the full tab with the log row collapsed to 0px. Otherwise it
     * shows only a loading label; setLog later replaces it through draw.
     */
    public JComponent build(boolean viewMode) {
        if (viewMode) {
            form = new FormBuilder("fill:200px:grow");
            FormBuilder b = form;
            b.setPanel(tabPanel);
            // Captured before the scroll pane is added, so logRow points at the log's row.
            logRow = b.getCurrentRealRow();
            b.setRowSpec("0px");
            b.setRowGap("0px");
            b.panel(logScrollPane);
            b.setRowGap("0px");
            b.compositeField(addRecordButton);
            b.flatSeparator(Dict.$("nextContact"));
            b.setRowGap("6px");
            nextContactFirstRow = b.getCurrentRealRow();
            b.field(nextContactDateEditRow());
            b.field(nextContactTopic.withHint(Dict.$("topic")));
            b.setRowGap("0px");
            // This last gap row takes nearly all spare height, keeping the fields packed at the
            // top.
            b.setRowSpec("0px:grow(0.99)");
            b.gapRow();
            b.build();
        } else {
            tabPanel.setLayout(new GridBagLayout());
            tabPanel.add(label("loading").grayed());
        }
        return tabPanel;
    }

    /**
     * Builds a menu with one item per loaded communication type. Example: types Phone,
     * IncomingEmail give Phone, "-", IncomingEmail. Types without an intrinsic type never get a
     * "-" before them.
     */
    private void showAddRecordMenu() {
        // a separator is placed before each of these types in the menu
        ImmutableSet<CustomerCommunicationType> separators = ImmutableSet.of(CustomerCommunicationType.IncomingEmail,
                CustomerCommunicationType.AtTheOffice, CustomerCommunicationType.Vkontakte,
                CustomerCommunicationType.WhatsApp);
        Swing.popupMenu(communicationTypes.stream()
                .flatMap(type -> type.intrinsicType.isPresent() && separators.contains(type.intrinsicType.get())
                     ? Stream.of(new JMenuItem("-"), Swing.menuItem(type.name, () -> addRecord(type)))
                     : Stream.of(Swing.menuItem(type.name, () -> addRecord(type))))
                .collect(Collectors.toList())).show(addRecordButton);
    }

    /**
     * Replaces the single addRecordButton row with three rows: a bar holding the type combobox and
     * save button, a gap, and the summary area. It preselects the chosen type first.
     */
    private void addRecord(CommunicationType type) {
        communicationType.setSelected(type);
        int current = form.getComponentRow(addRecordButton);
        form.removeRow(current);
        form.insertRow(current, "pref");
        form.insertRow(current + 1, REC_ROWGAP);
        form.insertRow(current + 2, REC_SUMMARY_ROWSPEC);
        form.addComponent(current, 1, ComponentBar.bar(this.communicationType, FormBuilder.GLUE, saveToLogButton));
        form.addComponent(current + 2, 1, summaryScrollPane);
        form.repaint();
        focusSummary(summary);
        // Scrolling is queued so it runs after the rows inserted above are processed.
        SwingUtilities.invokeLater(this::scrollLogDown);
    }

    private ComponentBar nextContactDateEditRow() {
        return ComponentBar.of(nextContactDate.withHint(), nextContactTime.withHint(),
                10, nextContactType,
                10, smsInEditButton,
                10, FormBuilder.GLUE,
                FormBuilder.conditional(AppCore.multiUser(), responsible));
    }

    private ComponentBar nextContactDateViewRow() {
        return ComponentBar.of(nextContactDatetimeLabel,
                10, nextContactTypeLabel,
                10, smsButton,
                10, FormBuilder.conditional(AppCore.multiUser(), responsibleLabel),
                10, completedButton,
                FormBuilder.GLUE, editNextContactButton);
    }

    /**
     * Colors the hint item gray and real types black. When the selection changes, it moves focus
     * and the caret to the end of the paired text control. That move is queued with invokeLater so
     * it happens after the selection event.
     */
    private void initCommunicationTypeCombobox(MyCombobox<CommunicationType> combobox, MyTextControl summary) {
        combobox.width(130);
        Function<CommunicationType, Color> c = type -> type == communicationTypeHintItem ? Colors.GRAY_DARKER : Color.BLACK;
        combobox.setItemRendererHandler((l, type) -> l.setForeground(c.apply(type)));
        combobox.setForeground(Colors.GRAY_DARKER);
        combobox.onSelectionChange(i -> {
            combobox.setForeground(c.apply(i));
            SwingUtilities.invokeLater(() -> {
                summary.requestFocus();
                summary.moveCursorToTheEnd();
            });
        });
    }

    /**
     * Lets the log row grow from its collapsed 0px once the first record appears.
     */
    private void showLog() {
        int r = form.getComponentRow(logScrollPane);
        form.adjustRowSpec(r, "fill:default:grow");
        form.repaint();
    }

    /**
     * Appends after the hint items, so calling it again adds the same choices twice. The maximum
     * row count equals the item count, so the popups show every entry without scrolling.
     */
    public void setListValues(List<CommunicationType> communicationTypes, List<User> users) {
        this.communicationTypes = communicationTypes;
        communicationType.appendAll(communicationTypes);
        communicationType.setMaximumRowCount(communicationType.getItemCount());
        nextContactType.appendAll(communicationTypes);
        nextContactType.setMaximumRowCount(nextContactType.getItemCount());
        responsible.appendAll(users);
        responsible.setMaximumRowCount(responsible.getItemCount());
    }

    public MyLabel label(String caption) {
        return MyLabel.create(Dict.$(caption));
    }

    /**
     * Replaces the record's header, gap and summary rows in logForm with a new combobox and text
     * area of its own. Their save button goes through commitRecord, so the new-record editor is
     * left untouched.
     */
    private void editRecord(Record record) {
        int row = recordRowIndices.get(record);
        logForm.removeRows(row, row + 2);
        logForm.insertRow(row, "pref");
        logForm.insertRow(row + 1, REC_ROWGAP);
        logForm.insertRow(row + 2, REC_SUMMARY_ROWSPEC);
        MyCombobox<CommunicationType> type = MyCombobox.of(communicationTypes);
        type.setSelected(record.type);
        MyTextArea summary = MyTextArea.create(3);
        summary.setText(record.summary);
        initCommunicationTypeCombobox(type, summary);
        logForm.addComponent(row, 1, ComponentBar.bar(type, commitRecButton(type, summary, record)));
        logForm.addComponent(row + 2, 1, new MyScrollPane(summary, BorderFactory.createLineBorder(Colors.GRAY_DARKER), true));
        logForm.repaint();
        form.repaint();
        focusSummary(summary);
    }

    /**
     * Only supervisors may remove saved records (id != 0). Unsaved ones are dropped from the form
     * at once. Saved ones are deleted in a background worker and leave the form only on success;
     * on failure the record stays and an error is shown.
     */
    private void removeRecord(Record record) {
        if (record.id != 0 && !BL.isSupervisors()) {
            Messenger.message(Dict.$("message.recordCanBeRemovedBySupervisorOnly"), tabPanel);
            return;
        }
        if (record.id == 0) {
            removeRecordFromForm(record);
            form.repaint();
        } else {
            MySwingWorker.exec(() -> {
                new CustomerDao().removeRecord(record.id, conn.get());
            })
                    .onSuccess(o -> {
                        removeRecordFromForm(record);
                        form.repaint();
                    })
                    .onFailure(e -> {
                        Messenger.error(Dict.$("error.remove") + ": " + e.getMessage());
                        Log.write(e);
                    });
        }
    }

    /**
     * Removes the record from log and its rows from logForm. The end offset is 3 when a row still
     * follows, and 2 for the last record, which has no trailing gap row inside the form.
     */
    private void removeRecordFromForm(Record record) {
        int row = recordRowIndices.get(record);
        int i = recordIndex(record);
        if (i != -1) {
            log.remove(i);
        }
        // Removes the header, gap and summary rows, plus the trailing gap when another row
        // follows.
        logForm.removeRows(row, row + (row + 3 < logForm.getRowCount() ? 3 : 2));
        reindexRecordRows(record);
        logForm.repaint();
    }

    /**
     * Drops the record's entry and moves every record below it up by 4 rows. Example: headers at
     * 0, 4 and 8, removing the one at 4, leaves 0 and 4. Shifted values go into a separate map
     * first, so the identity map is not changed while it is being iterated.
     */
    private void reindexRecordRows(Record record) {
        int row = recordRowIndices.get(record);
        recordRowIndices.remove(record);
        Map<Record, Integer> modified = Maps.newHashMap();
        recordRowIndices.entrySet().forEach(e -> {
            Record r = e.getKey();
            int currRow = e.getValue();
            if (currRow > row) {
                modified.put(r, currRow - 4);
            }
        });
        recordRowIndices.putAll(modified);
    }

    /**
     * Compares by identity, matching how recordRowIndices is keyed, and returns -1 when the
     * instance is not in log.
     */
    private int recordIndex(Record record) {
        int idx = -1;
        for (int i = 0; i < log.size(); ++i) {
            if (log.get(i) == record) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Queued so focus is requested after the component has been placed in the form; the caret goes
     * after the existing text.
     */
    private void focusSummary(MyTextArea summary) {
        SwingUtilities.invokeLater(() -> {
            summary.requestFocusInWindow();
            summary.setCaretPosition(summary.getText().length());
        });
    }

    /**
     * Keeps id, datetime and author of the original record and takes only the type and summary
     * from the editor.
     */
    private JButton commitRecButton(MyCombobox<CommunicationType> type, MyTextArea summary, Record record) {
        return Swing.button(Dict.$("save"),
                () -> commitRecord(new Record(record.id, record.datetime,
                        type.getSelected(), record.author, summary.text()), record))
                .fieldSized();
    }

    /**
     * Swaps the edited record into log and rebuilds its rows as read-only labels. It then saves
     * synchronously on the calling thread. If the save throws SQLException, it shows the error and
     * reopens the editor for the edited record, so the text is not lost.
     */
    private void commitRecord(Record edited, Record old) {
        int row = recordRowIndices.get(old);
        log.set(recordIndex(old), edited);
        MyLabel dateTime = MyLabel.create(edited.datetime.formatNoSec()).grayed();
        MyLabel type = MyLabel.create((edited.type).name).foreground(Colors.GRAY);
        JTextArea summary = recordSummaryLabel(edited, row + 2);
        // Gives the log row a small grow weight and a 12px gap after it now that it holds content.
        form.setRowSpec(logRow, "default:grow(0.01)");
        form.setRowSpec(logRow + 1, "12px");
        logForm.removeRows(row, row + 2);
        logForm.insertRow(row, "pref");
        logForm.insertRow(row + 1, "2px");
        logForm.insertRow(row + 2, REC_SUMMARY_ROWSPEC);
        logForm.addComponent(row, 1, ComponentBar.bar(dateTime, 10, type));
        logForm.addComponent(row + 2, 1, summary);
        form.repaint();
        try {
            new CustomerDao().updateRecord(edited, old, conn.get());
        } catch (SQLException e) {
            Messenger.error(Dict.$("error.save") + ": " + e.getMessage());
            Log.write(e);
            editRecord(edited);
        }
    }

    /**
     * Rebuilds the whole log panel from log and refills recordRowIndices. With an empty log the
     * panel is simply cleared and logForm is not replaced.
     */
    private void updateLog() {
        logPanel.removeAll();
        recordRowIndices.clear();
        if (log.isEmpty()) {
            return;
        }
        int currentUserId = AppCore.currentUserId();
        FormBuilder b = logForm = new FormBuilder("fill:200px:grow").useEmptyBorder();
        b.setPanel(logPanel);
        for (Record record : log) {
            Datetime datetime = record.datetime;
            MyLabel dateTime = MyLabel.create(datetime == null ? "" : datetime.formatNoSec()).grayed();
            MyLabel type = MyLabel.create((record.type).name).foreground(Colors.GRAY);
            // Called before compositeField, so the row stored for the record is its header row.
            JTextArea summary = recordSummaryLabel(record, b.getCurrentRealRow());
            // The author name is shown only on records written by another user.
            if (record.author.getId() != currentUserId) {
                MyLabel author = MyLabel.create(record.author.name).foreground(Colors.darker(Colors.PALE_BLUE, 0.8));
                b.compositeField(dateTime, 10, type, 10, author);
            } else {
                b.compositeField(dateTime, 10, type);
            }
            b.setRowGap("1px");
            b.panel(summary);
            b.setRowGap("7px");
        }
        b.build();
        b.repaint();
        scrollLogDown();
    }

    /**
     * Scrolls after a 100 ms delay instead of immediately.
     */
    private void scrollLogDown() {
        Swing.runIn(100, logScrollPane::scrollDown);
    }

    private JTextArea recordSummaryLabel(Record record, int row) {
        JTextArea label = Swing.createAreaLabel();
        label.setText(record.summary);
        label.setBackground(Colors.LIGHT_BACKGROUND);
        Swing.attachRightClickMenu(recordMenu(record), label);
        // Side effect: every summary label built here records its row in recordRowIndices.
        recordRowIndices.put(record, row);
        return label;
    }

    private JPopupMenu recordMenu(Record record) {
        JMenuItem edit = Swing.menuItem(Dict.$("change"), () -> this.editRecord(record));
        JMenuItem remove = Swing.menuItem(Dict.$("remove"), () -> this.removeRecord(record));
        // Only the author may edit a record. Remove stays enabled, and removeRecord checks
        // supervisor rights itself.
        edit.setEnabled(record.author.getId() == AppCore.currentUserId());
        return Swing.popupMenu(edit, new JMenuItem("-"), remove);
    }

    /**
     * Returns empty when no date is set. The id comes from the loaded task, or is 0 for a new one.
     * TaskDateTime combines the date with the time text, which may be empty.
     */
    public Optional<Task> getNextContactData() {
        if (nextContactDate.isFilled()) {
            int id = nextContact.map(task -> task.id).orElse(0);
            ZonedDateTime dateTime = TaskDateTime.getZonedDateTime(nextContactDate.getDate2(), nextContactTime.getText());
            User responsible = this.responsible.getSelected();
            if (responsible.getId() == 0) {
                responsible = AppCore.currentUser();
            }
            return Optional.of(new Task(id, dateTime, nextContactType.getSelected(), nextContactTopic.text(),
                    responsible, reminderSent));
        }
        return Optional.empty();
    }

    /**
     * With inform false and an empty summary, it returns empty silently, so getData never turns a
     * type-only selection into a record. Otherwise it validates and builds an unsaved record
     * stamped now, or shows the first error and returns empty.
     */
    private Optional<Record> flushEdited(boolean inform) {
        if (!inform && summary.isEmpty()) {
            return Optional.empty();
        }
        if (!isNewRecordEmpty()) {
            List<InvalidField> errors = validate(inform);
            if (errors.isEmpty()) {
                return Optional.of(new Record(0, Datetime.now(), communicationType.getSelected(),
                        AppCore.currentUser(), summary.text()));
            }
            messenger.showErrorText(errors.get(0).label);
        }
        return Optional.empty();
    }

    /**
     * Unsaved records plus the one still being typed, if it is valid.
     */
    public List<Record> getData() {
        List<Record> data = log.stream().filter(r -> r.id == 0).collect(Collectors.toList());
        flushEdited(false).ifPresent(data::add);
        return data;
    }

    /**
     * Returns at most one error, from the first failing check in this order. Example: a type is
     * chosen and the summary is empty; with onSave true this yields the summary message, with
     * onSave false it passes. An at-the-office next contact may have no topic.
     */
    public List<InvalidField> validate(boolean onSave) {
        if (isNewRecordEmpty() && isNextContactEmpty()) {
            return Collections.emptyList();
        }
        if (notSelectedCommunicationType() && !summary.isEmpty()) {
            return Collections.singletonList(
                    new InvalidField(communicationType, Dict.$("message.selectCommunicationType"))
            );
        }
        if (isCommunicationTypeSelected() && summary.isEmpty() && onSave) {
            return Collections.singletonList(
                    new InvalidField(summary, Dict.$("message.inputSummary"))
            );
        }
        if (nextContactDate.isFilled() && nextContactTopic.isEmpty() && !isNextContactAtTheOffice()) {
            return Collections.singletonList(
                    new InvalidField(nextContactTopic, Dict.$("message.inputNextContactTopic"))
            );
        }
        if (nextContactDate.isClear() && nextContactTopic.notEmpty()) {
            return Collections.singletonList(
                    new InvalidField(nextContactDate, Dict.$("message.inputNextContactDate"))
            );
        }
        if (nextContactTime.isFilled() && !nextContactTime.isCorrect()) {
            return Collections.singletonList(
                    new InvalidField(nextContactTime, Dict.$("message.invalidNextContactTime"))
            );
        }
        return Collections.emptyList();
    }

    private boolean isNextContactAtTheOffice() {
        return nextContactType.isSelected() &&
               nextContactType.getSelected().is(CustomerCommunicationType.AtTheOffice);
    }

    private boolean isNextContactEmpty() {
        return nextContactDate.isClear() && nextContactTopic.isEmpty();
    }

    private boolean isNewRecordEmpty() {
        return notSelectedCommunicationType() && summary.text().isEmpty();
    }

    private boolean isCommunicationTypeSelected() {
        return !notSelectedCommunicationType();
    }

    private boolean notSelectedCommunicationType() {
        // Counts as unselected when nothing is chosen or when the hint item is chosen.
        return communicationType.notSelected() || communicationType.getSelected() == communicationTypeHintItem;
    }

    /**
     * On a valid record, resets the editor to the hint item and an empty summary. It then
     * collapses the editor rows back into the single addRecordButton row.
     */
    private void commitEditedRecord() {
        flushEdited(true)
                .ifPresent(record -> {
                    // Checked before addToLog, while log is still empty, so the collapsed log row
                    // opens only for the first record.
                    if (log.isEmpty()) {
                        showLog();
                    }
                    addToLog(record);
                    communicationType.setSelectedIndex(0);
                    summary.setText("");
                    int row = form.getComponentRow(communicationType);
                    form.removeRows(row, row + 2);
                    form.insertRow(row, "pref");
                    form.addComponent(row, 1, ComponentBar.of(addRecordButton));
                });
    }

    public void addToLog(Record record) {
        log.add(record);
        updateLog();
    }

    /**
     * Adds to the records already held rather than replacing them, then rebuilds the log and
     * redraws the tab.
     */
    public void setLog(List<Record> log, boolean viewMode) {
        this.log.addAll(log);
        updateLog();
        draw(viewMode);
    }

    /**
     * Rebuilds form from scratch. An empty log keeps its row at 0px with no gaps; otherwise the
     * row gets a small grow weight. viewMode true shows the next contact as labels with a change
     * link; false shows the editable controls.
     */
    private void draw(boolean viewMode) {
        tabPanel.removeAll();
        form = new FormBuilder("fill:200px:grow");
        FormBuilder b = form;
        b.setPanel(tabPanel);
        b.setRowSpec(log.isEmpty() ? "0px" : "default:grow(0.01)");
        b.setRowGap(log.isEmpty() ? "0px" : "2px");
        logRow = b.getCurrentRealRow();
        b.panel(logScrollPane);
        b.setRowGap(log.isEmpty() ? "0px" : "12px");
        b.compositeField(addRecordButton);
        b.flatSeparator(Dict.$("nextContact"));
        b.setRowGap("6px");
        nextContactFirstRow = b.getCurrentRealRow();
        if (viewMode) {
            b.field(nextContactDateViewRow());
            b.setRowGap("1px");
            b.field(nextContactTopicLabel);
        } else {
            b.field(nextContactDateEditRow());
            b.field(nextContactTopic.withHint(Dict.$("topic")));
        }
        b.setRowGap("0px");
        b.setRowSpec("0px:grow(0.99)");
        b.gapRow();
        b.build();
    }

    /**
     * Fills both the edit controls and the view labels from the task, so either layout shows it.
     * Types or users with id 0 are not selected, which leaves the hint or placeholder in place.
     */
    public void putData(int customerId, Optional<Task> nextContact) {
        this.customerId = customerId;
        this.nextContact = nextContact;
        nextContact.ifPresent(task -> {
            TaskDateTime taskDateTime = TaskDateTime.getTaskDateTime(task.datetime);
            nextContactDate.setDate(taskDateTime.date);
            if (!taskDateTime.time.isEmpty()) {
                nextContactTime.setTime(taskDateTime.time);
            }
            nextContactDatetimeLabel.setText(Datetime.formatHuman(task.datetime));
            if ((task.communicationType).id != 0) {
                nextContactType.add(task.communicationType);
                nextContactType.setSelected(task.communicationType);
                nextContactTypeLabel.setText(task.communicationType.toString());
            }
            if (task.responsible.getId() != 0) {
                responsible.add(task.responsible);
                responsible.setSelected(task.responsible);
                if (task.responsible.getId() != AppCore.currentUserId()) {
                    responsibleLabel.setText(task.responsible.withInitials());
                }
            }
            nextContactTopic.setText(task.task);
            // An at-the-office task with an empty topic shows the office meeting caption instead
            // of blank text.
            nextContactTopicLabel.setText(task.task.isEmpty() && atTheOffice(task)
                                          ? Dict.$("officeMeeting")
                                          : task.task);
            // A task whose time has passed gets a reddish topic background.
            if (task.datetime.isBefore(ZonedDateTime.now())) {
                nextContactTopicLabel.setBackground(Colors.brighter(Colors.PALE_RED, 0.9));
            }
            // Once a reminder has been sent, the type label turns green and the SMS button stays
            // hidden. Otherwise the button shows only for at-the-office tasks.
            if (task.reminderSent.isPresent()) {
                reminderSent = task.reminderSent;
                indicateReminderSmsSent();
            } else {
                smsButton.setVisible(atTheOffice(task));
            }
        });
    }

    public void indicateReminderSmsSent() {
        nextContactTypeLabel.setOpaque(true);
        nextContactTypeLabel.setBackground(Colors.PALE_GREEN);
    }

    private boolean atTheOffice(Task task) {
        return task.communicationType.is(CustomerCommunicationType.AtTheOffice);
    }

    /**
     * Opens a quick-edit dialog for the log type and an optional comment. On confirm it clears the
     * next contact controls and switches to the edit row. It then marks the task completed in a
     * background worker. On success it logs a record, using a default text with the task topic
     * when the comment is empty; on failure it restores the task. nextContact must be present, as
     * get() throws otherwise.
     */
    private void makeNextContactCompleted() {
        MyCombobox<CommunicationType> combobox = MyCombobox.of(communicationTypes);
        combobox.setSelected(nextContactType.getSelected());
        combobox.setFocusable(false);
        MyTextArea summary = createSummaryField();
        FormBuilder b = new FormBuilder("$field");
        b.compositeField(label("communicationType"), combobox);
        b.field(summary.withHint(Dict.$("optionalComment")));
        Dialogs.showQuickEdit(b, completedButton, summary, QuickEdit.Position.Up, () -> {
            Task task = nextContact.get();
            nextContact = Optional.empty();
            nextContactDate.clear();
            nextContactType.selectFirst();
            nextContactTopic.setText("");
            responsible.selectFirst();
            editNextContact();
            Runnable addToLog = () -> {
                String s = summary.text();
                if (s.isEmpty()) {
                    s = "Выполнена задача: " + task.task;
                }
                addToLog(Record.create(combobox.getSelected(), s));
            };
            MySwingWorker.exec(() -> {
                new CustomerDao().makeTaskCompleted(task.getId(), customerId, conn.get());
                return null;
            })
                    .onSuccess(v -> addToLog.run())
                    .onFailure(e -> revertToCompletedTask(task));
        });
    }

    /**
     * Reloads the controls from the task and puts back the read-only row that editNextContact
     * replaced.
     */
    private void revertToCompletedTask(Task task) {
        nextContact = Optional.of(task);
        putData(customerId, nextContact);
        redrawNextContact(nextContactDateViewRow(), "6px", nextContactTopicLabel);
    }

    private void editNextContact() {
        redrawNextContact(nextContactDateEditRow(), REC_ROWGAP,
                          nextContactTopic.withHint(Dict.$("topic")));
    }

    /**
     * Swaps the components at the date row and the topic row two below it, and resizes the gap row
     * between them.
     */
    private void redrawNextContact(ComponentBar edit, String bigGap, JComponent label) {
        int r = nextContactFirstRow;
        form.removeComponents(r, 1);
        form.adjustRowSpec(r + 1, bigGap);
        form.removeComponents(r + 2, 1);
        form.addComponent(r, 1, edit);
        form.addComponent(r + 2, 1, label);
        form.repaint();
    }

    private MyTextArea createSummaryField() {
        // Summary areas show 3 lines and accept up to 8000 characters.
        return MyTextArea.create(3).maxLength(8000);
    }

    /**
     * Checks, in order, that the next contact fields are filled, that the customer has a phone,
     * and that the phone can take SMS, showing a message at the first failure. Only then does it
     * open the reminder popup prefilled with the next contact's date, day and time.
     */
    private void sendSms(MyButton btn) {
        BaseCustomer customer = this.customer.get();
        String phone = customer.phone;
        Optional<Task> optTask = getNextContactData();
        if (!optTask.isPresent()) {
            Messenger.message(mailing.Dict.$("msg.fillNextContactFields"));
        } else if (phone.isEmpty()) {
            Messenger.message(mailing.Dict.$("msg.inputPhone"));
        } else if (PhoneParser.isInvalidForSms(phone)) {
            Messenger.message(mailing.Dict.$("msg.invalidPhoneForSms"));
        } else {
            Task task = optTask.get();
            // values for the SMS template placeholders
            Map<String, Object> values = Maps.newHashMap();
            LocalDate date = task.datetime.toLocalDate();
            String time = task.datetime.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"));
            values.put("СледующийКонтакт.Дата", DateUtils.toJavaDate(date));
            values.put("СледующийКонтакт.День", DateUtils.formatHumanDMMM(date));
            // Midnight is treated as no time set: 09:30 is passed as "09:30", while 00:00 becomes
            // an empty string.
            values.put("СледующийКонтакт.Время", "00:00".equals(time) ? "" : time);
            SendSmsPopup popup = new SendSmsPopup(phone, lastSms, Optional.of(customer), conn, btn);
            popup.disableTemplateChooser();
            popup.setDatasourceValues(values);
            popup.load(IntrinsicMessage.MeetingReminder);
            popup.onSent(() -> reminderSent(task));
            popup.onDiscard(() -> lastSms = popup.getMessageText());
            popup.show(QuickEdit.Position.UpCenter);
        }
    }

    /**
     * One timestamp is used for both the UI and the database. The UI update is queued onto the
     * Swing event thread. Only saved tasks (id != 0) are updated here; a new task carries the time
     * through getNextContactData instead. A database error is only logged.
     */
    private void reminderSent(Task task) {
        ZonedDateTime now = ZonedDateTime.now();
        SwingUtilities.invokeLater(() -> {
            reminderSent = Optional.of(now);
            smsButton.setVisible(false);
            indicateReminderSmsSent();
        });
        if (task.id != 0) {
            try {
                TaskDao.setReminderSent(task.id, now, conn.get());
            } catch (SQLException e) {
                Log.write(e);
            }
        }
    }

    /**
     * The edit-row SMS button is shown only while the next contact type is at the office.
     */
    private void updateSmsReminderButton() {
        boolean atTheOffice = nextContactType.isSelected() &&
                nextContactType.getSelected().is(CustomerCommunicationType.AtTheOffice);
        smsInEditButton.setVisible(atTheOffice);
    }

}
