/*
 * Builds the popup behind the e-signature button, where an order's documents are generated from
 * templates, sent for SMS signing and then tracked. Clicking the button leads to
 * showSignedDocuments, which shows one of four views: the unfinished sending form, the list of
 * sent documents, the template picker or an instructions dialog. The picker path saves the order,
 * loads its datasource, checks for an API key and generates the selected PDFs one after another.
 * It then validates the signer and posts the batch from a background worker. All views share the
 * one panel, the popup and the DocSignState, and every rebuild of the panel is queued on the Swing
 * event thread.
 */
package agent.docsign;

import agent.order.FinancialGuaranteeChecker;

import base.files.AttachContext;
import base.files.AttachedFileDao;
import base.files.AttachedFileOps;
import base.reporting.ReportBuilder;
import base.reporting.ReportManager;
import base.reporting.model.PrintDocumentType;
import base.reporting.model.ReportFormat;
import base.reporting.model.ReportOutputType;
import base.reporting.model.ReportState;

import bl.calc.EmbeddedFunctionCalculator;
import bl.calc.Processor;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jidesoft.swing.MultilineLabel;

import common.base.Either;
import common.base.ExcFunction;
import common.base.dict.Dict;
import common.base.util.CharUtils;
import common.base.util.Log;
import common.base.util.Pair;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.component.MyButton;
import common.swing.component.MyCheckbox;
import common.swing.component.MyLabel;
import common.swing.component.MyLinkButton;
import common.swing.component.MyPopup;
import common.swing.component.field.MyTextField;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.quickedit.QuickEdit;
import common.swing.util.Colors;
import common.swing.util.MySwingChunkWorker;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import core.AppCore;
import core.forms.Form;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import order.output.OrderDatasourceLoader;
import order.output.OrderPrint;
import order.output.PrintExcelDocument;
import order.output.PrintWordDocument;

import report.ReportUtils;
import report.model.BasicDatasource;

import util.AppStarter;
import util.Util;

public class SimpleDigitalSignature {

    /**
     * Colour for each status title the service reports; getStatusColor falls back to black for any
     * title not listed here.
     */
    private static final Map<String, Color> statusColors = ImmutableMap.<String, Color>builder()
            .put("Создан", Colors.GRAY_DARKER)
            .put("Отправлен", Colors.MILD_BLUE)
            .put("Просмотрен", Colors.RICH_BLUE)
            .put("Подписан", Colors.DARK_GREEN)
            .put("Не подписан", Colors.RICH_RED)
            .build();
    /**
     * Statuses after which a document no longer changes, so fetchSignedDocumentUpdates can skip
     * the remote status query for them.
     */
    private static final Set<String> finalStates = ImmutableSet.of("Подписан", "Не подписан");
    /**
     * Icons are loaded from class-relative resources; the plus icon is looked up next to Form
     * rather than this class.
     */
    private static final ImageIcon SIGN_ICON = new ImageIcon(SimpleDigitalSignature.class.getResource("resources/icons/signature.png"));
    private static final ImageIcon PLUS_ICON = new ImageIcon(Form.class.getResource("resources/icons/plus.png"));
    private static final ImageIcon PLANE_ICON = new ImageIcon(SimpleDigitalSignature.class.getResource("resources/icons/paper-plane-tilt.png"));

    /**
     * Button text used before any document exists; updateButton builds the same literal when the
     * document list is empty.
     */
    public static final String DEFAULT_LABEL = "<html>" + "ЭП" + "&nbsp;&nbsp;&nbsp;&nbsp;";
    /**
     * Darker green used only for the link to the signed file, which sets it apart from the grey
     * link to the sent file.
     */
    public static final Color GREEN_DARKER = Colors.darker(Colors.DARK_GREEN, 0.75);
    public static final int TITLE_FONT_SIZE = 17;

    /**
     * Suppliers are read again on every use, so each call sees the order's current id, connection
     * and document lists; the id can be 0 for an order that has not been saved yet.
     */
    private final Supplier<Integer> orderId;
    private final Supplier<Conn> conn;
    private final Supplier<List<DocSignTemplate>> templates;
    private final Supplier<List<SignedDocument>> documents;
    private final Supplier<Component> parent;
    /**
     * Saves the order and returns either an error message (left) or the saved order together with
     * its financial guarantee check (right).
     */
    private final Supplier<Either<String, PreparedOrder>> saveOrder;
    /**
     * Stores the documents the service returned and gives back the stored list;
     * updateSignedDocuments returns true when anything changed, and the status refresh relies on
     * that flag.
     */
    private final ExcFunction<List<SignedDocument>, List<SignedDocument>, SQLException> addSentDocuments;
    private final ExcFunction<List<SignedDocument>, Boolean, SQLException> updateSignedDocuments;
    /**
     * Run after a batch is posted and after signed files are downloaded, so the owner can reload
     * its document list.
     */
    private final Runnable onPosted;
    /**
     * Holds the selected documents, their datasource, generated files and viewed flags; it calls
     * back into readyToSend and onDocumentViewed.
     */
    private final DocSignState state = new DocSignState(this::readyToSend, this::onDocumentViewed);

    /**
     * Single panel reused for every view; repainted, displayError and createDocuments clear it
     * before building new content.
     */
    JPanel panel = new JPanel();
    /**
     * Null until the first view opens and again after cancelSending; checkPopup depends on that.
     */
    MyPopup popup;

