/*
 * Provides an editor for message templates, with a group list on the left that filters one
 * in-memory list of templates, an editable title and text, a read-only preview and a panel of
 * clickable tags. load fills templates and the signature from the database; selecting a group
 * hands control to groupChanged, and selecting a template to templateSelected, which fills the
 * fields. Title and text edits are written back on focus loss through background workers, whose
 * success handlers swap the edited copy into both lists. The templateLock flag is shared by these
 * paths so that programmatic selection does not re-enter the selection handler. The preview
 * resolves tags against customer or order data, chosen by the template's context.
 */
package mailing;

import base.tags.Tags;

import bl.ConfigurationDao;
import bl.calc.Processor;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import common.base.ExceptionalConsumer;
import common.db.Conn;
import common.swing.component.MyButton;
import common.swing.component.MyCheckbox;
import common.swing.component.MyLabel;
import common.swing.component.MyTextArea;
import common.swing.component.field.MyTextField;
import common.swing.component.list.MyList;
import common.swing.form.FormBuilder;
import common.swing.quickedit.QuickEdit;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.forms.Form;

import java.awt.Font;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import mailing.dao.MessageTemplatesDao;
import mailing.model.IntrinsicMessage;
import mailing.model.MessageContext;
import mailing.model.MessageTemplate;
import mailing.model.MessageType;

import util.Log;

public class MessageTemplatesForm extends Form {
    /**
     * Shows every Group constant in declaration order, so OrderMessages is the first group
     * selected after loading.
     */
    MyList<Group> groupList = MyList.of(Group.values());
    MyList<MessageTemplate> templateList = MyList.create();
    JPanel tagPanel = new JPanel();
    JScrollPane tagPanelScroll = Swing.createScrollPane(tagPanel);
    MyTextField title = MyTextField.create().ru().fontSize(16);
    MyTextArea editor = MyTextArea.create(5);
    MyTextArea preview = preview();
    MyCheckbox orderContextRequired = MyCheckbox.create(Dict.$("accessibleInOrderContextOnly"),
            this::orderContextChanged).small(Colors.GRAY_DARKER);
    JButton signatureButton = Swing.linkButton(Dict.$("signature"), this::editSignature).foreground(Colors.GRAY_DARKER);

    /**
     * Remembers the last template chosen in each group so that returning to a group restores it;
     * groupChanged falls back to the first item when the remembered template is no longer in that
     * group's list.
     */
    Map<Group, MessageTemplate> selectedByGroup = Maps.newHashMap();
    /**
     * Master list of all loaded templates; each group view is a filtered copy of it, so additions,
     * removals and renames must be applied here as well as in templateList.
     */
    private List<MessageTemplate> templates = Lists.newArrayList();
    private final Tags tags;
    private final Map<String, Object> orderTags;
    private final Map<String, Object> customerTags;
    /**
     * Set while the form itself changes the selection or the fields, so that templateSelected and
     * titleChanged ignore the events this causes.
     */
    private boolean templateLock;
    private MessageTemplate currentTemplate;
    private String signature = "";

    {
        // Placeholder with id 0, so currentTemplate is never null before the first selection;
        // every save method returns early on id 0.
        currentTemplate = new MessageTemplate(0, "", IntrinsicMessage.Undef, MessageType.Notification, MessageContext.Customer, "");
    }

    public MessageTemplatesForm() {
        // The tag definitions are read from a classpath resource resolved relative to this class.
        Config config = ConfigFactory.parseResources(getClass(), "resources/message_tags.conf");
        tags = new Tags(config);
        customerTags = tags.get("customer");
        orderTags = tags.get("order");
        // Order templates may use customer tags too, so the order data source is extended with
        // every customer entry.
        orderTags.putAll(customerTags);
    }

