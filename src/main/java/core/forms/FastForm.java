/*
 * Provides a base for data-entry forms that show one record, validate edits and store them
 * asynchronously through a DAO. createForm runs a fixed sequence that ends in loadData, which
 * either starts a new record, reuses a model passed in a FastFormContext, or loads the record by
 * id on a background worker. Once data is available, dataLoaded puts it into the controls,
 * attaches the changelog, loads auxiliary lists in the background and applies access rules. Saving
 * goes through validateAndStore: required-field and verifier checks, then storeAsync, which skips
 * the database when nothing changed and otherwise stores in one transaction, updating lastStoredId
 * and the context model. Nested classes cover forms without lists, sub-forms whose data goes back
 * to a parent form, and forms that start from a base model; subtable row forms report back through
 * openedFormClosed.
 */
package core.forms;

import changelog.ChangelogManager;

import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jidesoft.swing.MultilineLabel;

import common.base.Equivalence;
import common.base.HasId;
import common.base.dict.Dict;
import common.beans.InputVerifier;
import common.beans.InvalidField;
import common.beans.RequiredField;
import common.db.Conn;
import common.db.SQLDuplicateException;
import common.swing.component.MyButton;
import common.swing.component.combobox.MyCombobox;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;

import core.AppCore;
import core.KernelApplication;

import dao.Dao;

import forms.FastFormContext;
import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;
import forms.FormMode;

import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jdesktop.application.Application;

import util.Log;
import util.Messenger;
import util.Util;

/**
 * Base class for simple forms with L = List type. It supports Changelog.
 * For LISTS of table in the form use FastSubtable.
 *
 */
public abstract class FastForm<T extends Equivalence, L> extends Form implements SaveOnClose {

    /**
     * Assigned by saveButton(); setEditMode dereferences it, so saveButton() must have run before
     * edit mode is switched.
     */
    MyButton saveButton;
    protected JButton cancelButton;
    /**
     * True only while saveAndClose is inside validateAndStore; storeAsync reads it synchronously
     * to hide the form before the background store starts, so resetting it in the finally block
     * does not undo the hiding.
     */
    private boolean hideWhileStoring;
    /**
     * Set by putDataFromContext when the context carries a model; loadData then uses that model
     * instead of loading from the database.
     */
    private boolean dataReceivedFromContext;
    /**
     * Id returned by the last successful store; id() falls back to it when the context id is 0, so
     * a new record stored without closing keeps its id.
     */
    protected Optional<Integer> lastStoredId = Optional.empty();

    /**
     * Base class when we don't have Lists for the form.
     *
     */
    abstract public static class Simple<T extends Equivalence> extends FastForm<T, Void> {
        /**
         * The list hooks are no-ops, so doLoadLists still runs a worker, which returns null and
         * changes nothing.
         */
        @Override protected Void loadLists(Conn conn) throws SQLException {
            return null;
        }

        @Override protected void loadedLists(Void v) {
        }
    }

    /**
     * Same no-op list hooks as Simple, for sub-forms.
     */
    abstract public static class SimpleSub<T extends Equivalence> extends Sub<T, Void> {
        @Override protected Void loadLists(Conn conn) throws SQLException {
            return null;
        }

        @Override protected void loadedLists(Void v) {
        }
    }

    /**
     * Base class when we don't have DAO for saving changes and form is used in a parent form.
     *
     */
    abstract public static class Sub<T extends Equivalence, L> extends FastForm<T, L> {
        /**
         * Nothing is written to the database: the current data becomes the context model, which
         * the parent reads from the form-closed event, and the id is reported at once. Validation
         * has already run in validateAndStore.
         */
        @Override protected void storeAsync(Consumer<Optional<Integer>> then) {
            formContext = ((FastFormContext) formContext).withModel(getData());
            then.accept(Optional.of(id()));
        }

        @Override protected Dao<T> dao() {
            return Dao.stub();
        }

        /**
         * Prefers the id of the model carried in the context and otherwise uses the context id;
         * for an edited row whose model has id 5, the result is 5.
         */
        @Override protected int id() {
            return (Integer) ((FastFormContext) formContext).model
                    .map((Function<Equivalence, Integer>) Equivalence::id)
                    .orElse(formContext.getId());
        }

        /**
         * Returning true shows the save button and lets validation and storeAsync run, whatever
         * access rights apply to this form's object name.
         */
        @Override protected boolean canEdit() {
            return true; // Changes are saved in the parent form
        }
    }