    /**
     * Shared progress label placed by startProcess and updated by showStatus and by the sending
     * worker.
     */
    MyLabel statusLabel = MyLabel.create().grayed();
    MyLabel preSendMessageLabel = MyLabel.create().foreground(Colors.MILD_BLUE);
    /**
     * Its text is later replaced by updateButton with per-status document counts.
     */
    MyButton documentsButton = MyButton.button(SIGN_ICON, DEFAULT_LABEL, this::displaySignedDocuments).narrow().width(70).unfocusable();
    MyButton sendButton = MyButton.button(PLANE_ICON, "Отправить на подпись", this::sendDocuments);
    MyButton cancelSendingButton = MyButton.button("Отменить", this::cancelSending);
    /**
     * Signer fields are created lazily in initFields, so getSigner returns an empty signer until
     * the sending form has been drawn once.
     */
    MyTextField lastNameField;
    MyTextField firstNameField;
    MyTextField middleNameField;
    MyTextField phoneField;


    public SimpleDigitalSignature(Supplier<List<DocSignTemplate>> templates,
                                  Supplier<List<SignedDocument>> documents,
                                  Supplier<Integer> orderId,
                                  Supplier<Conn> conn,
                                  Supplier<Component> parent,
                                  Supplier<Either<String, PreparedOrder>> saveOrder,
                                  ExcFunction<List<SignedDocument>, List<SignedDocument>, SQLException> addSentDocuments,
                                  ExcFunction<List<SignedDocument>, Boolean, SQLException> updateSignedDocuments,
                                  Runnable onPosted) {
        this.orderId = orderId;
        this.conn = conn;
        this.templates = templates;
        this.documents = documents;
        this.parent = parent;
        this.saveOrder = saveOrder;
        this.addSentDocuments = addSentDocuments;
        this.updateSignedDocuments = updateSignedDocuments;
        // Keeps Tab traversal inside the popup panel rather than leaking to the owning form.
        panel.setFocusCycleRoot(true);
        this.onPosted = onPosted;
        documentsButton.setToolTipText("Подписание документов с помощью SMS");
    }

    public MyButton button() {
        return documentsButton;
    }

    /**
     * A file id of 0 means no file is attached, and the result is then null; callers put the
     * result straight into table rows.
     */
    public MyLinkButton fileLink(String label, int fileId) {
        if (fileId == 0) {
            return null;
        }
        MyLinkButton button = MyLinkButton.linkButton(label, () -> showFile(fileId));
        // The link colour is picked by comparing the label text, so only the exact signed-file
        // label is shown in green.
        button.setForeground("Подписанный файл".equals(label) ? GREEN_DARKER : Colors.GRAY_DARKER);
        return button;
    }

    /**
     * Looks up the attachment record by id and opens its inventory file; if no record matches,
     * nothing happens, and SQL errors appear in a dialog.
     */
    private void showFile(int fileId) {
        try {
            SqlSelect select = AttachedFileDao.select(conn.get()).withId(fileId);
            if (select.next()) {
                AppStarter.open(AttachedFileDao.model(select).invFile());
            }
        } catch (SQLException e) {
            Dialogs.error("Ошибка при загрузке файла: " + e.getMessage(), parent.get());
        }
    }

    /**
     * Signing is limited to the Pro edition; other users only get a message and no popup.
     */
    private void displaySignedDocuments() {
        if (!AppCore.isPro()) {
            Dialogs.message(Dict.getBase().get("message.proOnly"), parent.get());
            return;
        }
        repainted(this::showSignedDocuments);
    }

    /**
     * Runs inside repainted, so the panel is already empty. An unfinished sending form takes
     * priority over the sent list, which takes priority over the template picker. With neither
     * documents nor templates only the instructions dialog appears and no popup is created.
     */
    private void showSignedDocuments() {
        List<SignedDocument> documents = this.documents.get();
        List<DocSignTemplate> templates = this.templates.get();
        MyButton updateButton = MyButton.button("Обновить статусы", this::updateStatuses).minSized();
        if (state.isReadyToSend()) {
            drawSendingForm();
        } else if (documents.size() > 0) {
            // Eleven columns: six components separated by gaps, with the title column growing from
            // 100px.
            FormBuilder builder = new FormBuilder("pref, 8px, pref, 10px, pref, 10px, fill:100px:grow, 15px, pref, 8px, pref");
            builder.setPanel(panel);
            builder.panel(ComponentBar.of(MyLabel.label("Отправленные документы").fontSize(TITLE_FONT_SIZE), FormBuilder.UNRELATED_GAP, updateButton));
            int i = 1;
            for (SignedDocument doc : documents) {
                builder.row(MyLabel.label(i++ + ")").grayed(), MyLabel.label(doc.date.formatNoSec()).softBlack(), getStatusLabel(doc.statusTitle),
                        MyLabel.label(doc.title).foreground(getStatusColor(doc.statusTitle)), fileLink("Отправленный файл", doc.sentFileId), fileLink("Подписанный файл", doc.signedFileId));
            }
            builder.gapRow();
            if (templates.size() > 0) {
                MyButton addDocButton = MyButton.button(PLUS_ICON, "Добавить документ", () -> addDocument(templates));
                builder.fullSpanField(ComponentBar.of(addDocButton));
            }
            builder.build();
            // The height grows with the list; for example, three sent documents give 180 + 20 * 3
            // = 240 px.
            Swing.setHeight(panel, 180 + 20 * documents.size());
        } else {
            if (templates.isEmpty()) {
                showInstructions();
                return;
            }
            // For example, two templates give 180 + 30 * 2 = 240 px before the template view is
            // built.
            Swing.setHeight(panel, 180 + 30 * templates.size());
            // Only queues the order save and shows a progress label; the real picker replaces it
            // later, after the popup below is already open.
            showTemplateList(templates);
        }
        popup = createPopup(panel);
        popup.showPopup(QuickEdit.Position.Up.pos, documentsButton);
    }

    private Color getStatusColor(String statusTitle) {
        return statusColors.getOrDefault(statusTitle, Color.BLACK);
    }

