/*
 * Provides the base input form for one document or catalog record and manages its whole lifecycle.
 * createForm loads or reuses a Document, and a DocumentFieldBinder ties Swing components to
 * document paths. The form pushes values into those components and then applies access
 * restrictions. As fields change, the document notifies the form through fieldChanged, which
 * refreshes the bound component. Saving runs through save, which saves modal child forms first,
 * validates, flushes the components into the document and writes it inside a transaction when none
 * is already open. Subclasses plug in through the empty hook methods, and the initialization flag
 * stays true until creation finishes.
 */
package document;

import access.OldAccessManager;

import beans.LookupField;
import beans.button.ReferenceButtonListener;
import beans.combobox.DBComboBox;
import beans.field.CurrencyField;
import beans.field.DateField;
import beans.tf.Table;

import bl.BL;
import bl.Configuration;

import changelog.ChangelogManager;
import changelog.ChangelogSession;

import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.jgoodies.forms.layout.CellConstraints;

import common.base.date.DateUtils;
import common.base.util.Option;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;
import common.swing.Resources;
import common.swing.form.ComponentBar;
import common.swing.form.FieldComponentProvider;
import common.swing.form.FormBuilder;
import common.swing.util.MyFocusTraversalPolicy;
import common.swing.util.Swing;

import config.Schema;

import core.AppCore;
import core.KernelApplication;
import core.forms.AbstractForm;
import core.forms.Form;

import document.model.Document;
import document.model.DocumentEvent;
import document.model.DocumentList;
import document.model.MyDocumentListener;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormManager;
import forms.FormMode;
import forms.ObjectForm;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.text.JTextComponent;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

import util.Log;
import util.Messenger;
import util.Util;

import view.schema.FieldView;
import view.schema.ObjectView;

/**
 * Базовая форма пользовательского ввода документа или записи справочника
 */

// todo Просветить по поводу наследования форм
public abstract class DocumentForm extends Form implements ObjectForm, FormListener, ReferenceButtonListener, DocumentIntelliHintsListener, MyDocumentListener, FieldComponentProvider {
    /**
     * Shared by subclasses for placing components in JGoodies form layouts.
     */
    protected CellConstraints cc = new CellConstraints();
    /**
     * Set in createForm before the binder is made, because the binder and the label lookups read
     * field views from it.
     */
    protected DocumentViewManager vm;
    protected DocumentFieldBinder binder;

    // Набор полей, это необходимо, если ввод данных в форму происходит последовательно
    public java.util.List<Component> controlSequence = new ArrayList<>();

    // Имя формы документа -- имя вида документа
    private String name;

    public Document getDocument() {
        return document;
    }

    // документ-источник
    protected Document document;

    // todo merge new binder with old api
    protected Map<String, Component> labels = Maps.newHashMap();

    // флаг создания формы
    // todo перенести в binder и избавиться
    protected boolean initialization = true;

    // Создание формы открытия документа
    public void createForm(ObjectSchema schema, int docId) throws SQLException {
        // The order of steps matters: the document must be loaded before the binder is built
        // around it. The components must exist and be built before values are transferred into
        // them. Restrictions come last so they apply to filled components.
        name = schema.getName();
        ObjectView objectView = Schema.view.get(schema);
        vm = new DocumentViewManager(objectView);
        initDocument(schema, docId);
        binder = new DocumentFieldBinder(vm, document, schema, objectView, conn());
        init();
        initControls();
        buildForm();
        initAfterBuild();
        configureChangelog();
        binder.transferValuesToComponents();
        updateDocumentTitle();
        // Enter moves focus along this sequence, because the public setFocusTraversalSequence
        // passes true for transfer-by-enter.
        if (controlSequence.size() > 0) setFocusTraversalSequence((Object[]) controlSequence.toArray(new Component[0]));
        initAfterBinding();
        internalApplyRestrictions();
        applyAccessRules();
        initialization = false;
        formCreated = true;
    }

    public void rebuildForm() {
        buildForm();
        updateDocumentTitle();
        internalApplyRestrictions();
        // Firing every field makes fieldChanged push all current values into the newly built
        // components.
        document.fireAllFieldsChanged();
        componentValidate();
    }

    // Инициализация форм - происходит после создания компонентов, но перед заполнением
    protected void initControls() {}

    protected void initAfterBinding() {}

    protected void removeFormListeners() {}

