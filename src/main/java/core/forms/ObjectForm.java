/*
 * An abstract Swing form that loads, shows, validates and stores one entity of type T. createForm
 * reads any model handed over by the context, builds the layout, then loadData fills the fields in
 * one of three ways: from the context model, as a blank new object, or by id on a background
 * worker. The loaded entity is pushed into the field components, the sub lists and the reference
 * comboboxes. Saving validates the required fields and input verifiers, rebuilds T from the
 * fields, and skips the database when nothing differs from loadedData. Otherwise it stores T in a
 * transaction on a worker, then closes the form and fires a close event. loadedData and guid are
 * the shared state behind isNew, id, change detection and the stored entity.
 */
package core.forms;

import ca.odell.glazedlists.EventList;

import changelog.ChangelogManager;

import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.jidesoft.swing.MultilineLabel;

import common.app.App;
import common.base.ExceptionalSupplier;
import common.base.Guid;
import common.base.HasId;
import common.base.StreamUtils;
import common.base.dict.Dict;
import common.base.model.Entity;
import common.base.model.FieldMeta;
import common.base.model.FieldType;
import common.base.model.IdObj;
import common.base.model.InnerMeta;
import common.base.model.Obj;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectLists;
import common.base.model.ObjectMeta;
import common.base.model.Rec;
import common.base.model.SubMeta;
import common.base.util.CollectionUtils;
import common.base.util.StringUtils;
import common.db.Conn;
import common.db.Criteria;
import common.db.GenericObjectDao;
import common.db.ObjectDao;
import common.db.OrderBy;
import common.db.SQLDuplicateException;
import common.db.model.DbMetaProvider;
import common.swing.component.MyButton;
import common.swing.component.MyCheckbox;
import common.swing.component.MyLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.InputVerifier;
import common.swing.component.field.InvalidField;
import common.swing.component.field.MyTextField;
import common.swing.component.field.RequiredField;
import common.swing.form.Field;
import common.swing.form.FieldComponentInitializers;
import common.swing.form.FieldLabelProvider;
import common.swing.form.Fields;
import common.swing.form.FieldsList;
import common.swing.form.LazyComp;
import common.swing.form.NewFormBuilder;
import common.swing.form.ObjectFields;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;
import common.swing.util.UndoManager;

import core.AppCore;
import core.CachedListProvider;
import core.KernelApplication;
import core.utils.ObjComboboxEnhancer;

import forms.FormClosedEvent;
import forms.FormManager;
import forms.FormMode;

import java.awt.Color;
import java.awt.Component;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jdesktop.application.Application;

import util.Log;
import util.Messenger;

/**
 * Subclasses supply meta() and the layout. The type parameters tie the entity to its object,
 * field, inner and sub-list meta types, so fields, groups and sub lists stay typed consistently.
 */
