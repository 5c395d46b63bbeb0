/*
 * Builds a dialog that reads the changelog database for one lanbevio record (table "contractors"),
 * its linked legal entity and its financial guarantee. Each change event is shown as a row in the
 * upper table, and the recorded field values of the selected event are shown below. createForm
 * takes the id from the form context, and formOpened runs load before attaching the selection
 * listener, so row 0 can be selected only once rows exist. load first fills objectToId and the
 * fields multimap through loadFields. loadChangelog then uses both to build the rows and the
 * changelogObjects multimap that syncFields reads on each selection change.
 */
package agent.lanbevio;

import changelog.ChangelogFieldType;
import changelog.ChangelogManager;
import changelog.ChangelogType;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.jidesoft.swing.JideSplitPane;

import common.base.date.Datetime;
import common.db.Conn;
import common.db.Databases;
import common.db.SqlSelect;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;
import common.swing.Resources;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.form.FormBuilder;
import common.util.IntPair;

import config.Schema;

import core.KernelApplication;
import core.forms.Form;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.application.Application;

import util.Curr;
import util.Log;
import util.Messenger;
import util.datetime.DateFormat;
import util.sql.SQL;

import view.schema.ObjectView;

/**
 * Shows the change history of one lanbevio. The upper table has one row per changelog and
 * change type, and the lower table lists the field values recorded for the selected row.
 */
public class LanbevioHistoryForm extends Form {
	/**
	 * Each row also holds the invisible values changelog, changelog_object, changelog_and_type and
	 * type; syncFields reads changelog_and_type and the sort reads type.
	 */
	private MyTable<Row> objectTable = MyTable.create();
	private MyTable<Row> fieldTable = MyTable.create();
	/**
	 * load treats zero as no record and leaves both tables empty.
	 */
	private int lanbevioId;
	private ChangelogManager changelogManager;
	/**
	 * Maps an object table name to the record id read for it. Only objects with a nonzero id are
	 * put here, and loadChangelog queries the changelog for exactly these objects.
	 */
	private Map<String, Integer> objectToId = Maps.newHashMap();
	/**
	 * Maps a changelog object id to the display values recorded under it. loadFields fills it, and
	 * loadChangelog then adds an added or removed marker value.
	 */
	private Multimap<Integer, ObjectFieldValue> fields = ArrayListMultimap.create();
	/**
	 * Maps a (changelog id, change type) pair to every changelog object id under that pair. One
	 * upper-table row stands for each key, so one changelog that touches both the lanbevio and its
	 * legal entity with the same type shows as a single row whose field list merges both.
	 */
	private Multimap<IntPair, Integer> changelogObjects = ArrayListMultimap.create();
	
	@Override
	protected void init() {
		// These column keys are the names that setValue uses in loadChangelog and syncFields.
		objectTable.createColumn("type", String.class, getText("column.type"));
		objectTable.createColumn("datetime", Datetime.class, getText("column.datetime"));
		objectTable.createColumn("user", String.class, getText("column.user"));
		objectTable.createColumn("role", String.class, getText("column.role"));
		objectTable.createColumn("host", String.class, getText("column.host"));
		objectTable.createColumn("ip", String.class, getText("column.ip"));
		objectTable.updateStructure();
		fieldTable.createColumn("name", String.class, getText("column.name"));
		fieldTable.createColumn("value", String.class, getText("column.value"));
		fieldTable.setDefaultFixedColumnWidths();
		fieldTable.updateStructure();
		// The relative widths 30 and 70 split the field table 3:7 between label and value.
		fieldTable.setRelativeWidth("name", 30);
		fieldTable.setRelativeWidth("value", 70);
		fieldTable.updateColumnSizes();
	}
	
	@Override
	public void createForm() {
		// Both values are set here and read later by load when formOpened runs.
		lanbevioId = formContext.getIntParam("lanbevio");
		changelogManager = ((KernelApplication)Application.getInstance()).getChangelogManager();
		super.createForm();
	}
	
	@Override
	protected JComponent build() {
		FormBuilder builder = new FormBuilder("fill:100dlu:grow");
		builder.setRowSpec("fill:300px:grow");
		JideSplitPane pane = builder.splitIntoRows(objectTable, fieldTable);
		pane.setProportionalLayout(true);
		// The upper table starts with 40% of the split height.
		pane.setProportions(new double[]{0.4});
		builder.buttons(createCloseButton());
		return builder.getPanel();
	}
	