    private void configureChangelog() {
        // Existing documents get a changelog only when the configuration enables it, so unsaved
        // new documents are never attached.
        if (!isNew() && ((KernelApplication) Application.getInstance()).getConfiguration().changelogEnabled()) {
            ChangelogManager.attachToForm(this, getObjectName(), document.getId(), Optional.empty());
        }
    }

    // создание формы из метаописания
    // todo убрать дублирование createform
    @Override
    public void createForm(String schemaName, int docId) throws SQLException {
        createForm(DataSchema.get(schemaName), docId);
    }

    // загрузка данных документа -- используется при создании формы
    protected void initDocument(ObjectSchema schema, int docId) throws SQLException {
        // A document passed in through the form context is reused as is, without loading or adding
        // the additional paths.
        if (formContext.hasDocument()) {
            document = formContext.getDocument();
            document.addDocumentListener(this);
        } else {
            document = new Document(schema);
            document.addDocumentListener(this);
            document.addAdditionalPaths(getAdditionalPaths());
            // Loading is skipped only for a new record whose id the database will assign: docId 0
            // with an auto-increment schema leaves an empty document, while docId 0 without
            // auto-increment still loads.
            if (docId != 0 || !schema.hasAutoIncrementID()) document.load(docId, conn());
        }
        // метод, вызываемый после загрузки документа
        documentLoaded();
    }

// ====== Binding API ===========================================

    /* Дополнительные пути документа, загружаемые и сохраняемые вместе с ним */
    protected Multimap<String, String> getAdditionalPaths() {
        // Empty by default, so no extra paths are loaded or saved unless a subclass returns them.
        return ImmutableSetMultimap.of();
    }

    protected <T extends JComponent> T bind(T component, String path) {
        // Returns the same component so fields can be created, bound and placed in one expression.
        binder.bind(component, path);
        return component;
    }

    protected <T extends JComponent> T bindNoLoad(T component, String fieldName) {
        binder.bindNoLoad(component, fieldName);
        return component;
    }

// ===== Bind API ends here ========================================

    // метод, вызываемый после загрузки документа
    protected void documentLoaded() throws SQLException {}

    /* Возвращает контекст формы */

    @Override
    public FormContext getFormContext() {
        return formContext;
    }

    /* Возвращает имя вида документа */

    @Override
    public String getObjectName() {
        return getName();
    }

    public String getName() {
        return name;
    }

