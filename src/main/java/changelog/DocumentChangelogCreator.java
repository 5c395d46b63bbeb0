package changelog;

import com.google.common.collect.Lists;

import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;

import document.model.Document;
import document.model.DocumentList;

import java.util.List;
import java.util.Map;

import util.Log;

/**
 * Объект, проверяющий изменения объекта и создающий записи об изменениях на основе изменений
 */
public class DocumentChangelogCreator {
	
	private final ChangelogRecordList records = new ChangelogRecordList();
	
	public DocumentChangelogCreator(Document document){
		putChangelogRecords(document);
	}
	
	public ChangelogRecordList getRecords() {
		return records;
	}

	/**
	 * Проверка объекта и всех его дочерних объектов на изменения. Для дочерних объектов метод putChangelogRecords
	 * вызывается рекурсивно, для удаленных дочерних объектов создаются записи об удалении
	 */
	private void putChangelogRecords(Document document) {
		// The parent is recorded before its children, so records keep a top-down order.
		ChangelogObjectRecord objectRecord = createChangelogRecord(document, records);
		if (objectRecord != null) {
			records.add(objectRecord);	
		}
		
		// Если объект удаляется, то данные об его удалении сохраняются в записи об изменении
		for (DocumentList docList: document.getTables().values()) {
			for (Document child: docList){
				putChangelogRecords(child);
			}
			
			for (Document child: docList.getRemovedDocuments()) {
				// Removed documents with id 0 are skipped. The non-short-circuit & evaluates both
				// sides, which gives the same result here.
				if (child.isRemoved()&(child.getId()!=0)) {
					records.add(records.createObjectRecord(child.getName(), child.getId(), ChangelogType.REMOVE));
				}
			}
		}
	}
	
	/**
	 * Создание записи об изменении на основе измененных данных объекта
	 */
	private ChangelogObjectRecord createChangelogRecord(Document document, ChangelogRecordList records) {
		// Returns null without touching the document when nothing changed or the id is still 0;
		// then the changed values stay uncommitted.
		Map<String, Object> values = document.getChangedValues();
		
		// Запись не создается, если значения объекта не изменены или у объекта нет id
		if (values.isEmpty()) {
			return null;
			
		} else if (document.getId() == 0) {
			return null;
		}
		
		// wasNew is checked before commitChangedValues runs below.
		ChangelogType type = document.wasNew() ? ChangelogType.ADD : ChangelogType.CHANGE; 
		
		ChangelogObjectRecord objectRecord = records.createObjectRecord(document.getName(), document.getId(), type);
		List<ChangelogFieldRecord> fieldRecords = Lists.newArrayListWithExpectedSize(values.size());
		
		for (String source: values.keySet()) {
			ObjectSchema schema = document.getObjectSchema();
			FieldSchema field = schema.getField(source);
			
			// An unknown field is logged and skipped, so one schema mismatch does not lose the
			// other fields.
			if (field == null) {
				IllegalStateException e = new IllegalStateException("Field " + source + " is not found in " + schema.getName());
				e.fillInStackTrace();
				Log.write(e);
				continue;
			}
			
			FieldType fieldType = field.getType();
			ChangelogFieldRecord fieldRecord;
			if (fieldType == FieldType.REFERENCE) {
				// The referenced object's name is kept with the field; a null name becomes an
				// empty string.
				Object name = document.getPathValue(source + ".name");
				fieldRecord = new ChangelogFieldRecord(source, values.get(source), document.getOffset(source), name==null? "": String.valueOf(name), 0);
				fieldRecord.setObjectRecord(objectRecord);
				
			} else {
				fieldRecord = new ChangelogFieldRecord(source, ChangelogFieldType.convert(fieldType, field.getSubtype()), values.get(source));
				fieldRecord.setObjectRecord(objectRecord);
			}
			
			fieldRecords.add(fieldRecord);
		}
		
		objectRecord.setFieldRecords(fieldRecords);
		// Committing after the record is built means a second pass over the same document yields
		// no duplicate record.
		document.commitChangedValues();
		
		return objectRecord;
	}
}