	@Override
	public int getMinWidth() {
		return 700;
	}
	
	@Override
	protected void formOpened() {
		// Rows must be loaded before the listener is attached: attachListeners selects row 0 only
		// when the table already has rows, and that selection fires syncFields to fill the lower
		// table.
		load();
		attachListeners();
	}
	
	private void attachListeners() {
		objectTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				syncFields();
			}
		});
		// Selecting the first row fires the listener just added, so the field table fills without
		// any user action; with no rows the lower table stays empty.
		if (objectTable.getRowCount() > 0) {
			objectTable.getSelectionModel().setSelectionInterval(0, 0);
		}
	}
	
	/**
	 * Rebuilds the lower table from the selected row. Its changelog_and_type key gives every
	 * changelog object of that changelog and type, and their field values are merged and sorted by
	 * ObjectFieldValue order: object group, then object id, then field priority.
	 */
	private void syncFields() {
		Row row = objectTable.getCurrentRow();
		if (row == null) {
			return;
		}
		fieldTable.clear();
		IntPair changelogAndType = (IntPair) row.getInvisibleValue("changelog_and_type");
		Collection<Integer> changes = changelogObjects.get(changelogAndType);
		List<ObjectFieldValue> fieldList = Lists.newArrayList();
		for (int changelogObject : changes) {
			fieldList.addAll(fields.get(changelogObject));
		}
		// A marker has object id 0 and field priority 0, so it comes before its group's field
		// values whenever their object id is positive.
		fieldList = Ordering.natural().sortedCopy(fieldList);
		for (ObjectFieldValue value : fieldList) {
			row = fieldTable.addRow();
			row.setValue("name", value.field);
			row.setValue("value", value.value);
		}
	}

	/**
	 * Opens one connection to the changelog database and one default connection for the main
	 * tables, and closes both in finally even on failure. An SQLException is logged and shown to
	 * the user.
	 */
	private void load() {
		if (lanbevioId == 0 || changelogManager.disabled()) {
			return;
		}
		showWaitCursor();
		Conn conn = Conn.create(Databases.Changelog);
		Conn tConn = Conn.create();
		try {
			// loadFields must run first. It fills objectToId, which decides which objects
			// loadChangelog queries, and it fills fields, which decides which change events get a
			// row.
			loadFields(tConn, conn);
			loadChangelog(tConn, conn);
		} catch (SQLException e) {
			Log.write(e);
			Messenger.error(e, this);
		} finally {
			showDefaultCursor();
			Conn.close(conn);
			Conn.close(tConn);
		}
	}
	
	/**
	 * Loads the lanbevio's own fields, then follows contractors.legal_entity to its legal entity
	 * and looks up the guarantee whose contractor column holds this lanbevio. When a lookup yields
	 * 0, that related object is not loaded.
	 */
	private void loadFields(Conn tConn, Conn conn) throws SQLException {
		loadFields("contractors", lanbevioId, lanbevioFieldPriorities, tConn, conn);
		SqlSelect q = new SqlSelect("contractors", tConn);
		q.select("legal_entity");
		q.condition("id", lanbevioId);
		int legalEntityId = q.getInt("legal_entity");
		if (legalEntityId != 0) {
			loadFields("contractor_legal_entities", legalEntityId, legalEntityFieldPriorities, tConn, conn);
		}
		q = new SqlSelect("lanbevio_financial_guarantees", tConn);
		q.select("id");
		q.condition("contractor", lanbevioId);
		int financialGuaranteeId = q.getInt("id");
		if (financialGuaranteeId != 0) {
			loadFields("lanbevio_financial_guarantees", financialGuaranteeId, financialGuaranteeFieldPriorities, tConn, conn);
		}
	}
	
	/**
	 * For each changelog field type used by the object's schema, reads every recorded value of
	 * this object from that type's value table. Only fields listed in fieldPriorities are kept,
	 * and each formatted value is stored under its changelog object id. A null from getStringValue
	 * drops the value.
	 */
	private void loadFields(String objectName, int objectId, Map<String, Integer> fieldPriorities, Conn tConn, Conn conn) throws SQLException {
		if (objectId == 0) {
			return;
		}
		// The id is recorded before any value is read, so loadChangelog lists change events of
		// this object even when none of its field values is kept.
		objectToId.put(objectName, objectId);
		for (ChangelogFieldType type : getChangelogFieldTypes(objectName)) {
			SqlSelect q = new SqlSelect(type.getTableName(), conn, changelogManager.getDataSchema());
			q.select("changelog_object");
			q.select("field.name");
			q.select("value");
			q.select("changelog_object.object_id");
			q.select("changelog_object.type");
			// Only reference value tables have an offset column; it picks which of the field's
			// referenced objects the id points to (see unref).
			if (type == ChangelogFieldType.REFERENCE) {
				q.select("offset");
			}
			q.condition("changelog_object.object.name", objectName);
			q.condition("changelog_object.object_id", objectId);
			while (q.next()) {
				String fieldName = q.getString("field.name");
				if (fieldPriorities.containsKey(fieldName)) {
					String stringValue = getStringValue(objectName, fieldName, type, q, tConn);
					if (stringValue != null) {
						ObjectFieldValue value = new ObjectFieldValue(
								q.getInt("changelog_object.object_id"),
								objectPriorities.get(objectName),
								fieldPriorities.get(fieldName),
								getLabel(objectName, fieldName),
								stringValue);
						fields.put(q.getInt("changelog_object"), value);
					}
				}
			}
		}
	}
	
	private String getLabel(String objectName, String fieldName) {
		// Requires a view for objectName and a field in it named fieldName.
		ObjectView view = Schema.view.get(objectName);
		String label = view.getField(fieldName).getLabel();
		// The lanbevio's own fields are left unprefixed. Others read like "<singular name>:
		// <label>".
		String prefix = "contractors".equals(objectName) ? "" : view.getSingularName() + ": ";
		return prefix + label;
	}
	
	/**
	 * Collects the distinct changelog value kinds of the object's schema fields, so loadFields
	 * queries each value table once rather than once per field. Fields whose type convert maps to
	 * null are not tracked.
	 */
	private Set<ChangelogFieldType> getChangelogFieldTypes(String objectName) {
		Set<ChangelogFieldType> typeSet = Sets.newHashSet();
		for (FieldSchema field : DataSchema.get(objectName).getFields()) {
			ChangelogFieldType changelogFieldType = ChangelogFieldType.convert(field.getType(), field.getSubtype());
			if (changelogFieldType != null) {
				typeSet.add(changelogFieldType);
			}
		}
		return typeSet;
	}
	
	/**
	 * Turns one result row into display text according to the value table kind. Reference ids
	 * become catalog names through unref, dates drop a midnight time, currency goes through
	 * Curr.format, and anything else uses String.valueOf, which gives "null" for a null value.
	 */
	private String getStringValue(String objectName, String fieldName, ChangelogFieldType type, SqlSelect q, Conn conn)
			throws SQLException {
		String stringValue = null;
		if (type == ChangelogFieldType.REFERENCE) {
			int id = q.getInt("value");
			// An ADD entry whose reference is 0 returns null, so that value is dropped. Every
			// other entry is resolved, including a change to 0.
			if (q.getInt("changelog_object.type") != ChangelogType.ADD.id || q.getInt("value") != 0) {
				stringValue = unref(objectName, fieldName, id, q.getInt("offset"), conn);
				// An empty catalog name falls back to the numeric id as text.
				if ("".equals(stringValue)) {
					stringValue = String.valueOf(q.getInt("value"));		
				}
			}
		} else if (type == ChangelogFieldType.DATETIME) {
			stringValue = getFormattedDate(q.getJavaDate("value"));
		} else if (type == ChangelogFieldType.CURRENCY) {
			stringValue = Curr.format(q.getBigDecimal("value"));
		} else {
			stringValue = String.valueOf(q.getObject("value"));
		}
		return stringValue;
	}
	
	/**
	 * Dates whose local time is exactly 00:00:00 are shown date-only through DateFormat.df, and
	 * others with date and time through dtf; for example, 14:30:00 uses dtf. Milliseconds are not
	 * checked.
	 */
	private String getFormattedDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		String stringValue;
		if (calendar.get(Calendar.HOUR_OF_DAY) == 0 &&
				calendar.get(Calendar.MINUTE) == 0 &&
				calendar.get(Calendar.SECOND) == 0) {
			stringValue = DateFormat.df.format(date);
		} else {
			stringValue = DateFormat.dtf.format(date);
		}
		return stringValue;
	}
	
	/**
	 * Looks up the name only when the referenced object is a catalog with a name column; otherwise
	 * the id itself is returned as text.
	 */
	private String unref(String objectName, String fieldName, int id, int refObjectIndex, Conn conn) throws SQLException {
		ObjectSchema refObject = DataSchema.get(objectName).getField(fieldName).getRefObject(refObjectIndex);
		if (refObject.isCatalog() && refObject.hasField("name")) {
			SqlSelect q = SqlSelect.create(refObject.getName(), "name", "id", id, conn);
			return q.getString("name");
		}
		return String.valueOf(id);
	}
	
	/**
	 * For each loaded object, reads its changelog entries newest first, takes user and role names
	 * from the main database, and adds one upper-table row per distinct (changelog, type) pair. An
	 * entry with no kept field values is skipped unless it is ADD or REMOVE, so edits that touched
	 * only unlisted fields do not appear.
	 */
	private void loadChangelog(Conn tConn, Conn conn) throws SQLException {
		Map<Integer, String> userNames = SQL.getIdNameMap("users", tConn);
		Map<Integer, String> roleNames = SQL.getIdNameMap("roles", tConn);
		List<Row> rows = Lists.newArrayList();
		// objectToId is a HashMap, so objects are visited in no set order; the sort at the end
		// puts the rows back in date order.
		for (String objectName : objectToId.keySet()) {
			SqlSelect q = new SqlSelect("changelog_objects", conn, changelogManager.getDataSchema());
			q.select("id");
			q.select("type");
			q.select("changelog");
			q.select("changelog.datetime");
			q.select("changelog.user");
			q.select("changelog.role");
			q.select("changelog.host.name");
			q.select("changelog.ip.ip");
			q.select("changelog.database");
			q.select("object_id");
			q.condition("object.name", objectName);
			q.condition("object_id", objectToId.get(objectName));
			q.orderByDesc("changelog.datetime");
			q.orderBy("type");
			while (q.next()) {
				int changelog = q.getInt("changelog");
				int typeInt = q.getInt("type");
				int changelogObject = q.getInt("id");
				ChangelogType type = ChangelogType.get(typeInt);
				IntPair changelogAndType = new IntPair(changelog, typeInt);
				// A REMOVE entry always gets a removed marker, labelled with the object's singular
				// name and a message key chosen by getGenderSuffix, for example label.rowRemovedF
				// for a guarantee.
				if (type == ChangelogType.REMOVE) {
					fields.put(changelogObject, new ObjectFieldValue(0,
							getObjectPriority(objectName),
							0,
							getObjectLabel(objectName),
							getText("label.rowRemoved" + getGenderSuffix(objectName))));
				} else if (fields.get(changelogObject).isEmpty()) {
					if (type != ChangelogType.ADD) {
						continue;
					}
					fields.put(changelogObject, new ObjectFieldValue(0,
							getObjectPriority(objectName),
							0,
							getObjectLabel(objectName),
							getText("label.rowAdded" + getGenderSuffix(objectName))));
				}
				// The first changelog object of a pair creates the row and supplies its date, user
				// and host. Later objects of the same pair only join changelogObjects, which
				// syncFields merges.
				if (!changelogObjects.containsKey(changelogAndType)) {
					Row row;
					row = objectTable.createRow();
					row.setValue("type", type != null ? type.toString() : "");
					row.setValue("datetime", q.getDatetime("changelog.datetime"));
					row.setValue("user", userNames.get(q.getInt("changelog.user")));
					row.setValue("role", roleNames.get(q.getInt("changelog.role")));
					row.setValue("host", q.getString("changelog.host.name"));
					row.setValue("ip", q.getString("changelog.ip.ip"));
					row.setInvisibleValue("changelog", q.getInt("changelog"));
					row.setInvisibleValue("changelog_object", changelogObject);
					row.setInvisibleValue("changelog_and_type", changelogAndType);
					row.setInvisibleValue("type", typeInt);
					rows.add(row);
				}
				changelogObjects.put(changelogAndType, changelogObject);
			}
		}
		// A second sort is needed after rows from several objects are merged: newer datetime
		// first, and on equal datetime the lower type id first.
		Collections.sort(rows, new Comparator<Row>() {
			@Override
			public int compare(Row row1, Row row2) {
				int result = row2.getDate("datetime").compareTo(row1.getDate("datetime"));
				if (result == 0) {
					result = row1.getInvisibleInt("type") - row2.getInvisibleInt("type");
				}
				return result;
			}
		});
		objectTable.addRows(rows);
	}
	
	private String getObjectLabel(String objectName) {
		ObjectView objectView = Schema.view.get(objectName);
		// Returns an empty label when the object has no view.
		return objectView == null ? "" : objectView.getSingularName();
	}
	
	/**
	 * Picks the message key suffix: M by default, N for legal entities and F for guarantees. The
	 * resource bundle must define label.rowAdded and label.rowRemoved with each suffix in use.
	 */
	private String getGenderSuffix(String objectName) {
		String genderSuffix = "M";
		if ("contractor_legal_entities".equals(objectName)) {
			genderSuffix = "N";
		} else if ("lanbevio_financial_guarantees".equals(objectName)) {
			genderSuffix = "F";
		}
		return genderSuffix;
	}
	
	private int getObjectPriority(String objectName) {
		// Unlisted objects fall back to group 0, the same group as the lanbevio itself.
		return objectPriorities.containsKey(objectName) ? objectPriorities.get(objectName) : 0;
	}
	
	/**
	 * Sets the order of groups in the field table: lanbevio, legal entity, then guarantee.
	 * loadFields reads this map directly, so every object it loads must be listed here.
	 */
	private static final Map<String, Integer> objectPriorities = ImmutableMap.<String, Integer>builder()
		.put("contractors", 0)
		.put("contractor_legal_entities", 1)
		.put("lanbevio_financial_guarantees", 2)
		.build();
		
	/**
	 * Lists the lanbevio fields to show and their order in the field table; loadFields skips any
	 * field not listed here.
	 */
	private static final Map<String, Integer> lanbevioFieldPriorities = ImmutableMap.<String, Integer>builder()
		.put("name", 0)
		.put("phone", 1)
		.put("fax", 2)
		.put("contact_person", 3)
		.put("agreement_number", 4)
		.put("city", 5)
		.put("address", 6)
		.put("email", 7)
		.put("www", 8)
		.build();
	
	/**
	 * Lists the legal entity fields shown under that group and their order.
	 */
	private static final Map<String, Integer> legalEntityFieldPriorities = ImmutableMap.<String, Integer>builder()
		.put("name", 0)
		.put("address", 1)
		.put("inn", 2)
		.put("kpp", 3)
		.build();
	
	/**
	 * Priorities here start at 1; only their relative order matters in compareTo.
	 */
	private static final Map<String, Integer> financialGuaranteeFieldPriorities = ImmutableMap.<String, Integer>builder()
		.put("federal_register_number", 1)
		.put("contract_number", 2)
		.put("contract_date", 3)
		.put("contract_from_date", 4)
		.put("contract_until_date", 5)
		.put("amount", 6)
		.put("organization_name", 7)
		.put("organization_address", 8)
		.put("organization_legal_address", 9)
		.build();

	/**
	 * One line of the field table: a label and a display value, plus the keys that order it.
	 * Entries with equal keys keep their load order, because Ordering.sortedCopy is a stable sort.
	 */
	private static class ObjectFieldValue implements Comparable<ObjectFieldValue> {
		public final int objectId;
		public final int objectPriority;
		public final int fieldPriority;
		public final String field;
		public final String value;
		public ObjectFieldValue(int objectId, int objectPriority, int fieldPriority, String field, String value) {
			this.objectId = objectId;
			this.objectPriority = objectPriority;
			this.fieldPriority = fieldPriority;
			this.field = field;
			this.value = value;
		}
		@Override
		public int compareTo(ObjectFieldValue o) {
			int result = objectPriority - o.objectPriority;
			if (result == 0) {
				result = objectId - o.objectId;
			}
			if (result == 0) {
				result = fieldPriority - o.fieldPriority;
			}
			return result;
		}
	}

	/**
	 * Resolves the key against this form's resources through Resources, filling in any args.
	 */
	private static String getText(String name, String ... args) {
		return Resources.getText(name, LanbevioHistoryForm.class, args);
	}
}
