/*
 * Builds the Swing card that shows one customer in a CRM stage column and wires its clicks to
 * forms, mail and SMS. draw() fills the shared panel through a FormBuilder, one row at a time:
 * manager, name, contacts, state, then either per-order rows or a single digest, then an upcoming
 * task. Every child component takes its background from tileBackground(), so a card transferred to
 * the current user is pale blue throughout. Order-action checkboxes save their state through crm
 * on a background worker and flip back if saving fails.
 */
package customer;

import agent.tasks.Task;

import common.base.Try;
import common.swing.component.MyCheckbox;
import common.swing.component.MyFlatButton;
import common.swing.component.MyLabel;
import common.swing.form.FormBuilder;
import common.swing.quickedit.QuickEdit;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.AppCore;

import customer.model.BaseCustomer;
import customer.model.CustomerCommunicationType;
import customer.model.CustomerStage;

import forms.FastFormContext;
import forms.FormContext;
import forms.FormManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.text.DefaultHighlighter;

import mailing.SendSmsPopup;

import order.MatchedOrderAction;
import order.OrderSmsSupport;
import order.model.OrderSummary;

import util.Mail;

public class CustomerTile {
    public final CustomerOverview overview;
    /**
     * Look-and-feel panel color. A darker shade of it colors the manager name, and it is the
     * default highlight behind the task time.
     */
    private static final Color PANEL_BACKGROUND = UIManager.getColor("Panel.background");
    private static final Color USERNAME_FOREGROUND = PANEL_BACKGROUND.darker();
    private final JPanel panel = new JPanel();
    private final int fontSize;
    private final Crm crm;
    /**
     * Stage column this card is drawn in. It decides which rows draw() adds and which of the
     * customer's orders are listed.
     */
    private final CustomerStage stage;

    /**
     * The font size is read once and the background is set before draw(), so the panel already
     * shows the transfer color.
     */
    public CustomerTile(CustomerOverview overview, CustomerStage stage, Crm crm) {
        this.overview = overview;
        this.stage = stage;
        this.crm = crm;
        fontSize = Swing.defaultFontSize();
        panel.setOpaque(true);
        panel.setBackground(tileBackground());
    }

    private Color tileBackground() {
        return isTransferredToMe() ? Colors.PALE_BLUE : Colors.LIGHT_BACKGROUND;
    }

    /**
     * True only when the customer is flagged as transferred and its manager id equals the
     * logged-in user's id.
     */
    private boolean isTransferredToMe() {
        return overview.customer.transferred && overview.customer.manager.getId() == AppCore.currentUserId();
    }

    public JPanel draw() {
        FormBuilder builder = new FormBuilder("$field");
        builder.setPanel(panel);
        builder.setBorder(Swing.emptyBorder(3, 5));
        // The manager name is shown only when a manager is assigned (id not 0) and it is someone
        // other than the current user.
        if (overview.customer.manager.getId() != 0 && overview.customer.manager.getId() != AppCore.currentUserId()) {
            builder.compositeField(managerName());
            builder.setRowGap("3px");
        }
        builder.compositeField(name());
        // Phone and email share one row with a gap of 20 between them. Each part is added only
        // when its value is non-empty.
        if (!overview.customer.phone.isEmpty() || !overview.customer.email.isEmpty()) {
            builder.setRowGap("2px");
            builder.compositeField(FormBuilder.conditional(!overview.customer.phone.isEmpty(), phone()),
                    20,
                    FormBuilder.conditional(!overview.customer.email.isEmpty(), email()));
        }

        if (stage == CustomerStage.TourSearch) {
            builder.field(state());
            builder.setRowGap("2px");
        }
        // Order and PostSale columns list each matching order. Every other stage gets at most one
        // digest from summary().
        if (stage == CustomerStage.Order || stage == CustomerStage.PostSale) {
            outputOrderSummaries(builder);
        } else {
            summary().ifPresent(builder::field);
        }

        if (shouldDisplayTask())
            builder.field(currentTask());
        builder.build();
        return panel;
    }