    /**
     * Data loaded for the form; empty for a new record.
     */
    protected Optional<T> loadedData = Optional.empty();

    /**
     * Runs on a worker thread with the form's connection; a returned value goes to loadedLists,
     * and an exception goes to listLoadFailureHandler.
     */
    protected abstract L loadLists(Conn conn) throws SQLException;
    protected abstract void loadedLists(L listHolder);

    /**
     * Called from dataLoaded, so lists arrive after the record is in the controls; a failure here
     * reports an error but does not close the form.
     */
    private void doLoadLists(Conn conn) {
        new MySwingWorker<L>() {
            @Override protected L doInBackground() throws Exception {
                return FastForm.this.loadLists(conn);
            }

            @Override protected void successfully(L listHolder) {
                FastForm.this.loadedLists(listHolder);
            }

            @Override protected void failed(Exception ex) {
                FastForm.this.listLoadFailureHandler().accept(ex);
            }
        }.execute();
    }

    /**
     * Logs the exception and shows the localized "error.load" text followed by the exception
     * message; override to change this.
     */
    protected Consumer<Exception> listLoadFailureHandler() {
        return ex -> {
            Log.write(ex);
            Messenger.error($("error.load") + "\n\n" + ex.getMessage(), this);
        };
    }

    protected abstract T getData();
    protected abstract void putData(T data);

    protected abstract Dao<T> dao();

    /**
     * Context data is put before the form is built, and loadData comes last so loaded data can
     * overwrite it. formCreated is set when loadData returns, which may be before an asynchronous
     * load finishes.
     */
    @Override public void createForm() {
        init();
        initControlsFromContext();
        putDataFromContext();
        buildForm();
        initAfterBuild();
        installAutofill();
        loadData();
        formCreated = true;
    }

    /**
     * Id 0 means a new record, so no DAO call is made.
     */
    protected Optional<T> load(int id, Conn conn) throws SQLException {
        if (id == 0) {
            return Optional.empty();
        }
        return dao().load(id, conn);
    }

    /**
     * Hook called after putData and before the changelog is configured and lists are loaded; data
     * is empty for a new record.
     */
    protected void loaded(Optional<T> data) {
    }

    /**
     * Base class for forms with additional Base model.
     *
     */
    public abstract static class WithBase<B, T extends Equivalence, L> extends FastForm<T, L> {
        /**
         * A present base model goes to putBaseData and the full model is not put;
         * dataReceivedFromContext then stays false, so loadData loads the record by id.
         */
        @Override protected void putDataFromContext() {
            if (formContext instanceof FastFormContext && ((FastFormContext) formContext).baseModel.isPresent()) {
                ((FastFormContext<B, ?>) formContext).baseModel.ifPresent(this::putBaseData);
            } else {
                super.putDataFromContext();
            }
        }

        /**
         * For an existing record with a base model, initBeforeFullLoad receives the base model
         * first, so the form can show partial data while super.loadData loads the full record.
         */
        @Override protected void loadData() {
            if (formContext.getId() != 0
                    && formContext instanceof FastFormContext
                    && ((FastFormContext) formContext).baseModel.isPresent()
            ) {
                ((FastFormContext<B, ?>) formContext).baseModel.ifPresent(this::initBeforeFullLoad);
            }
            super.loadData();
        }

        protected void initBeforeFullLoad(B baseModel) {
        }

        protected abstract void putBaseData(B data);
    }

    protected void initControlsFromContext() {
    }

    /**
     * Uses the model when present, otherwise the base model; the Optional overload of putData puts
     * nothing when both are empty. Only a model marks the data as received from the context.
     */
    protected void putDataFromContext() {
        if (formContext instanceof FastFormContext) {
            FastFormContext assistedFormContext = (FastFormContext)formContext;
            if (assistedFormContext.model.isPresent()) {
                dataReceivedFromContext = true;
            }
            putData(assistedFormContext.model.isPresent() ? assistedFormContext.model : assistedFormContext.baseModel);
        }
    }

    /**
     * Components enabled or disabled by setEditMode; the empty default makes edit mode toggle only
     * the buttons.
     */
    protected List<JComponent> controls() {
        return Collections.emptyList();
    }

    /**
     * Keeps the loaded record's GUID; while no data is loaded, Util.genGUID supplies a value,
     * produced anew on each call.
     */
    protected String guid(Function<T, String> guidGetter) {
        return loadedData.map(guidGetter).orElseGet(Util::genGUID);
    }

