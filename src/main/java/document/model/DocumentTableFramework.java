/*
 * Shows a list of documents in a Swing table and runs add, edit, remove and catalog-select actions
 * on it. The table can also carry one or two check columns, each backed by its own
 * DocumentSelectionModel. Add, edit and select work on a clone of the context given to init. That
 * clone names this framework as caller and stores the action under DOCUMENT_HANDLING_MODE, and the
 * form is then opened through FormManager. When any form closes, formClosed keeps only forms this
 * framework opened and dispatches on that mode to handleAdded, handleEdited or
 * handleSelectedDocuments, then notifies ChangeListeners and re-positions the table. Calls that
 * touch selections need setSelectColumnCount (useMultiSelect or useDoubleMultiSelect) to have run,
 * and actions need init to have set formContext and objectSchema.
 */
package document.model;

import access.OldAccessManager;

import beans.DateTableCellEditor;
import beans.PopupMenuHandler;
import beans.Select;
import beans.tf.TableFramework;
import beans.tf.TableModel;
import beans.tf.TableViewManager;

import bl.BL;
import bl.Pointcut;

import catalog.model.MouseDragListener;
import catalog.model.MultiSelectTableSorter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import common.base.util.Locales;
import common.db.Conn;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;
import common.swing.component.field.LocaleSupporting;
import common.swing.util.Swing;

import core.forms.AbstractForm;

import document.OldDocumentForm;

import filter.model.OldFilter;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormManager;
import forms.FormMode;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import util.Messenger;
import common.base.util.StringUtils;
import util.SwingUtils;
import util.swing.SelectionTableCellRenderer;

import view.schema.ObjectView;

public class DocumentTableFramework extends TableFramework implements FormListener {

	/**
	 * Context passed to init; add, edit and select never change it directly but open their forms
	 * with a clone of it.
	 */
	protected FormContext formContext;

	/**
	 * One model per check column, indexed by column; it is created only in setSelectColumnCount,
	 * so selection calls made before that have no list to read.
	 */
	private List<DocumentSelectionModel> selectionModels;

	/**
	 * Field path whose referenced object select() opens as a catalog; "id" means the table's own
	 * object, and null hides the select item in the popup menu.
	 */
	private String multiSelectField;
	/**
	 * When set to anything other than "id", add opens a form for the object this field references,
	 * and handleAdded wraps the result in a new row.
	 */
	private String editedField;
	/**
	 * Buttons wired to actions; setVisible and setEnabled pass their state on to every one of
	 * them.
	 */
	private List<JButton> buttons = Lists.newArrayList();

	private Collection<OldFilter> selectFilters;
	/**
	 * Buttons made by getButtons, keyed by type name, so a type repeated in later button strings
	 * reuses the same button; "custom" entries are never stored.
	 */
	private Map<String, JButton> buttonMap = Maps.newHashMap();

	/**
	 * Created on the first addChangeListener; every fire method returns at once while it is null.
	 */
	private List<ChangeListener> listeners;
	/**
	 * getButtonBar panels keyed only by the button string, so a later call with the same string
	 * but another header or other custom buttons gets the first panel back.
	 */
	private Map<String, JPanel> buttonBars = Maps.newHashMap();
	private static final String STANDARD_ACTIONS = "add, edit, remove";
	private PopupMenuHandler popupMenuHandler;
	private boolean allowSave;
	/**
	 * Context key: when a closed form's context holds a document under it, handleEdited writes the
	 * edited document into that one under EDITED_FIELD.
	 */
	public static final String EDITED_DOCUMENT = "edited_document";
	public static final String EDITED_FIELD = "edited_field";
	public static final String DOCUMENT_HANDLING_MODE = "document-handling-mode";
	public static final String ALLOW_SAVE = "allow-save";