    /**
     * Only orders whose customerStage equals this column's stage are listed. Each gets a state
     * label, a clickable digest that opens the order, an optional payment line and its action
     * checkboxes.
     */
    private void outputOrderSummaries(FormBuilder builder) {
        overview.summary.orders.stream()
                .filter(summary -> summary.customerStage() == stage)
                .forEach(summary -> {
                    builder.field(state(summary.customerState(overview.customer)));
                    builder.setRowGap("2px");
                    builder.field(text(new OrderView(summary).digest(), c -> openOrder(summary.id, c)));
                    // The payment line appears only for partial payment. For example, 40 gives
                    // "paid <amount> (40%)", while 0, or 99 and above, adds nothing.
                    if (summary.paidPercent > 0 && summary.paidPercent < 99) {
                        StringBuilder paidText = new StringBuilder();
                        paidText.append(Dict.$("paid"));
                        paidText.append(" ");
                        paidText.append(summary.paid());
                        if (summary.paidPercent < 99) {
                            paidText.append(" (");
                            paidText.append(summary.paidPercent);
                            paidText.append("%)");
                        }
                        MyLabel label = MyLabel.create(paidText.toString()).foreground(Colors.OLIVE_DARKER).cursor(Cursor.HAND_CURSOR);
                        label.onClick(event -> openOrder(summary.id, label));
                        builder.setRowGap("2px");
                        builder.field(label);
                    }
                    outputOrderActions(summary, overview.customer, builder);
                });
    }

    /**
     * Adds one small checkbox per action that crm matches for the order. A checkbox is paired with
     * an SMS button when the action has a message for this order.
     */
    private void outputOrderActions(OrderSummary summary, BaseCustomer customer, FormBuilder builder) {
        List<MatchedOrderAction> actions = crm.matchOrderActions(summary);
        for (MatchedOrderAction action : actions) {
            MyCheckbox checkbox = MyCheckbox.create(action.orderAction.name).small(Color.BLACK, 10);
            checkbox.setToolTipText(action.orderAction.name);
            checkbox.setBackground(tileBackground());
            checkbox.setFocusable(false);
            Optional<MyFlatButton> smsButton = smsButton(summary, customer, action, checkbox);
            checkbox.onChange(() -> toggleOrderActionCompleted(action, checkbox, smsButton));
            // This compares references with the first list element, so every action row except the
            // first is preceded by a 2px gap.
            if (action != actions.get(0))
                builder.setRowGap("2px");
            if (smsButton.isPresent())
                builder.compositeField(checkbox, 1, smsButton.get());
            else builder.compositeField(checkbox);
        }
    }

    /**
     * The button stores the action's SMS template id. A click opens the SMS popup and registers
     * checkbox::check as the callback to run when the message is sent.
     */
    private Optional<MyFlatButton> smsButton(OrderSummary summary, BaseCustomer customer, MatchedOrderAction action, MyCheckbox checkbox) {
        Optional<MyFlatButton> smsButton = Optional.empty();
        if (action.orderAction.hasSmsMessage(summary)) {
            int template = action.orderAction.smsTemplate.id;
            MyFlatButton button = MyFlatButton.flatButton("SMS");
            button.setForeground(Colors.RICH_BLUE);
            button.onClick(() -> sendSms(template, summary, customer, checkbox::check));
            Swing.setFontSize(button, 9f);
            smsButton = Optional.of(button);
        }
        return smsButton;
    }

    /**
     * The popup is anchored to this card and prefilled with the customer's phone. Its template
     * chooser is locked, so only the given template is used, filled from the order's datasource
     * values.
     */
    private void sendSms(int templateId, OrderSummary order, BaseCustomer customer, Runnable hackToCheckboxChecker) {
        SendSmsPopup popup = new SendSmsPopup(customer.phone, "", Optional.of(customer), crm.conn(), panel);
        popup.onSent(hackToCheckboxChecker);
        popup.disableTemplateChooser();
        popup.setDatasourceValues(OrderSmsSupport.orderSmsDatasource(order));
        popup.loadTemplate(templateId);
        popup.show(QuickEdit.Position.DownCenter);
    }