    private void showInstructions() {
        Dialogs.message(
                "<html>В программе появилась возможность подписывать договор и другие документы с клиентом без посещения им офиса с помощью<br> простой электронной подписи (ПЭП)." +
                "<br><br>Для активации данной функции необходимо подключить сервис Подпислон по <a href=\"https://podpislon.ru?p=44\">ссылке</a> и указать шаблоны, которые будут" + "<br> использоваться для формирования документов, использующих данный вид подписи, на форме Шаблоны в меню Настройки.<br><br>" + "Подробная инструкция по настройки данной функциии находится на <a href=\"https://vendor.example/agent/doc/docsign\">сайте программы</a><br>",
                parent.get());
    }

    /**
     * The INN is appended in parentheses only when it is non-empty; the message asks for a
     * separate key for each legal entity.
     */
    private void showApiKeyMessage(String  legalEntity, String inn) {
        String entityLabel = legalEntity;
        if (!inn.isEmpty()) {
            entityLabel += " (ИНН " + inn + ")";
        }
        Dialogs.message(
                "<html>Не найден Ключ API для юрлица " + entityLabel + ", чтобы отправлять документы на подпись через сервис Подпислон.<br>" +
                        "Перейдите по <a href=\"https://podpislon.ru?p=44\">ссылке</a>, зарегистрируйтесь на сервисе Подпислон, получите Ключ API и введите его на форме \"Настройки ЭП\"<br>" +
                        "в меню Настройки. Обратите внимание, для каждого юрлица необходима отдельная регистрация и отдельный Ключ API.<br><br>" +
                        "Подробная инструкция находится на <a href=\"https://vendor.example/agent/doc/docsign\">сайте программы</a><br>",
                parent.get());
    }

    /**
     * The popup is anchored to the documents button, and the panel width is fixed at 770 px for
     * every view.
     */
    private MyPopup createPopup(JPanel panel) {
        MyPopup popup = QuickEdit.createEditorPopup(panel, documentsButton);
        popup.setFocusable(true);
        Swing.setWidth(panel, 770);
        return popup;
    }

    private MyLabel getStatusLabel(String statusTitle) {
        return MyLabel.label(statusTitle).bold().foreground(getStatusColor(statusTitle));
    }

    /**
     * Adding a document runs the whole picker flow again, including saving the order and reloading
     * its datasource.
     */
    private void addDocument(List<DocSignTemplate> templates) {
        showTemplateList(templates);
    }

    /**
     * The save runs in a later event-thread task so the progress label can paint first. The
     * datasource load needs a saved order with a positive id and is queued again after the status
     * text changes. A left result goes straight to displayError.
     */
    private void showTemplateList(List<DocSignTemplate> templates) {
        startProcess("Сохраняем заявку...");
        SwingUtilities.invokeLater(() -> saveOrder.get().withRight(order -> {
            if (order.orderId > 0) {
                showStatus("Загрузка данных...");
                SwingUtilities.invokeLater(() -> loadOrderDatasource(templates, order));
            } else {
                displayError("Не удалось сохранить заявку");
            }
        }).withLeft(this::displayError));
    }

    /**
     * Replaces the panel contents with the shared status label centred by GridBagLayout.
     */
    private void startProcess(String text) {
        repainted(() -> {
            panel.setLayout(new GridBagLayout());
            panel.add(statusLabel);
            statusLabel.setText(text);
        });
    }

    /**
     * Loads the datasource on a worker thread. An empty API key for the order's legal entity
     * closes the popup and shows the registration message instead of the picker. Load failures are
     * logged and shown inside the panel.
     */
    private void loadOrderDatasource(List<DocSignTemplate> templates, PreparedOrder order) {
        MySwingWorker<BasicDatasource> worker = MySwingWorker.exec(() ->  new OrderDatasourceLoader(order.orderId, conn.get()).getOrderDatasource());
        worker.onSuccess(datasource -> {
            if (datasource.getString("PODPISLON_API_KEY").isEmpty()) {
                String legalEntity = datasource.getString("Фирма");
                String inn = datasource.getString("ИНН");
                popup.hidePopupImmediately();
                showApiKeyMessage(legalEntity, inn);
            } else {
                repainted(() -> displayTemplateList(templates, datasource, order.fgCheckResult));
            }
        });
        worker.onFailure(e -> {
            Log.write(e);
            displayError("Не удалось загрузить данные заявки: " + e.getMessage());
        });
    }

    /**
     * Always deferred to the event thread, so it can be called from worker callbacks; it replaces
     * whatever view is showing with a red five-row message 600 px wide.
     */
    private void displayError(String message) {
        SwingUtilities.invokeLater(() -> {
            MultilineLabel label = new MultilineLabel(message);
            label.setRows(5);
            Swing.setForeground(label, Colors.RED);
            Swing.setWidth(label, 600);
            GridBagLayout layout = new GridBagLayout();
            panel.removeAll();
            panel.setLayout(layout);
            panel.add(label);
            Swing.repaint(panel);
        });
    }

    /**
     * Clear, build and repaint happen in one event-thread task, so the panel is never shown
     * half-built; callers add their components to the panel inside the runnable.
     */
    private void repainted(Runnable runnable) {
        SwingUtilities.invokeLater(() -> {
            panel.removeAll();
            runnable.run();
            Swing.repaint(panel);
        });
    }

    /**
     * With one template there is nothing to choose, so no checkboxes are shown and that template
     * is selected at once.
     */
    private void displayTemplateList(List<DocSignTemplate> templates, BasicDatasource datasource, FinancialGuaranteeChecker.Result fgCheckResult) {
        if (templates.size() == 1) {
            displaySingleTemplate(templates.get(0), datasource, fgCheckResult);
        } else {
            displayMultipleTemplates(templates, datasource, fgCheckResult);
        }
    }