public abstract class ObjectForm<T extends Entity<M, F, I, S>,
	M extends ObjectMeta<T>,
	F extends FieldMeta,
	I extends InnerMeta,
	S extends SubMeta>
		extends Form
		implements SaveOnClose, CompConnector<I>, IdProvider, ObjectFormComponents, FieldComponentInitializers<F, I>, FieldLabelProvider {
	private final DbMetaProvider dbMetaProvider;
	private final CachedListProvider cachedListProvider;
	protected final ObjectFormContext<T, IdObj> context;
	protected MyButton saveButton;
	protected JButton cancelButton;
	/**
	 * Set only inside saveAndClose, so that storeAsync hides the form while storing. storeAsync
	 * reads it synchronously before starting its worker, so resetting it in finally does not
	 * affect the running store.
	 */
	private boolean hideWhileStoring;
	/**
	 * True when the context already holds a model; loadData then shows it without querying the
	 * database.
	 */
	private boolean dataReceivedFromContext;
	private boolean buildingForm;
	/**
	 * Keeps, in insertion order, the fields requested during buildForm. This becomes the focus
	 * traversal order, and a field requested twice keeps its first position.
	 */
	private Set<FieldMeta> fieldSequence = Sets.newLinkedHashSet();
	/**
	 * Stays empty until dataLoaded or guid() assigns one.
	 */
	protected Guid guid = Guid.empty();
	/**
	 * Empty means a new, unsaved object. When present it is the baseline used by isDataChanged,
	 * id() and prev().
	 */
	protected Optional<T> loadedData = Optional.empty();
	protected Fields<T, M, F, I> fields = new ObjectFields<>(meta(), this, this);
	protected Map<S, FieldsList> lists = Maps.newHashMap();
	/**
	 * The lookup reads loadedData each time it is called, so it always sees the currently loaded
	 * entity rather than a snapshot.
	 */
	private final ModelSync<T, M, F, I> modelSync = new ModelSync<>(meta(), this, this,
			meta -> loadedData.map(entity -> entity.getValue((F) meta)));
	/**
	 * A single undo history shared by every sub list created through subList.
	 */
	private final UndoManager undoManager = new UndoManager();

	public abstract static class Simple<T extends Entity<M, F, InnerMeta, SubMeta>,
			M extends ObjectMeta<T>,
			F extends FieldMeta>
			extends ObjectForm<T, M, F, InnerMeta, SubMeta> {

		public Simple(ObjectFormParams<T> params) {
			super(params);
		}
	}

	public ObjectForm(ObjectFormParams<T> params) {
		dbMetaProvider = params.dbMetaProvider;
		cachedListProvider = params.cachedListProvider;
		context = params.context;
	}

	protected abstract M meta();

	protected ObjectDao<M, T> dao() {
		return ObjectDao.of(meta(), dbMetaProvider);
	}

	protected GenericObjectDao genericDao() {
		return new GenericObjectDao(dbMetaProvider);
	}

	/**
	 * The order matters. Context data must be read first so loadedData is set before init and the
	 * layout run, and the fields must exist before autofill is installed and loadData writes data
	 * into them.
	 */
	@Override
	public void createForm() {
		getDataFromContext();
		init();
		buildForm();
		initAfterBuild();
		installAutofill();
		loadData();
		formCreated = true;
	}

	/**
	 * <p>Fields requested while building are recorded for the focus traversal order.</p>
	 */
	@Override
	public void buildForm() {
		// Raised only around the layout pass, so later field() lookups made while editing or
		// saving do not reach fieldSequence.
		buildingForm = true;
		super.buildForm();
		buildingForm = false;
	}

	@Override
	protected void recalculateHeight() {
		// height is recalculated explicitly in loadData()
	}

	/**
	 * An id of 0 marks a new object, so no query is made and the result is empty.
	 */
	protected Optional<T> load(int id, Conn conn) throws SQLException {
		if (id == 0)
			return Optional.empty();
		return dao().load(id, conn);
	}

	/**
	 * Post load processing: sub lists, panels from form builder etc.
	 */
	protected void loaded(Optional<T> data) {
	}

	protected String formTitleDictKey() {
		return StringUtils.uncapitalize(meta().getName());
	}

	@Override
	protected String getFormTitle() {
		return dictValue(formTitleDictKey());
	}

	/**
	 * Copies the context model into loadedData, so the form treats it as an already loaded entity:
	 * isNew is false and id() comes from it.
	 */
	private void getDataFromContext() {
		if (context.model().isPresent()) {
			dataReceivedFromContext = true;
			loadedData = context.model();
		}
	}

	protected List<JComponent> controls() {
		return Collections.emptyList();
	}

	/**
	 * Lazily generates a guid for a new object. After loading, dataLoaded has already set guid, so
	 * the generation branch is not reached then.
	 */
	@Override
	public Guid guid() {
		if (guid.isEmpty() && !loadedData.isPresent())
			guid = Guid.gen();
		return guid;
	}

	/**
	 * Each required field must have an editor component in the layout; otherwise an
	 * IllegalStateException is thrown when validating.
	 */
	protected List<RequiredField> required() {
		return StreamUtils.map(requiredFields(), r ->
				req(editorComponent(r).orElseThrow(() -> notFoundReqFieldComp(r)), getFieldLabel(r)));
	}

	private Optional<JComponent> editorComponent(FieldMeta meta) {
		return fields.find(meta).flatMap(Field::editorComponent);
	}

	private IllegalStateException notFoundReqFieldComp(FieldMeta meta) {
		return new IllegalStateException("Not found component for required field " + meta);
	}

	/**
	 * <p>Default:
	 * <ul>
	 *     <li>Key fields of <code>meta()</code> except guid</li>
	 *     <li>Mandatory fields of <code>meta()</code></li>
	 * </ul>
	 * </p>
	 */
	protected List<FieldMeta> requiredFields() {
		// The guid key field is left out because it is generated rather than typed. Key fields
		// come first, then mandatory fields.
		return CollectionUtils.join(
				StreamUtils.filter(meta().keyFields(), r -> r != FieldMeta.guid()), meta().mandatoryFields());
	}

	/**
	 * Some complex validation as simple fields required not everywhere.
	 */
	protected List<? extends InputVerifier> inputVerifiers() {
		return Collections.emptyList();
	}

	/**
	 * Reports failed required fields first, then failed verifiers. A new list is built only when
	 * both kinds failed.
	 */
	protected List<InvalidField> validate() {
		List<InvalidField> required = required().stream()
				.filter(f -> !validated(f))
				.collect(Collectors.toList());
		List<InvalidField> verifiersFailed = inputVerifiers().stream()
				.flatMap(this::verify)
				.collect(Collectors.toList());
		if (verifiersFailed.isEmpty())
			return required;
		else if (required.isEmpty())
			return verifiersFailed;
		else {
			List<InvalidField> res = Lists.newArrayList(required);
			res.addAll(verifiersFailed);
			return res;
		}

	}

	/**
	 * Turns the verifier's Optional into a zero- or one-element stream for flatMap in validate.
	 */
	private Stream<InvalidField> verify(InputVerifier verifier) {
		Optional<InvalidField> invalidField = verifier.verify();
		if (invalidField.isPresent())
			return Stream.of(invalidField.get());
		else
			return Stream.empty();
	}

	/**
	 * Text counts as filled only if it is non-blank after trimming, so "  " fails. A combobox
	 * needs a selection, and a checkbox always passes. Any other component type throws, so
	 * required fields must use one of these three.
	 */
	private boolean validated(RequiredField r) {
		JComponent comp = r.field;
		if (comp instanceof JTextComponent)
			return !((JTextComponent) comp).getText().trim().isEmpty();
		else if (comp instanceof MyCombobox)
			return ((MyCombobox) comp).isSelected();
		else if (comp instanceof MyCheckbox)
			return true;
		else
			throw new RuntimeException("Not implemented validation for " + comp.getClass().getName());
	}

	/**
	 * Users without edit rights close without storing. Forms marked FireOnClose still fire a close
	 * event, with no entity.
	 */
	@Override
	protected void checkedSaveAndClose() {
		if (canEdit())
			saveAndClose();
		else {
			doClose();
			if (this instanceof FireOnClose)
				fireFormClosed();
		}
	}

	/**
	 * Without edit rights this does nothing and the consumer is never called.
	 */
	protected void validateAndStore(Consumer<Optional<T>> consumer) {
		if (canEdit())
			validateAndRun(() -> storeAsync(consumer));
	}

	protected void validateAndRun(Runnable runnable) {
		List<InvalidField> invalid = validate();
		if (invalid.isEmpty())
			runnable.run();
		else
			showValidationMessages(invalid);
	}

	/**
	 * Only RequiredField entries are reported here; other InvalidField results are not shown. The
	 * dictionary key switches to the plural form when more than one field is missing. Missing text
	 * fields are tinted pale red, and the change handler turns them white again once their text
	 * changes.
	 */
	public void showValidationMessages(List<InvalidField> invalid) {
		List<RequiredField> fields = invalid.stream()
				.filter(f -> f instanceof RequiredField)
				.map(f -> (RequiredField) f)
				.collect(Collectors.toList());
		if (!fields.isEmpty()) {
			messenger.showErrorText(Dict.get(getClass()).get(fields.size() > 1 ? "requiredFields" : "requiredField") + " " + Joiner.on(", ").join(fields));
			fields.stream()
					.filter(f -> f.field instanceof JTextComponent)
					.map(f -> (JTextComponent) f.field).forEach(c -> {
				c.setBackground(Colors.PALE_RED);
				Swing.onTextChange(c, (text, onChange) -> {
					onChange.run();
					c.setBackground(Color.WHITE);
				});
			});
		}
	}

	/** Return true to continue. */
	protected boolean canSave() {
		return true;
	}

	@Override
	public void saveAndClose() {
		if (!canSave())
			return;
		hideWhileStoring = true;
		try {
			validateAndStore(res -> {
				if (res.isPresent()) {
					doClose();
					fireFormClosed(res.get());
				}
			});
		} finally {
			hideWhileStoring = false;
		}
	}

	protected void fireFormClosed(T data) {
		FormManager.self().fireFormClosed(new FormClosedEvent(getObjectName(), FormMode.FORM,
				data.getId(), formContext, data));
	}

	public boolean isNew() {
		return !loadedData.isPresent();
	}

	protected RequiredField req(JComponent c, String label) {
		return new RequiredField(c, label);
	}

	/**
	 * Returns 0 for a new object, the same value that load() treats as "nothing to query".
	 */
	@Override
	public int id() {
		return loadedData.map(HasId::getId).orElse(0);
	}

	/**
	 * There are three paths. A context model is shown directly. An id of 0 creates a blank object
	 * in edit mode with getNewItemCount rows per sub list, 1 by default. A positive id first shows
	 * context.baseModel with 2 placeholder rows per list, then replaces them when the background
	 * load finishes.
	 */
	protected void loadData() {
		if (dataReceivedFromContext) {
			dataLoaded(context.model());
			super.recalculateHeight();
		} else {
			int id = context.getId();
			if (id == 0) {
				initNew();
				edit();
				dataLoaded(Optional.empty());
				lists.forEach((key, list) -> {
					list.init(getNewItemCount(key));
					list.edit();
				});
				super.recalculateHeight();
			} else {
				context.baseModel().ifPresent(data -> {
					fields.init(data);
					lists.forEach((s, list) -> list.init(2)); // placeholder item count until data is loaded
				});
				super.recalculateHeight();
				loadData(id, conn());
			}
		}
	}

	/**
	 * Refreshes the focus order after switching to edit mode, since the editable components may
	 * differ from the view components.
	 */
	protected void edit() {
		fields.edit();
		updateFocusTraversalPolicy();
	}

	protected Collection<? extends Component> getFocusTraversalSequence() {
		return fields.getFocusTraversalSequence(fieldSequence);
	}

	/**
	 * The number of blank rows each sub list starts with for a new object.
	 */
	protected int getNewItemCount(S key) {
		return 1;
	}

	private void loadData(int id, Conn conn) {
		loadAsync(() -> load(id, conn));
	}

	/**
	 * Load data from non EDT thread using `loader` function.
	 */
	protected void loadAsync(ExceptionalSupplier<Optional<T>> loader) {
		new MySwingWorker<Optional<T>>() {

			@Override
			protected Optional<T> doInBackground() throws Exception {
				return loader.get();
			}

			@Override
			protected void successfully(Optional<T> data) {
				ObjectForm.this.loadedData = data;
				dataLoaded(data);
			}

			@Override
			protected void failed(Exception e) {
				Log.write(e);
				Messenger.error(e.getMessage(), ObjectForm.this);
				doClose();
			}
		}.execute();
	}

	/**
	 * A hook run before a new object's fields switch to edit mode.
	 */
	protected void initNew() {
	}

	/**
	 * guid is taken from loadedData rather than data, so a new object always gets a freshly
	 * generated guid. The steps run in order: fill the components, run the loaded hook, attach the
	 * changelog, apply access rules, then load the reference lists.
	 */
	private void dataLoaded(Optional<T> data) {
		guid = loadedData.map(Entity::getGuid).orElseGet(Guid::gen);
		data.ifPresent(this::putModel);
		loaded(data);
		configureChangelog(data);
		applyAccessRules();
		loadRefLists();
	}

	/**
	 * id and guid are added last, after the subclass hook, so they take precedence over any values
	 * set in getData. For a new object this calls guid(), which may generate one.
	 */
	protected T getModel() {
		ObjectBuilder<T, M> builder = fields.getData();
		getData(builder);
		builder.addField(FieldMeta.id(), id());
		builder.addField(FieldMeta.guid(), guid());
		return builder.build();
	}

	/**
	 * Each sub list is first resized to the entity's item count and then filled; for example, an
	 * entity with 3 items gives init(3) before putData. All components then take the same mode
	 * from getFormMode.
	 */
	private void putModel(T obj) {
		modelSync.putData(obj);
		fields.putData(obj);
		putData(obj);
		common.swing.form.FormMode mode = getFormMode();
		fields.setMode(mode);
		lists.forEach((key, list) -> {
			List<?> data = obj.getValues(key);
			list.init(data.size());
			//noinspection unchecked
			list.putData(data);
			list.setMode(mode);
		});
		updateFocusTraversalPolicy();
	}

	/**
	 * An empty sequence leaves the current focus traversal policy in place.
	 */
	private void updateFocusTraversalPolicy() {
		Collection<? extends Component> sequence = getFocusTraversalSequence();
		if (!sequence.isEmpty())
			setFocusTraversalSequence(sequence);
	}

	/**
	 * Manual data editing when need.
	 */
	protected void getData(ObjectBuilder<T, M> builder) {
	}

	protected void putData(T data) {
	}

	/**
	 * Simple metas open directly in edit mode; all others open in view mode.
	 */
	protected common.swing.form.FormMode getFormMode() {
		return meta().isSimple() ? common.swing.form.FormMode.Edit : common.swing.form.FormMode.View;
	}

	private final Map<FieldMeta, JComponent> fieldComponents = Maps.newHashMap();

	@Override
	public Map<FieldMeta, JComponent> fieldComponents() {
		return fieldComponents;
	}

	protected JComponent getFieldComponent(F meta) {
	    return null;
	}

	protected Object getFieldValue(F meta) {
	    return null;
	}

	/**
	 * A component returned by the subclass's getFieldComponent wins; otherwise the fieldComponents
	 * map is consulted.
	 */
	@Override
	public Optional<JComponent> comp(FieldMeta field) {
		return Optional.ofNullable(getFieldComponent((F) field))
				.or(() -> Optional.ofNullable(fieldComponents().get(field)));
	}

	@Override
	public Optional<Object> value(FieldMeta field) {
		return Optional.ofNullable(getFieldValue((F) field));
	}

	private Optional<MyCombobox> asCombobox(Optional<JComponent> optional) {
		return optional.filter(c -> c instanceof MyCombobox)
				.map(c -> (MyCombobox) c);
	}

	/**
	 * Loads the rows of refMeta whose refField equals keyField, ordered by orderField. The current
	 * selection is kept only if its id appears in the new rows. For example, a selected id 7
	 * survives a reload returning ids 3 and 7, but is cleared if only 3 is returned.
	 */
	protected <R extends Entity> void loadCombobox(MyCombobox<R> combobox, ObjectMeta<?> refMeta, FieldMeta refField, HasId keyField, FieldMeta orderField) {
		Criteria.Int criteria = Criteria.eq(refField, keyField, App.dbMeta(refMeta));
		OrderBy orderBy = OrderBy.field(orderField, refMeta);
		ObjectDao dao = ObjectDao.of(refMeta, dbMetaProvider);
		exec(() -> dao.loadAll(criteria, orderBy, conn()))
				.onSuccess(list -> {
					if (!shouldReselect(combobox.selected(), list))
						combobox.clearSelected();
					combobox.replaceAll(list);
				});
	}

	/**
	 * Returns false when nothing is selected, which makes the caller clear the selection.
	 */
	private <R extends Entity> boolean shouldReselect(Optional<R> selected, List<R> list) {
		boolean found = false;
		if (selected.isPresent()) {
			int selectedId = selected.get().getId();
			found = list.stream().anyMatch(x -> x.getId() == selectedId);
		}
		return found;
	}

	/**
	 * Only reference fields that actually have an editor in the layout get lists loaded.
	 */
	protected List<FieldMeta> loadedRefFields() {
		return StreamUtils.filter(meta().refFields(), it -> editorComponent(it).isPresent());
	}

	/**
	 * Mapping to a set collapses duplicates, so two fields pointing to the same object cause one
	 * list load.
	 */
	protected List<ObjectMeta<?>> loadedRefLists() {
		return CollectionUtils.toList(StreamUtils.mapToSet(loadedRefFields(), FieldMeta::refObject));
	}

	/**
	 * Editors that are not comboboxes are skipped.
	 */
	protected void refListsLoaded(ObjectLists lists) {
		for (FieldMeta field : loadedRefFields()) {
			List<? extends Obj> list = lists.getList(field.refObject());
			asCombobox(editorComponent(field)).ifPresent(c -> {
				//noinspection unchecked
				c.addAll(list);
			});
		}
	}

	/**
	 * Comboboxes backed by the cache are bound first. Only the metas missing from the cache are
	 * then loaded, in one background worker, and no worker starts when every list is cached.
	 */
	private void loadRefLists() {
		List<ObjectMeta<?>> refLists = loadedRefLists();
		initCachedComboboxes();
		List<ObjectMeta<?>> notCached = StreamUtils.filter(refLists, it -> !cachedListProvider.contains(it));
		if (!notCached.isEmpty()) {
			Conn conn = conn();
			new MySwingWorker<ObjectLists>() {
				@Override
				protected ObjectLists doInBackground() throws Exception {
					return loadRefLists(notCached, conn);
				}

				@Override
				protected void successfully(ObjectLists result) {
					refListsLoaded(result);
				}

				@Override
				protected void failed(Exception e) {
					loadFailureHandler().accept(e);
				}
			}.execute();
		}
	}

	/**
	 * Simple metas get their full rows; others get only their reference rows.
	 */
	private ObjectLists loadRefLists(List<ObjectMeta<?>> metaList, Conn conn) throws SQLException {
		ImmutableMap.Builder<ObjectMeta<?>, List<? extends Obj>> lists
				= ImmutableMap.builderWithExpectedSize(metaList.size());
		for (ObjectMeta<?> meta : metaList) {
			if (meta.isSimple())
				lists.put(meta, loadFullRefList(meta, conn));
			else
				lists.put(meta, loadRefs(meta, conn));
		}
		return new ObjectLists(lists.build());
	}

	/**
	 * Loads references as usual by presentation fields.
	 */
	protected List<? extends Obj> loadRefs(ObjectMeta<?> meta, Conn conn) throws SQLException {
		return new GenericObjectDao(dbMetaProvider).loadRefs(meta, Criteria.all(), conn);
	}

	/**
	 * Loads full references list. Applicable for simple objects.
	 */
	protected List<? extends Obj> loadFullRefList(ObjectMeta<?> meta, Conn conn) throws SQLException {
		// The meta must have at least one key field, because the first one is used for ordering
		// and iterator().next() throws on an empty set.
		FieldMeta orderField = (FieldMeta) meta.keyFields().iterator().next();
		return new GenericObjectDao(dbMetaProvider).loadAll(meta, Criteria.all(),
				OrderBy.field(orderField, meta), conn);
	}

	/**
	 * Also binds the reference comboboxes inside inner groups, reached through innerConnectors.
	 */
	private void initCachedComboboxes() {
		for (FieldMeta field : loadedRefFields()) {
			bindCachedList(field, asCombobox(comp(field)));
		}
		for (InnerMeta inner : (InnerMeta[]) meta().inners()) {
			CompConnector connector = innerConnectors((I) inner);
			for (FieldMeta field : inner.meta().refFields())
				bindCachedList(field, asCombobox(connector.comp(field)));
		}
	}

	/**
	 * The selection is captured before bindTo, which may replace the items. updateSelect reapplies
	 * it whenever the cached list reports new contents, and once right away if the list already
	 * has items.
	 */
	private void bindCachedList(FieldMeta field, Optional<MyCombobox> optional) {
		optional.ifPresent(c ->
			cachedListProvider.get(field.refObject())
					.ifPresent(cached -> {
						Optional<IdObj> selected = c.selected();
						Consumer<List<IdObj>> updateSelect = list ->
								setSelectedInCombobox(selected, c, field, list);
						EventList<IdObj> list = ((core.CachedList<IdObj>) cached).list(this::conn, updateSelect::accept);
						c.bindTo(list);
						if (selected.isPresent() && !list.isEmpty()) {
							updateSelect.accept(list);
						}
					}));
	}

	/**
	 * An item with id 0 is matched in the new list by key fields; if the referenced object has no
	 * key fields, nothing is selected. Items with a real id are selected directly.
	 */
	private void setSelectedInCombobox(Optional<IdObj> selected, MyCombobox comboBox, FieldMeta field, List<IdObj> list) {
		selected.ifPresent(selectedItem -> {
			if (selectedItem.getId() == 0) {
				// Item without id: find its match in the new list by key fields
				if (field.refObject().hasKeyFields())
					Obj.findByKey(selectedItem, list, field.refObject().keyFields())
							.ifPresent(comboBox::setSelected);
			} else
				comboBox.setSelectedItem(selectedItem);
		});
	}

	/**
	 * The changelog is attached only for loaded entities, and only when the application
	 * configuration enables it.
	 */
	private void configureChangelog(Optional<T> data) {
		if (data.isPresent()) {
			int id = data.get().getId();
			if (((KernelApplication) Application.getInstance())
					.getConfiguration().changelogEnabled())
				ChangelogManager.attachToForm(this, getObjectName(), id,
						fieldLabelProvider());
		}
	}

	/**
	 * Turns a field name into a dictionary key; for example, "order_date" becomes "orderDate"
	 * before the lookup.
	 */
	private Optional<Function<String, String>> fieldLabelProvider() {
		return Optional.of(s -> Dict.get(getClass()).get(CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, s)));
	}

	/**
	 * The consumer gets an empty result without edit rights, and loadedData when nothing changed,
	 * with no database call. For a new object isDataChanged always returns true, so the unchanged
	 * branch always passes a present entity. If isValidated fails, nothing happens and the
	 * consumer is not called. The connection is taken before the worker starts.
	 */
	protected void storeAsync(Consumer<Optional<T>> consumer) {
		if (!canEdit()) {
			consumer.accept(Optional.empty());
			return;
		}
		T obj = getModel();
		if (isDataChanged(obj)) {
			if (isValidated(obj)) {
				if (hideWhileStoring)
					setVisible(false);
				Conn conn = conn();
				MySwingWorker.exec(() -> storeInDatabase(obj, conn))
						.onSuccess(res -> {
							consumer.accept(Optional.of(res));
							storedAsync(res);
						})
						.onFailure(this::handleStoreAsyncFailure);
			}
		} else {
			consumer.accept(loadedData);
		}
	}

	/**
	 * A hook; returning false stops the store silently.
	 */
	protected boolean isValidated(T data) {
		return true;
	}

	protected void storedAsync(T data) {
	}

	/**
	 * Store error handling with form visible toggle to handle SQLDuplicateException
	 * gracefully.
	 */
	protected void handleStoreAsyncFailure(Throwable t) {
		if (t instanceof SQLDuplicateException) {
			SQLDuplicateException e = (SQLDuplicateException) t;
			Log.write(e);
			String keyValues;
			if (e.keyValues().isEmpty())
				keyValues = e.getMessage();
			else
				keyValues = e.keyValues().stream().map(this::toStr).collect(Collectors.joining(", "));
			setVisible(true);
			SwingUtilities.invokeLater(() ->
					Messenger.error(getDuplicateMessage(keyValues), this));
		} else {
			Log.write(t);
			setVisible(true);
			SwingUtilities.invokeLater(() ->
					Messenger.error(dict("error.save") + "\n\n" + t.getMessage(), this));
		}
	}

	/**
	 * An enum value is shown through a dictionary key built from its simple class name and its
	 * uncapitalized constant name; any other value uses String.valueOf.
	 */
	private String toStr(Object x) {
		if (x instanceof Enum) {
			Enum e = (Enum) x;
			return dict(e.getClass().getSimpleName() + "." + StringUtils.uncapitalize(e.name()));
		} else
			return String.valueOf(x);
	}

	protected String getDuplicateMessage(String keyValues) {
		return Dict.$("error.duplicate", keyValues);
	}

	private String dict(String key) {
		return Dict.get(getClass()).get(key);
	}

	/**
	 * Compares the rebuilt model with the loaded entity as records. A new object always counts as
	 * changed.
	 */
	protected boolean isDataChanged(T obj) {
		if (loadedData.isPresent()) {
			T loaded = loadedData.get();
			return obj.downcast().diff(loaded.downcast()).op() != Rec.Op.Eq;
		} else {
			return true;
		}
	}

	/**
	 * The dao returns the stored id, and a new object (id 0) is copied with it. The stored hook
	 * runs inside the transaction, so an SQLException from it rolls back the whole store.
	 * Auto-commit is restored in every case.
	 */
	protected T storeInDatabase(T obj, Conn conn) throws SQLException {
		try {
			conn.begin();
			int id = dao().store(obj, conn);
			T result = obj.getId() == 0 ? (T) obj.withId(id) : obj;
			stored(result, conn);
			conn.commit();
			return result;
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			conn.restoreAutoCommit();
		}
	}

	/**
	 * Called inside the store transaction, before commit.
	 */
	protected void stored(T data, Conn conn) throws SQLException {
	}

	/**
	 * Edit rights are checked per object name, and they drive the save button, the cancel label
	 * and whether storing is allowed.
	 */
	protected boolean canEdit() {
		return AppCore.accessControl().canEdit(getObjectName());
	}

	/**
	 * The button is kept in a field so setSaveButtonLabel can change it later, and it is hidden
	 * for users without edit rights.
	 */
	protected MyButton saveButton() {
		saveButton = createSaveButton();
		saveButton.setVisible(canEdit());
		return saveButton;
	}

	/**
	 * For read-only users the button is relabelled with the "close" dictionary entry.
	 */
	@Override
	protected JButton cancelButton() {
		cancelButton = createCancelButton();
		if (!canEdit())
			cancelButton.setText(Dict.get(getClass()).get("close"));
		return cancelButton;
	}

	/**
	 * Used for reference list loading. Unlike a failure in loadAsync, it reports the error but
	 * leaves the form open.
	 */
	protected Consumer<Exception> loadFailureHandler() {
		return e -> {
			Log.write(e);
			Messenger.error(dict("error.load") + "\n\n" + e.getMessage(), this);
		};
	}

	protected MultilineLabel infoLabel() {
		return messenger.getLabel();
	}

	/**
	 * Lays out the info label on the left, then glue, then the save and cancel buttons on the
	 * right.
	 */
	protected NewFormBuilder appendSeparatorAndBottomBarTo(NewFormBuilder p) {
		p.separator();
		p.cellFullspan()
				.fixed(infoLabel()).glue()
				.fixed(saveButton())
				.fixed(cancelButton())
				.end();
		return p;
	}

	/**
	 * Does nothing until saveButton() has created the button.
	 */
	protected void setSaveButtonLabel(String label) {
		if (saveButton != null)
			saveButton.setText(label);
	}

	/**
	 * Always throws; the JComponent return type lets callers write it as a return statement.
	 */
	protected JComponent throwNotImplementedGetField(FieldMeta field) {
		throw new IllegalArgumentException("Not implemented " + getClass().getSimpleName() + ".getField() for " + field.name());
	}

	/**
	 * Always throws; declared with a return type, like throwNotImplementedGetField.
	 */
	protected CompConnector<I> throwNotImplementedGetInner(I inner) {
		throw new IllegalArgumentException("Not implemented " + getClass().getSimpleName() + ".getInner() for " + inner.name());
    }

	/**
	 * Hides the form and deletes on a worker. On success it closes, sets object_removed in
	 * formContext and fires the close event with the dao result. On failure the form is shown
	 * again through handleStoreAsyncFailure.
	 */
	protected void remove() {
		setVisible(false);
        Conn conn = conn();
		MySwingWorker.exec(() -> dao().remove(getModel(), conn))
				.onSuccess(res -> {
					doClose();
					formContext.setParam("object_removed", true);
					fireFormClosed(res);
				})
				.onFailure(this::handleStoreAsyncFailure);
	}

	/**
	 * Only calls made while buildingForm is set are recorded in the focus sequence.
	 */
	public <C extends JComponent, V> Field<C, V> field(F meta) {
	    Field<C, V> field = fields.field(meta);
	    if (buildingForm)
	        fieldSequence.add(meta);
	    return field;
	}

	public <GT extends Obj, GM extends ObjectMeta<?>, GF extends FieldMeta, GI extends InnerMeta>
	Fields<GT, GM, GF, GI> group(I group) {
	    return fields.group(group);
	}

	/**
	 * Registering the list under its key lets loadData and putModel size, fill and switch its
	 * mode. Its header title comes from the dictionary entry for the key's jsonName.
	 */
	public <ST extends Obj, SM extends ObjectMeta<?>, SF extends FieldMeta, SI extends InnerMeta>
	FieldsList<ST, SM, SF, SI> subList(S field, String title, BiConsumer<Fields<ST, SM, SF, SI>, NewFormBuilder> layout) {
		String jsonTitle = dictValue(field.jsonName());
		FieldComponentInitializers<SF, SI> inits = FieldComponentInitializers.emptyInits();
		ObjectFieldsList<ST, SM, SF, SI> list = new ObjectFieldsList<>((SM) field.meta(),
				jsonTitle, title, layout, undoManager, inits, this);
	    lists.put(field, (ObjectFieldsList) list);
		return list;
	}

	@Override
	public void initTextField(F meta, MyTextField field) {
	}

	/**
	 * Enum fields are filled from their constants. Other fields become lookups of the referenced
	 * object, with an add item unless insertComboboxAddItem returns false.
	 */
	@Override
	public void initCombobox(F meta, MyCombobox field) {
        if (meta.type() == FieldType.Enum)
        	initEnumCombobox(field, meta);
		else {
			ObjComboboxEnhancer enhancer = ObjComboboxEnhancer.enhance(field, meta.refObject(),
					dbMetaProvider, this::conn);
			if (insertComboboxAddItem(meta))
				enhancer.insertAddItem();
		}
	}

	/**
	 * The visible row count equals the number of constants, so the dropdown shows all of them. A
	 * dictionary renderer is installed only when the first constant's toString equals its name. It
	 * tries the ClassName.key entry, then the bare key, and keeps the default text if both are
	 * empty.
	 */
	private void initEnumCombobox(MyCombobox<Enum<?>> c, F meta) {
		Enum[] values = meta.getEnumValues();
		c.addAll(values);
		if (values.length > 0)
			c.setMaximumRowCount(values.length);
		if (values.length > 0 && values[0].toString().equals(values[0].name()))
			c.setItemRendererHandler((label, x) -> {
				String key = StringUtils.uncapitalize(x.name());
				String value = dictValue(x.getClass().getSimpleName() + "." + key);
				if (value.isEmpty())
					value = dictValue(key);
				if (!value.isEmpty())
					label.setText(value);
			});
	}

	protected boolean insertComboboxAddItem(F meta) {
		return true;
	}

	@Override
	public String getHint(F meta) {
		return "";
	}

    @Override
    public <GF extends FieldMeta, GI extends InnerMeta>
	FieldComponentInitializers<GF, GI> groupInitializers(I meta) {
        return FieldComponentInitializers.emptyInits();
    }

	@Override
	public int getMinWidth() {
		return 0;
	}

	@Override
	public String getFieldLabel(FieldMeta field) {
		return App.conf().getFieldTitleKey(field, this::dictValue);
	}

	/**
	 * Get info from loaded data.
	 */
	protected <V> Optional<V> prev(Function<T, V> field) {
		return loadedData.map(field);
	}

	/**
	 * Goes through field(), so during buildForm it also records the field in the focus order.
	 */
	protected LazyComp<MyLabel, String> $_(F meta) {
        return field(meta).label();
    }
}