	public DocumentTableFramework(AbstractForm frame) {
		super(frame);

		// The same drag listener receives both motion events and press/release events.
		MouseDragListener listener = new MouseDragListener(this);
		jTable.addMouseMotionListener(listener);
		jTable.addMouseListener(listener);

		jTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				// Only a right-button click opens the menu, at the click point on the clicked
				// component.
				if ((evt.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
					showPopupMenu(evt.getComponent(), evt.getX(), evt.getY());
				}
			}
		});

		jTable.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A header click on one of the first selectColumnCount columns inverts that whole
				// check column; clicks on later columns are ignored, and the view index is passed
				// straight to invert as the check-column index.
				TableColumnModel columnModel = (TableColumnModel)((JTableHeader)e.getSource()).getColumnModel();
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());

				if (viewColumn >= DocumentTableFramework.this.selectColumnCount) {
					return;
				}
				invert(viewColumn);
			}
		});

		jTable.setColumnSelectionAllowed(true);
		setBigDecimalRenderer(-1);
		setCustomCellRenderer(new SelectionTableCellRenderer(this));
	}

	public void allowSave() {
		allowSave = true;
	}

	/**
	 * Empties the document list and every check column's selection.
	 */
	public void clear() {
		getDocumentTable().clear();

		for (int col = 0; col < selectColumnCount; col++) {
			getSelectionModel(col).clear();
		}
	}

	public void init(String tableName, Document document, FormContext formContext) {
		DocumentList table = document.getTable(tableName);
		init(table, formContext);
	}

	public void init(DocumentList table, FormContext formContext) {
		init(table, table.getObjectView(), formContext);
	}

	public void init(DocumentList table, ObjectView objectView, FormContext formContext) {
		this.formContext = formContext;
		objectSchema = table.getObjectSchema();
		// For a schema unknown to DataSchema, the schema and view are put into the context so that
		// innerAdd builds new documents from them instead of from this.objectSchema.
		if (!DataSchema.self().hasObject(objectSchema)) {
			formContext.setParam("object-schema", objectSchema);
			formContext.setParam("object-view", objectView);
		}

		// The view manager must exist before init(), which reads its locale. The list must be set
		// too, since init() hands it to the new table model.
		this.applyObjectView(objectView);

		this.table = table;
		init();
	}


	private void applyObjectView(ObjectView objectView) {
		vm = new TableViewManager(objectView);
		multiSelectField = objectView.getMultiSelectField();
		editedField = objectView.getEditedField();
	}

	private void init() {
		// Registers this framework with an OldDocumentForm host; other frames get no registration.
		if (frame instanceof OldDocumentForm) {
			((OldDocumentForm) frame).registerTF(this);
		}

		// The old model is captured before it is replaced. A non-null value means this is a
		// re-init, so columns are re-created from the new model and a structure change is fired
		// below.
		TableModel model = getTableModel();

		if (model != null) {
			jTable.setAutoCreateColumnsFromModel(true);
		}

		tableModel = createTableModel();
		getTableModel().setTable(table);

		jTable.setName(objectSchema.getName());
		// The new sorter gets the check-column count as it is at this moment, so useMultiSelect or
		// useDoubleMultiSelect has to come before init for the sorter to see it.
		detachTableSorter();
		setTableSorter(new MultiSelectTableSorter(getTableModel(), selectColumnCount));
		attachTableSorter();

		if (model != null) {
			tableModel.fireTableStructureChanged();
		}

		attachTableHeader();
		// Listens to every form that closes; formClosed filters by caller.
		FormManager.self.addFormListener(this);
		updateColumnSizes();

		if (jTable instanceof LocaleSupporting) {
			((LocaleSupporting) jTable).setMyLocale(Locales.getLocale(vm.getLocale()));
		}

		// Editability is judged from row 0 for the whole column; check columns and read-only
		// columns keep their default editors.
		for (int col = 0; col < jTable.getColumnCount(); col++) {
			if (jTable.getColumnClass(col) == Select.class) {
				continue;
			}
			if (!tableModel.isCellEditable(0, col)) {
				continue;
			}

			// Date columns get a date editor. String columns get a borderless text field that
			// starts editing on a single click. Any other class keeps the table default.
			if (jTable.getColumnClass(col) == Date.class) {
				DateTableCellEditor dateEditor = new DateTableCellEditor();
				jTable.getColumn(jTable.getColumnName(col)).setCellEditor(dateEditor);
			} else if (jTable.getColumnClass(col) == String.class) {
				JTextField editField = new JTextField();
				editField.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
				DefaultCellEditor editor = new DefaultCellEditor(editField);
				editor.setClickCountToStart(1);
				jTable.getColumn(jTable.getColumnName(col)).setCellEditor(editor);
			}
		}
	}

	protected TableModel createTableModel() {
		return new SelectableDocumentTableModel(this);
	}

	/**
	 * Swaps in another list and refreshes rows without rebuilding columns, so the new list must
	 * have the same shape; switchSlave relies on this.
	 */
	public void setTable(DocumentList table) {
		this.table = table;
		getTableModel().setTable(table);
		getTableModel().fireTableDataChanged();
	}

	/**
	 * Opens a multi-select catalog; the chosen ids come back later through formClosed in SELECT
	 * mode.
	 */
	public void select() {
		if (!checkCanAdd()) {
			return;
		}

		FormContext context = formContext.clone();
		context.setSelectedObject(objectSchema);

		context.setSelectedField(multiSelectField);
		context.setMultiSelectMode();
		context.setCaller(this);

		if (selectFilters != null) {
			context.setParam("catalog-filters", selectFilters);
		}

		context.setParam(DOCUMENT_HANDLING_MODE, DocumentHandlingMode.SELECT);
		handlePassedContext(context);

		// With "id" the catalog is this object itself. Otherwise it is the first object referenced
		// by the field path: with multiSelectField "product", the product catalog opens, and each
		// picked id later becomes a new row with product set.
		FormManager.self.openForm("id".equals(multiSelectField) ? objectSchema : objectSchema.getFieldByPath(multiSelectField).getRefObject(0), FormMode.CATALOG, 0, context);
	}

	/**
	 * Hook for subclasses to add parameters to the catalog context before the form opens.
	 */
	protected void handlePassedContext(FormContext context) {
	}

	protected void showPopupMenu(Component initiator, int x, int y) {
		// A disabled table shows no menu, and neither does a user who holds none of the four
		// rights.
		if (!jTable.isEnabled()) {
			return;
		}
		boolean enableAdd = checkCanAdd();
		boolean enableEdit = checkCanEdit();
		boolean enableView = checkCanView();
		boolean enableRemove = checkCanRemove();

		if (enableAdd || enableEdit || enableView || enableRemove) {
			JPopupMenu popup = preparePopupMenu(enableAdd, enableView, enableEdit, enableRemove);

			if (popup != null) {
				// Shown 5 pixels up and left of the click.
				popup.show(initiator, x - 5, y - 5);
			}
		}
	}

	protected boolean checkCanView() {
		return OldAccessManager.self().canView(objectSchema);
	}

	protected boolean checkCanEdit() {
		return OldAccessManager.self().canEdit(objectSchema);
	}

	protected boolean checkCanAdd() {
		return OldAccessManager.self().canAdd(objectSchema);
	}

	protected JPopupMenu preparePopupMenu(boolean enableAdd, boolean enableView, boolean enableEdit, boolean enableRemove) {
		JPopupMenu popup = new JPopupMenu();

		if (enableAdd) {
			// The select item, followed by a separator, is offered only when a multi-select field
			// is configured.
			if (multiSelectField != null) {
				JMenuItem selectItem = new JMenuItem("Выбрать...");
				selectItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						select();
					}
				});
				popup.add(selectItem);
				popup.addSeparator();
			}
			JMenuItem addItem = new JMenuItem("Добавить");
			addItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					add();
				}
			});
			popup.add(addItem);
		}

		if (enableView || enableEdit) {
			JMenuItem editItem = new JMenuItem("Редактировать");

			// With view right but no edit right, the item is relabelled yet still calls edit(),
			// which only checks the view right.
			if (!enableEdit) {
				editItem.setText("Открыть");
			}

			editItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					edit();
				}
			});
			popup.add(editItem);
		}

		if (enableRemove) {
			JMenuItem removeItem = new JMenuItem("Удалить");
			removeItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					remove();
				}
			});
			popup.add(removeItem);
		}

		// Business logic gets the menu under "menu" at the TABLE_POPUP_MENU_CREATING pointcut and
		// can change it; the custom handler runs after it and sees its changes.
		FormContext context = new FormContext(this);
		context.setParam("menu", popup);
		BL.self().process(objectSchema, Pointcut.TABLE_POPUP_MENU_CREATING, context);

		if (popupMenuHandler != null) {
			popupMenuHandler.handlePopupMenu(popup);
		}

		return popup;
	}

	@Override
	public void add() {
		add(null);
	}

	public void add(Document document) {
		// Adding through a reference field needs add right on the referenced object, not on this
		// table's object; "id" or null falls back to the table's own check.
		if (this.editedField != null && !"id".equals(this.editedField)) {
			if (!OldAccessManager.self().canAdd(objectSchema.getField(this.editedField).getRefObject(0))) {
				return;
			}
		} else {
			if (!checkCanAdd()) {
				return;
			}
		}
		innerAdd(editedField, document);
	}

	protected void innerAdd(String editedField, Document document) {
		FormContext formContext = this.formContext.clone();
		formContext.setCaller(this);
		// These are set only by init, for schemas DataSchema does not know; otherwise both are
		// null and this.objectSchema is used.
		ObjectSchema objectSchema = (ObjectSchema) formContext.getParam("object-schema");
		ObjectView objectView = (ObjectView) formContext.getParam("object-view");
		
		// Own-object add: a new document gets the NEW_DOCUMENT_CREATING pointcut. Listeners hear
		// documentAdding, and the form opens with id 0 in ADD mode. Only this branch fires
		// documentAdding.
		if ((editedField == null) || "id".equals(editedField)) {
                	if (document == null) {
                		document = new Document(objectSchema != null ? objectSchema : this.objectSchema);
                		
                		if (objectView != null) {
                		    document.setObjectView(objectView);
                		}
                		// A document passed in by the caller skips this pointcut, which runs only
                		// for documents made here.
                		fireNewDocumentCreating(document, formContext);
				}
				fireDocumentAdding(document);
				handleDocumentToAdd(document, formContext);
				formContext.setDocument(document);
				formContext.setParam(DOCUMENT_HANDLING_MODE, DocumentHandlingMode.ADD);
	
				if (allowSave) {
					formContext.addParam(ALLOW_SAVE);
				}
	
				FormManager.self.openForm(this.objectSchema, FormMode.FORM, 0, formContext);
		} else {
			// Reference add: the form edits the referenced object, and EDITED_FIELD in the context
			// tells handleAdded to wrap the result in a new row of this table.
			ObjectSchema refObject = this.objectSchema.getFieldByPath(editedField).getRefObject(0);
			if (document == null) {
				document = new Document(refObject);
				if (objectView != null) {
                    document.setObjectView(objectView);
                }
				fireNewDocumentCreating(document, formContext);
			}
			
			handleDocumentToAdd(document, formContext);
			formContext.setDocument(document);
			formContext.setParam(EDITED_FIELD, editedField);
			formContext.setParam(DOCUMENT_HANDLING_MODE, DocumentHandlingMode.REF_ADD);
			FormManager.self.openForm(refObject, FormMode.FORM, 0, formContext);
		}
	}

	private void fireDocumentAdding(Document document) {
		if (listeners != null) {
			for (ChangeListener listener : listeners) {
				listener.documentAdding(document);
			}
		}
	}

	/**
	 * Runs the pointcut on its own clone that carries the caller and the new document.
	 */
	private void fireNewDocumentCreating(Document document, FormContext formContext) {		
		FormContext context = formContext.clone();
		context.setCaller(formContext.getCaller());
		context.setDocument(document);
		BL.self().process(document.getObjectSchema(), Pointcut.NEW_DOCUMENT_CREATING, context);
	}

	@Override
	public void edit() {	
		if (this.editedField != null) {
			if (!OldAccessManager.self().canView(objectSchema.getField(this.editedField).getRefObject(0))) {
				return;
			}
		} else {
			if (!checkCanView()) {
				return;
			}
		}

		FormContext formContext = this.formContext.clone();

		// With rows but no selection this is the first row, so edit then opens that document.
		Document document = getSelectedDocument();
		if (document != null) {
			Swing.showWaitCursor(jTable);

			formContext.setCaller(this);
			if (editedField != null) {
				objectSchema.getFieldByPath(editedField).getRefObject(0);
			} else {
				// The form gets a separate Document object, and the row in the list is swapped for
				// the result only in handleEdited when the form closes.
				document = document.clone();
				formContext.setDocument(document);
				formContext.setParam(DOCUMENT_HANDLING_MODE, DocumentHandlingMode.EDIT);
	
				if (allowSave) {
					formContext.addParam(ALLOW_SAVE);
				}
	
				fireDocumentChanging(document);
				handleDocumentToEdit(document, formContext);
				// The form is opened by the document's id.
				FormManager.self.openForm(objectSchema, FormMode.FORM, document.getId(), formContext);
			}
			Swing.showDefaultCursor(jTable);
		}
	}

	private void fireDocumentChanging(Document document) {
		if (listeners != null) {
			for (ChangeListener listener : listeners) {
				listener.documentChanging(document);
			}
		}
	}

	public void remove() {
		if (!checkCanRemove()) {
			return;
		}

		Collection<Document> documents;

		// In multi-select mode, every document checked in column 0 is removed without a question.
		// Otherwise the current row (or the first row) is removed after a yes/no prompt. An empty
		// table or an empty selection removes nothing.
		if (supportsMultiSelect()) {
			documents = new ArrayList<Document>(getSelected());
		} else {
			documents = new ArrayList<Document>();

			if (getSelectedDocument() != null) {
				if (!Messenger.askYesNo("Удалить?", jTable)) {
					return;
				}
				documents.add(getSelectedDocument());
			}
		}

		// Subclasses may filter the list; returning null or an empty list cancels the removal.
		documents = handleDocumentsToRemove(documents);

		if (documents != null && !documents.isEmpty()) {
			((DocumentList) table).removeAll(documents);
			handleRemoved(documents);

			// Removed documents are dropped from every check column so none stays checked after
			// leaving the list.
			for (int col = 0; col < getSelectColumnCount(); col++) {
				getSelectionModel(col).deselect(documents);
			}

			fireDocumentsRemoved(documents);
			fireChanged();
		}
	}

	protected boolean checkCanRemove() {
		return OldAccessManager.self().canRemove(objectSchema);
	}

	protected void handleDocumentToAdd(Document document, FormContext context) {
	}

	protected void handleDocumentToEdit(Document document, FormContext context) {
	}

	protected Collection<Document> handleDocumentsToRemove(Collection<Document> documents) {
		return documents;
	}

	/**
	 * With EDITED_FIELD in the context, the closed form's document goes into a fresh row of this
	 * object under that field. For field "customer", the new customer becomes the value of
	 * customer on the added row, and the wrapping row is what is returned.
	 */
	protected Document handleAdded(Document document, FormContext context) {
		if (context.containsParam(EDITED_FIELD)) {
			Document newDocument = new Document(objectSchema);
			newDocument.setValueAndMark((String) context.getParam(EDITED_FIELD), document);

			document = newDocument;
		}

		((DocumentList) table).add(document);
		return document;
	}

	private void fireDocumentAdded(Document document) {
		if (listeners == null) {
			return;
		}

		for (ChangeListener listener : listeners) {
			listener.documentAdded(document);
		}
	}

	private void fireDocumentChanged(Document document) {
		if (listeners == null) {
			return;
		}

		for (ChangeListener listener : listeners) {
			listener.documentChanged(document);
		}
	}

	protected void fireDocumentsRemoved(Collection<Document> documents) {
		if (listeners == null) {
			return;
		}

		for (ChangeListener listener : listeners) {
			listener.documentsRemoved(documents);
		}
	}

	protected void handleEdited(Document document, FormContext context) {
		if (context.containsParam(EDITED_DOCUMENT)) {
			((Document) context.getParam(EDITED_DOCUMENT)).setValueAndMark((String) context.getParam(EDITED_FIELD), document);
		}

		// The list replaces the matching row and returns the old object. Selection models hold
		// objects, so a checked old object hands its check to the new one.
		Document replacedDocument = ((DocumentList) table).replace(document);
		if (replacedDocument != null) {
			for (int col = 0; col < getSelectColumnCount(); col++) {
				if (isSelected(replacedDocument, col)) {
					removeFromSelection(replacedDocument);
					addSelected(document, col);
				}
			}
		}
	}

	protected void handleRemoved(Collection<Document> documents) {
	}

	public Document getSelectedDocument() {
		Document document = null;

		if (jTable.getRowCount() > 0) {
			// A view row is mapped to the model through getModelIndex, and with no selection row 0
			// is used; an empty table gives null.
			int row = jTable.getSelectedRow() != -1 ? jTable.getSelectedRow() : 0;
			document = getDocumentTableModel().getDocument(getModelIndex(row));
		}

		return document;
	}

	public DocumentTableModel getDocumentTableModel() {
		return (DocumentTableModel) this.tableModel;
	}

	public DocumentList getDocumentTable() {
		return (DocumentList) this.table;
	}

	public void formClosed(FormClosedEvent e) {
		FormContext context = e.getContext();

		// Every framework receives every closed form; only contexts naming this framework as
		// caller are handled.
		if (context == null || this != context.getCaller()) {
			return;
		}
		frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		DocumentHandlingMode handlingMode = (DocumentHandlingMode) context.getParam(DOCUMENT_HANDLING_MODE);
		// The mode was set by select, innerAdd or edit on the context they passed to the form. Any
		// value not handled below throws.
		switch (handlingMode) {
			case SELECT:
				handleSelectedDocuments(context.getSelectedField(), context.getSelectedIds(), (context.getSelectedObject() != null) ? context.getSelectedObject().getName() : e.getObjectName(), context);
				break;
			case ADD:
			case REF_ADD:
				handleAdded(e.getDocument(), context);
				handleDocumentClosedViaOK(e.getDocument());
				fireDocumentAdded(e.getDocument());
				break;
			case EDIT:
			case REF_EDIT:
				handleEdited(e.getDocument(), context);
				handleDocumentClosedViaOK(e.getDocument());
				fireDocumentChanged(e.getDocument());
				break;
			default:
				throw new IllegalStateException("Undefined handling mode.");
		}

		fireChanged();
		jTable.requestFocus();
		// After the update, the view jumps to the form's id when it is non-zero, else to the
		// returned document, else scrollToRow is given -1.
		if (e.getId() != 0) {
			scrollToID(e.getId());
		} else {
			if (e.getDocument() != null) {
				positionByDocument(e.getDocument());
			} else {
				scrollToRow(-1);
			}
		}
		frame.setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Searches view rows by object identity through the sorter mapping; when nothing matches, -1
	 * is passed on.
	 */
	private void positionByDocument(Document document) {
		int rowIndex = -1;
		for (int rw = 0; rw < getDocumentTableModel().getRowCount(); rw++) {
            Document doc = getDocument(rw);
			if (doc == document) {
				rowIndex = rw;
				break;
			}
		}
		scrollToRow(rowIndex);
	}

	/**
	 * For "id", ids already in the table are dropped and the rest are loaded in one query and
	 * appended. Picking 3, 5 and 7 while 5 is present loads 3 and 7. Any id the load does not
	 * return is skipped.
	 */
	protected void handleSelectedDocuments(String selectedField, List<Integer> selectedIds, String sourceObject, FormContext context) {
		if ("id".equals(selectedField)) {
			for (int id : getDocumentTable().getInts("id")) {
				if (selectedIds.contains(id)) {
					// remove(Object) by value, not by index. This edits the context's id list in
					// place.
					selectedIds.remove(Integer.valueOf(id));
				}
			}
			DocumentList additionTable = new DocumentList(sourceObject);
			additionTable.loadQuietly(getDB(), selectedIds);

			for (int id : selectedIds) {
				Optional<Document> doc = additionTable.findDocument("id", id);
                if (doc.isPresent()) {
                    getDocumentTable().add(doc.get());
                }
			}
		} else {

			// For a field, each id that is not already the value of that field on some row becomes
			// a new row of the selected object with the field set. The
			// DOCUMENT_SELECTED_IN_CATALOG pointcut sees each new row before it is added.
			for (Integer i : selectedIds) {
				int id = i;
                if (!((DocumentList) table).hasDocumentWithFieldValue(selectedField, id)) {
                    Document newDocument = new Document(sourceObject);
                    newDocument.updateValue(selectedField, id, getDB());
                    context.setDocument(newDocument);
                    BL.self().process(sourceObject, Pointcut.DOCUMENT_SELECTED_IN_CATALOG, context);
                    ((DocumentList) table).add(newDocument);
                }
			}
		}
	}

	protected void handleDocumentClosedViaOK(Document document) {
	}

	public FormContext getFormContext() {
		return formContext;
	}

	public void attachButtons(JButton addButton, JButton editButton, JButton removeButton) {
		attachButtons(null, addButton, editButton, removeButton);
	}

	/**
	 * Null arguments are skipped; each non-null button gets its action listener.
	 */
	public void attachButtons(JButton selectButton, JButton addButton, JButton editButton, JButton removeButton) {
		buttons.clear();

		if (selectButton != null) {
			attachSelectButton(selectButton);
		}

		if (addButton != null) {
			attachAddButton(addButton);
		}

		if (editButton != null) {
			attachEditButton(editButton);
		}

		if (removeButton != null) {
			attachRemoveButton(removeButton);
		}
	}

	public void attachSelectButton(JButton button) {
		buttons.add(button);
		// Each attach adds a listener, so attaching one button twice runs its action twice per
		// click.
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				select();
			}
		});
	}

	public void attachEditButton(JButton button) {
		buttons.add(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				edit();
			}
		});
	}

	public void attachRemoveButton(JButton button) {
		buttons.add(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				remove();
			}
		});
	}

	public void attachAddButton(JButton button) {
		buttons.add(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				add();
			}
		});
		button.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				// The add button also reacts to Enter or Insert pressed without modifiers.
				if (e.getModifiers() == 0 && (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_INSERT)) {
					add();
				}
			}
		});
	}

	public void setHiddenColumns(String columns[]) {

	}

	/**
	 * Compares by object identity against the column's selection, which is empty when multi-select
	 * is off.
	 */
	public boolean isSelected(Document document, int col) {
		boolean result = false;
		Collection<Document> selected = getSelected(col);
		for (Document doc : selected) {
			if (document == doc) {
				result = true;
				break;
			}
		}
		return result;
	}

	public void deselect() {
		// Clears only column 0 and fires DESELECT with an empty list.
		getSelectionModel().clear();

		fireSelectionChanged(SelectionType.DESELECT, Collections.<Document>emptyList());
		jTable.repaint();
	}

	public JPanel getButtonPane(String buttonString) {
		return getButtonPane(buttonString, null);
	}

	public JButton[] getButtons(String buttonString) {
		return getButtons(buttonString, null).toArray(new JButton[0]);
	}

	public JButton getButton(String buttonString) {
		// The first entry of the parsed list, which is null when the string starts with "glue".
		return getButtons(buttonString, null).get(0);
	}

	@SuppressWarnings("unchecked")
	public JPanel getButtonPane(String buttonString, JButton[] customButton) {
		List<JButton> buttons = getButtons(buttonString, customButton);

		ButtonStackBuilder builder = new ButtonStackBuilder();

		boolean start = true;
		boolean hasGluedSpace = false;
		// Null entries come from "glue" and become vertical glue. Buttons get 5-pixel struts
		// between them. With no glue, a trailing glue keeps buttons at the top: "add, glue,
		// remove" puts add at the top and remove at the bottom.
		for (JButton button : buttons) {
			if (button != null) {
				if (start) {
					start = false;
				} else {
					builder.addStrut(Sizes.pixel(5));
				}
				builder.addGridded(button);
			} else {
				builder.addGlue();
				hasGluedSpace = true;
			}
		}
		if (!hasGluedSpace) {
			builder.addGlue();
		}
		return builder.getPanel();
	}
	
	/**
	 * Builds a horizontal button bar; the result is cached by the button string.
	 *
	 * @param header title of the leading separator, "-" for a plain separator, empty for none
	 * @param buttonString comma-separated button names
	 * @param customButton buttons used for the "custom" entries
	 * @return the button bar panel
	 */
	@SuppressWarnings("unchecked")
	public JPanel getButtonBar(String header, String buttonString, JButton... customButton) {
		if (buttonBars.containsKey(buttonString)) {
			return buttonBars.get(buttonString);
		}
		
		List<JButton> buttons = getButtons(buttonString, customButton);

		ButtonBarBuilder builder = new ButtonBarBuilder();

		// An empty header gives leading glue, so the buttons sit at the right. "-" gives a plain
		// separator, and any other text a titled separator.
		if (StringUtils.isEmpty(header)) {
			builder.addGlue();
		} else {
			if ("-".equals(header)) {
				builder.addGriddedGrowing(new JSeparator());
			} else {
				builder.addGriddedGrowing(SwingUtils.createTitledSeparator(header));
			}
			builder.addRelatedGap();
		}

		boolean start = true;
		for (JButton button : buttons) {
			if (start) {
				start = false;
			} else {
				builder.addStrut(Sizes.pixel(3));
			}

			builder.addFixed(button);
		}

		buttonBars.put(buttonString, builder.getPanel());
		return builder.getPanel();
	}

	public List<JButton> getButtons(String buttonString, JButton[] customButtons) {
		JButton selectButton = null;
		JButton addButton = null;
		JButton editButton = null;
		JButton removeButton = null;

		List<JButton> buttons = new ArrayList<JButton>();

		// Splits on commas and trims each name. Unknown names other than "glue" are dropped, and
		// "glue" is kept as a null entry: "add, glue, remove" yields add, null, remove.
		Scanner scanner = new Scanner(buttonString);
		scanner.useDelimiter(",");

		int counter = 0;
		while (scanner.hasNext()) {
			JButton button = null;
			String type = scanner.next().trim();
			if (buttonMap.containsKey(type)) {
				button = buttonMap.get(type);
			} else {
				if ("select".equals(type)) {
					button = selectButton = new JButton("Выбрать");
				} else if ("add".equals(type)) {
					button = addButton = new JButton("Добавить");
				} else if ("edit".equals(type)) {
					button = editButton = new JButton("Изменить");
				} else if ("remove".equals(type)) {
					button = removeButton = new JButton("Удалить");
				} else if ("custom".equals(type)) {
					// Each "custom" takes the next element of customButtons, so the array needs at
					// least as many elements as there are custom entries.
					button = customButtons[counter++];
				}

				if (button != null && !"custom".equals(type)) {
					buttonMap.put(type, button);
				}
			}
			if (button != null || "glue".equals(type)) {
				buttons.add(button);
			}
		}
		// Only buttons created in this call are non-null here; buttons taken from buttonMap were
		// attached when first made.
		attachButtons(selectButton, addButton, editButton, removeButton);

		return buttons;
	}

	public JPanel getPaneWithButtons(String buttonString) {
		return getPaneWithButtons(buttonString, new JButton[0]);
	}

	public JPanel getPaneWithButtons(String buttonString, JButton... customButton) {
		// Table on the left takes the spare width; the button stack keeps its preferred width, 3
		// dialog units to the right.
		final PanelBuilder builder = new PanelBuilder(new FormLayout("fill:default:grow, 3dlu, pref", "fill:default:grow"));
		final CellConstraints cc = new CellConstraints();

		builder.add(getPane(), cc.xy(1, 1));
		builder.add(getButtonPane(buttonString, customButton), cc.xy(3, 1));

		return builder.getPanel();
	}

	public JComponent getPaneWithTopButtons(String buttonString) {
		return getPaneWithTopButtons("", buttonString);
	}

	public JComponent getPaneWithTopButtons(String header, String buttonString, JButton... customButton) {
		// Button bar on top at preferred height, and the table below takes the remaining height.
		final PanelBuilder builder = new PanelBuilder(new FormLayout("fill:default:grow", "pref, 3dlu, fill:default:grow"));
		final CellConstraints cc = new CellConstraints();

		builder.add(getButtonBar(header, buttonString, customButton), cc.xy(1, 1));
		builder.add(getPane(), cc.xy(1, 3));

		return builder.getPanel();
	}

	public void setSlave(final DocumentTableFramework slaveDTF) {
		getJTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Waits until the selection settles, so a drag switches the slave once.
				if (!e.getValueIsAdjusting()) {
			    	switchSlave(slaveDTF);
				}
			}
		});
	}

	public void switchSlave(DocumentTableFramework slaveDTF) {
		Document selectedDocument = getSelectedDocument();

		if (selectedDocument != null) {
			// The slave shows the selected document's sub-list whose name matches the slave's
			// current object; nothing changes when no document is selected.
			slaveDTF.setTable(selectedDocument.getTable(slaveDTF.getTable().getObjectSchema().getName()));
		}
	}

	public void useMultiSelect() {
		setSelectColumnCount(1);
	}

	public void useDoubleMultiSelect() {
		setSelectColumnCount(2);
	}

	/**
	 * Takes a view row, unlike invert(row, col), and maps it through the sorter.
	 */
	public Document getDocument(int rowIndex) {
		return getDocumentTableModel().getDocument(getSorter().modelIndex(rowIndex));
	}

	public Collection<Document> getSelected() {
		return getSelected(0);
	}

	public Collection<Document> getSelected(int col) {
		// Without multi-select a new empty list comes back rather than a selection model.
		if (supportsMultiSelect()) {
			return getSelectionModel(col).getSelected();
		} else {
			return new ArrayList<Document>(0);
		}
	}

	public boolean isSelected(int row, int col) {
		return getSelectionModel(col).isSelected(getDocument(row));
	}

	/**
	 * Documents checked in column 0 in list order. With none checked, or without multi-select,
	 * every document is returned, and an empty table gives an empty list.
	 */
	public Collection<Document> getSelectedOrAll() {
		DocumentList table = getDocumentTable();

		List<Document> result = new ArrayList<Document>();
		if (supportsMultiSelect()) {
			for (int i = 0; i < table.size(); i++) {
				Document doc = table.getDocument(i);
				if (getSelectionModel().isSelected(doc)) {
					result.add(doc);
				}
			}
		}

		if (result.size() == 0) {
			if (table.size() > 0) {
				for (int i = 0; i < table.size(); i++) {
					result.add(table.getDocument(i));
				}
			}
		}
		return result;
	}

	public void setSelected(Collection<Document> selected) {
		if (supportsMultiSelect()) {
			getSelectionModel().select(selected);

			fireSelectionChanged(SelectionType.SELECT, selected);
		}
	}

	/**
	 * Here the row is used as a model index directly. The event type follows the document's new
	 * state.
	 */
	public void invert(int row, int col) {
		if (supportsMultiSelect()) {
			Document document = getDocumentTableModel().getDocument(row);

			fireSelectionChanged(getSelectionModel(col).invert(document) ? SelectionType.SELECT : SelectionType.DESELECT, Arrays.asList(document));
		}
	}

	/**
	 * Each row flips on its own, so a half-checked column becomes its complement rather than all
	 * checked. The event always reports DESELECT for every row.
	 */
	public void invert(final int viewCol) {
		List<Document> selectionChanged = new ArrayList<Document>();
		for (int row = 0; row < getDocumentTableModel().getRowCount(); row++) {
			Document document = getDocumentTableModel().getDocument(row);
			getSelectionModel(viewCol).invert(document);
			selectionChanged.add(document);
		}

		fireSelectionChanged(SelectionType.DESELECT, selectionChanged);
	}

	public void addSelected(Document document, int col) {
		getSelectionModel(col).select(document);

		fireSelectionChanged(SelectionType.SELECT, Arrays.asList(document));
	}

	public void addSelected(Document document) {
		addSelected(document, 0);
	}

	/**
	 * Drops the document from every check column, then fires one DESELECT.
	 */
	public void removeFromSelection(Document document) {
		for (int col = 0; col < this.getSelectColumnCount(); col++) {
			getSelectionModel(col).deselect(document);
		}

		fireSelectionChanged(SelectionType.DESELECT, Arrays.asList(document));
	}

	/**
	 * Checks every document in column 0 only.
	 */
	public void selectAll() {
		if (!supportsMultiSelect()) {
			return;
		}
		getSelectionModel().select(getDocumentTable().getDocuments());

		fireSelectionChanged(SelectionType.SELECT, getDocumentTable().getDocuments());
	}

	/**
	 * Ids with no matching document are ignored; column 0 only.
	 */
	public void setSelectedIds(Set<Integer> ids) {
		if (!supportsMultiSelect()) {
			return;
		} 
		Collection<Document> docs = Lists.newArrayList();
		
		for (Document document : getDocumentTable()) {
			if (ids.contains(document.getId())) {
				docs.add(document);
			}
		}
		setSelected(docs);
	}

	public void setVisible(boolean state) {
		super.setVisible(state);
		for (JButton button : buttons) {
			button.setVisible(state);
		}
	}

	public void setEnabled(boolean state) {
		super.setEnabled(state);
		for (JButton button : buttons) {
			button.setEnabled(state);
		}
	}

	/**
	 * 0 when no row is selected; the view row is mapped to a model index before the id is read.
	 */
	public int getCurrentID() {
		int docID = 0;
		if (jTable.getSelectedRow() > -1) {
			docID = getDocumentTable().getID(getSorter().modelIndex(jTable.getSelectedRow()));
		}
		return docID;
	}

	public void setCurrentID(int docID) {
		// The list index is used as the view row, and an unknown id leaves the selection as it
		// was.
		int index = getDocumentTable().getIndex(docID);
		if (index != -1) {
			jTable.setRowSelectionInterval(index, index);
		}
	}

	public DocumentSelectionModel getSelectionModel(int col) {
		// Out-of-range columns give null rather than throwing.
		return (col >= 0 && col < selectionModels.size()) ? selectionModels.get(col) : null;
	}

	public DocumentSelectionModel getSelectionModel() {
		return getSelectionModel(0);
	}

	/**
	 * Replaces every selection model with an empty one, so all earlier checks are lost.
	 */
	public void setSelectColumnCount(int selectColumnCount) {
		super.setSelectColumnCount(selectColumnCount);

		selectionModels = new ArrayList<DocumentSelectionModel>(selectColumnCount);
		for (int col = 0; col < selectColumnCount; col++) {
			selectionModels.add(new DocumentSelectionModel());
		}
	}

	private Conn getDB() {
		return formContext.getConn();
	}

	public void setSelectFilters(Collection<OldFilter> selectFilters) {
		this.selectFilters = selectFilters;
	}
	
	/**
	 * Each call makes and wires a new button; these are not stored in buttonMap.
	 */
	public JButton createAddButton() {
		JButton button = new JButton("Добавить");
		attachAddButton(button);
		return button;
	}
	
	public JButton createSelectButton() {
		JButton button = new JButton("Выбрать");
		attachSelectButton(button);
		return button;
	}
	
	public JButton createRemoveButton() {
		JButton button = new JButton("Удалить");
		attachRemoveButton(button);
		return button;
	}
	
	public void setMultiSelectField(String multiSelectField) {
        this.multiSelectField = multiSelectField;
        
    }

	@Override
	protected boolean storeEditedValue(Object value, int rowIndex, int columnIndex) {
		return true;
	}

	/**
	 * The same listener added twice is notified twice.
	 */
	public void addChangeListener(ChangeListener changeListener) {
		if (listeners == null) {
			listeners = Lists.newArrayList();
		}
		listeners.add(changeListener);
	}

	public Object[] getStandardButtons() {
		// The three standard buttons, built or reused through buttonMap.
		return getButtons(STANDARD_ACTIONS);
	}

	public void setPopupMenuHandler(PopupMenuHandler popupMenuHandler) {
		this.popupMenuHandler = popupMenuHandler;
	}

	/**
	 * Clears every check column but, unlike deselect, fires no event and does not repaint.
	 */
	public void clearSelection() {
		for (int i = 0; i < getSelectColumnCount(); ++i) {
			getSelectionModel(i).clear();
		}
	}
}