    /**
     * An empty string means no warning row is added.
     */
    private String getFinGuaranteeWarning(FinancialGuaranteeChecker.Result fgCheckResult) {
        return fgCheckResult.absent ? "У туроператора отсутствует фин. гарантия" : "";
    }

    /**
     * Each checkbox caption is the template's title formula evaluated against the order
     * datasource. The map links templates to their boxes. onClickFn builds the click handler for
     * either guarantee mode, so both buttons share the validation and selection code.
     */
    private void displayMultipleTemplates(List<DocSignTemplate> templates, BasicDatasource datasource, FinancialGuaranteeChecker.Result fgCheckResult) {
        Map<DocSignTemplate, MyCheckbox> checkboxes = Maps.newHashMap();
        MyLabel statusLabel = MyLabel.create().foreground(Colors.MILD_BLUE);
        FormBuilder builder = FormBuilder.oneFieldColumn();
        builder.setPanel(panel);
        String fgWarning = getFinGuaranteeWarning(fgCheckResult);
        if (!fgWarning.isEmpty()) {
            builder.fullSpanField(MyLabel.label(fgWarning).foreground(Colors.MILD_BLUE).fontSize(15));
        }
        for (DocSignTemplate template : templates) {
            MyCheckbox checkbox = MyCheckbox.create(Processor.calculate(template.titleTemplate, datasource)).fontSize(15);
            checkboxes.put(template, checkbox);
            builder.fullSpanField(checkbox);
        }
        builder.gapRow();
        Function<Boolean, Runnable> onClickFn = (withCurrentFinGuarantee) -> () -> {
            // Clicking with nothing ticked only shows a hint; the state is left unchanged.
            if (checkboxes.values().stream().noneMatch(AbstractButton::isSelected)) {
                statusLabel.setText("Выберите документы для подписания");
            } else {
                List<SelectedDocument> selectedDocuments = Lists.newArrayList();
                // Iterates the template list rather than the hash map, so the selected documents
                // keep the template order.
                for (DocSignTemplate template : templates) {
                    MyCheckbox checkbox = checkboxes.get(template);
                    if (checkbox.isSelected()) {
                        // The checkbox caption, that is the computed title, becomes the document
                        // title and later its file name.
                        selectedDocuments.add(new SelectedDocument(template.templatePath, checkbox.getText()));
                    }
                }
                // Stores the selection and datasource before generation; createDocuments reads
                // both back from the state.
                state.setDocuments(selectedDocuments, datasource);
                createDocuments(withCurrentFinGuarantee);
            }
        };

        MyButton constructButton = MyButton.button(getConstructButtonTitle(fgCheckResult), onClickFn.apply(false));
        // The extra button appears only when the guarantee is missing and the current contract
        // dates are known.
        if (fgCheckResult.absent && fgCheckResult.currentContractDates.isPresent()) {
            MyButton useFgButton = MyButton.button("Создать с текущей фингарантией", onClickFn.apply(true));
            builder.panel(FormBuilder.GLUE, useFgButton, FormBuilder.UNRELATED_GAP, constructButton, FormBuilder.UNRELATED_GAP, statusLabel, FormBuilder.GLUE);
        } else {
            builder.panel(FormBuilder.GLUE, constructButton, FormBuilder.UNRELATED_GAP, statusLabel, FormBuilder.GLUE);
        }
        builder.build();
        // When the guarantee is missing the button keeps its fixed text. Otherwise the caption is
        // plural unless exactly one box is ticked, so zero ticked boxes also give the plural.
        if (!fgCheckResult.absent) {
            //если туроператор заполнил фингарантию, то обновление надписи на кнопке только для нескольких документов
            Supplier<Boolean> isPluralDocuments = () -> checkboxes.values().stream().filter(AbstractButton::isSelected).count() != 1;
            checkboxes.values().forEach(checkbox -> checkbox.onChange(() -> constructButton.setText("Создать документ" + (isPluralDocuments.get() ? "ы" : ""))));
        }
    }

    /**
     * Unlike the multi-template view, the single document is stored in the state as soon as the
     * view is shown, before any button is clicked.
     */
    private void displaySingleTemplate(DocSignTemplate template, BasicDatasource dataSource, FinancialGuaranteeChecker.Result fgCheckResult) {
        String title = Processor.calculate(template.titleTemplate, dataSource);

        List<SelectedDocument> selectedDocuments = Collections.singletonList(new SelectedDocument(template.templatePath, title));
        state.setDocuments(selectedDocuments, dataSource);
        MyButton button = MyButton.button(getConstructButtonTitle(fgCheckResult), () -> createDocuments(false));
        FormBuilder builder = FormBuilder.oneFieldColumn();
        builder.setPanel(panel);
        builder.fullSpanField(MyLabel.label(title).fontSize(TITLE_FONT_SIZE));
        String fgWarning = getFinGuaranteeWarning(fgCheckResult);
        if (!fgWarning.isEmpty()) {
            builder.fullSpanField(MyLabel.label(fgWarning).foreground(Colors.MILD_BLUE).fontSize(15));
        }
        builder.gapRow();
        if (fgCheckResult.absent && fgCheckResult.currentContractDates.isPresent()) {
            MyButton createWithCurrentFinGuarantee = MyButton.button("Создать с текущей фингарантией", () -> createDocuments(true));
            builder.panel(FormBuilder.GLUE, createWithCurrentFinGuarantee, FormBuilder.UNRELATED_GAP, button, FormBuilder.GLUE);
        } else {
            builder.panel(FormBuilder.GLUE, button, FormBuilder.GLUE);
        }
        builder.build();
    }