    private void toggleOrderActionCompleted(MatchedOrderAction action, MyCheckbox checkbox, Optional<MyFlatButton> smsButton) {
        toggleOrderActionCompleted(checkbox.isSelected(), action, checkbox, smsButton);
    }

    /**
     * Saves the completed flag off the UI thread. On success the label is greyed and the SMS
     * button hidden while completed, and both are restored when it is unchecked. On failure the
     * selection is flipped back.
     */
    private void toggleOrderActionCompleted(boolean completed, MatchedOrderAction action, MyCheckbox checkbox, Optional<MyFlatButton> smsButton) {
        // ignore the change event fired while the selection is reverted after a failure
        if (checkbox.getClientProperty("disableChangeHandler") != null)
            return;
        int actionId = action.orderAction.id;
        int orderId = action.orderId;
        MySwingWorker.exec(() -> crm.switchOrderActionCompleted(actionId, orderId, completed))
                .onSuccess(unused -> {
                    checkbox.setForeground(completed ? Colors.GRAY_DARKER : Color.BLACK);
                    smsButton.ifPresent(button -> button.setVisible(!completed));
                })
                .onFailure(e -> {
                    // The marker is set only around the revert, so the change event that
                    // setSelected fires returns early at the top instead of sending a second
                    // request.
                    checkbox.putClientProperty("disableChangeHandler", true);
                    checkbox.setSelected(!checkbox.isSelected());
                    checkbox.putClientProperty("disableChangeHandler", null);
                });
    }

    private MyLabel managerName() {
        return MyLabel.create(overview.customer.manager.name).foreground(USERNAME_FOREGROUND);
    }

    /**
     * The task row appears only when a task exists and it reports isSoon.
     */
    private boolean shouldDisplayTask() {
        return overview.task.map(Task::isSoon).orElse(false);
    }

    /**
     * Switches on the customer's own stage, not the column's. Presale shows the last communication
     * if it is non-empty, TourSearch shows the tour-search digest, and other stages show nothing.
     * Both texts open the customer form when clicked.
     */
    private Optional<JTextArea> summary() {
        switch (overview.customer.state.stage) {
            case Presale:
                return overview.lastCommunication
                        .filter(s -> !s.isEmpty())
                        .map(digest -> text(digest, c -> openCustomer()));
            case TourSearch:
                return overview.summary.tourSearch
                        .map(TourSearchView::digest)
                        .map(digest -> text(digest, c -> openCustomer()));
            default:
                return Optional.empty();
        }
    }

    /**
     * The text is the time prefix followed by the task text. An at-the-office task with no text
     * uses the office-meeting label instead. The color is orange, or red once the task time has
     * passed.
     */
    private JTextArea currentTask() {
        String prefix = timePrefix();
        String taskText = overview.task.map(task -> task.task).orElse("");
        if (taskText.isEmpty() && overview.task.isPresent() && overview.task.get().communicationType.is(CustomerCommunicationType.AtTheOffice))
            taskText = Dict.$("officeMeeting");
        JTextArea text = text(prefix + taskText, c -> openCustomer(Optional.of("communications")));
        Color color = Colors.ORANGE_DARKER;
        if (overview.task.isPresent() && overview.task.get().datetime.isBefore(ZonedDateTime.now()))
            color = Colors.RED;
        text.setForeground(color);

        // The prefix carries one leading and two trailing spaces. For a date label of 8 characters
        // the prefix has length 11, and the highlight spans indices 0 to 9. Any highlighter
        // exception is absorbed by Try.run.
        if (!prefix.isEmpty())
            Try.run(() -> {
                int startIndex = 0;
                int tail = 2;
                int endIndex = prefix.length() - tail;
                text.getHighlighter().addHighlight(startIndex, endIndex, timePrefixBackground());
            });

        return text;
    }

