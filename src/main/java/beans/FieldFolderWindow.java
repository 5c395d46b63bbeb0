/*
 * Lets the user tick the catalog entries that a list of documents should link to, then turns those
 * ticks into added and removed documents. init builds a one-column table and loads id/name rows
 * from the catalog named in the form context. It makes a checkbox for each optional "topItems"
 * entry and marks the rows and checkboxes the documents already reference. A checkbox and the
 * table row with the same id mirror each other through toggleItem and toggleTopCheckbox, and
 * tableLock and topLock stop each side from echoing back. Closing the window saves; only cancel
 * leaves the documents unchanged.
 */
package beans;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.db.SqlSelect;
import common.swing.Resources;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.form.FormBuilder;
import common.swing.util.MySelectionListener;

import document.model.Document;
import document.model.DocumentList;

import forms.AbstractCustomForm;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.application.Action;

import common.base.IdName;
import util.Log;

public class FieldFolderWindow extends AbstractCustomForm {

	/**
	 * Stays empty unless the form context has a "topItems" param.
	 */
	private List<IdName> topItems = Collections.emptyList();
	/**
	 * Keyed by item id, the same id a table row carries, so a checkbox can find its row; the
	 * linked map keeps the topItems order for build.
	 */
	private Map<Integer, JCheckBox> topCheckboxes = Maps.newLinkedHashMap();
	/**
	 * The documents being edited; set in loadTable and changed in place by saveAndClose.
	 */
	private DocumentList selected;
	private MyTable<Row> table = MyTable.create();
	/**
	 * True while a change that started in the table is mirrored to a checkbox, so the checkbox's
	 * item listener does not flip the row back.
	 */
	private boolean tableLock;
	/**
	 * True while a change that started at a checkbox is mirrored to the table, so the selection
	 * listener does not flip the checkbox back.
	 */
	private boolean topLock;

	@Override
	public int getMinWidth() {
		return 350;
	}

	@Override
	public int getMinHeight() {
		return 400;
	}

	@Override
	protected JPanel build() {
		FormBuilder builder = new FormBuilder("30dlu, 3dlu, fill:default:grow");

		// The top section and its two separators appear only when at least one top item exists;
		// otherwise the panel holds just the table and the buttons.
		if (topCheckboxes.size() > 0) {
			// Верхние элементы
			builder.separator(getText("separator.top", topItems.size()));
			for (JCheckBox checkBox : topCheckboxes.values()) {
				builder.field(null, checkBox);
			}
			// Все остальные поля таблицы
			builder.separator(getText("separator.items"));
		}
		builder.panel(new JScrollPane(table));
		builder.buttons(
				createButton("saveAndClose"),
				createButton("cancel"));

		return builder.getPanel();
	}

	/**
	 * Переключить состояния элемента в таблице.
	 * @param topItemId id кнопки верхнего элемента
	 */
	private void toggleItem(int topItemId) {
		// Returning here breaks the loop checkbox → row → checkbox when the checkbox change itself
		// came from toggleTopCheckbox.
		if (tableLock)
			return;

		try {
			topLock = true;
			// An id with no matching row is ignored, so a top item missing from the filtered
			// catalog only toggles its own checkbox.
			table.getRowWithId(topItemId).ifPresent(row -> {
				table.getMultiSelectionModel().invert(row);
				table.updateRow(row);
			});
		} finally {
			topLock = false;
		}
	}

	/**
	 * Runs for both selection and deselection and simply inverts the checkbox, so the two stay in
	 * step only because setupSelection starts them in step.
	 */
	private void toggleTopCheckbox(Row row) {
		if (topLock)
			return;

		try {
			tableLock = true;
			int id = table.getId(row);
			if (topCheckboxes.containsKey(id)) {
				JCheckBox checkBox = topCheckboxes.get(id);
				checkBox.setSelected(!checkBox.isSelected());
			}
		} finally {
			tableLock = false;
		}
	}

	@Override
	protected void init() {
		// Создание таблицы
		createTable();
		table.getMultiSelectionModel().addSelectionListener(new MySelectionListener<Row>() {

			@Override
			public void selectedRow(Row row) {
				toggleTopCheckbox(row);
			}

			@Override
			public void deselected(Row row) {
				toggleTopCheckbox(row);
			}
		});

		// Загрузка данных
		try {
			// Order matters: loadTable sets selected and the rows, and createTopCheckboxes fills
			// topCheckboxes, and setupSelection reads both.
			loadTable();
			createTopCheckboxes();
			setupSelection();
		} catch (SQLException e) {
			// On a database error the error is only logged, and the window opens with whatever
			// rows were loaded.
			Log.write(e);
		}
	}