    protected abstract List<RequiredField> required();

    protected List<InputVerifier> inputVerifiers() {
        return Collections.emptyList();
    }

    /**
     * Required-field failures come first, then verifier failures; a list is returned as is when
     * the other one is empty. One blank required field and one failing verifier give a list of
     * two, required first.
     */
    protected List<InvalidField> validate() {
        List<InvalidField> requiredInvalid = required().stream()
                .filter(f -> !validated(f))
                .collect(Collectors.toList());
        List<InvalidField> invalid = inputVerifiers().stream()
                .flatMap(this::verify)
                .collect(Collectors.toList());
        if (invalid.isEmpty()) {
            return requiredInvalid;
        }
        if (requiredInvalid.isEmpty()) {
            return invalid;
        }
        List<InvalidField> allInvalid = Lists.newArrayList(requiredInvalid);
        allInvalid.addAll(invalid);
        return allInvalid;
    }

    /**
     * Adapts the verifier's Optional to a stream so validate can flatMap over all verifiers.
     */
    private Stream<InvalidField> verify(InputVerifier inputVerifier) {
        Optional<? extends InvalidField> invalid = inputVerifier.verify();
        if (invalid.isPresent()) {
            return Stream.of(invalid.get());
        }
        else {
            return Stream.empty();
        }
    }

    /**
     * Text components pass when non-blank after trimming and MyCombobox when something is
     * selected; any other component type throws, so required() may list only these two kinds.
     */
    private boolean validated(RequiredField r) {
        JComponent component = r.field;
        if (component instanceof JTextComponent) {
        	return !((JTextComponent)component).getText().trim().isEmpty();
        }
        else if (component instanceof MyCombobox) {
        	return ((MyCombobox)component).isSelected();
        }
		throw new RuntimeException("Not implemented validation for " + component.getClass().getName());
    }

    /**
     * Without edit rights the form closes without saving, and only FireOnClose forms fire the
     * closed event, using the overload without an id.
     */
    @Override protected void checkedSaveAndClose() {
        if (canEdit()) {
            saveAndClose();
        } else {
            doClose();
            if (this instanceof FireOnClose) {
                fireFormClosed();
            }
        }
    }

    /**
     * then runs only when an id comes back, so a refused or failed store calls nothing.
     */
    protected void storeAndThen(Consumer<Integer> then) {
        validateAndStore(idOpt -> idOpt.ifPresent(then));
    }

    /**
     * Without edit rights nothing happens and then is never called; invalid fields show messages
     * instead of storing.
     */
    protected void validateAndStore(Consumer<Optional<Integer>> then) {
        if (canEdit()) {
            List<InvalidField> invalid = validate();
            if (invalid.isEmpty()) {
                storeAsync(then);
            } else {
                showValidationMessages(invalid);
            }
        }
    }

    /**
     * Required-field violations take priority: when any exist only they are reported, and other
     * failures are shown only when none are required ones. The message key is singular or plural
     * by count, and the field names are joined with ", ".
     */
    public void showValidationMessages(List<InvalidField> invalid) {
        List<RequiredField> reqViolations = invalid.stream()
                .filter(i -> i instanceof RequiredField)
                .map(i -> (RequiredField)i)
                .collect(Collectors.toList());
        if (reqViolations.size() > 0) {
	        String message = Dict.get(getClass()).get(reqViolations.size() > 1 ? "requiredFields" : "requiredField");
	        messenger.showErrorText(message + " " + Joiner.on(", ").join(reqViolations));
	        // Only text components are marked pale red; their background is not reset here.
	        reqViolations.stream()
                    .filter(f -> f.field instanceof JTextComponent)
                    .map(f -> ((JTextComponent)f.field))
                    .forEach(tf -> tf.setBackground(Colors.PALE_RED));
        } else {
            List<InvalidField> invalidMessages = invalid.stream()
                    .filter(i -> !(i instanceof RequiredField))
                    .collect(Collectors.toList());
            if (invalidMessages.size() > 0) {
                messenger.showErrorText(Joiner.on(", ").join(invalidMessages));
            }
        }
    }

    /**
     * Override this to return false when we don't want to proceed with editing
     * @return true if the save may be executed.
     */
    protected boolean canSave() {
        return true;
    }