    private String getConstructButtonTitle(FinancialGuaranteeChecker.Result fgCheckResult) {
        return fgCheckResult.absent ? "Создать без фингарантии" : "Создать документ";
    }

    /**
     * Each finished PDF is recorded in the state and then triggers generation of the next queued
     * document, so the documents are built strictly one at a time.
     */
    private void onFileReady(File file, SelectedDocument document, List<SelectedDocument> selectedDocuments, boolean withCurrentFinGuarantee) {
        state.setFile(file, document);
        createDocument(selectedDocuments, withCurrentFinGuarantee);
    }

    /**
     * Runs on the event thread from a button, so it clears the panel directly and draws the
     * sending form at once with per-document statuses. A copy of the selection goes into a
     * LinkedList because createDocument consumes it from the head, which leaves the state's list
     * intact.
     */
    private void createDocuments(boolean withCurrentFinGuarantee) {
        panel.removeAll();
        panel.setLayout(new GridBagLayout());
        preSendMessageLabel.setText("");
        drawSendingForm();
        SwingUtilities.invokeLater(() -> createDocument(Lists.newLinkedList(state.getSelectedDocuments()), withCurrentFinGuarantee));
    }

    /**
     * Takes the head of the queue and builds its PDF; the onFileReady callback recurses with the
     * rest, and an empty list ends the chain. Word templates get the stored datasource only when
     * the current guarantee is not requested.
     */
    private void createDocument(List<SelectedDocument> selectedDocuments, boolean withCurrentFinGuarantee) {
        if (!selectedDocuments.isEmpty()) {
            int orderId = this.orderId.get();
            SelectedDocument selectedDocument = selectedDocuments.remove(0);
            OrderPrint print = orderPrint(orderId, selectedDocument.template);
            print.setOrderId(orderId);
            if (withCurrentFinGuarantee) {
                print.useCurrentFinGuarantee();
            }
            if (print instanceof PrintWordDocument && !withCurrentFinGuarantee) {
                PrintWordDocument wordDocument = (PrintWordDocument) print;
                wordDocument.setDatasource(state.getDatasource());
            }
            // The report is saved under the document title.
            ReportBuilder reportBuilder = () -> print.save(Optional.of(selectedDocument.title));
            ReportManager manager = new ReportManager(reportBuilder, PrintDocumentType.Orders, reportStateListener(selectedDocument), conn);
            manager.onFileReady(file -> onFileReady(file, selectedDocument, selectedDocuments, withCurrentFinGuarantee));
            // PDF is the only format requested; DoNothing leaves the file to the onFileReady
            // callback instead of opening it.
            manager.buildReport(ReportFormat.Pdf, ReportOutputType.DoNothing);
        }
    }

    /**
     * The heading is plural when more than one document is selected. Each row shows the title, the
     * status label and the document link from the state. Titles over 60 characters get a growable
     * cell. Numbers are added only when there are several documents. Both buttons stay disabled
     * until the state reports it is ready to send.
     */
    private void drawSendingForm() {
        int count = state.getSelectedDocuments().size();
        // Refills the signer fields from the datasource on every redraw, which overwrites any
        // edits whenever a datasource is present.
        initFields();
        String sending = "Документ" + (count > 1 ? "ы" : "") + " на подпись";
        // The first column holds right-aligned captions; the next three hold the last, first and
        // middle name fields.
        FormBuilder builder = new FormBuilder("right:pref, 8px, pref, 5px, pref, 5px, pref, 0px, $glue");
        builder.setPanel(panel);
        builder.fullSpanField(MyLabel.label(sending).fontSize(TITLE_FONT_SIZE));
        builder.setRowGap("10px");
        int i = 1;
        for (SelectedDocument doc : state.getSelectedDocuments()) {
            MyLabel labelStatus = state.getStatusLabel(doc).foreground(Colors.MILD_BLUE).fontSize(14);
            MyButton labelDoc = state.getDocLink(doc);
            MyLabel label = MyLabel.label(doc.title).fontSize(14);
            builder.setRowHeight("23px");
            if (count == 1) {
                builder.panel(ComponentBar.of(doc.title.length() > 60 ? ComponentBar.grow(label) : label, ComponentBar.unrelatedGap(), labelStatus, ComponentBar.unrelatedGap(), labelDoc));
            } else {
                builder.panel(ComponentBar.of(MyLabel.label(i++ + ")").grayed().fontSize(14), doc.title.length() > 60 ? ComponentBar.grow(label) : label, ComponentBar.unrelatedGap(), labelStatus, ComponentBar.unrelatedGap(), labelDoc));
            }
        }
        builder.setRowGap("5px");
        // nextColumn skips the caption column, so the three grey headers sit above the name fields
        // in the row below.
        builder.nextColumn();
        builder.field(MyLabel.label("Фамилия").grayed());
        builder.nextColumn();
        builder.field(MyLabel.label("Имя").grayed());
        builder.nextColumn();
        builder.field(MyLabel.label("Отчество").grayed());
        builder.firstColumn();
        builder.setRowGap("1px");
        builder.row(MyLabel.label("Подписант"), lastNameField, firstNameField, middleNameField);
        // The phone field spans two columns.
        builder.field(MyLabel.label("Телефон"), phoneField, 2);
        builder.gapRow();
        builder.gapRow();
        builder.fullSpanField(ComponentBar.of(sendButton, cancelSendingButton, 10, preSendMessageLabel));
        builder.build();
        panel.setFocusCycleRoot(true);
        panel.setFocusTraversalPolicy(builder.getFocusTraversalPolicy());
        sendButton.setEnabled(state.isReadyToSend());
        cancelSendingButton.setEnabled(state.isReadyToSend());
        Swing.repaint(panel);
    }