    /* Кнопки на форме */
    @Override
    public JButton createCancelButton() {
        JButton button = new JButton();
        button.setName("cancelButton");
        button.setAction(getAction("discardAndClose", DocumentForm.class));
        // Enter on the focused button discards as well, not only a click through its action.
        button.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                if (evt.getKeyChar() == '\n') {
                    discardAndClose();
                }
            }
        });
        return button;
    }

    public JButton createOKButton() {
        JButton button = new JButton();
        button.setName("OKButton");
        // The action resolves to this class's saveAndClose, so the OK button validates before
        // saving.
        button.setAction(getAction("saveAndClose", Form.class));
        button.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                if (evt.getKeyChar() == '\n') {
                    saveAndClose();
                }
            }
        });
        return button;
    }

    protected void closeForm() {
        // Unlike discardAndClose, this fires a FormClosedEvent carrying the document, so the
        // caller form can pick up the result in its formClosed.
        saveParametersEx();
        FormManager.self.fireFormClosed(new FormClosedEvent(getObjectName(), FormMode.FORM, document.getId(), document,
                formContext));
        unregisterControls();
        messenger.stop();
        removeFormListeners();
        dispose();
    }

    @Override
    @Action
    public void discardAndClose() {
        // Closes without saving and without firing a form-closed event; DocumentForm children are
        // discarded recursively and other children are simply closed.
        removeFormListeners();
        discardChildren();
        dispose();
    }

    private void discardChildren() {
        for (AbstractForm child : getChildren()) {
            if (child instanceof DocumentForm) {
                ((DocumentForm) child).discardAndClose();
            } else {
                child.close();
            }
        }
    }

    /**
     * Сохраняет все дочерние формы
     *
     * @return флаг сохраненности всех форм
     */
    protected boolean saveChildren() throws SQLException {
        // With no children the result stays true. The loop stops at the first child that fails to
        // save and brings it to the front, so later children are left unsaved. Children that are
        // not DocumentForms are skipped.
        boolean saved = true;
        for (AbstractForm child : getChildren()) {
            if (!(child instanceof DocumentForm)) continue;
            saved = ((DocumentForm) child).save();
            if (!saved) {
                child.toFront();
                break;
            }
        }
        return saved;
    }

    private List<AbstractForm> getChildren() {
        List<AbstractForm> children = Lists.newArrayList();
        // A child is any open Form whose modal parent is this exact instance; grandchildren are
        // reached only through recursion in the child's own methods.
        for (AbstractForm form : FormManager.self().getOpenedForms()) {
            if (!(form instanceof Form)) continue;
            if (((Form) form).getModalParentForm() == this) {
                children.add(form);
            }
        }
        return children;
    }

    protected boolean validateForm() {
        return true;
    }

    @Override
    @Action
    public void saveAndClose() {
        if (!validateForm()) return;
        trySaveAndClose();
    }

    public boolean save() throws SQLException {
        boolean saved = false;
        // Children are saved before this form is validated, and the binder is flushed only after
        // validation. This keeps invalid component values from reaching the document.
        finishTableEditing();
        if (saveChildren() && validated()) {
            binder.flush();
            // In a dependent-save context the document is not written here and the call reports
            // success, leaving the write to whoever owns the context.
            if (!formContext.isDependentSave()) {
                // проверяем на дубликаты
                if (checkDuplicates()) {
                    beforeSaveDocument();
                    saved = saveDocument();

                    if (saved) {
                        afterSaveDocument();
                        updateDocumentTitle();
                    }
                } else {
                    // документ/запись является дубликатом
                    Messenger.message(getDuplicateFoundMessage());
                }
            }
            else {
                saved = true;
            }
        }
        return saved;
    }

    /**
     * Проверка документа на дубликаты перед сохранением.
     * Переопределяется в дочерних формах.
     *
     * @return флаг проверки дубликации
     */
    protected boolean checkDuplicates() throws SQLException {
        return true;
    }

    protected void beforeSaveDocument() throws SQLException {}

    protected void afterSaveDocument() throws SQLException {}

    protected boolean validated() {
        return binder.validated();
    }

    /**
     * SQL errors are logged and shown to the user instead of propagating, so callers only see
     * false. Children are closed before this form.
     */
    public boolean trySaveAndClose() {
        boolean saved = false;
        try {
            saved = save();
            if (saved) {
                closeChildren();
                closeForm();
            }
        } catch (SQLException e) {
            Log.write(e);
            showSaveErrorMessage(e);
        }
        return saved;
    }

    public boolean trySave() {
        boolean saved = false;
        try {
            saved = save();
        } catch (SQLException e) {
            Log.write(e);
            showSaveErrorMessage(e);
        }
        return saved;
    }

    private void closeChildren() {
        for (AbstractForm child : getChildren()) {
            if (child instanceof DocumentForm) ((DocumentForm) child).closeForm();
        }
    }

    // возможность сохранения данных
    public boolean canSave() {
        // Access depends on whether the record is new, so the same user may be allowed to edit an
        // existing record but not create one, or the reverse.
        return AppCore.accessControl().canChange(document.getObjectSchema().getName(), document.isNew());
    }

    private void showSaveErrorMessage(SQLException e) {
        Messenger.error(Resources.getText("error.save", DocumentForm.class), e.getMessage(), this);
    }

    private void finishTableEditing() {
        // todo implement
    }

    /**
     * Метод переопределяется в дочерних формах, чтобы дополнительно
     * уточнить процесс сохранения документа.
     *
     * todo: устранить ненужную логозависимость
     */
    protected Option<Boolean> beforeSecondSave() {
        // Undefined means the first save stands. A defined true saves the document a second time,
        // and a defined false aborts the save.
        return Option.undef();
    }

    /**
     * @return true в случае если документ был сохранен
     * и false, если сохранение прервано
     * @throws SQLException если произошла ошибка сохранения
     */
    private boolean saveDocument() throws SQLException {
        return saveDocumentEx();
    }

    protected boolean saveDocumentEx() throws SQLException {
        boolean docSaved = true;
        boolean isNew = document.isNew();
        // A transaction is opened here only when the connection is not already inside one. An
        // outer transaction is left for its owner to commit or roll back.
        conn().check();
        // индикатор того, что транзакция сейчас начнется в этом методе
        boolean makeTransaction = !conn().insideTransaction();
        // Defaults are set before the transaction starts and only for new documents.
        setDefaultDocumentValues();
        try {
            ChangelogSession changelogSession = new ChangelogSession();
            document.setChangelogSession(changelogSession);
            beginTransaction(makeTransaction);
            // производим сохранение документа
            document.save(conn());
            // проверка и возможное обновление документа в зависимости от ответа
            Option<Boolean> save = beforeSecondSave();
            if (save.defined()) {
                if (save.value()) {
                    document.save(conn());
                } else {
                    // если процесс второго сохранения был прерван, то нужно вернуть форму в состояние "до сохранения"
                    // сделать это можно просто очистив id документа и пометив его как новый
                    if (isNew) document.resetToNew();
                    docSaved = false;
                }
            }
            if (docSaved) {
                // если документ был сохранен и процесс сохранения не был прерван
                // то нужно завершить транзакцию
                commitTransaction(makeTransaction);
                // The changelog is saved only after the database commit, then the document commits
                // its in-memory state.
                changelogSession.save();
                document.commit();
            }

        } catch (SQLException e) {
            // если это новый документ, то при неудачном сохранении нужно вернуть форме признак нового документа,
            // чтобы избежать сохранения в документ с id
            if (isNew) document.resetToNew();
            // если транзакция идет в этом методе, то помимо rollback документа нужно сделать rollback самой базы
            if (makeTransaction) conn().rollback();
            // в любом случае нужно сделать rollback самого документа
            document.rollback();
            // The original exception is rethrown after cleanup so trySave and trySaveAndClose can
            // report it.
            throw e;
        } finally {
            // причем в любом случае - после завершения метода, возвращаем режим автофиксации транзакции в дефолтное значение
            if (makeTransaction) conn().restoreAutoCommit();
        }
        return docSaved;
    }

    /* Коммитит транзакцию */
    private void commitTransaction(boolean makeTransaction) throws SQLException {
        if (makeTransaction) conn().commit();
    }

    /* Начинает транзакцию */
    private void beginTransaction(boolean makeTransaction) throws SQLException {
        if (makeTransaction) conn().begin();
    }

    private void setDefaultDocumentValues() {
        // Existing documents keep their stored values. Each default is set only when the schema
        // actually has that field.
        if (!isNew()) return;

        if (document.getObjectSchema().hasField("input_datetime")) {
            document.setValue("input_datetime", DateUtils.now());
        }

        if (document.getObjectSchema().hasField("author")) {
            document.setValue("author", Integer.valueOf(BL.self().getUser()));
        }

        if (document.getObjectSchema().hasField("guid")) {
            String guid = Util.genGUID();
            document.setValue("guid", guid);
        }
    }

    @Override
    public void close() {
        // Closing saves when the user may change this record, otherwise changes are dropped.
        if (canSave()) saveAndClose();
        else discardAndClose();
    }

    protected String getDuplicateFoundMessage() {
        // The message key ends in "document" or "catalog", depending on the schema kind.
        return Resources.getText("message.duplicateFound." +
                (document.getObjectSchema().isDocument() ? "document" : "catalog"), DocumentForm.class);
    }

    @Override
    public JComponent getComponent(String path) {
        return binder.getComponent(path);
    }

    public JComponent getField(String path) {
        return binder.getField(path);
    }

    public JTextComponent getTextField(String fieldName) {
        return (JTextComponent) getField(fieldName);
    }

    public JComponent getExistentField(String path) {
        return binder.getExistentField(path);
    }

    public DBComboBox getCombobox(String path) {
        return (DBComboBox) getComponent(path);
    }

    public LookupField getLookup(String path) {
        return (LookupField) getComponent(path);
    }

    protected DateField getDateField(String path) {
        return (DateField) getComponent(path);
    }

    // получение метки для поля с нужным путем
    public String getLabelTitle(String path) {
        return vm.getFieldView(path).getLabel();
    }

    @Override
    public JLabel getLabel(String path) {
        // Repeated calls for the same path return the same JLabel instance.
        if (labels.containsKey(path)) return (JLabel) labels.get(path);
        JLabel label = new JLabel(getLabelTitle(path));
        labels.put(path, label);
        return label;
    }

    private String getFieldName(String path) {
        // For a multi-node path only the last node is turned into a pointer, so access checks use
        // the nested field's own name.
        if (PathUtils.isMultiNode(path)) path = PathUtils.pointer(PathUtils.lastNode(path));
        return path;
    }

    public void updateDocumentTitle() {
        setTitle(getDocumentTitle());
    }

    private void internalApplyRestrictions() {
        ObjectSchema schema = document.getObjectSchema();
        boolean isNew = document.isNew();
        // The OK button stays visible if the user may change the record or may run some of the
        // schema's actions.
        boolean canChange = AppCore.accessControl().canChange(schema.getName(), isNew)
                || AppCore.accessControl().canExecSomeActions(schema.getName());
        boolean newbieMode = false;

        // Newbie mode locks every field and hides the OK button. It applies only to
        // non-administrators opening a catalog with the "newbie" context parameter.
        if (!BL.isAdministrator() && getFormContext().containsParam("newbie") && schema.isCatalog())
            newbieMode = true;

        for (Component c : binder.getFieldComponents()) {
            FieldView fv = vm.getFieldByPath(c.getName());
            if (fv != null && !(c instanceof JLabel)) {
                boolean canEdit = OldAccessManager.self().canEditField(schema, getFieldName(fv.getName()), isNew);
                if (newbieMode) canEdit = false;
                // A component that is already disabled stays disabled even when access allows
                // editing, so disabling done by the form itself is kept. Access can still disable
                // an enabled component.
                if (!c.isEnabled() && canEdit) continue;
                c.setEnabled(canEdit);
            }
        }
        JButton button = (JButton) Swing.findControl("OKButton", getContentPane());
        if (button != null) button.setVisible(canChange && !newbieMode);
        // The subclass hook runs last so it can override what access rules decided.
        applyRestrictions();
    }

    public void disableAllControls() {
        for (Component c : binder.getFieldComponents()) {
            c.setEnabled(false);
        }
    }

    // переопределяемые правила
    @Override
    public void applyRestrictions() {}

    public void userChanged(String key, int idUser) {
        // The form's minimum-size state is remembered before rebuilding and restored afterwards.
        boolean isMin = getWidth() == getMinWidth() && getHeight() == getMinHeight();
        rebuildForm();
        if (isMin) setMinDimensions();
    }

    public boolean isNew() {
        return document.isNew();
    }

    @Override
    public void fieldChanged(DocumentEvent event) {
        // Only changes raised by a Document are shown. The first node of the changed path becomes
        // the pointer, so a change deep inside a nested path refreshes the top-level component
        // bound to it.
        if (!(event.getSource() instanceof Document)) return;
        Object newValue = event.getValue();
        String pointer = PathUtils.pointer(PathUtils.firstNode(event.getField()));
        binder.transferValueToComponent(document, pointer, newValue);
    }

    @Override
    public void formClosed(FormClosedEvent event) {
        FormContext ctx = event.getContext();
        // Only events for forms this form opened as caller are handled; everything else is
        // ignored.
        if (ctx == null || this != ctx.getCaller()) return;
        String objectName = ctx.getSelectedObject() == null ? event.getObjectName() : ctx.getSelectedObject().getName();
        DocumentList table = document.getTable(objectName);
        JTable grid = null;
        if (table != null && grid != null) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            Document doc = event.getDocument();
            if (doc == null) {
                handleSelectedDocuments(ctx, table);
            } else if (!doc.isCloned()) {
                handleNewDocument(table, doc);
            } else {
                handleEditedDocument(table, doc);
            }
            grid.tableChanged(new TableModelEvent(grid.getModel()));
            grid.requestFocus();
            position(grid, table, event.getId());
            setCursor(Cursor.getDefaultCursor());
        } else if (ctx.getSelectedField() != null && ctx.getSelectedObject() != null && getName().equals(ctx.getSelectedObject().getName())) {
            // The id chosen in the closed form is written into the selected field of this
            // document. The field-updated event fires only when the context asks for it with
            // "fire-field-changed".
            document.updateValue(ctx.getSelectedField(), event.getId(), conn());
            if (ctx.containsParam("fire-field-changed")) {
                document.fireFieldUpdated(ctx.getSelectedField());
            }
        }
    }

    protected void handleEditedDocument(DocumentList table, Document doc) {
        for (int i = 0; i < table.getDocuments().size(); i++) {
            // Identity comparison finds the original row that the edited document was cloned from
            // and replaces it in place. Nothing changes if no row matches.
            if (table.getDocuments().get(i) == doc.getClonedInstance()) {
                table.getDocuments().set(i, doc);
                break;
            }
        }
    }

    protected void handleNewDocument(DocumentList table, Document doc) {
        table.add(doc);
    }

    protected void handleSelectedDocuments(FormContext ctx, DocumentList table) {
        // Ids already present in the selected field are skipped, so duplicates are not added. The
        // context's document ends up as the last row created.
        for (int id : ctx.getSelectedIds()) {
            if (!table.hasDocumentWithFieldValue(ctx.getSelectedField(), id)) {
                Document doc = new Document(table.getObjectSchema());
                doc.updateValue(ctx.getSelectedField(), id, conn());
                ctx.setDocument(doc);
                table.add(doc);
            }
        }
    }

    public void position(JTable jt, Table table, int id) {
        int selectedRow = -1;
        // An id of 0 selects nothing. Otherwise the first row with that id is selected across all
        // columns; if none matches, the selection is left unchanged.
        if (id != 0) {
            for (int i = 0; i < table.size(); i++) {
                if (table.getID(i) == id) {
                    selectedRow = i;
                    break;
                }
            }
            if (selectedRow >= 0) {
                jt.setRowSelectionInterval(selectedRow, selectedRow);
                jt.setColumnSelectionInterval(0, jt.getColumnCount() - 1);
            }
        }
    }

    protected String getDocumentTitle() {
        // The id suffix appears only in dev configuration and is dropped for unsaved documents
        // with id 0, except those named "configuration" or "user_settings". For example, id 42 in
        // dev gives the singular name followed by " #42".
        return vm.getSingularName() + (document.getId() == 0 && !"configuration".equals(document.getName()) && !"user_settings".equals(document.getName()) ? "" : (Configuration.dev() ? " #" + document.getId() : ""));
    }

    protected JComponent getBottomPanel() {
        return ComponentBar.of(FormBuilder.GLUE, createSaveButton(), createCancelButton());
    }

    /**
     * обновленный документ на поле pathToFieldInDocument в документе.
     *
     * @param pathToFieldInDocument поле в документе
     * @param referredDocument      обновленный документ
     */
    @Override
    public void referredDocumentChanged(FieldView pathToFieldInDocument, Document referredDocument) {}

    protected void setControlSequence(String... paths) {
        // Paths with no existing field are skipped silently, so the sequence may be shorter than
        // the arguments.
        controlSequence.clear();
        for (String path : paths) {
            JComponent field = binder.getExistentField(path);
            if (field != null) controlSequence.add(field);
        }
    }

    @Override
    public void hintAccepted(int selectedId) {
        // Non-positive ids are ignored. A load failure is only logged, leaving the document as it
        // was.
        if (selectedId > 0) {
            try {
                document.oldLoad(selectedId, conn());
                disableControls();
            } catch (SQLException e) {
                Log.write(e);
            }
        }
    }

    private void disableControls() {
        // todo implement
    }

    private void setFocusTraversalSequence(boolean enterByTab, Object... components) {
        MyFocusTraversalPolicy policy = new MyFocusTraversalPolicy();
        for (Object component : components) {
            Component c = null;
            // Strings are resolved to bound components by path and Components are used directly;
            // anything else, or a path with no component, is skipped.
            if (component instanceof String) {
                String pointer = (String) component;
                c = getComponent(pointer);
            } else if (component instanceof Component) {
                c = (Component) component;
            }
            if (c != null) policy.add(c);
        }
        policy.setTransferByEnter(enterByTab);
        setFocusTraversalPolicy(policy);
    }

    public void setFocusTraversalSequence(Object... components) {
        setFocusTraversalSequence(true, components);
    }

    public JCheckBox getCheckbox(String path) {
        JCheckBox checkBox = (JCheckBox) getComponent(path);
        // The checkbox shows the field's label as its own text, so no separate JLabel is needed.
        Swing.removeLeftMargin(checkBox);
        checkBox.setText(getLabelTitle(path));
        return checkBox;
    }

    public DocumentViewManager getViewManager() {
        return vm;
    }

    protected DocumentTable bind(DocumentTable table, String pointer) {
        // The table is registered with the binder and also attached to the document's list at the
        // same pointer, using this form's connection.
        binder.bindTable(table, pointer);
        table.bindTo(pointer, document, conn());
        return table;
    }

    public boolean ownsTable(DocumentTable table) {
        return binder.isBound(table);
    }

    public ObjectSchema getObjectSchema() {
        // The schema is looked up by the form name each time, not taken from the loaded document.
        return DataSchema.get(getObjectName());
    }

    protected CurrencyField getCurrencyField(String path) {
        return (CurrencyField) getField(path);
    }
}