    /**
     * Highlight color: a slightly darker tile background for cards transferred to the user, pale
     * green once a reminder has been sent, otherwise the panel background.
     */
    private DefaultHighlighter.DefaultHighlightPainter timePrefixBackground() {
        Color color;
        if (isTransferredToMe())
            color = Colors.darker(tileBackground(), 0.95);
        else if (overview.task.isPresent() && overview.task.get().reminderSent.isPresent())
            color = Colors.PALE_GREEN;
        else color = PANEL_BACKGROUND;
        return new DefaultHighlighter.DefaultHighlightPainter(color);
    }

    /**
     * On today's date the label is "today", plus the time as HH:mm unless the time is exactly
     * 00:00. The days just after and before today give tomorrow and yesterday, and any other day
     * gives dd.MM.yy. There is no task, the result is the empty string.
     */
    private String timePrefix() {
        String prefix = overview.task.map(task -> {
            LocalDate today = LocalDate.now();
            LocalDate taskDate = task.datetime.toLocalDate();
            boolean localTimeZero = task.datetime.toLocalTime().equals(LocalTime.of(0, 0));
            if (taskDate.isEqual(today)) {
                if (localTimeZero)
                    return Dict.$("today");
                else return Dict.$("todayAt", task.datetime.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm")));
            }
            else if (taskDate.isEqual(today.plusDays(1)))
                return Dict.$("tomorrow");
            else if (taskDate.isEqual(today.minusDays(1)))
                return Dict.$("yesterday");
            else return task.datetime.format(DateTimeFormatter.ofPattern("dd.MM.yy"));
        }).orElse("");
        if (!prefix.isEmpty())
            prefix = " " + prefix + "  ";
        return prefix;
    }

    /**
     * Creates a read-only, word-wrapping text area in the tile colors. A mouse press passes the
     * area itself to the handler, which lets openOrder swap that component's cursor.
     */
    private JTextArea text(String message, Consumer<Component> clickHandler) {
        JTextArea text = new JTextArea();
        text.setBorder(BorderFactory.createEmptyBorder());
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setForeground(Colors.SOFT_BLACK);
        text.setBackground(tileBackground());
        text.setText(message);
        text.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        text.addMouseListener(Swing.mousePressed(() -> clickHandler.accept(text)));
        return text;
    }

    private MyLabel name() {
        MyLabel result = MyLabel.create(overview.customer.name).fontSize(fontSize + 3).cursor(Cursor.HAND_CURSOR);
        result.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                result.onClick(e2 -> openCustomer());
            }
        });
        return result;
    }

    private MyLabel phone() {
        return MyLabel.create(overview.customer.phone).grayed().fontSize(fontSize - 2);
    }

    /**
     * Clicking the address passes it to Mail.mail.
     */
    private MyLabel email() {
        return MyLabel.create(overview.customer.email)
                .grayed()
                .fontSize(fontSize - 2)
                .cursor(Cursor.HAND_CURSOR)
                .onClick(e -> sendEmail(overview.customer.email));
    }

    private MyLabel state() {
        return state(overview.customer.stateName());
    }

    /**
     * The label color always comes from the customer's state, including the per-order state names.
     */
    private MyLabel state(String stateName) {
        return MyLabel.create(stateName).foreground(stateForeground());
    }

    private Color stateForeground() {
        return overview.customer.state.foreground();
    }

    private void openCustomer() {
        openCustomer(Optional.empty());
    }

    /**
     * A present tab always sets display-tab to communications, whatever its value. currentTask()
     * uses this to open the customer form on that tab.
     */
    private void openCustomer(Optional<String> tab) {
        FastFormContext context = FastFormContext.baseContext(null, overview.customer);
        tab.ifPresent(s -> context.setParam("display-tab", "communications"));
        FormManager.open("customers", overview.customer.id, context);
    }

    /**
     * Shows the wait cursor while the order form opens on this thread. The finally block restores
     * the original cursor even if opening throws.
     */
    private void openOrder(int orderId, Component component) {
        Cursor cursor = component.getCursor();
        Swing.showWaitCursor(component);
        try {
            FormManager.open("traveler_order", orderId, new FormContext());
        } finally {
            component.setCursor(cursor);
        }
    }

    private void sendEmail(String email) {
        Mail.mail(email);
    }

}