    /**
     * Fields are created once and reused across redraws. Names are split from the datasource's
     * client string, and nullToEmpty turns a missing part into an empty field.
     */
    private void initFields() {
        if (lastNameField == null) {
            lastNameField = MyTextField.create().ru().width(120);
            firstNameField = MyTextField.create().ru().width(120);
            middleNameField = MyTextField.create().ru().width(120);
            phoneField = MyTextField.create().width(150);
        }
        BasicDatasource datasource = state.getDatasource();
        if (datasource != null) {
            String client = datasource.getString("Клиент");
            String phone = datasource.getString("Клиент.Телефон");
            String lastName = Strings.nullToEmpty(EmbeddedFunctionCalculator.lastName(client));
            String firstName = Strings.nullToEmpty(EmbeddedFunctionCalculator.firstName(client));
            String middleName = Strings.nullToEmpty(EmbeddedFunctionCalculator.middleName(client));
            lastNameField.setText(lastName);
            firstNameField.setText(firstName);
            middleNameField.setText(middleName);
            phoneField.setText(phone);
        }
    }

    /**
     * Maps report progress to status text. Failure states show an error in the panel and leave the
     * text empty. States not listed also give empty text. The lambda parameter shadows the field,
     * hence this.state below.
     */
    private Consumer<ReportState> reportStateListener(SelectedDocument document) {
        return state -> {
            String messageText = "";
            switch (state) {
                case Started:
                    messageText = "Создание документа...";
                    break;
                case PdfStarted:
                    messageText = customer.Dict.$("convertingToPdf");
                    break;
                case Failed:
                    displayError(customer.Dict.$("error.reportCreating"));
                    break;
                case FileLockedByAnotherProcess:
                    displayError("Не удалось сохранить документ в PDF.\nВозможно, файл открыт на просмотр в другом приложении.\nЗакройте его и повторите попытку.");
                    break;
                case PdfConvertFailed:
                    displayError(customer.Dict.$("error.convertToPdf"));
                    break;
                case PdfConverterNotFound:
                    displayError(getPdfConverterNotFoundError());
                    break;
                case Done:
                    messageText = "Готов к отправке";
                    break;
            }
            // Runs for every state, including failures, so the document's status label always
            // reflects the latest event.
            this.state.updateStatus(document, messageText);
        };
    }

    private String getPdfConverterNotFoundError() {
        return "Не найден установленный офисный пакет LibreOffice, необходимый для конвертации документов в PDF. \n" +
                "Установите LibreOffice и повторите попытку.\n" +
                "Если LibreOffice уже установлен на компьютере, укажите его расположение в \"Системных настройках\" программы.";
    }

    /**
     * Only changes the text; the label must already be in the panel, as startProcess places it
     * there.
     */
    private void showStatus(String statusMessage) {
        SwingUtilities.invokeLater(() -> statusLabel.setText(statusMessage));
    }


    /**
     * The output class is chosen by the template's detected format. Any format other than Word or
     * Excel throws, and the exception leaves createDocument uncaught.
     */
    private OrderPrint orderPrint(int orderId, String template) {
        switch (ReportUtils.detectFormat(template)) {
            case Word:
                return new PrintWordDocument(template, orderId, conn.get(), null);
            case Excel:
                return new PrintExcelDocument(template, orderId, conn.get(), null);
            default:
                throw new IllegalArgumentException("Unsupported template format of file: " + template);
        }
    }

    /**
     * Callback from the state; enables sending and cancelling once it reports the documents are
     * ready.
     */
    private void readyToSend() {
        sendButton.setEnabled(true);
        cancelSendingButton.setEnabled(true);
    }

    /**
     * Clears the "view before sending" hint only when every document has been viewed.
     */
    private void onDocumentViewed(boolean allViewed) {
        if (allViewed) {
            preSendMessageLabel.setText("");
        }
    }

    /**
     * A false result from reset means the state could not be reset, and the user is asked to close
     * the open PDFs. The popup is hidden and dropped either way, so checkPopup will not show it
     * again.
     */
    private void cancelSending() {
        boolean reset = !state.reset();
        popup.hidePopup();
        popup = null;
        if (reset) {
            Dialogs.message("Закройте открытые на просмотр документы в PDF", parent.get());
        }
    }

    /**
     * The signer is validated first. Sending also requires every document to have been viewed.
     * Validation errors clear themselves after 5 seconds, while the viewing hint stays until
     * onDocumentViewed clears it.
     */
    private void sendDocuments() {
        Signer signer = getSigner();
        String error = validateSigner(signer);
        if (error.isEmpty()) {
            if (state.isAllDocumentsViewed()) {
                DocSignBatch batch = state.getDocumentsToSend(orderId.get(), signer.withCorrectedPhone());
                sendDocuments(batch);
            } else {
                String messageText = state.isSingle() ? "Просмотрите документ перед отправкой (кнопка \"Показать документ\")" : "Просмотрите все документы перед отправкой";
                preSendMessageLabel.setText(messageText);
            }
        } else {
            preSendMessageLabel.setText(error);
            Swing.runIn(5000, () -> preSendMessageLabel.setText(""));
        }
    }

    /**
     * The middle name is optional. The phone has already been reduced to digits by getSigner, so
     * substring is safe after the empty check. For example, "+7 (912) 345-67-89" becomes
     * 79123456789, which has 11 digits and starts with 7 and passes. Ten digits fail.
     */
    private String validateSigner(Signer signer) {
        List<String> emptyFields = Lists.newArrayList();
        if (signer.lastName.isEmpty()) {
            emptyFields.add("Фамилия");
        }
        if (signer.firstName.isEmpty()) {
            emptyFields.add("Имя");
        }
        if (signer.phone.isEmpty()) {
            emptyFields.add("Телефон");
        }
        if (!emptyFields.isEmpty()) {
            return emptyFields.size() == 1 ? "Поле " + emptyFields.get(0) + " является обязательным" : "Следующие поля являются обязательными: " + Joiner.on(", ").join(emptyFields);
        }
        String firstDigit = signer.phone.substring(0, 1);
        if (signer.phone.length() != 11 || !"7".equals(firstDigit) && !"8".equals(firstDigit)) {
            return "Телефон должен быть в формате: +7 (XXX) XXX-XX-XX или 8 (XXX) XXX-XX-XX";
        }
        return "";
    }