    /**
     * Called by the save button or closing operation.
     */
    @Override
    public void saveAndClose() {
        // canSave can veto before validation, so a refused save leaves the form open with no
        // message from this method.
        if ( ! canSave()) {
            return; // Save prohibited
        }
        // The flag is read synchronously by storeAsync, so it only needs to last for this call.
        hideWhileStoring = true;
        try {
            // The form closes and fires the event only when an id comes back; for unchanged data
            // storeAsync calls back synchronously, so the form closes within this call.
            validateAndStore(idOpt -> {
                if (idOpt.isPresent()) {
                    doClose();
                    fireFormClosed(idOpt.get());
                }
            });
        } finally {
            hideWhileStoring = false;
        }
    }

    /**
     * The event carries the current formContext, which storeAsync has replaced with one holding
     * the stored model; a parent form's openedFormClosed takes the row from there.
     */
    protected void fireFormClosed(int id) {
        FormManager.self().fireFormClosed(new FormClosedEvent(getObjectName(), FormMode.FORM, id, null, formContext));
    }

    /**
     * Based on loadedData, not the context id, so an id whose load returned empty also counts as
     * new.
     */
    public boolean isNew() {
        return !loadedData.isPresent();
    }

    protected RequiredField req(JComponent control, String name) {
        return new RequiredField(control, name);
    }

    /**
     * Order of preference: context id, then lastStoredId, then the id of loaded HasId data, else
     * 0. A new form (context id 0) that stored id 42 returns 42.
     */
    protected int id() {
        int contextId = formContext.getId();
        if (contextId == 0) {
            contextId = lastStoredId.orElse(0);
            if (contextId == 0 && loadedData.isPresent() && loadedData.get() instanceof HasId) {
                contextId = ((HasId)loadedData.get()).getId();
            }
        }
        return contextId;
    }

    /**
     * The connection is taken on the calling thread and reused by the worker. Three paths: new
     * record, model from the context, or a background load by id.
     */
    protected void loadData() {
        int id = formContext.getId();
        Conn conn = conn();
        if (id == 0) {
            initNew();
            dataLoaded(Optional.empty());
        } else {
            if (dataReceivedFromContext) {
                FastFormContext context = (FastFormContext) formContext;
                // The context model becomes loadedData directly, so isDataChanged compares against
                // it.
                loadedData = context.model;
                dataLoaded(context.model);
            } else {
                new MySwingWorker<Optional<T>>() {
                    @Override protected Optional<T> doInBackground() throws Exception {
                        return FastForm.this.load(id, conn);
                    }

                    @Override protected void successfully(Optional<T> loadedData) {
                        FastForm.this.loadedData = loadedData;
                        FastForm.this.dataLoaded(loadedData);
                    }

                    // A failed load logs, shows the error and closes the form, since there is no
                    // record to edit.
                    @Override protected void failed(Exception ex) {
                        Log.write(ex);
                        Messenger.error(ex.getMessage(), FastForm.this);
                        FastForm.this.doClose();
                    }
                }.execute();
            }
        }
    }

    /**
     * Initialization of controls for a new record.
     */
    protected void initNew() {
    }

    /**
     * Also called with empty data for a new record, so lists load and access rules apply there
     * too; the changelog attaches only to present HasId data.
     */
    private void dataLoaded(Optional<T> data) {
        putData(data);
        loaded(data);
        configureChangelog(data);
        doLoadLists(conn());
    	applyAccessRules();
    }

    private void putData(Optional<T> data) {
        data.ifPresent(this::putData);
    }

    /**
     * Requires present data implementing HasId and the changelog enabled in the application
     * configuration.
     */
    private void configureChangelog(Optional<T> data) {
        if (data.isPresent() && data.get() instanceof HasId) {
            int id = ((HasId)data.get()).getId();
            if (((KernelApplication) Application.getInstance()).getConfiguration().changelogEnabled()) {
                ChangelogManager.attachToForm(this, getObjectName(), id, fieldLabelProvider());
            }
        }
    }

