/*
 * Binds one Document to a Swing form: it builds an input control for each field view, keeps the
 * document and the controls in sync in both directions, and saves the document. createForm
 * resolves the schema and view, then loads the document or adopts one from the context. It builds
 * the layout, pushes every value into the controls while the initialization flag is set, and only
 * then lets control edits write back. Controls are created lazily by getFieldControl and cached in
 * fields, and fieldsBySource lets fieldChanged find the controls a changed path affects. Saving
 * handles modal child forms first, then validates, checks for duplicate keys and stores the
 * document inside a transaction; formClosed merges the results of child forms into subtables.
 */
package document;

import access.OldAccessManager;

import beans.CurrencyControl;
import beans.LookupField;
import beans.button.ReferenceButtonListener;
import beans.combobox.DBComboBox;
import beans.combobox.DBComboBoxModel;
import beans.field.CurrencyField;
import beans.field.DateField;
import beans.field.FileField;
import beans.field.NumberField;
import beans.field.ReferenceField;
import beans.field.TextArea;
import beans.field.TextField;
import beans.field.ValidatedTimeField;
import beans.label.CurrencyLabel;
import beans.pathchooser.PathChooserListener;
import beans.tf.Table;
import beans.tf.TableSorter;

import bl.BL;
import bl.Configuration;
import bl.Pointcut;
import bl.UserSettings;

import changelog.ChangelogManager;

import com.google.common.collect.Lists;
import com.jgoodies.forms.layout.CellConstraints;

import common.base.AppParams;
import common.base.date.Datetime;
import common.base.util.Locales;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;
import common.swing.Resources;
import common.swing.component.field.LocaleSupporting;
import common.swing.form.ComponentBar;
import common.swing.form.FieldComponentProvider;
import common.swing.util.MyFocusTraversalPolicy;
import common.swing.util.Swing;

import config.Schema;

import core.AppCore;
import core.KernelApplication;
import core.forms.AbstractForm;
import core.forms.Form;

import document.model.Document;
import document.model.DocumentHandlingMode;
import document.model.DocumentList;
import document.model.DocumentTableFramework;
import document.model.MyDocumentListener;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormManager;
import forms.FormMode;
import forms.ObjectForm;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.text.BadLocationException;

import org.apache.log4j.Logger;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

import util.Curr;
import util.FileProvider;
import util.Log;
import util.Messenger;
import common.base.util.StringUtils;
import util.SwingUtils;
import util.Util;
import util.datetime.DateFormat;

import validation.ChangeEvent;
import validation.ChangeListener;
import validation.InputValidator;

import view.builder.OldFormBuilder;
import view.schema.FieldView;
import view.schema.ObjectView;