    /**
     * Before the form exists, all fields are empty, so validation reports the missing name and
     * phone.
     */
    private Signer getSigner() {
        if (lastNameField == null) {
            return new Signer("", "", "", "");
        }
        return new Signer(lastNameField.text(), firstNameField.text(), middleNameField.text(), CharUtils.digit().retainFrom(phoneField.text()));
    }

    /**
     * Progress steps published by the sending worker; each title is shown with a trailing
     * ellipsis.
     */
    enum SendingState {
        Saving("Сохраняем документы"),
        Posting("Отправка документов на подпись"),
        Posted("Регистрация документов"),
        Done("Отправка завершена");

        public final String title;

        SendingState(String title) {
            this.title = title;
        }
    }

    /**
     * The chunk worker may deliver several states at once, so only the last one is shown. Failures
     * are logged. SQL and IO errors are reported as file-saving problems, the service's own
     * exception message is shown as is, and anything else gets a generic text.
     */
    private void sendDocuments(DocSignBatch batch) {
        startProcess("Сохраняем документы...");
        MySwingChunkWorker.exec((Consumer<SendingState> statesConsumer) -> sendDocuments(batch, statesConsumer))
                .onProcessing(states -> {
                    SendingState currentState = Util.lastOf(states);
                    statusLabel.setText(currentState.title + "...");
                })
                .onSuccess(this::onDocumentsPosted)
                .onFailure(e -> {
                    Log.write(e);
                    String errorMessage = "Ошибка при отправке";
                    if (e instanceof SQLException || e instanceof IOException) {
                        errorMessage = "Ошибка при сохранении файла документа:\n" + e.getMessage();
                    } else if (e instanceof PodpislonException) {
                        errorMessage = e.getMessage();
                    }
                    displayError(errorMessage);
                });
    }

    /**
     * Clears the finished sending state so the next click shows the sent list, notifies the owner
     * and redraws. It then checks statuses again 3 seconds later.
     */
    private void onDocumentsPosted(List<SignedDocument> signedDocuments) {
        state.reset();
        onPosted.run();
        displaySignedDocuments();
        updateButton();
        Swing.runInSec(3, this::updateStatuses);
    }

    /**
     * Runs off the event thread. Each PDF is copied into the inventory and attached to the order
     * as a sent document, and the file ids are passed with the batch to the service. The stored
     * documents are then registered through addSentDocuments, with a progress state published
     * before each step.
     */
    private List<SignedDocument> sendDocuments(DocSignBatch batch, Consumer<SendingState> statesConsumer) throws IOException, SQLException, PodpislonException {
        AttachedFileOps fileOps = new AttachedFileOps();
        statesConsumer.accept(SendingState.Saving);
        Map<SendingDocument, Integer> sentFileIds = Maps.newHashMap();
        for (SendingDocument doc : batch.documents) {
            int sentFileId = AttachedFileDao.attach(fileOps.copyToInventory(doc.file, doc.title, "pdf"), batch.orderId, AttachContext.SentToSignDocs, conn.get()).id;
            sentFileIds.put(doc, sentFileId);
        }
        statesConsumer.accept(SendingState.Posting);
        List<SignedDocument> sent = Podpislon.sendDocuments(batch.setFileIds(sentFileIds));
        statesConsumer.accept(SendingState.Posted);
        List<SignedDocument> signedDocuments = addSentDocuments.apply(sent);
        statesConsumer.accept(SendingState.Done);
        return signedDocuments;
    }

    /**
     * Shows the popup again only while a generated but unsent batch is waiting, so that work is
     * not lost.
     */
    public void checkPopup() {
        if (!(popup == null || !state.isReadyToSend())) {
            popup.showPopup(QuickEdit.Position.Up.pos, documentsButton);
        }
    }

    /**
     * An empty string for zero lets updateButton filter that status out; any other count becomes a
     * number in the given colour.
     */
    private String colorCount(int count, Color color) {
        if (count == 0) {
            return "";
        }
        return String.format("<font color=#%s>%d</font>", Colors.toHex(color), count);
    }

    /**
     * Counts documents per status and shows the five known statuses in a fixed order, skipping
     * zeros and separating the rest with grey slashes. For example, 2 created and 1 signed give
     * "ЭП  2 / 1" in grey and green. Titles outside the colour map are counted but not shown.
     */
    private void updateButton() {
        String buttonText = "<html>" + "ЭП" + "&nbsp;&nbsp;&nbsp;&nbsp;";
        List<SignedDocument> documents = this.documents.get();
        if (documents.size() > 0) {
            Map<String, Integer> counters = Maps.newHashMap();
            for (SignedDocument doc : documents) {
                int current = counters.getOrDefault(doc.statusTitle, 0);
                counters.put(doc.statusTitle, current + 1);
            }
            int created = counters.getOrDefault("Создан", 0);
            int sent = counters.getOrDefault("Отправлен", 0);
            int viewed = counters.getOrDefault("Просмотрен", 0);
            int signed = counters.getOrDefault("Подписан", 0);
            int declined = counters.getOrDefault("Не подписан", 0);
            String statistics = Stream.of(Pair.of(created, statusColors.get("Создан")),
                            Pair.of(sent, statusColors.get("Отправлен")), Pair.of(viewed, statusColors.get("Просмотрен")),
                            Pair.of(signed, statusColors.get("Подписан")), Pair.of(declined, statusColors.get("Не подписан")))
                    .map(c -> colorCount(c.value1, c.value2)).filter(s -> !s.isEmpty()).collect(Collectors.joining("<font color=#" + Colors.toHex(Colors.GRAY) + ">&nbsp;/&nbsp;</font>"));
            buttonText = String.format("<html>%s&nbsp;&nbsp;%s", "ЭП", statistics);
        }
        documentsButton.setText(buttonText);
    }