    /**
     * Converts a lower_underscore field name to a lowerCamel dictionary key, e.g. "first_name"
     * becomes "firstName".
     */
    private Optional<Function<String, String>> fieldLabelProvider() {
        return Optional.of(name -> Dict.get(getClass()).get(CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, name)));
    }

    /**
     * Without edit rights an empty id is reported. Unchanged data reports the loaded id without
     * storing. When isValidated returns false, then is not called and the form stays as it is.
     */
    protected void storeAsync(Consumer<Optional<Integer>> then) {
        if (!canEdit()) {
            then.accept(Optional.empty());
            return;
        }
        T data = getData();
        if (!isDataChanged(data)) {
            // loadedData.get() cannot fail here, because isDataChanged returns true whenever
            // loadedData is empty.
            then.accept(Optional.of(loadedData.get().id()));
        }
        else if (isValidated(data)) {
	        // The form is hidden only when called from saveAndClose; handleStoreAsyncFailure shows
	        // it again.
	        if (hideWhileStoring) {
	            setVisible(false);
	        }
	        Conn conn = conn();
	        MySwingWorker.exec(() -> storeInDatabase(data, conn))
	            .onSuccess(id -> {
	                // The context takes the stored data so the closed event and id() see the saved
	                // model.
	                if (formContext instanceof FastFormContext) {
	                    formContext = ((FastFormContext) formContext).withModel(data);
	                }
	                // lastStoredId is set before then runs, so id() called from the callback
	                // already returns the new id.
	                lastStoredId = Optional.of(id);
	                then.accept(Optional.of(id));
	                storedAsync(data, id);
	            })
	            .onFailure(e -> handleStoreAsyncFailure(e, data));
        }
    }

    protected boolean isValidated(T data) {
    	return true;
    }


    protected void storedAsync(T data, int id) {}

    /**
     * Both branches log and show the form again; a duplicate shows the database message alone,
     * while other errors are prefixed with the localized "error.save" text. The message is shown
     * later on the event thread.
     */
    protected void handleStoreAsyncFailure(Throwable e, T data) {
        if (e instanceof SQLDuplicateException) {
            Log.write(e);
            setVisible(true);
            SwingUtilities.invokeLater(() -> Messenger.error(e.getMessage(), this));
        }
        else {
            Log.write(e);
            setVisible(true);
            SwingUtilities.invokeLater(() -> Messenger.error($("error.save") + "\n\n" + e.getMessage(), this));
        }
    }

    /**
     * Looks up a key in the dictionary of the concrete form class.
     */
    private String $(String name) {
        return Dict.get(getClass()).get(name);
    }

    /**
     * @param data
     *            current form data
     * @return true for a new record, when nothing was loaded, or when {@param data} differs from the loaded data.
     */
    protected boolean isDataChanged(T data) {
    	// A new record (context id 0) or missing loaded data always counts as changed; otherwise
    	// Equivalence.equalsTo decides.
    	return formContext.getId() == 0 || !loadedData.isPresent() || !data.equalsTo(loadedData.get());
    }

    /**
     * Stores new or changed data object in the database
     */
    protected int storeInDatabase(T data, Conn conn) throws SQLException {
        // dao().store and the stored hook share one transaction: any SQLException rolls back and
        // is rethrown, and auto-commit is restored in every case.
        try {
            conn.begin();
            int id = dao().store(data, conn);
            stored(data, id, conn);
            conn.commit();
            return id;
        }
        catch (SQLException e) {
            conn.rollback();
            throw e;
        }
        finally {
            conn.restoreAutoCommit();
        }
    }

    /**
     * Called in the same database commit session as dao().store()
     */
    protected void stored(T data, int id, Conn conn) throws SQLException {

    }

    /**
     * Rights are checked by the form's object name through the application's access control.
     */
    protected boolean canEdit() {
        return AppCore.accessControl().canEdit(getObjectName());
    }

    /**
     * Creates a new button on each call and keeps it in the field; it is visible only with edit
     * rights.
     */
    protected MyButton saveButton() {
        saveButton = createSaveButton();
        saveButton.setVisible(canEdit());
        return saveButton;
    }

    @Override
    protected JButton cancelButton() {
        // Without edit rights the button reads "close", since there is nothing to cancel.
        cancelButton = createCancelButton();
        if (!canEdit()) {
            cancelButton.setText(Dict.get(getClass()).get("close"));
        }
        return cancelButton;
    }

    /**
     * Both buttons must already exist, so saveButton() and cancelButton() must have been called
     * before this.
     */
    protected void setEditMode(boolean editMode) {
        saveButton.setVisible(editMode);
        cancelButton.setText(Dict.get(getClass()).get(editMode ? "cancel" : "close"));
        if (!editMode) {
        	// Leaving edit mode moves focus to the cancel button
            SwingUtilities.invokeLater(cancelButton::requestFocus);
        }
        controls().forEach(c -> c.setEnabled(editMode));
    }

    /**
     * Builds the subtable actions, each labelled from the concrete form's dictionary and passing
     * the subtable name to the matching form method.
     */
    private class SubtableOps implements FastSubtable.Operations {
    	private final String subtableName;
		private final Dict dict = Dict.get(FastForm.this.getClass());
		public SubtableOps(String subtableName) {
        	this.subtableName = subtableName;
        }
        /**
         * The label is looked up once, when the action is created.
         */
        private AbstractAction action(String dictKey, Consumer<String> actionTarget) {
            String actionName = dict.get(dictKey);
            AbstractAction action = new AbstractAction() {
                @Override public void actionPerformed(ActionEvent e) {
                    actionTarget.accept(subtableName);
                }
            };
            action.putValue(Action.NAME, actionName);
            return action;
        }
        @Override public Action add() {
            return action("add", FastForm.this::subtableAdd);
        }
        @Override public Action edit() {
        	return action("edit", FastForm.this::subtableEdit);
        }
        @Override public Action remove() {
            return action("remove", FastForm.this::subtableRemove);
        }
    }

	/**
	 * Opens the form registered under subtableName with an empty child context; beforeSubtableAdd
	 * can prepare that context first.
	 */
	protected void subtableAdd(String subtableName) {
        FormContext newRowFc = FastFormContext
	            .empty(this)
                .setChild();
        beforeSubtableAdd(subtableName, newRowFc);
        FormManager.open(subtableName, newRowFc);
    }

	/**
	 * Does nothing without a selected row; otherwise opens the row's form in a child edit context
	 * keyed by the row's id.
	 */
	protected void subtableEdit(String subtableName) {
        subtables.get(subtableName).selected().ifPresent(id -> {
            FastFormContext editRowFc = FastFormContext.editContext(this, id);
            editRowFc.setChild();
            FormManager.open(subtableName, id.getId(), editRowFc);
        });
    }

	/**
	 * Removes the row from the table only; nothing is written until the parent form stores its
	 * data.
	 */
	protected void subtableRemove(String subtableName) {
    	subtables.get(subtableName).removeSelected();
    }

    protected void beforeSubtableAdd(String subtableName, FormContext fc) {
    }

    protected void beforeSubtableEdit(String subtableName, FormContext fc) {
    }

    /**
     * Value holder of dynamically created subtables using subtable().
     */
	private Map<String, FastSubtable<? extends HasId>> subtables = Maps.newHashMap();

	/**
	 * Creates a dynamic subtable of this form with popup menu and actions bound to double click and the Insert key.
	 *
	 * @param subtableName
	 *            the name of the table used in FormManager to open row dialogs.
	 * @return subtable ready for column layout definition and adding to the form.
	 */
    protected <S extends HasId> FastSubtable<S> subtable(String subtableName) {
        // Registers the table under its name; creating another subtable with the same name
        // replaces it in the map.
        FastSubtable<S> table = FastSubtable.create(new SubtableOps(subtableName));
        subtables.put(subtableName, table);
        return table;
    }

    /**
     * The child form's object name selects the table. With a model in the context, an edited row
     * is replaced; otherwise the model is added, selected and focused. No model, as after a
     * cancel, changes nothing.
     */
    @Override public void openedFormClosed(FormClosedEvent e) {
        if (e.getContext() instanceof FastFormContext) {
            FastFormContext context = (FastFormContext) e.getContext();
            String tableName = e.getObjectName();
            FastSubtable table = subtables.get(tableName);
            context.model.ifPresent(model -> {
                context.edited.ifPresent(editedRow -> table.replaceRow(editedRow, model));
                if (!context.edited.isPresent()) {
                    table.addRow(model);
                    table.selectRow(model);
                    if (!table.hasFocus()) {
                        table.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * This label is where messenger shows validation and error texts.
     */
    protected MultilineLabel infoLabel() {
        return messenger.getLabel();
    }

    /**
     * Building the bottom bar creates both buttons, which setEditMode and setSaveButtonLabel rely
     * on.
     */
    protected JPanel withSeparatorAndBottomBar(FormBuilder b) {
        b.separator();
        b.panel(infoLabel(), FormBuilder.GLUE, saveButton(), cancelButton());
        return b.getPanel();
    }

    /**
     * The null check covers forms that have not built the save button yet.
     */
    protected void setSaveButtonLabel(String text) {
        if (saveButton != null) {
            saveButton.setText(text);
        }
    }
}
