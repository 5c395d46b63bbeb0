/*
 * Describes how one data-schema object is displayed: its named fields in declaration order, the
 * subset shown as table columns, nested sub-views, sort paths and display attributes. Fields enter
 * through addField, which attaches them to this view, copies type and size from the matching
 * ObjectSchema field and applies any deferred template. The table column list is built from those
 * fields by initTableFields, or on the first getFieldsInTable call if it is still empty. Dotted
 * paths are resolved through the view that Schema.view holds for an intermediate object schema.
 * replace swaps in another view's fields and merges its sub-objects by name, recursively.
 */
package view.schema;

import access.OldAccessManager;

import bl.BL;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;

import config.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.Language;

public class ObjectView implements Iterable<FieldView> {

	protected String name;
	ObjectSchema objectSchema;
	private String singularName;
	private String pluralName;
	private String multiSelect;
	private String editedField;
	private int height;
	/**
	 * Keyed by field name; LinkedHashMap keeps insertion order, which becomes the column order in
	 * tableFields and the order of iteration.
	 */
	Map<String, FieldView> fields = new LinkedHashMap<String, FieldView>();
	/**
	 * Cached table columns; while empty, getFieldsInTable treats it as not yet built and fills it.
	 */
	List<FieldView> tableFields = Lists.newArrayList();
	private List<ObjectView> subObjects = Lists.newArrayList();
	private String editable;
	protected List<String> orderByPaths = Lists.newArrayList();
	/**
	 * Holds the paths from orderByPaths that sort descending; it is only tested for membership.
	 */
	protected Set<String> orderByDescPaths = Sets.newHashSet();
	private String locale;
	private String mode;
	private String prototype;

	/**
	 * Создание пустой формы
	 */
	ObjectView(String objectName) {
		this.name = objectName;        
	}


	/**
	 * Starts with a single "name" field that is both stored and listed as a table column, so
	 * getFieldsInTable returns it without rebuilding.
	 */
	public ObjectView(ObjectSchema objectSchema) { 
		this.objectSchema = objectSchema;
		this.singularName = "...";
		this.pluralName = "...";
		// таблица по умолчанию выводит первое поле - имя
		FieldView nameField = new FieldView("name", this);
		fields.put("name", nameField);
		tableFields.add(nameField);
	}

	public ObjectView(ObjectSchema objectSchema, String singularName, String pluralName) {
		this.name = objectSchema.getName();
		this.objectSchema = objectSchema;
		this.singularName = singularName;
		this.pluralName = pluralName;
	}


	public String getName() {
		return name;
	}


	public String getSingularName() {
		return singularName;
	}


	public String getPluralName() {
		return pluralName;
	}


	public Collection<FieldView> getFields() {
		return fields.values();
	}

	public FieldView getField(String name) {            
		return fields.get(name);
	}


	public boolean hasField(String fieldName) {
		return getField(fieldName) != null;
	}

	/**
	 * Возвращает поле по пути с точкой
	 */
	public FieldView getFieldByPath(String path) {
		// A path without a dot is looked up directly here. Otherwise the object schema returned by
		// PathUtils.lastButOneObject selects another view from Schema.view, where the full path is
		// tried first and then only its last node. The result is null if there is no such schema,
		// no view for it, or no field.
		if (PathUtils.isSingleNode(path))
			return fields.get(path);
		
		FieldView fieldView = null;
		ObjectSchema os = PathUtils.lastButOneObject(objectSchema, path);
		if (os != null) {
			ObjectView ov = Schema.view.get(os);
			if (ov == null) 
				return null;
			fieldView = ov.getField(path);
			if (fieldView == null)
				fieldView = ov.getFieldByPath(PathUtils.lastNode(path));
		}
		return fieldView;
	}

	public boolean hasFieldByPath(String path) {
		return getFieldByPath(path) != null;
	}

    /**
	 * Общая длина всех входящих  в таблицу полей
	 */
	public int getTotalWidthInTable() {
		int sum = 0;
		for (FieldView v : getFields()) {
		    if (isFieldVisibleInTable(v))
    			sum += v.getWidth();            
		}
		// A zero sum is reported as 1, so a caller that divides by this total never divides by
		// zero.
		return sum!=0 ? sum : 1;
	}

	
	public void initTableFields() {
		// Clearing first lets the method be called again without adding duplicate columns.
		tableFields.clear();
		for (FieldView v : getFields())
			if (isFieldVisibleInTable(v))
				tableFields.add(v);
	}


	private boolean isFieldVisibleInTable(FieldView v) {
	    // The access check is skipped when either the OldAccessManager or the BL singleton is
	    // absent, and then only the field's own table flag decides.
	    return v.isVisibleInTable() &&
	    		(OldAccessManager.self() == null || 
	    		BL.self() == null || 
	    		OldAccessManager.self().canViewField(getName(), v.getName()));
	}

	public List<FieldView> getFieldsInTable() {
		// Rebuilt on demand; if no field is visible the list stays empty and is rebuilt on every
		// call.
		if (tableFields.size() == 0)
			initTableFields();
		return tableFields;
	}