    /**
     * Manual refresh from the list view, which redraws the popup when something changed.
     */
    private void updateStatuses() {
        fetchSignedDocumentUpdates(true);
    }

    /**
     * Refreshes the button and polls in the background without redrawing the popup.
     */
    public void update() {
        updateButton();
        fetchSignedDocumentUpdates(false);
    }

    /**
     * Nothing is polled when no documents exist. If every document is final or older than 14 days,
     * the status query is skipped and only signed files are fetched. Otherwise remote statuses are
     * stored, and only when something changed is the view refreshed and signed files downloaded.
     */
    private void fetchSignedDocumentUpdates(boolean refreshView) {
        List<SignedDocument> documents = this.documents.get();
        if (documents.isEmpty()) {
            return;
        }
        if (allInFinalStateOrExpired(documents)) {
            fetchSignedByClientDocuments(documents, refreshView);
            return;
        }

        // Ids are collected on the event thread before the worker starts.
        List<Integer> docIds = SignedDocuments.getDocIds(documents);
        MySwingWorker<Boolean> worker = MySwingWorker.exec(() -> {
            String apiKey = getApiKey();
            if (!apiKey.isEmpty()) {
                List<SignedDocument> remoteDocuments = Podpislon.getDocuments(docIds, apiKey);
                return updateSignedDocuments.apply(remoteDocuments);
            }
            // Without an API key the result is false, so nothing is redrawn.
            return false;
        });
        worker.onSuccess(anyUpdated -> {
            if (anyUpdated) {
                if (refreshView) {
                    displaySignedDocuments();
                }
                updateButton();
                // Reads the documents again, since the update just stored new statuses.
                fetchSignedByClientDocuments(this.documents.get(), refreshView);
            }
        });
        worker.onFailure(e -> {
                    Log.write(e);
                    displayError(e.getMessage());
                }
        );
    }

    /**
     * Only documents flagged by shouldGetSignedFile are requested. Each downloaded file is
     * attached to the order as a signed document, and its temporary copy is deleted when the JVM
     * exits. The documents are stored with their new file ids. The result is true when at least
     * one file arrived.
     */
    private void fetchSignedByClientDocuments(List<SignedDocument> documents, boolean refreshView) {
        List<Integer> docIds = SignedDocuments.getDocIds(documents.stream().filter(SignedDocument::shouldGetSignedFile).collect(Collectors.toList()));
        if (docIds.size() > 0) {
            MySwingWorker.exec(() -> {
                String apiKey = getApiKey();
                if (!apiKey.isEmpty()) {
                    int orderId = this.orderId.get();
                    Map<Integer, File> fileMap = Podpislon.downloadSignedDocuments(docIds, apiKey);
                    AttachedFileOps fileOps = new AttachedFileOps();
                    Map<SignedDocument, Integer> fileIds = Maps.newHashMap();
                    for (SignedDocument document : documents) {
                        // Documents the service returned no file for keep their existing record
                        // and are left out of the update.
                        if (fileMap.containsKey(document.getDocId())) {
                            File file = fileMap.get(document.getDocId());
                            int signedFileId = AttachedFileDao.attach(
                                    fileOps.copyToInventory(file, document.title, "pdf"), orderId, AttachContext.SignedDocs, conn.get()).id;
                            fileIds.put(document, signedFileId);
                            file.deleteOnExit();
                        }
                    }
                    List<SignedDocument> docsWithFile = documents.stream()
                            .filter(fileIds::containsKey)
                            .map(d -> d.withSignedFileId(fileIds.getOrDefault(d, 0)))
                            .collect(Collectors.toList());
                    updateSignedDocuments.apply(docsWithFile);
                    return docsWithFile.size() > 0;
                }
                return false;
            }).onSuccess(gotAnyFile -> {
                if (gotAnyFile) {
                    if (refreshView) {
                        displaySignedDocuments();
                    }
                    onPosted.run();
                }
            });
        }
    }

    /**
     * The key belongs to the order's legal entity, not to the user; for an unsaved order (id 0) it
     * is empty and the remote calls are skipped.
     */
    private String getApiKey() throws SQLException {
        int orderId = this.orderId.get();
        if (orderId != 0) {
            SqlSelect select = new SqlSelect("traveler_order", conn.get());
            select.select("legal_entity.podpislon_api_key");
            select.withId(orderId);
            return select.getString("legal_entity.podpislon_api_key");
        }
        return "";
    }

    /**
     * allMatch returns true for an empty list, although callers return earlier when no documents
     * exist.
     */
    private boolean allInFinalStateOrExpired(List<SignedDocument> documents) {
        return documents.stream().allMatch(doc -> finalStates.contains(doc.statusTitle) || isExpired(doc));
    }

    /**
     * A missing date counts as expired. Otherwise a document sent 15 days ago is expired and one
     * sent 13 days ago is still polled.
     */
    private boolean isExpired(SignedDocument document) {
        if (document.date == null) {
            return true;
        }
        Calendar twoWeeks = Calendar.getInstance();
        twoWeeks.add(Calendar.DAY_OF_MONTH, -14);
        Date expiration = twoWeeks.getTime();
        return document.date.before(expiration);
    }
}