public abstract class OldDocumentForm extends Form implements ObjectForm, FormListener,
		ReferenceButtonListener, DocumentIntelliHintsListener,
		MyDocumentListener, FieldComponentProvider, FileProvider {

	/**
	 * Space added between a label column and its field column when getMinWidth totals a column
	 * pair.
	 */
	private static int WIDTH_GAP = 50;
	protected static int DELAY = 5000;

	protected CellConstraints cc = new CellConstraints();

	protected DocumentViewManager vm;  // Объект-кэш представлений.

	/**
	 * Both buttons are created by field initializers, so they already exist when the constructor
	 * body and createForm run.
	 */
	public JButton OKButton = createOKButton();
	public JButton cancelButton = createCancelButton();

	protected OldDocumentForm parentForm; // Родительская форма.

	/**
	 * Filled by setControlSequence; createForm turns it into the focus order only when it is
	 * non-empty.
	 */
	public List<Component> controlSequence = new ArrayList<>(); // Последовательность компонентов формы в соответствии с порядком их перехода по фокусу.

	/**
	 * Created on the first addFieldControlListener call; fireFieldControlChanged checks for null,
	 * so no listeners means no work.
	 */
	private List<FieldControlListener> fieldControlListeners;

	private String name; // Техническое название документа или справочника.

	protected Document document; // Сам документ.

    /**
     * Replaced with a new builder each time build() runs.
     */
    DocumentFormBuilder docBuilder;

	public Document getDocument() {
		return this.document;
	}

	/**
	 * Values are the inner controls; a TextArea is stored here unwrapped, and its JScrollPane
	 * wrapper is found through scrollPanes.
	 */
	protected Map<FieldView, Component> fields = new HashMap<FieldView, Component>(); // Кэш полей.
	protected Map<String, Component> labels = new HashMap<String, Component>(); // Кэш лэйблов.
	/**
	 * Maps the pointer of the first node of a view's name, and of its path, to the views that
	 * depend on it; fieldChanged uses it so it does not scan every view.
	 */
	protected Map<String, Set<FieldView>> fieldsBySource = new HashMap<String, Set<FieldView>>();
	/**
	 * Stays null until the first inline field is added; fieldChanged checks for null before using
	 * it.
	 */
	protected Map<String, Map<FieldView, Component>> inlineDocumentFields; // Коллекции полей, хранящих inline-документы.
	protected Map<String, DocumentTableFramework> tfs = new HashMap<String, DocumentTableFramework>(); // Кэш объектов управления таблицами.
	/**
	 * Maps an inner TextArea to the scroll pane that wraps it, so lookups by name return the
	 * wrapper and the window-open handler can scroll every pane to the top.
	 */
	protected Map<Component, JScrollPane> scrollPanes = new HashMap<Component, JScrollPane>();
	/**
	 * Width inputs read by getMinWidth: label widths and field components for the first and second
	 * layout columns.
	 */
	protected List<Integer> firstColumnLabelsLengths = new ArrayList<Integer>();
	protected List<Integer> secondColumnLabelsLengths = new ArrayList<Integer>();
	protected List<Component> firstColumnFields = new ArrayList<Component>();
	protected List<Component> secondColumnFields = new ArrayList<Component>();

	protected InputValidator inputValidator;

	/**
	 * Every control listener returns early while this is true, so filling controls during setup
	 * never writes values back into the document; createForm clears it after fireAllFieldsChanged.
	 */
	protected boolean initialization = true; // Флаг для пропуска промежуточных событий при инициализации формы.

	/**
	 * When true, canSave returns false, so close() discards the changes instead of saving them.
	 */
	private boolean disableCtrlEnter;

	protected static Logger log = Logger.getLogger(OldDocumentForm.class);

	/**
	 * Caps on a single field's width and a single label's width when getMinWidth sums the columns.
	 */
	private static int MAX_COMPONENT_WIDTH = 300;
	private static int MAX_LABEL_WIDTH = 150;

	// ---------------
	// Конструкторы
	// ---------------

	public OldDocumentForm() {
		// Registers the handler that scrolls every wrapped text area back to its top when the
		// window first opens.
		addWindowListener(windowOpenClosingListener);
	}

    /**
     * Создаёт форму документа.
     *
     * @param schema
     *            Схема документа.
     *
     * @param id
     *            Идентификатор документа.
     */
	public void createForm(ObjectSchema schema, int id, FormContext formContext) throws SQLException {
        // A schema passed in the context under "object-schema" replaces the argument; an
        // "object-view" parameter likewise replaces the view registered for the schema.
        if(formContext.containsParam("object-schema")) {
            schema = (ObjectSchema) formContext.getParam("object-schema");
        }
        name = schema.getName();
		// Stored before initDocument because initDocument reads the additional paths from this
		// field, not from the parameter.
		this.formContext = formContext;

		ObjectView view = Schema.view.get(schema);
		if(formContext.containsParam("object-view")) {
				view = (ObjectView) formContext.getParam("object-view");
		}

		// The view manager and validator must exist before initDocument and the layout, because
		// control creation and registration use both.
		vm = new DocumentViewManager(view);
		inputValidator = new InputValidator(schema, view);

		initDocument(formContext, schema, id);
		// An id of 0 means a new document. The creation pointcut runs only when initDocument built
		// a fresh document, not when the context supplied one; the check compares the two by
		// identity.
		if (id == 0) {
			FormContext c = formContext.clone();
			c.setCaller(formContext.getCaller());
			c.setDocument(document);
			if (document != formContext.getDocument()) {
				BL.self().process(schema, Pointcut.NEW_DOCUMENT_CREATING, c);
			}
		}

		// Subclass hooks run before the layout is built, so they can prepare state that control
		// creation will use.
		updateControls();
		initControls();

		buildForm();
		// The changelog is attached only after the layout exists, and only for documents that are
		// already saved.
		configureChangelog();
		updateIndependentVirtualFields();

		FormContext c = new FormContext(this, conn());
		c.addParams(formContext.getAllParams());
		BL.self().process(schema, Pointcut.DOCUMENT_CONTROLS_CREATED, c);
		updateDocumentTitle();

		// A focus order is installed only if a hook filled controlSequence; otherwise the default
		// policy stays.
		if (controlSequence.size() > 0) {
			setFocusTraversalSequence(controlSequence.toArray(new Component[0]));
		}

		// Pushes every document value into the controls through fieldChanged while initialization
		// is still true, so the resulting control events are ignored and nothing is written back;
		// the hook that follows sees filled controls.
		document.fireAllFieldsChanged();
		initControlsAfterFieldsChanged();

		// From here on, edits in the controls update the document.
		initialization = false;

        // The parent is the caller form itself, or the form owning a table framework that opened
        // this one; in any other case it stays null.
        if(formContext.getCaller() instanceof OldDocumentForm) {
            parentForm = (OldDocumentForm) formContext.getCaller();
        } else if(formContext.getCaller() instanceof DocumentTableFramework) {
			if(((DocumentTableFramework) formContext.getCaller()).getForm() instanceof OldDocumentForm) {
                parentForm = (OldDocumentForm) ((DocumentTableFramework) formContext.getCaller()).getForm();
            }
        }

		// The final pointcut gets this form as caller and a copy of all the original context
		// parameters.
		FormContext createdContext = new FormContext(this, conn());
		createdContext.addParams(formContext.getAllParams());
        BL.self().process(schema, Pointcut.DOCUMENT_FORM_CREATED, createdContext);
	}

	/**
	 * Runs once for documents that were already saved when the form opened.
	 * saveChangesWithoutClosing calls it again after a new document's first save, when it has an
	 * id to attach to.
	 */
	private void configureChangelog() {
		if (!isNew()) {
			if (((KernelApplication) Application.getInstance()).getConfiguration().changelogEnabled()) {
				ChangelogManager.attachToForm(this, getObjectName(), document.getId(), Optional.empty());
			}
		}
	}

	/**
	 * Virtual fields without a template depend on no other field, so they are filled once here
	 * from the document's path values. updateField ignores a view that has no control yet.
	 */
	private void updateIndependentVirtualFields() {
		for (FieldView field: vm.getFields()) {
			if (field.isVirtualField() && !field.hasTemplate()) {
				updateField(fields.get(field), document.getPathValue(field.getName()));
			}
		}
	}

	/**
	 * Создаёт форму документа по имени схемы.
	 *
	 * @param schema
	 *            Схема документа.
	 *
	 * @param id
	 *            Идентификатор документа.
	 */
	@Override
    public void createForm(String schema, int id) throws SQLException {
        // Passes on the formContext field, so it must already be set before this call; createForm
        // dereferences it at once.
        createForm(DataSchema.get(schema), id, formContext);
	}

	protected void initDocument(FormContext formContext, ObjectSchema schema, int id) throws SQLException {
		// An adopted document keeps its existing paths and gets the context's additional paths
		// added. A new document gets them set instead. The form listens to the document in both
		// cases, so fieldChanged receives its updates.
		if (formContext.hasDocument()) {
			document = formContext.getDocument();
			document.addDocumentListener(this);
			document.addAdditionalPaths(this.formContext.getAdditionalPaths());
			addExtraPaths();
		} else {
			document = new Document(schema);
			document.addDocumentListener(this);
			document.setAdditionalPaths(this.formContext.getAdditionalPaths());
			addExtraPaths();
			// Loading is skipped only when the id is 0 and the schema auto-increments its id; a
			// schema without auto-increment is loaded even for id 0.
			if (id != 0 || !schema.hasAutoIncrementID()) {
				document.oldLoad(id, conn());
			}
		}

		// Called after both branches, so the hook always sees the final document.
		documentLoaded();
	}

	/**
	 * Реализация этого метода позволяет выполнить код сразу после загрузки/создания документа.
	 */
	protected void documentLoaded() {
	}

	protected void addExtraPaths() {
	}

	public OldDocumentForm getParentForm() {
		return parentForm;
	}

	@Override
	public FormContext getFormContext() {
		return formContext;
	}

	@Override
	public String getObjectName() {
		return getName();
	}

	public String getName() {
		return name;
	}

	@Override
	public JButton createCancelButton() {
		JButton result = new JButton();
		result.setName("cancelButton");
        result.setAction(getAction("discardChangesAndClose", OldDocumentForm.class));

		result.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent ev) {
				// A key char of '\n' is the Enter key.
				if (ev.getKeyChar() == '\n') {
					OldDocumentForm.this.discardChangesAndClose();
				}
			}
		});

		return result;
	}

	/**
	 * Same pattern as the cancel button: the action is bound to saveAndClose, and Enter on the
	 * focused button calls it directly.
	 */
	public JButton createOKButton() {
		JButton result = new JButton();
		result.setName("OKButton");
        result.setAction(getAction("saveAndClose", Form.class));

		result.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent ev) {
				if (ev.getKeyChar() == '\n') {
					OldDocumentForm.this.saveAndClose();
                }
			}
		});

		return result;
	}

	/**
	 * Disables every cached control; for a wrapped text area it is the inner TextArea that gets
	 * disabled. hintAccepted uses this after loading an existing document into the form.
	 */
	public void disableControls() {
		for (FieldView fv : fields.keySet()) {
			Object o = fields.get(fv);
			if (o instanceof Component) {
				((Component) o).setEnabled(false);
			}
		}
	}

	@Override
	public int getMinWidth() {
		// Estimates the width as the widest first-column label (at most 150) plus the gap of 50
		// plus the widest first-column field (at most 300), then adds the same sum for the second
		// column. Example: labels 120 and 200 give 150, and a field of 250 gives 150+50+250 = 450.
		int firstLabelsWidth = 0;
		int secondLabelsWidth = 0;
		int firstFieldsWidth = 0;
		int secondFieldsWidth = 0;

		// Without label data the default minimum of 300 is used.
		if (firstColumnLabelsLengths == null)
			return 300;

		for (Integer value : firstColumnLabelsLengths) {
			if (value > MAX_LABEL_WIDTH)
				value = MAX_LABEL_WIDTH;
			if (firstLabelsWidth < value) {
				firstLabelsWidth = value;
			}
		}

		for (Integer value : secondColumnLabelsLengths) {
			if (value > MAX_LABEL_WIDTH)
				value = MAX_LABEL_WIDTH;
			if (secondLabelsWidth < value)
				secondLabelsWidth = value;
		}

		for (Component component : firstColumnFields) {
			// Preferred widths are fractional doubles, truncated to int here.
			int value = new Double(component.getPreferredSize().getWidth()).intValue();
			if (value > MAX_COMPONENT_WIDTH)
				value = MAX_COMPONENT_WIDTH;
			if (firstFieldsWidth < value)
				firstFieldsWidth = value;
		}

		for (Component component : secondColumnFields) {
			int value = new Double(component.getPreferredSize().getWidth()).intValue();
			if (value > MAX_COMPONENT_WIDTH)
				break;
			if (secondFieldsWidth < value)
				secondFieldsWidth = value;
		}

		int result = firstLabelsWidth + WIDTH_GAP + firstFieldsWidth;

		// The second column counts only when one of its fields has a positive width.
		if (secondFieldsWidth > 0)
			result += secondLabelsWidth + WIDTH_GAP + secondFieldsWidth;

		// The result never goes below 300.
		return result > 300 ? result : 300;
	}

	protected WindowListener windowOpenClosingListener = new WindowAdapter() { // При открытии окна прокручивает все панели прокрутки в начало
		@Override
		public void windowOpened(WindowEvent event) {
			for (JScrollPane pane : scrollPanes.values()) {
				pane.getVerticalScrollBar().setValue(0);
			}
		}
	};

	/**
	 * The closed event carries the id, the document and the context so that the caller's
	 * formClosed can merge the result. Listeners are removed before disposing so this form stops
	 * receiving events.
	 */
	protected void closeForm() { // Используется в saveChangesAndClose().
        FormManager.self.fireFormClosed(new FormClosedEvent(getObjectName(), FormMode.FORM, document.getId(), document, formContext));
		removeFormListeners();
		unregisterControls();
		dispose();
	}

	@Action
	public void discardChangesAndClose() {
		removeFormListeners();
		discardChildren();
		dispose();
	}

	private void discardChildren() {
		for (AbstractForm form : getChildren()) {
			if (form instanceof OldDocumentForm) {
				((OldDocumentForm) form).discardChangesAndClose();
			} else {
				form.close();
			}
		}
	}

	/**
	 * Closes every modal child form without checking whether it saved.
	 */
	protected void saveChildren() {
		for (AbstractForm form : getChildren()) {
			form.close();
		}
	}

	/**
	 * Non-document children are only closed, and only when closeForm is set. Document children are
	 * saved, or saved and closed. The first failure stops the loop, brings that child to the front
	 * and returns false. With no children the result is true.
	 */
	protected boolean saveChildren(boolean closeForm) throws SQLException {
		boolean allSaved = true;
		for (AbstractForm form : getChildren()) {
			if (!(form instanceof OldDocumentForm)) {
				if (closeForm)
					form.close();
				continue;
			}

			if (closeForm) {
				allSaved = ((OldDocumentForm) form).saveChangesAndClose();
			} else {
				allSaved = ((OldDocumentForm) form).saveChanges(false);
			}

			if (!allSaved) {
				form.toFront();
				break;
			}
		}
		return allSaved;
	}

	/**
	 * Scans all open forms and keeps those whose modal parent is this form.
	 */
	private List<AbstractForm> getChildren() {
		List<AbstractForm> result = Lists.newArrayList();
		for (AbstractForm form : FormManager.self.getOpenedForms()) {
			if (!(form instanceof Form))
				continue;
			if (((Form) form).getModalParentForm() == this) {
				result.add(form);
			}
		}
		return result;
	}

	protected void removeListeners() {
	}

	/**
	 * Unregisters this form, every subtable framework, and each field control that is itself a
	 * form listener, so none of them react to later closings.
	 */
	private void removeFormListeners() {
		FormManager.self().removeFormListener(this);
		removeListeners();

		for (DocumentTableFramework table : tfs.values()) {
			FormManager.self().removeFormListener(table);
		}

		for (Iterator<FieldView> iterator = fields.keySet().iterator(); iterator.hasNext();) {
			Object litener = fields.get(iterator.next());
			if (litener instanceof FormListener) {
				FormManager.self().removeFormListener((FormListener) litener);
			}
		}
	}

	@Override
	@Action
	public void saveAndClose() {
		trySaveAndClose();
	}

	/**
	 * SQL errors are logged and shown to the user, and the method then returns false instead of
	 * throwing.
	 */
	public boolean trySaveAndClose() {
		boolean success = false;
		try {
			success = saveChangesAndClose();
		} catch (SQLException e) {
			Log.write(e);
			Messenger.error(Resources.getText("error.save", OldDocumentForm.class), e.getMessage(), this);
		}
		return success;
	}

	/**
	 * Saving is allowed only while Ctrl+Enter is not disabled and access control permits changing
	 * this object, with new and existing documents checked separately.
	 */
	public boolean canSave() {
		return !disableCtrlEnter
        && AppCore.accessControl().canChange(
				document.getObjectSchema().getName(),
				document.isNew());
	}

	protected boolean saveChangesAndClose() throws SQLException {
		boolean success = false;

		// Brings the window to the front and restores it if it is minimized, so the messages and
		// the child forms raised during saving appear over a visible form.
		getContentPane().requestFocus();
		toFront();

		setState(JFrame.NORMAL);

		// Children are saved and closed first; the document is saved, and the form closed, only if
		// every child succeeded.
		if (saveChildren(true)) {
			success = saveChanges();
			if (success) {
				closeForm();
			}
		}

		return success;
	}

	/**
	 * Children are saved but stay open. After saving, the paths and the title are refreshed, and a
	 * document that was new before the save gets its changelog attached.
	 */
	public boolean saveChangesWithoutClosing() {
		int id = 0;
		try {
			boolean isNew = isNew();
			boolean success = saveChanges(false);
			document.updatePaths(conn());
			updateDocumentTitle();
			if (isNew) {
				configureChangelog();
			}

			return success;
		} catch (SQLException e) {
			Log.handleException(log, e);
            Messenger.error(Resources.getText("error.save", OldDocumentForm.class), e.getMessage(), this);
			return false;
		}
	}

	/**
	 * Same as saveChanges, but an SQL error is reported to the user and turns into false.
	 */
	protected boolean saveChangesQuietly() {
		boolean success = false;
		try {
			success = saveChanges();
		} catch (SQLException e) {
			Log.handleException(log, e);
            Messenger.error(Resources.getText("error.save", OldDocumentForm.class), e.getMessage(), this);
		}
		return success;
	}

	public boolean saveChanges() throws SQLException {
		return saveChanges(true);
	}

	/**
	 * Order: finish table cell edits so their values reach the model, run the before-saving
	 * pointcut, handle the children, validate, and check for duplicate keys. Because of
	 * short-circuiting, validation is skipped when a child fails.
	 */
	protected boolean saveChanges(boolean forceSubItemsSave) throws SQLException {
		boolean allSaved = false;

		finishTableEditing();

		BL.self().process(document.getObjectSchema(),
				Pointcut.DOCUMENT_FORM_BEFORE_SAVING, new FormContext(this));

		if (saveChildren(forceSubItemsSave) && inputValidator.validated()) {
			int duplicateId = document.checkKey(conn());

			// checkKey signals "no duplicate" with Integer.MAX_VALUE; any other value is treated
			// as a duplicate's id and blocks the save.
			if (duplicateId != Integer.MAX_VALUE) {
				Messenger.message(getDuplicateFoundMessage());
			} else {
				// A document passed in through the context belongs to the caller and is stored
				// only with "allow-save". Otherwise it is not written, and when sub-items are not
				// forced the closing is emulated so the caller gets the result. Both cases count
				// as success.
				if (!formContext.hasDocument() || formContext.containsParam("allow-save")) {
					saveDocument();
				} else {
					if (!forceSubItemsSave) {
						emulateClosing();
					}
				}
				allSaved = true;
			}
		}

		return allSaved;
	}

	private void emulateClosing() {
		// Notifies listeners as a real close would, but the form stays open.
		FormManager.self.fireFormClosed(new FormClosedEvent(getObjectName(), FormMode.FORM, document.getId(), document, formContext));
		// Records the document as its own cloned instance; handleEditedDocument matches list
		// entries by identity against getClonedInstance.
		document.setClonedInstance(document);
		// Switches ADD mode to EDIT so that further handling treats the already handed-over
		// document as an edit; Cancel is disabled because the changes have already left this form.
		if (formContext.getParam("document-handling-mode") == DocumentHandlingMode.ADD) {
			formContext.setParam("document-handling-mode", DocumentHandlingMode.EDIT);
		}
		cancelButton.setEnabled(false);
	}

	int num = 0;

	/**
	 * Opens a transaction only when the connection is not already inside one, so a save made
	 * during another save joins the outer transaction. On failure a document that was new gets its
	 * id reset to 0, both in the id and in the fields map, so the next attempt inserts again. The
	 * database and the document are rolled back and the exception is rethrown.
	 */
	private void saveDocument() throws SQLException {
		boolean wasNew = document.isNew();

		boolean beginAndCommit = !conn().insideTransaction();

		try {
			if (beginAndCommit) {
				conn().begin();
			}
			documentSave();
			if (beginAndCommit) {
				conn().commit();
			}
			document.commit();
		} catch (SQLException e) {
			if (wasNew) {
				document.setID(0);
				document.getFields().put("id", 0);
			}
			if (beginAndCommit) {
				conn().rollback();
			}
			document.rollback();
			throw e;
		} finally {
			// Auto-commit is restored only when this method started the transaction.
			if (beginAndCommit) {
				conn().restoreAutoCommit();
			}
		}

		// The saved pointcut runs only after a successful commit, with a copy of the context
		// carrying the document.
		FormContext c = formContext.clone();
		c.setDocument(document);
		BL.self().process(getObjectName(), Pointcut.DOCUMENT_SAVED, c);
	}

	protected void documentSave() throws SQLException {
		// New documents whose schema has a guid field get a generated GUID just before their first
		// save. Subclasses may override this to save more.
		if (document.isNew() && document.getObjectSchema().hasField("guid")) {
			document.setValue("guid", Util.genGUID());
		}
		document.save(conn());
	}

	/**
	 * Stops any active cell edit, so a value still being typed in a subtable reaches the model
	 * before validation and saving.
	 */
	protected void finishTableEditing() {
		for (DocumentTableFramework tf : tfs.values()) {
			JTable jtable = tf.getJTable();
			if (jtable.isEditing()) {
				jtable.getCellEditor().stopCellEditing();
			}
		}
	}

	@Override
	public void close() {
		if (canSave()) {
			saveAndClose();
		} else {
			discardChangesAndClose();
		}
	}

	protected String getDuplicateFoundMessage() {
        // The message key ends in "document" or "catalog", depending on the kind of schema.
        return Resources.getText("message.duplicateFound." + (document.getObjectSchema().isDocument() ? "document" : "catalog"), OldDocumentForm.class);
	}

	public JTable getTable(String name) {
		// Returns null when no table framework is registered under that name.
		DocumentTableFramework tf = tfs.get(name);
		return tf != null ? tf.getJTable() : null;
	}

	public TableSorter getSorter(String name) {
		DocumentTableFramework tf = tfs.get(name);
		return tf != null ? tf.getSorter() : null;
	}

	@Override
	protected JPanel build() {
		docBuilder = new DocumentFormBuilder(this);
		return docBuilder.build();
	}

	public JComponent getJComponent(String fieldName) {
		return getComponent(fieldName);
	}

	@Override
	public JComponent getComponent(String fieldName) {
		return (JComponent) getFieldControl(fieldName);
	}

	/**
	 * Date and currency fields are wrapped in a left-aligning container; other controls are
	 * returned as they are.
	 */
	public JComponent getControl(String fieldName) {
		return getAligned(getComponent(fieldName));
	}

	public JComponent getAligned(JComponent c) {
		if (c instanceof DateField) {
			c = OldFormBuilder.alignLeft(c);
		} else if (c instanceof CurrencyField) {
			c = OldFormBuilder.alignLeft(c);
		}
		return c;
	}

	public Component getField(String fieldName) {
		// Unwraps a scroll pane so that callers get the TextArea inside it.
		Component c = getFieldControl(fieldName);
		if (c instanceof JScrollPane) {
			c = ((JScrollPane) c).getViewport().getView();
		}
		return c;
	}

	public ReferenceField getReferenceField(String fieldName) {
		return (ReferenceField) getFieldControl(fieldName);
	}

	public DBComboBox getCombobox(String fieldName) {
		return (DBComboBox) getComponent(fieldName);
	}

	public LookupField getLookup(String fieldName) {
		return (LookupField) getComponent(fieldName);
	}

	public String getLabelTitle(String fieldName) {
		return vm.getFieldView(fieldName).getLabel();
	}

	@Override
	public JLabel getLabel(String fieldName) {
		// Labels are cached by field name. A new label is linked to its control, and creating the
		// label may create that control through getComponent.
		if (labels.containsKey(fieldName)) {
			return (JLabel) labels.get(fieldName);
		} else {
			JLabel label = new JLabel(getLabelTitle(fieldName));
			JComponent component = getComponent(fieldName);
			if (component != null) {
				label.setLabelFor(component);
			}
			labels.put(fieldName, label);
			return label;
		}
	}

	/**
	 * Scans the cached views by name and returns the scroll-pane wrapper when there is one. If
	 * nothing is cached yet but the view manager knows the name, the control is created through
	 * the FieldView overload. Returns null when there is no such view.
	 */
	public Component getFieldControl(String name) {
		Component fieldControl = null;
		for (FieldView fv : fields.keySet()) {
			if (fv.getName().equals(name)) {
				fieldControl = fields.get(fv);
				if (scrollPanes.containsKey(fieldControl)) {
					fieldControl = scrollPanes.get(fieldControl);
				}
				break;
			}
		}

		if (fieldControl == null && vm.getFieldView(name) != null) {
			fieldControl = getFieldControl(vm.getFieldView(name));
		}

		return fieldControl;
	}

	/**
	 * Возвращает уже сконфигурированный компонент для поля, описание которого лежит в fieldView.
	 * Если тип поля не распознан, возвращается метка с сообщением об этом.
	 * Если компонент находится внутри ScrollPane, то возвращается ScrollPane.
	 */
	public Component getFieldControl(FieldView fieldView) {
		// Chooses the control from the field type. Example: a STRING of height 3 becomes a
		// three-row TextArea wrapped in a scroll pane, while a STRING of height 1 and size 0
		// becomes a TextField limited to 4000.
		JComponent component;

		if (!fields.containsKey(fieldView)) {
			JComponent control = null;
			int labelLength = 0;

			FieldType type = fieldView.getType();
			int size = fieldView.getSize();

			// && binds tighter than ||, so this means TEXT, or a STRING taller than one row.
			if (type == FieldType.TEXT || type == FieldType.STRING && fieldView.getHeight() > 1) {
				control = new TextArea();
				((JTextArea) control).setRows(fieldView.getHeight());
				Swing.fixTab(control);
				((TextArea) control).setMargin(new Insets(4, 4, 4, 4));
				((TextArea) control).setLineWrap(true);
			} else if (type == FieldType.STRING) {
                control = createTextField(fieldView, size == 0 ? 4000 : size);
				SwingUtils.setWidth(control, 50);
			} else if (type == FieldType.INTEGER) {
				control = new NumberField();
			} else if (type == FieldType.DATE) {
				control = new DateField();
				if ("yy".equals(fieldView.getYearFormat())) {
					((DateField) control).setTwoDigitYear();
				}
			} else if (type == FieldType.DATETIME) {
				// Datetime values are shown only, as a read-only label.
				control = new JLabel();
			} else if (type == FieldType.TIME) {
				control = new ValidatedTimeField();
			} else if (type == FieldType.CURRENCY) {
				control = new CurrencyField();
                SwingUtils.setWidth(control, Curr.getFieldWidth());
                if (fieldView.hasOption("precision")) {
					((CurrencyField) control).setPrecision(fieldView.getOptionInt("precision"));
				}
			} else if (type == FieldType.BOOLEAN) {
				control = new JCheckBox(fieldView.hasOption("include-label") ? fieldView.getLabel() : null);
			} else if (type == FieldType.ID) {
				// Placeholder text until updateField writes the id.
				control = new JLabel("####");
			} else if (type == FieldType.REFERENCE) {
				if (fieldView.useLookup()) {
					control = new LookupField();
					SwingUtils.setWidth(control, 50);
				} else {
					control = new DBComboBox();

					// The field named "curr" gets the width of a currency combo box.
					if ("curr".equals(fieldView.getName())) {
						SwingUtils.setWidth(control, Curr.getCurrComboboxWidth());
					}

					((DBComboBox) control).putClientProperty("field-view", fieldView);
				}
				control.setName(fieldView.getName());
			} else if (type == FieldType.BINARY) {
				control = new FileField();
			} else if (fieldView.isVirtualField()) {
				FieldSchema destinationField = fieldView.getDestinationFieldSchema();
				if ((destinationField != null && destinationField.getType() == FieldType.TEXT
						|| destinationField != null && destinationField.getType() == FieldType.STRING
						|| fieldView.hasTemplate())
								&& fieldView.getHeight() > 1) {
					control = new TextArea();
					((TextArea) control).setRows(fieldView.getHeight());
					((TextArea) control).setMargin(new Insets(4, 4, 4, 4));
					((TextArea) control).setLineWrap(true);
					((TextArea) control).setEditable(false);
				} else {
					control = new JLabel("");
					control.setFont(new Font(control.getFont().getName(), Font.BOLD, control.getFont().getSize()));
				}
			} else {
				control = new JLabel("Не распознан тип поля");
			}

			component = control;
		} else {
			// Cached controls come back as their scroll-pane wrapper when they have one, so they
			// are not wrapped a second time below.
			component = (JComponent) fields.get(fieldView);
			if (scrollPanes.containsKey(component)) {
				component = scrollPanes.get(component);
			}
		}

		// Registers a new control; for a cached one it only refreshes the date-field settings and
		// returns early.
		initFieldControl(fieldView, component);

		// Wrapping happens after registration, so fields keeps the inner TextArea and scrollPanes
		// maps it to the wrapper.
		if (component instanceof TextArea) {
			JComponent control = component;
			component = new JScrollPane(component, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPanes.put(control, (JScrollPane) component);
		}

		return component;
	}

    private TextField createTextField(FieldView fieldView, int size) {
		return installIntelliHints(fieldView, new TextField(size));
	}

	/**
	 * Hints are added only for a new document, on a STRING field with a schema, when the field is
	 * the schema's first key field or has "enable-hints"; every other case returns the field
	 * unchanged.
	 */
	protected TextField installIntelliHints(FieldView fieldView, TextField field) {
		if (!isNew())
			return field;
		if (fieldView == null)
			return field;
		if (fieldView.getFieldSchema() == null)
			return field;
		if (fieldView.getFieldSchema().getType() != FieldType.STRING)
			return field;
		List<String> keyFields = document.getObjectSchema().getKeyFields();
		if (keyFields.size() == 0)
			return field;
		if (keyFields.get(0).equals(fieldView.getName()) ||
				fieldView.hasOption("enable-hints")) {

			final DocumentIntelliHints intelliHints = new DocumentIntelliHints(field,
					document.getObjectSchema(), conn(), fieldView.getFieldSchema().getName());
			intelliHints.setListener(this);
			// Enter moves the focus on only while the hint popup is closed, so that Enter inside
			// the popup can pick a hint.
			field.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent event) {
					if (Swing.isEnter(event)) {
						if (!intelliHints.isHintsPopupVisible()) {
							field.transferFocus();
						}
					}
				}
			});

			// "lookup-letters" sets how many letters must be typed before hints are looked up.
			if (fieldView.hasOption("lookup-letters")) {
				intelliHints.setMinLettersToProceed(fieldView.getOptionInt("lookup-letters"));
			}

			if (fieldView.getHintTemplate() != null) {
                intelliHints.setHintTemplate(fieldView.getHintTemplate());
			}
		}

		return field;
	}

	protected void initFieldControl(Document document, String fieldPath, Component fieldControl) {
		// Finds the view by path and logs a warning instead of failing when there is none.
		FieldView fieldView = vm.getFieldByPath(fieldPath);
		if (fieldView != null) {
			initFieldControl(document, fieldView, fieldControl);
		} else {
			log.warn("FieldView for field '" + fieldPath + "' in '" + document.getName() + "' is not found.");
		}
	}

	private void addInlineDocumentField(String fieldPath, FieldView fieldView, Component fieldControl) {
		if (inlineDocumentFields == null) {
			inlineDocumentFields = new HashMap<String, Map<FieldView, Component>>();
		}
		String field = PathUtils.pointer(PathUtils.firstNode(fieldPath));
		Map<FieldView, Component> fields = null;
		if (inlineDocumentFields.containsKey(field)) {
			fields = inlineDocumentFields.get(field);
		} else {
			fields = new HashMap<FieldView, Component>();
			inlineDocumentFields.put(field, fields);
		}

		fields.put(fieldView, fieldControl);
	}

	protected void initFieldControl(String fieldPath, Component fieldControl) {
		initFieldControl(document, fieldPath, fieldControl);
	}

	protected void initFieldControl(Document document, FieldView fieldView, Component fieldControl) {
		// Returns silently when either the control or the document is missing.
		if (fieldControl == null || document == null) { // мало ли
			return;
		}

		// Clear permission and required-field highlighting are set on every call, including calls
		// for controls that are already cached.
		if (fieldControl instanceof DateField) {
			((DateField) fieldControl).setCanBeCleared(
					AppCore.accessControl().canEditField(fieldView.getName(), document.getObjectSchema().getName()));

			boolean highlightRequired = true;

			FieldSchema requiredField = fieldView.getDestinationFieldSchema();

			// Highlighting defaults to on when the view has no destination schema.
			if (requiredField != null)
				highlightRequired = requiredField.isRequired();
			((DateField) fieldControl).setHighlightRequired(highlightRequired);
		}

		// Listeners are attached only once per view; later calls stop here.
		if (fields.containsKey(fieldView)) {
			return;
		}

		// The specific control types are tested before JTextField and JTextArea, and a control
		// that matches several types gets only the first matching listener.
		if (fieldControl instanceof CurrencyField) {
			initFieldControl(document, (CurrencyField) fieldControl);
		} else if (fieldControl instanceof CurrencyLabel) {
			initFieldControl(document, (CurrencyLabel) fieldControl);
		} else if (fieldControl instanceof DateField) {
			initFieldControl(document, (DateField) fieldControl);
		} else if (fieldControl instanceof LookupField) {
			initFieldControl(document, (LookupField) fieldControl, fieldView);
		} else if (fieldControl instanceof FileField) {
			initFieldControl(document, (FileField) fieldControl);
		} else if (fieldControl instanceof JTextField) {
			initFieldControl(fieldView, document, (JTextField) fieldControl);
        } else if (fieldControl instanceof JTextArea) {
			initFieldControl(document, (JTextArea) fieldControl, fieldView);
		} else if (fieldControl instanceof DBComboBox) {
			initFieldControl(document, (DBComboBox) fieldControl, fieldView);
		} else if (fieldControl instanceof JCheckBox) {
			initFieldControl(document, (JCheckBox) fieldControl);
		}
		// Listeners later find the document field from this component name through getFieldName.
		fieldControl.setName(fieldView.getName());
		((JComponent) fieldControl).putClientProperty("field-view", fieldView);

		// Only controls bound to this form's own document take part in validation.
		if (this.document.equals(document)) {
			inputValidator.addControl(fieldControl);
		}
		if (fieldControl instanceof LocaleSupporting) {
      ((LocaleSupporting) fieldControl).setMyLocale(Locales.getLocale(fieldView.getLocaleAsString()));
			((LocaleSupporting) fieldControl)
          .setManualKeyboardLayout(UserSettings.self().getBoolean("manual_keyboard_layout"));
		}

		// Registration must come after the listeners are attached, because the check above uses
		// fields to skip repeat setup.
		registerFieldComponent(fieldView, fieldControl);
	}

	/**
	 * Indexes the view under the first node of both its name and its path, so fieldChanged finds
	 * it when either one changes.
	 */
	private void registerFieldComponent(FieldView fieldView, Component fieldControl) {
		fields.put(fieldView, fieldControl);
		String fieldName = PathUtils.pointer(PathUtils.firstNode(fieldView.getName()));
		linkSourceAndFieldView(fieldName, fieldView);

		if (fieldView.getPath() != null) {
			fieldName = PathUtils.pointer(PathUtils.firstNode(fieldView.getPath()));
			linkSourceAndFieldView(fieldName, fieldView);
		}
	}

	private void linkSourceAndFieldView(String fieldName, FieldView f) {
		// Связь позволит не просматривать список всех возможных fv в поисках подходящего
		Set<FieldView> fields = fieldsBySource.get(fieldName);
		if (fields == null) {
			fields = new HashSet<FieldView>();
			fieldsBySource.put(fieldName, fields);
		}
		// A set, so a view whose name and path share the first node is stored once.
		fields.add(f);
	}

	protected void initFieldControl(FieldView fieldView, Component component) {
		initFieldControl(document, fieldView, component);
	}

	private void initFieldControl(final Document document, final DBComboBox fieldControl, FieldView fieldView) {
		// The combo-box model gets a copy of the context with this form as caller and the form's
		// connection, plus the document's offset for the field.
		FormContext formContext = this.formContext.clone();
		formContext.setCaller(this);
		formContext.setConn(conn());

		// Only the last node of the name is used, so nested field names bind to their final
		// segment.
		String fieldName = PathUtils.pointer(PathUtils.lastNode(fieldView.getName()));

		fieldControl.setModel(new DBComboBoxModel(document.getObjectSchema(),
				fieldName ,
				formContext, document.getOffset(fieldName)));

		// Items are not loaded when the view sets noLoading.
		if (!fieldView.noLoading()) {
			fieldControl.load();
		}

		fieldControl.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent itemEvent) {
				if (initialization) {
					return;
				}
				boolean exceptNone = !((DBComboBoxModel) ((JComboBox) itemEvent.getSource()).getModel()).isItemSelected();

				int id = fieldControl.getID();
				String fieldName = getFieldName(((Component) itemEvent.getSource()).getName());

				// When nothing is selected, or the id is Integer.MAX_VALUE, null is written; in
				// both branches the change is fired to the document's listeners.
				if (exceptNone || id == Integer.MAX_VALUE) {
					document.updateValue(fieldName, null, conn());
					document.fireFieldChanged(fieldControl, fieldName, null);
				} else if (itemEvent.getStateChange() != ItemEvent.DESELECTED) { // Событие приходит и при выборе,
					// и при снятии выбора с ранее выбранного объекта; снятие выбора пропускается.
					document.updateValue(fieldName, id, conn());
					document.fireFieldChanged(fieldControl, fieldName, id);
				}
			}
		});
	}

	private void initFieldControl(final Document document,
                                  final LookupField field,
                                  final FieldView fieldView) {
		// Builds one display template per referenced schema. An empty template falls back to [id]
		// for documents, to [name] when the schema has a name field, and to [id] otherwise.
		// Example: references to two catalogs, only the first with a name field, give ["[name]",
		// "[id]"].
		String fieldName = PathUtils.pointer(PathUtils.lastNode(fieldView.getName()));
		List<ObjectSchema> refObjects = document.getObjectSchema().getFieldByPath(fieldName).getRefObjects();
    String[] templates = new String[refObjects.size()];
    for (int i = 0; i < refObjects.size(); ++i) {
      String template = fieldView.getTemplateWithoutSource(i);
      if ("".equals(template)) {
        template = refObjects.get(i).isDocument() ? "[id]"
            : (refObjects.get(i).hasFieldByPath("name") ? "[name]" : "[id]");
      }
      templates[i] = template;
    }
		field.init(conn(), refObjects.toArray(new ObjectSchema[refObjects.size()]), 
        templates);

		// For a complex reference, the schema currently chosen is taken from the document's offset
		// object.
		if (field.complexReference()) {
			field.setCurrentObject(document.getOffsetObject(fieldName));
		}

		field.setMatchWordEnd(fieldView.hasOption("match-word-end"));

		field.addChangeListener(new ChangeListener() {
			@Override
			public void controlValueChanged(ChangeEvent event) {
				if (initialization) {
					return;
				}
				LookupField lookupField = (LookupField) event.getSource();
				String fieldName = getFieldName(lookupField.getName());

				int id = lookupField.getID();
				// Integer.MAX_VALUE means cleared. Otherwise the id is written, and for a field
				// that refers to more than one schema, its selector field also gets the offset of
				// the chosen schema.
				if (id == Integer.MAX_VALUE) {
					document.updateValue(fieldName, null, conn());
				} else {
					document.updateValue(fieldName, id, conn());
					FieldSchema selectedField = document.getObjectSchema().getField(fieldName);
					if (selectedField.getRefCount() > 1) {
						int offset = selectedField.getOffset(lookupField.getCurrentObject().getName());
						document.updateValue(selectedField.getSelector(), offset, conn());
					}
				}
			}
		});
	}

	private void initFieldControl(Document document, final JTextArea textArea, FieldView fv) {
		// Sets the client property that marks the area as one where Enter does not move the focus;
		// edits are then handled by the shared text listener.
		textArea.setLineWrap(true);
		textArea.putClientProperty("no-transfer-by-enter", true);
		javax.swing.text.Document textDocument = textArea.getDocument();
		initFieldControlSupportingDocumentModel(document, textArea, textDocument, fv);
	}

	private void initFieldControl(final Document document, final DateField fieldControl) {
		// Each change writes the field's current date to the document, so a cleared field writes
		// whatever getDate returns.
		fieldControl.setHorizontalAlignment(JTextField.LEFT);

		fieldControl.addChangeListener(new javax.swing.event.ChangeListener() {
			@Override
			public void stateChanged(javax.swing.event.ChangeEvent event) {
				if (initialization) {
					return;
				}
				Date value = ((DateField) event.getSource()).getDate();
				document.updateValue(getFieldName(((Component) event.getSource()).getName()), value, conn());
			}
		});
	}

	private void initFieldControl(final Document document, final JCheckBox fieldControl) {
		fieldControl.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				if (initialization) {
					return;
				}
				// Booleans are stored as "Y"/"N"; updateField reads the same codes back.
				String value = ((JCheckBox) event.getSource()).isSelected()
						? "Y"
						: "N";
				document.updateValue(getFieldName(((Component) event.getSource()).getName()), value, conn());
			}
		});
	}

	private void initFieldControl(FieldView fv, final Document document, final JTextField fieldControl) {
		javax.swing.text.Document textDocument = fieldControl.getDocument();
		initFieldControlSupportingDocumentModel(document, fieldControl, textDocument, fv);
	}

	/**
	 * Для текстовых полей и для многострочных текстовых полей.
	 *
     * @param document
     *            Документ.
     */
	private void initFieldControlSupportingDocumentModel(final Document document,
			final JComponent fieldControl,
			javax.swing.text.Document textDocument,
			FieldView fv) {
		// The text document keeps a link to its control, so the listener can find the control's
		// name from the event alone. The object id stored here is captured at setup, before any
		// later save.
		textDocument.putProperty("parent_control", fieldControl);
		if (fv.getFieldSchema() != null) {
			fieldControl.putClientProperty("field_name", fv.getFieldSchema().getName());
			fieldControl.putClientProperty("object_name", document.getName());
			fieldControl.putClientProperty("object_id", document.getId());
		}

		textDocument.addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent documentEvent) {
				updateField(documentEvent);
			}

			@Override
			public void removeUpdate(DocumentEvent documentEvent) {
				updateField(documentEvent);
			}

			@Override
			public void changedUpdate(DocumentEvent documentEvent) {
				updateField(documentEvent);
			}

			// Each insert, removal or change writes the whole text again, then notifies the
			// field-control listeners. Example: typing "ab" writes "a" and then "ab".
			private void updateField(DocumentEvent documentEvent) {
				if (initialization) {
					return;
				}
				try {
					String fieldName = getFieldName(((Component) documentEvent.getDocument().getProperty("parent_control")).getName());
					document.updateValue(fieldName, documentEvent.getDocument().getText(0, documentEvent.getDocument().getLength()), conn());
					fireFieldControlChanged(fieldName);
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Для числовых полей.
	 */
	private void initFieldControl(final Document document, final CurrencyField fieldControl) {
		javax.swing.text.Document textDocument = fieldControl.getDocument();
		textDocument.putProperty("parent_control", fieldControl);

		textDocument.addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent documentEvent) {
				updateField(documentEvent);
			}

			@Override
			public void removeUpdate(DocumentEvent documentEvent) {
				updateField(documentEvent);
			}

			@Override
			public void changedUpdate(DocumentEvent documentEvent) {
				updateField(documentEvent);
			}

			// Writes the field's parsed value on every edit; unlike text fields, it does not
			// notify field-control listeners.
			private void updateField(DocumentEvent documentEvent) {
				if (initialization) {
					return;
				}
				document.updateValue(
						getFieldName(((Component) documentEvent.getDocument().getProperty("parent_control")).getName()),
						fieldControl.getValue(),
						conn());
			}
		});
	}

	/**
	 * Для полей с файлами.
	 *
	 * @param fileField
	 */
	private void initFieldControl(final Document document, final FileField fileField) {
		fileField.addListener(new PathChooserListener() {
			@Override
			public void pathChanged(String path) {
				if (initialization) {
					return;
				}
				// An empty path, or one naming a file that does not exist, stores a null file and
				// an empty name. The companion "<name>_filename" field keeps the bare file name
				// for display and for openFile.
				File file = null;
				if (StringUtils.notEmpty(path)) {
					file = new File(path);
					if (!file.exists()) {
						file = null;
					}
				}
				document.setValueAndMark(fileField.getName(), file);
				document.setValueAndMark(fileField.getName() + "_filename", file != null ? file.getName() : "");
			}
		});
		// The form serves as the file provider, so opening the file goes through openFile.
		fileField.setFileProvider(this);
	}

	private void initFieldControl(final Document document, final CurrencyLabel fieldControl) {
		fieldControl.addChangeListener(new javax.swing.event.ChangeListener() {
			@Override
			public void stateChanged(javax.swing.event.ChangeEvent event) {
				if (initialization) {
					return;
				}
				// Writes the label's current value whenever it reports a change after setup.
				document.updateValue(getFieldName(fieldControl.getName()), fieldControl.getValue(), conn());
			}
		});
	}

	/**
	 * A multi-node name is reduced to the pointer of its last node; a single-node name is returned
	 * unchanged.
	 */
	private String getFieldName(String fieldName) {
		if (PathUtils.isMultiNode(fieldName)) {
			fieldName = PathUtils.pointer(PathUtils.lastNode(fieldName));
		}
		return fieldName;
	}

	public void updateDocumentTitle() {
		setTitle(getDocumentTitle());
	}

	@Override
	public void applyRestrictions() {
		// The OK button is allowed when the user may change the object or may run some of its
		// actions. Newbie mode (a non-administrator, a catalog, and "newbie" in the context) makes
		// every field read-only and hides OK.
		ObjectSchema objectSchema = document.getObjectSchema();
		boolean isNew = document.isNew();

		boolean OKAllowed = AppCore.accessControl().canChange(objectSchema.getName(), isNew) ||
        AppCore.accessControl().canExecSomeActions(objectSchema.getName());

		boolean newbie = false;

		if (!BL.isAdministrator() &&
				getFormContext().containsParam("newbie") &&
				objectSchema.isCatalog()) {
			newbie = true;
		}

		// Labels are skipped. A control that is already disabled stays disabled even when access
		// would allow editing, so this pass only ever turns controls off.
		for (Iterator<Component> iterator = fields.values().iterator(); iterator.hasNext();) {
			Component fieldComponent = iterator.next();

			FieldView fieldView = vm.getFieldByPath(fieldComponent.getName());
			if (fieldView != null && !(fieldComponent instanceof JLabel)) {
				boolean value = OldAccessManager.self().canEditField(objectSchema, getFieldName(fieldView.getName()), isNew);
				if (newbie) value = false;
				if (!fieldComponent.isEnabled() && value) continue;
				fieldComponent.setEnabled(value);
			}
		}

		// The button is found by its component name in the content pane; this local variable
		// shadows the OKButton field.
		JButton OKButton = (JButton) Swing.findControl("OKButton", getContentPane());
		if (OKButton != null) {
			OKButton.setVisible(OKAllowed && !newbie);
		}
	}

	public void userChanged(String login, int userId) {
		// If the window was at its minimum size before the rebuild, it is sized to the new minimum
		// afterwards.
		boolean atMinSize = getWidth() == getMinWidth() && getHeight() == getMinHeight();

		rebuildForm();

		if (atMinSize) {
			setMinDimensions();
		}
	}

	/**
	 * Rebuilds the layout, then re-applies the title and access rules and pushes all values back
	 * into the new controls.
	 */
	public void rebuildForm() {
		buildForm();
		updateDocumentTitle();
		applyRestrictions();
		document.fireAllFieldsChanged();
		componentValidate();
	}

	public boolean isNew() {
		return document.isNew();
	}

	@Override
	public void fieldChanged(document.model.DocumentEvent event) {
		// Only events raised by a Document are handled.
		if (!(event.getSource() instanceof Document))
			return;
		Object value = event.getValue();
		String fieldPath = event.getField();

		String source = PathUtils.pointer(PathUtils.firstNode(fieldPath));

		// A view matches when its path equals the changed path, or, when it has no path, when its
		// name does.
		if (fieldsBySource.containsKey(source)) {
			for (FieldView fieldView : fieldsBySource.get(source)) {
				if (fieldView.getPath() == null && fieldPath.equals(fieldView.getName()) ||
						fieldView.getPath() != null && fieldView.getPath().equals(fieldPath)
						) {
					updateField(fields.get(fieldView), value);
				}
			}
		}

		// When a whole inline document is replaced at a single-node path, each of its cached child
		// controls is refreshed from the new document by the last node of its name.
		if (value instanceof Document
				&& PathUtils.isSingleNode(fieldPath)
				&& inlineDocumentFields != null
				&& inlineDocumentFields.containsKey(fieldPath)) {
			Map<FieldView, Component> childFields = inlineDocumentFields.get(fieldPath);
			for (FieldView view : childFields.keySet()) {
				updateField(childFields.get(view), ((Document) value).getValue(PathUtils.lastNode(view.getName())));
			}
		}
	}

	/**
	 * Converts the value to fit the control type. Integer 0 shows as empty unless the NumberField
	 * has showZero; for example, 0 in a plain TextField gives "" and in such a NumberField gives
	 * "0". Byte and Short 0 also show as empty. The order matters: currency controls and DateField
	 * are tested before JTextField.
	 */
	protected void updateField(Component component, Object value) {
		if (component == null)
			return;

		if (component instanceof CurrencyControl) {
			if (value instanceof BigDecimal) {
				((CurrencyControl) component).setValue((BigDecimal) value);
			} else {
				((CurrencyControl) component).setValue(null);
			}
		} else if (component instanceof DateField) {
			DateField dateField = (DateField) component;
			if (value != null) {
				if (value instanceof common.date.Date) {
					dateField.setDate((common.date.Date) value);
				} else {
					dateField.setJavaDate((Date) value);
				}
			} else {
				dateField.clear();
			}
		} else if (component instanceof ValidatedTimeField) {
            ValidatedTimeField coolTimeField = (ValidatedTimeField) component;
			if (value instanceof String && !"".equals(value)) {
                coolTimeField.setTime((String) value);
			} else {
                coolTimeField.clear();
			}
		} else if (component instanceof LookupField) {
			Integer id = Document.extractIntValue(value);
			if (id == null) {
				((LookupField) component).clear();
			} else {
				((LookupField) component).setID(id);
			}
			((LookupField) component).setCaretPosition(0);
		} else if (component instanceof FileField) {
			((FileField) component).setFilename(document.getString(component.getName() + "_filename"));
		} else if (component instanceof JTextField) {
			if (value instanceof String) {
				((JTextField) component).setText((String) value);
				((JTextField) component).setCaretPosition(0);
			} else if (value instanceof Integer) {
				JTextField field = (JTextField) component;
				boolean showZero = field instanceof NumberField && ((NumberField) field).showZero();
				field.setText(((Integer) value) == 0 && !showZero ? "" : value.toString());
			} else if (value instanceof BigDecimal) { // Display Currency values
				((JTextField) component).setText(Curr.compactFormat((BigDecimal) value));
			} else if (value instanceof Double) { // Display Currency values
				((JTextField) component).setText(Curr.format((Double) value));
            } else if (value instanceof Byte) {
                ((JTextField) component).setText((Byte) value == 0 ? "" : value.toString());
            } else if (value instanceof Short) {
                ((JTextField) component).setText((Short) value == 0 ? "" : value.toString());
			} else if (value == null) {
				((JTextField) component).setText("");
			}
		} else if ((component instanceof JCheckBox)) {
			// Values other than "Y" and "N" leave the checkbox as it is.
			if ("N".equals(value)) {
				((JCheckBox) component).setSelected(false);
			} else if ("Y".equals(value)) {
				((JCheckBox) component).setSelected(true);
			}
		} else if (component instanceof JTextArea) {
			if (value == null || !(value instanceof String)) {
				((JTextArea) component).setText("");
			} else {
				((JTextArea) component).setText((String) value);
			}
		} else if (component instanceof DBComboBox) {
			// A null id becomes Integer.MAX_VALUE, the combo box's value for no selection.
			Integer id = Document.extractIntValue(value);
			if (id == null) {
				((DBComboBox) component).setID(Integer.MAX_VALUE);
			} else {
				((DBComboBox) component).setID(id);
			}
		} else if (component instanceof JLabel) {
			if (value == null) {
				((JLabel) component).setText("");
			} else {
				// Datetime is tested first, so it gets date-and-time formatting rather than the
				// date-only one.
				if (value instanceof Datetime) {
					((JLabel) component).setText(DateFormat.formatDatetime((Date) value));
				} else if (value instanceof Date) {
					((JLabel) component).setText(DateFormat.formatDate((Date) value));
				} else if (value instanceof BigDecimal) { // Display Currency values
					((JLabel) component).setText(Curr.compactFormat((BigDecimal) value));
				} else
					((JLabel) component).setText(value.toString());
			}
		}
	}

	@Override
	public void formClosed(FormClosedEvent event) {
		FormContext context = event.getContext();
		// Only forms opened with this form as caller are handled here.
		if (context == null || this != context.getCaller()) {
			return;
		}
		String objectName;
		if ((context == null) || (context.getSelectedObject() == null)) {
            objectName = event.getObjectName();
		} else {
			objectName = context.getSelectedObject().getName();
		}
		// When the name is a subtable with a table, there are three cases: a closing with no
		// document brings a set of selected ids, an uncloned document is a new row, and a cloned
		// one replaces the row it was edited from.
		DocumentList documents = document.getTable(objectName);
		JTable table = getTable(objectName);
		if (documents != null && table != null) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			Document doc = event.getDocument();
			if (doc == null) {
				handleSelectedDocuments(context, documents);
			} else if (!doc.isCloned()) { // Новый документ.
				handleNewDocument(documents, doc);
			} else { // Отредактированный/измененный документ.
				handleEditedDocument(documents, doc);
			}

			// The whole table is refreshed, then the row with the event's id is selected.
			table.tableChanged(new TableModelEvent(table.getModel()));
			table.requestFocus();
            position(table, documents, event.getId());

			setCursor(Cursor.getDefaultCursor());
		} else if (context.getSelectedField() != null
				&& context.getSelectedObject() != null
				&& getName()
				.equals(context.getSelectedObject().getName())) {
            document.updateValue(context.getSelectedField(), event.getId(), conn());
			if (context.containsParam("fire-field-changed")) {
				document.fireFieldUpdated(context.getSelectedField());
			}
		}

		FormContext c = new FormContext(this, conn());
		c.setParam("event", event);
		BL.self().process(getName(), Pointcut.SUBTABLE_FORM_CLOSED, c);

		if (context != null && this == context.getCaller() || vm.containsSubtable(event.getObjectName())) {
			c = new FormContext(this, conn());
			c.setParam("event", event);
			BL.self().process(getName(), Pointcut.SUBTABLE_FORM_CLOSED, c);
		}
	}

	/**
	 * Replaces the list entry that is the same object as the edited copy's original; if none
	 * matches, the list is left unchanged.
	 */
	protected void handleEditedDocument(DocumentList documents, Document doc) {
		for (int i = 0; i < documents.getDocuments().size(); i++) {
			if (documents.getDocuments().get(i) == doc.getClonedInstance()) {
				documents.getDocuments().set(i, doc);
				break;
			}
		}
	}

	protected void handleNewDocument(DocumentList documents, Document doc) {
		documents.add(doc);
	}

	/**
	 * Each selected id that is not already present in the selected field becomes a new row with
	 * that field set, after the creation and catalog-selection pointcuts run. Ids already present
	 * are skipped, so no row is duplicated.
	 */
	protected void handleSelectedDocuments(FormContext context, DocumentList documents) {
        for(int id: context.getSelectedIds()) {
            if (documents.hasDocumentWithFieldValue(context.getSelectedField(), id)) {
                continue;
            }
            Document doc = new Document(documents.getObjectSchema());
            doc.updateValue(context.getSelectedField(), id, conn());
            context.setDocument(doc);
            BL.self().process(Pointcut.NEW_DOCUMENT_CREATING, context);
            BL.self().process(documents.getName(), Pointcut.DOCUMENT_SELECTED_IN_CATALOG, context);
            documents.add(doc);
        }
    }

	/**
	 * For a non-zero id, finds the row holding it and selects that row across all columns.
	 */
	public void position(JTable table, Table documents, int id) {
		int index = 0;
		if (id != 0) {
			for (int i = 0; i < documents.size(); i++) {
				if (documents.getID(i) == id) {
					index = i;
					break;
				}
			}
			if (index != 0) {
				table.setRowSelectionInterval(index, index);
				table.setColumnSelectionInterval(0, table.getColumnCount() - 1);
			}
		}
	}

	protected String getDocumentTitle() {
		// Example: an unsaved document gets " (новый документ)" unless it is the configuration or
		// user settings object; a saved one with id 42 shows " #42" only in dev mode.
		return vm.getSingularName() +
				(document.getId() == 0 &&
				        !"configuration".equals(document.getName()) &&
				            !"user_settings".equals(document.getName())
				            ? " (новый документ)"
						: (Configuration.dev() ? " #" + document.getId() : ""));
	}

	protected void addRow(String subtable, DocumentTableFramework tf) {
		// Appends an empty row named after the subtable and refreshes the table.
		document.getTable(subtable).add(new Document(subtable));
		tf.fireChanged();
	}

	protected void removeRow(String subtable, DocumentTableFramework tf) {
		document.getTable(subtable).removeAll(tf.getSelected());
		tf.fireChanged();
	}

	/**
	 * Hook run before the layout is built, right after updateControls.
	 */
	protected void initControls() {
	}

	/**
	 * Hook run once every value has been pushed into the controls, still during initialization.
	 */
	protected void initControlsAfterFieldsChanged() {
	}

	/**
	 * First hook in createForm, run before initControls.
	 */
	protected void updateControls() {
	}

	@Override
	public void referredDocumentChanged(FieldView fv, Document doc) {
	}

	public void setDisableCtrlEnter(boolean disableCtrlEnter) {
		this.disableCtrlEnter = disableCtrlEnter;
	}

	/**
	 * In this class it is called only from the text-field listener, after the document has been
	 * updated.
	 */
	public void fireFieldControlChanged(String fieldName) {
		if (fieldControlListeners != null) {
			for (FieldControlListener fieldControlListener: fieldControlListeners) {
				fieldControlListener.fieldChanged(fieldName);
			}
		}
	}

	public void addFieldControlListener(FieldControlListener listener) {
		if (fieldControlListeners == null) {
			fieldControlListeners = new ArrayList<FieldControlListener>();
		}
		fieldControlListeners.add(listener);
	}

	public void addBottomControls(ComponentBar bar) {
		bar.addGlue();
	}

	/**
	 * Creates a framework on first request for a subtable known to the view and caches it; unknown
	 * names return null.
	 */
	public DocumentTableFramework getTF(String tableName) {
		if (tfs.containsKey(tableName)) {
			return tfs.get(tableName);
		}
		if (vm.containsSubtable(tableName)) {
			DocumentTableFramework tf = createDocumentTableFramework(tableName);
			return addTF(tableName, tf);
		}
		return null;
	}

	public DocumentTableFramework addTF(String tableName, DocumentTableFramework tf) {
		tfs.put(tableName, tf);
		return tf;
	}

	/**
	 * Uses the name of the framework's document table as the key, replacing any framework already
	 * stored under it.
	 */
	public void registerTF(DocumentTableFramework tf) {
		String tableName = tf.getDocumentTable().getName();
		tfs.put(tableName, tf);
	}

	/**
	 * Subclass controls come first; the default glue pushes OK and Cancel to the right, and the
	 * two buttons get equal widths.
	 */
	public Component getBottomPanel() {
		ComponentBar buttonBar = new ComponentBar();

		addBottomControls(buttonBar);
		buttonBar.addFixed(OKButton);
		buttonBar.addRelatedGap();
		buttonBar.addFixed(cancelButton);

		Swing.setTheSameWidths(cancelButton, OKButton);

		return buttonBar;
	}

	protected DocumentTableFramework createDocumentTableFramework(String subtableName) {
		// Removing rows runs the removal pointcut with the framework as caller; the framework gets
		// one selection column and a copy of the context.
		DocumentTableFramework tf = new DocumentTableFramework(this) {
			@Override
			protected void handleRemoved(Collection<Document> documents) {
				FormContext context = new FormContext(this);
				BL.self().process(OldDocumentForm.this.getName(), Pointcut.SUBTABLE_ELEMENTS_REMOVED, context);
			}
		};
		tf.setSelectColumnCount(1);
		tf.init(document.getTable(subtableName), getFormContext().clone());
		return tf;
	}

	public boolean isInitialization() {
		return initialization;
	}

	protected void setControlSequence(Component... controls) {
		controlSequence.clear();
		controlSequence.addAll(Arrays.asList(controls));
	}

	/**
	 * Names with no control are skipped. It takes effect in createForm only when called before the
	 * focus step there, for example from initControls.
	 */
	protected void setControlSequence(String... fieldNames) {
		controlSequence.clear();
		for (String fieldName: fieldNames) {
			Component fieldControl = getFieldControl(fieldName);
			if (fieldControl != null) {
				controlSequence.add(fieldControl);
			}
		}
	}

	@Override
	public void hintAccepted(int id) {
		// Подгружаем существующий документ
		// Его сохранять не нужно
		if (id > 0) {
			document.loadQuietly(id, conn());
			disableControls();
			OKButton.requestFocus();
		}
	}

	@Override
	public void openFile(String fieldName) {
		// Writes the stored file into the data directory's temp folder under its stored name and
		// opens it with the desktop program only if getFile reports success. A name that resolves
		// outside temp, such as one containing "..", is logged and skipped.
		String filename = document.getString(fieldName + "_filename");
		if (StringUtils.notEmpty(filename)) {
			File tempDir = new File(AppParams.dataDir(), "temp");
			tempDir.mkdirs();
			File file = new File(tempDir, filename);
			try {
				if (!isInsideFolder(tempDir, file)) {
					log.warn("Имя файла указывает за пределы каталога temp: " + filename);
					return;
				}
				FileOutputStream fos = new FileOutputStream(file);
				if (document.getFile(fieldName, fos, conn())) {
					Desktop.getDesktop().open(file);
				}
			} catch (FileNotFoundException e) {
				Log.handleException(log, e);
			} catch (IOException e) {
				Log.handleException(log, e, "Ошибка при открытии файла: " + e.getMessage());
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. A file equal to the folder itself
	 * is rejected, as happens with an empty name.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		java.nio.file.Path folderPath = folder.getCanonicalFile().toPath();
		java.nio.file.Path filePath = file.getCanonicalFile().toPath();
		return filePath.startsWith(folderPath) && !filePath.equals(folderPath);
	}

	public void setFocusTraversalSequence(boolean transferByEnter, Object... controls) {
		setFocusTraversalPolicy(createMyFocusTraversalPolicy(transferByEnter, controls));
	}

	/**
	 * Accepts field names or components; names are resolved through getComponent, and anything
	 * unresolved is left out of the order.
	 */
	protected MyFocusTraversalPolicy createMyFocusTraversalPolicy(boolean transferByEnter, Object[] controls) {
		MyFocusTraversalPolicy focusTraversalPolicy = new MyFocusTraversalPolicy();
		for (Object control: controls) {
			Component component = null;
			if (control instanceof String) {
				component = getComponent((String) control);
			} else if (control instanceof Component) {
				component = (Component) control;
			}

			if (component != null)
			focusTraversalPolicy.add(component);
		}
		focusTraversalPolicy.setTransferByEnter(transferByEnter);
		return focusTraversalPolicy;
	}

	/**
	 * Enter moves the focus by default.
	 */
	public void setFocusTraversalSequence(Object[] objects) {
		setFocusTraversalSequence(true, objects);
	}

	/**
	 * Puts the view's label text on the checkbox itself.
	 */
	protected JCheckBox getCheckbox(String fieldName) {
		JCheckBox checkBox = (JCheckBox) getComponent(fieldName);
		checkBox.setText(getLabelTitle(fieldName));
		return checkBox;
	}

	public DocumentViewManager getViewManager() {
		return vm;
	}

	protected DateField getDateField(String fieldName) {
		return (DateField) getComponent(fieldName);
	}

}