	public List<ObjectView> getSubObjects() {
		return subObjects;
	}

	public List<FieldView> getForeignFields() {
		List<FieldView> fields = new ArrayList<FieldView>();

		// A view with no schema attached yet returns an empty list even if it has fields.
		if (objectSchema != null) {
			for (FieldView field: getFields()) {
				if (field.isForeignField()) {
					fields.add(field);
				}
			}
		}		
		return fields;
	}


	public List<FieldView> getVirtualFields() {
		List<FieldView> fields = new ArrayList<FieldView>();

		if (objectSchema != null) {
			for (FieldView field: getFields()) {
				if (field.isVirtualField()) {
					fields.add(field);
				}
			}
		}		
		return fields;
	}

	public boolean requireMultiSelect(){
		return multiSelect!=null;
	}

	public String getMultiSelectField(){
		return multiSelect;
	}

	public ObjectSchema getCorrespondingObjectSchema() {
		return objectSchema;
	}


	public boolean isEditable() {
		return false;
	}


	public FieldView getFieldByLabel(String label) {
		FieldView field = null;
		// Linear search where the first field whose label matches wins; field is reset after each
		// miss, so the result is null when nothing matches.
		for (Iterator<FieldView> it = getFields().iterator(); it.hasNext(); ){
			field = it.next();
			if (label.equals(field.getLabel()))
				break;
			field = null;
		}
		return field;
	}


	public  int getHeight(){
	    return height;
	}

	public List<String> getOrderByPaths() {
		return orderByPaths;
	}

	public Set<String> getOrderByDescPaths() {
		return orderByDescPaths;
	}


	public void setOrderByPaths(List<String> orderByPaths) {
		this.orderByPaths = orderByPaths;
	}


	public String getEditedField() {
		return editedField;
	}


	public void setEditedField(String editedField) {
		this.editedField = editedField;
	}

	
	public String getSingularNameInGenitive() {
		return Language.inAccusative(getSingularName());
	}

	
	public String getLocale() {
		// A locale set on this view overrides the global one from Schema.view.
		if (locale != null)
			return locale; 
		return Schema.view.getLocale();
	}


	public String getMode() {
		return mode;
	}


	@Override
	public Iterator<FieldView> iterator() {
		return fields.values().iterator();
	}


	public void setSingularName(String singularName) {
		this.singularName = singularName;
	}


	public void setPluralName(String pluralName) {
		this.pluralName = pluralName;
	}


	public void setMultiSelect(String multiSelect) {
		this.multiSelect = multiSelect;
	}


	public void setEditable(String editable) {
		this.editable = editable;
	}


	public void setLocale(String locale) {
		this.locale = locale;
	}


	public void setMode(String mode) {
		this.mode = mode;
	}


	public void setHeight(int height) {
		this.height = height;
	}


	public void addSubObject(ObjectView objectView) {
		this.subObjects.add(objectView);
	}


	public void addField(FieldView fieldView) {
		// The back-reference is set before anything else. Type and size are copied only when the
		// schema knows the field. The delayed template is applied now that the field is attached,
		// then cleared so it is not applied twice. Adding a name that already exists replaces that
		// field but keeps its original position.
		fieldView.setObjectView(this);
		
		if (objectSchema != null && objectSchema.containsField(fieldView.getName())) {
			fieldView.setType(objectSchema.getField(fieldView.getName()).getType());
			fieldView.setSize(objectSchema.getField(fieldView.getName()).getSize());			
		}
		
		if (fieldView.getDelayedTemplate() != null) {
			fieldView.setTemplate(fieldView.getDelayedTemplate());
			fieldView.setDelayedTemplate(null);
		}
		
		fields.put(fieldView.getName(), fieldView);
	}


	public String getPrototype() {
		return prototype;
	}

	public void setPrototype(String prototype) {
		this.prototype = prototype;
	}

	/**
	 * Переносит поля и подобъекты из другого вида.
	 */
	public void replace(ObjectView ov) {
		// Fields are replaced wholesale, but tableFields is left untouched; it reflects the new
		// fields only after initTableFields runs.
		fields.clear();
		for (Map.Entry<String, FieldView> entry : ov.fields.entrySet())
			fields.put(entry.getKey(), entry.getValue());
		// Each incoming sub-object is matched by name. A match is replaced recursively and an
		// unmatched one is appended, while existing sub-objects absent from ov are kept.
		for (ObjectView objectView : ov.subObjects) {
			ObjectView so = null;
			for (ObjectView objectView2 : subObjects)
				if (objectView.getName().equals(objectView2.getName())) {
					so = objectView2;
					break;
				}
			if (so == null)
				addSubObject(objectView);
			else
				so.replace(objectView);
		}
		
	}

	public Collection<String> getRequiredPaths() {
		// Collects the display paths of foreign fields shown in the table, checking only the field
		// flag and not access rights. The set removes paths repeated across fields.
		Set<String> result = Sets.newHashSet();
		for (FieldView fieldView : getForeignFields())
			if (fieldView.isVisibleInTable())
				result.addAll(fieldView.getDisplayPaths());
		return result;
	}



}