    /**
     * Groups the templates for the left-hand list; type is the message type a new template gets
     * from the context menu, and empty means the group is defined by the order context rather than
     * by a type.
     */
    public enum Group {
        OrderMessages(Dict.$("orderMessages"), Optional.empty()),
        Reminders(Dict.$("reminders"), Optional.of(MessageType.Reminder)),
        Notifications(Dict.$("notifications"), Optional.of(MessageType.Notification)),
        Greetings(Dict.$("greetings"), Optional.of(MessageType.Greeting)),
        Mailings(Dict.$("mailings"), Optional.of(MessageType.Mailing));

        public final String label;
        public final Optional<MessageType> type;

        Group(String label, Optional<MessageType> type) {
            this.label = label;
            this.type = type;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    public int getMinWidth() {
        return 700;
    }

    @Override
    protected JComponent build() {
        // Four columns hold the groups, the templates, the editor and the preview; the title and
        // the tag panel span the editor and preview columns.
        FormBuilder b = new FormBuilder("fill:160px, $lcgap, fill:250px, $lcgap, $field, $lcgap, fill:200px");
        b.panel(groupList, 1, 4);
        b.nextColumn();
        b.panel(templateList, 1, 4);
        b.nextColumn();
        b.field(title, 2);
        b.setRowGap("10px");
        b.compositeField(1, label("template").grayed(), 20, orderContextRequired, 20, signatureButton);
        b.setRowGap("3px");
        // The editor row takes 0.35 of the spare height and the tag panel row below it takes 0.65.
        b.setRowSpec("fill:50dlu:grow(0.35)");
        b.panel(editor, 1);
        b.nextColumn();
        b.compositeField(label("preview").grayed());
        b.panel(preview, 1);

        // Steps back to the editor column so the tag panel starts under the editor rather than
        // under the preview.
        b.prevColumn();
        b.setRowSpec("fill:50dlu:grow(0.65)");
        b.panel(tagPanelScroll, 2);
        return b.getPanel();
    }

    @Override
    protected void init() {
        Swing.setFontSize(editor, 12.0F);
        Swing.setFontSize(preview, 14.0F);

        editor.onChange(this::updatePreview);
        // Text is saved only when the editor loses focus, not on each keystroke; the title is
        // saved the same way.
        editor.onFocusLost(this::saveTemplate);
        title.onChange(this::titleChanged);
        title.onFocusLost(this::saveName);

        groupList.onSelect(this::groupChanged);
        templateList.onSelect(this::templateSelected);
        templateList.getScrollPane().setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        templateList.setContextMenu(templateContextMenu(Optional.empty()));
        // Templates with an empty name would render as a blank row, so they show a bracketed
        // placeholder instead.
        templateList.setItemRendererHandler((c, item) -> {
            if(item.name.isEmpty()) {
                c.setText("(" + Dict.$("noname") + ")");
            }
        });

        load();
        buildTagPanel();
    }

    /**
     * For a group with a type, Add creates a customer-context template of that type; for the order
     * group, a submenu offers Reminder or Notification and creates it in the order context, so the
     * new template passes that group's filter.
     */
    private JPopupMenu templateContextMenu(Optional<MessageType> type) {
        Swing.MyPopupMenu m = new Swing.MyPopupMenu();
        if (type.isPresent()) {
            m.add(Swing.menuItem(Dict.$("add"), () -> addTemplate(type.get(), MessageContext.Customer)));
        } else {
            JMenu menu = new JMenu();
            menu.setText(Dict.$("add") + "   ");
            for (MessageType t : ImmutableList.of(MessageType.Reminder, MessageType.Notification)) {
                menu.add(Swing.menuItem(t.label, () -> addTemplate(t, MessageContext.Order)));
            }
            m.add(menu);
        }
        m.addSeparator();
        m.add(Swing.menuItem(Dict.$("remove"), this::removeTemplate));
        return m;
    }

    /**
     * OrderMessages filters by context and the other groups by type, so an order-context reminder
     * appears both under OrderMessages and under Reminders.
     */
    private List<MessageTemplate> templatesByGroup(Group group) {
        switch (group) {
            case OrderMessages:
                return templates.stream().filter(t -> t.context == MessageContext.Order).collect(Collectors.toList());
            case Reminders:
                return templates.stream().filter(t -> t.type == MessageType.Reminder).collect(Collectors.toList());
            case Notifications:
                return templates.stream().filter(t -> t.type == MessageType.Notification).collect(Collectors.toList());
            case Greetings:
                return templates.stream().filter(t -> t.type == MessageType.Greeting).collect(Collectors.toList());
            case Mailings:
                return templates.stream().filter(t -> t.type == MessageType.Mailing).collect(Collectors.toList());
            default:
                return this.templates;
        }
    }

    private MyTextArea preview() {
        MyTextArea t = MyTextArea.create(4);
        t.setEditable(false);
        t.setWrapStyleWord(true);
        t.setLineWrap(true);
        t.setBackground(Colors.PALE_BLUE);
        return t;
    }

    private void groupChanged(Group g) {
        List<MessageTemplate> list = templatesByGroup(g);
        templateList.setAll(list);
        // The contains check avoids selecting a remembered template that has since been removed or
        // replaced by an edited copy.
        if (selectedByGroup.containsKey(g) && list.contains(selectedByGroup.get(g))) {
            templateList.select(selectedByGroup.get(g));
        } else {
            templateList.selectFirstItem();
        }
        templateList.setContextMenu(templateContextMenu(g.type));
    }

    /**
     * Before the fields are overwritten, the outgoing template's text is saved, so text typed into
     * the editor is written to the template it was typed for.
     */
    private void templateSelected(MessageTemplate t) {
        if (templateLock) return;
        templateLock = true;
        try {
            if (currentTemplate.id != 0) saveTemplate();
            currentTemplate = t;
            title.setText(t.name);
            orderContextRequired.setSelected(t.context == MessageContext.Order);
            // Only templates without an intrinsic message and not of type Mailing may switch
            // between order and customer context.
            orderContextRequired.setEnabled(t.intrinsicMessage == IntrinsicMessage.Undef && t.type != MessageType.Mailing);
            editor.setText(t.template);
            selectedByGroup.put(groupList.getSelectedItem(), t);
        } finally {
            templateLock = false;
        }
    }

    /**
     * Each keystroke replaces the selected template in both lists with a renamed copy, so the list
     * shows the new name at once; the database write waits for saveName on focus loss.
     * currentTemplate keeps the stored name, which is what lets saveName detect the change.
     */
    private void titleChanged(String text) {
        if(templateLock) return;
        currentTemplate(t -> replaceTemplateInList(t, t.withName(text)));
    }

    /**
     * Holds the lock so that selecting the new copy does not run templateSelected, which would
     * save again and reload the editor.
     */
    private void replaceTemplateInList(MessageTemplate oldTemplate, MessageTemplate newTemplate) {
        templateLock = true;
        try {
            templateList.replace(oldTemplate, newTemplate);
            int i = templates.indexOf(oldTemplate);
            // A template that is absent from the master list (index -1) leaves the master list
            // unchanged.
            if (i != -1) templates.set(i, newTemplate);
            templateList.select(newTemplate);
        } finally {
            templateLock = false;
        }
    }

    /**
     * Carries the two values read together in load's background task.
     */
    private static class Data {
        public final List<MessageTemplate> templates;
        public final String signature;

        public Data(List<MessageTemplate> templates, String signature) {
            this.templates = templates;
            this.signature = signature;
        }
    }

    private void load() {
        MySwingWorker.exec(() -> new Data(MessageTemplatesDao.loadSmsTemplates(conn()), ConfigurationDao.getString("sms_signature", conn())))
                .onSuccess(data -> {
                    // Templates are added before the first group is selected so that the group
                    // filter sees them.
                    templates.addAll(data.templates);
                    groupList.selectFirstItem();
                    signature = data.signature;
                })
                .onFailure(failureHandler());
    }

    /**
     * The work is deferred with invokeLater, so the signature and the selected template are read
     * when the task runs, not when the edit happens.
     */
    private void updatePreview(String text) {
        SwingUtilities.invokeLater(() -> templateList.selected().ifPresent(t -> {
            Map<String, Object> datasource = datasource(t.context);
            // The fixed signature placeholder is replaced with the stored signature before the
            // remaining tags are calculated against the chosen data source.
            preview.setText(Processor.calculate(text.replace("[Подпись]", signature), datasource));
        }));
    }

    private Map<String, Object> datasource(MessageContext context) {
        return context == MessageContext.Order ? orderTags : customerTags;
    }

    /**
     * Writes the new context first, then rebuilds the tags so the panel offers only the tags valid
     * for the checkbox state.
     */
    private void orderContextChanged() {
        saveContext();
        buildTagPanel();
        Swing.repaint(tagPanel);
    }

    private void buildTagPanel() {
        tagPanel.removeAll();
        FormBuilder tagFormBuilder = new FormBuilder("$field");
        tagFormBuilder.setPanel(tagPanel);
        // With the order checkbox ticked every tag object is listed; otherwise only the customer
        // object is listed.
        for (Tags.Object o : orderContextRequired.isSelected() ? tags.allObjects() : tags.customerObject()) {
            tagFormBuilder.compositeField(MyLabel.create(o.title).softBlack().fontSize(24));
            tagFormBuilder.setRowGap("10px");
            for (Tags.Section section : o.sections) {
                // Sections with an empty title get no heading, only their tags.
                if (!section.title.isEmpty()) {
                    tagFormBuilder.compositeField(MyLabel.create(section.title).foreground(Colors.GRAY_DARKER).fontSize(18));
                    tagFormBuilder.setRowGap("10px");
                }
                for (Tags.Tag tag : section.tags) {
                    // A tag with an example is shown as the button, a dash and the grayed example;
                    // without one, only the button.
                    if (tag.example.isEmpty()) {
                        tagFormBuilder.compositeField(tagButton(tag));
                    } else
                        tagFormBuilder.compositeField(tagButton(tag), MyLabel.create("—").grayed(), MyLabel.create(tag.example).grayed());
                    tagFormBuilder.setRowGap("5px");
                }
                tagFormBuilder.setRowGap("15px");
            }
            tagFormBuilder.setRowGap("30px");
            tagFormBuilder.gapField();
        }
        tagFormBuilder.build();
    }

    private JButton tagButton(Tags.Tag tag) {
        MyButton b = MyButton.create(tag.tag);
        b.onClick(() -> insertTag(tag.tag));
        // A non-focusable button leaves focus and caret in the editor, so a click inserts at the
        // caret and does not fire the editor's focus-lost save.
        b.setFocusable(false);
        b.setForeground(Colors.SOFT_BLACK);
        b.setFont(b.getFont().deriveFont(Font.BOLD));
        Swing.clipMinMargin(b);
        return b;
    }

    private void insertTag(String tag) {
        int caretPosition = editor.getCaretPosition();
        // An invalid caret position of -1 falls back to the start of the text.
        if (caretPosition == -1) caretPosition = 0;
        // Tags are inserted in square brackets, the same form in which the preview's placeholder
        // appears.
        String replacement = "[" + tag + "]";
        try {
            editor.getDocument().insertString(caretPosition, replacement, null);
        } catch (BadLocationException e) {
            // An invalid position is only logged; the text stays unchanged.
            Log.write(e);
        }
    }

    private void saveTemplate() {
        if (currentTemplate.id == 0) return;
        String s = editor.text();
        // Only text that differs from the stored template is written.
        if (!s.equals(currentTemplate.template)) {
            // The template is captured because the user may select another template before the
            // worker finishes; for example, editing A then clicking B saves A, and on success A's
            // entry is replaced while currentTemplate stays B because the ids differ.
            MessageTemplate oldTemplate = currentTemplate;
            exec(conn -> MessageTemplatesDao.saveTemplateText(s, oldTemplate.id, conn))
                    .onFailure(failureHandler())
                    .onSuccess(b -> {
                        MessageTemplate t = oldTemplate.withText(s);
                        replaceTemplateInList(oldTemplate, t);
                        if (currentTemplate.id == oldTemplate.id) currentTemplate = t;
                    });
        }
    }

    private void saveContext() {
        if (currentTemplate.id == 0) return;
        boolean orderContext = orderContextRequired.isSelected();
        // Writes only when the checkbox and the stored context disagree: ticked with a non-order
        // context stores Order, and unticked with Order stores Customer.
        if (orderContext && currentTemplate.context != MessageContext.Order
                || !orderContext && currentTemplate.context == MessageContext.Order) {
            MessageTemplate oldTemplate = currentTemplate;
            MessageContext c = orderContext ? MessageContext.Order : MessageContext.Customer;
            exec(conn -> MessageTemplatesDao.saveContext(c, oldTemplate.id, conn))
                    .onFailure(failureHandler())
                    .onSuccess(b -> {
                        MessageTemplate t = oldTemplate.withContext(c);
                        replaceTemplateInList(oldTemplate, t);
                        if (currentTemplate.id == oldTemplate.id) currentTemplate = t;
                    });
        }
    }

    private void saveName() {
        if (currentTemplate.id == 0) return;
        String text = title.text();
        // The list already holds the renamed copy from titleChanged, so success only updates
        // currentTemplate.
        if (!text.equals(currentTemplate.name)) {
            exec(conn -> MessageTemplatesDao.rename(text, currentTemplate.id, conn))
                    .onFailure(failureHandler())
                    .onSuccess(b -> currentTemplate = currentTemplate.withName(text));
        }
    }

    // Uses the form's connection if there is one, otherwise opens and closes a new one
    private MySwingWorker<Void> exec(ExceptionalConsumer<Conn> consumer) {
        final Conn c = conn();
        return c == null ? MySwingWorker.exec(() -> {
            // The connection opened here is closed by try-with-resources even when the consumer
            // throws; the form's own connection is not closed.
            try (Conn conn = Conn.create()) {
                consumer.accept(conn);
            }
        }) : MySwingWorker.exec(() -> {
            consumer.accept(c);
        });
    }

    /**
     * Acts on the list's selection, not on the currentTemplate field, and does nothing when no
     * template is selected.
     */
    private void currentTemplate(Consumer<MessageTemplate> consumer) {
        templateList.selected().ifPresent(consumer);
    }

    private void addTemplate(MessageType type, MessageContext context) {
        // The insert returns the new id; the template is created with an empty name and text,
        // added to both lists and selected, and focus moves to the title so a name can be typed.
        MySwingWorker.exec(() -> MessageTemplatesDao.insert(type, context, conn()))
                .onFailure(failureHandler())
                .onSuccess(id -> {
                    MessageTemplate template = new MessageTemplate(id, "", IntrinsicMessage.Undef, type, context, "");
                    templates.add(template);
                    templateList.append(template);
                    templateList.select(template);
                    title.requestFocus();
                });
    }

    private void removeTemplate() {
        currentTemplate(t -> exec(conn -> MessageTemplatesDao.delete(t.id, conn))
                .onFailure(failureHandler())
                .onSuccess(b -> {
                    // The index is read before removal so the preceding item can be selected;
                    // removing the first item (index 0) leaves no selection set here.
                    int i = templateList.getSelectedIndex();
                    templateList.remove(t);
                    templates.remove(t);
                    if (i > 0) templateList.setSelectedIndex(i - 1);
                }));
    }

    private void editSignature() {
        // The signature is edited in a popup below the signature button, limited to 255
        // characters.
        MyTextArea text = MyTextArea.create(5).maxLength(255);
        text.setText(signature);
        FormBuilder b = new FormBuilder("$field");
        b.panel(text.withHint(Dict.$("signature")));
        QuickEdit.builder(b, signatureButton, () -> {
            signature = text.text();
            execute(() -> ConfigurationDao.setValue("sms_signature", signature, conn()));
            // The preview is recalculated so it shows the new signature at once.
            updatePreview(editor.text());
        }).firstField(text).position(QuickEdit.Position.DownCenter).show();
    }
}