	/**
	 * Создать чекбоксы и верхних элементов.
	 */
	private void createTopCheckboxes() {
		if (formContext.containsParam("topItems"))
			topItems = formContext.getParam("topItems");

		// Кнопки для верхних поля
		for (IdName item : topItems) {
			JCheckBox checkBox = new JCheckBox(item.name);
			// Every change to the checkbox, ticked or unticked, toggles the row once.
			checkBox.addItemListener(event -> {
				toggleItem(item.id);
			});
			topCheckboxes.put(item.id, checkBox);
		}
	}

	private void loadTable() throws SQLException {
		selected = formContext.getParam("table");
		String catalog = formContext.getStringParam("catalog");
		String filterField = formContext.getStringParam("filter-field");
		int filterValue = formContext.getIntParam("filter-value");
		SqlSelect query = new SqlSelect(catalog, conn());
		query.select("id");
		query.select("name");
		// Without a filter field, every catalog row is loaded.
		if (filterField != null && ! "".equals(filterField))
			query.condition(filterField, filterValue);
		query.orderBy("name");

		// Заполением данными таблицу
		while (query.next()) {
			table.addRow();
			table.setValue("name", query.getString("name"));
			// setId follows addRow so the id goes on the row that was just added.
			table.setId(query.getInt("id"));
		}
	}

	/**
	 * Установить выделение в таблице в соответствии с существующими связями.
	 */
	private void setupSelection() {
		String field = getReferenceField();

		// Пройтись по документам, отобрать соответствующие значения
		try {
			// Both locks are held so that setting the starting state does not trigger the
			// mirroring between rows and checkboxes.
			tableLock = true;
			topLock = true;
			for (Document document : selected) {
				int id = document.getInt(field);
				table.getRowWithId(id).ifPresent(row -> {
					table.getSelection().invert(row);
					table.updateRow(row);
				});
				if (topCheckboxes.containsKey(id)) {
					JCheckBox checkBox = topCheckboxes.get(id);
					checkBox.setSelected(!checkBox.isSelected());
				}
			}
		} finally {
			tableLock = false;
			topLock = false;
		}
	}

	private String getReferenceField() {
		String catalog = formContext.getStringParam("catalog");
		// The field in the documents' schema that refers to the catalog; its values are the ids
		// compared with the table row ids.
		return selected.getObjectSchema().getFieldReferring(catalog);
	}

	private void createTable() {
		table.createColumn("name", String.class, Resources.getText("title.name", FieldFolderWindow.class));
		table.enableMultiSelection();
	}

	/**
	 * Closing from the window frame goes through saveAndClose, so only cancel leaves the documents
	 * untouched.
	 */
	@Override
	public void close() {
		// Закрытие окна, аналогично сохранению
		saveAndClose();
	}

	@Action
	public void cancel() {
		super.close();
	}

	@Override
	@Action
	public void saveAndClose() {
		String field = getReferenceField();
		// Starts as every id that is linked now; ids still left after the loop are the ones the
		// user deselected.
		Set<Integer> checked = Sets.newHashSet(selected.getInts(field));

		// Example: the documents link to 3 and 5, and rows 5 and 7 are selected; 5 is dropped from
		// checked, a document for 7 is added, and 3 is left to be removed.
		for (Row row : table.getMultiSelected()) {
			int foreignId = table.getId(row);
			if (checked.contains(foreignId))
				checked.remove(foreignId);
			else {
				// The new document shares the list's schema and has only the reference field set.
				Document document = new Document(selected.getObjectSchema());
				document.updateValue(field, foreignId, conn());
				selected.add(document);
			}
		}

		// Все id, которые в checked, являются удаленными отмеками, удалить их
		for (int foreignId : checked) {
			// Only the first document with that id is removed.
			Optional<Document> first = selected.findDocument(field, foreignId);
			if (first.isPresent())
				selected.remove(first.get());
		}

		// Listeners are notified only after the list has been updated and the window closed.
		super.close();
		fireFormClosed();
	}
}
