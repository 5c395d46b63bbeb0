/*
 * Builds an ObjectView from an XML object element, and requires DataSchema to already hold the
 * schema with the element's name. The constructor reads the element's attributes, then height,
 * fields, order-by paths and table columns, and finally recurses into nested object elements, each
 * through a fresh creator. Inline object views reported by field creators and nested creators are
 * gathered into one list, exposed through getInlineObjectViews. create returns the finished view.
 */
package view.schema;

import com.google.common.collect.Lists;

import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;
import common.db.schema.util.XML;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jdom2.Element;

public class ObjectViewCreator {

	private ObjectView ov; 
	private List<ObjectView> inlineObjectViews;
	
	public ObjectViewCreator(Element element) {
		// An empty objectName marks a top-level element, so fields receive an empty prefix.
		this(element,"");
	}
	
	public ObjectViewCreator(Element element, String objectName) {
		String name = element.getAttributeValue("name");            
		ov = new ObjectView(name);
		
		ObjectSchema objectSchema = DataSchema.get(ov.getName());
		// Fails immediately rather than building a view whose schema-dependent steps would break.
		if (objectSchema == null)       
			throw new RuntimeException("Схема для объекта " + ov.getName() + " не найдена. Возможно, она не была инициализирована  перед загрузкой визуальной схемы!");
		
		ov.objectSchema = DataSchema.get(ov.getName());
		ov.setSingularName(element.getAttributeValue("singularName"));
		ov.setPluralName(element.getAttributeValue("pluralName"));
		ov.setMultiSelect(element.getAttributeValue("multiSelect"));            
		ov.setEditable(element.getAttributeValue("editable"));
		ov.setEditedField(element.getAttributeValue("edit"));
		ov.setLocale(element.getAttributeValue("locale"));
		ov.setMode(element.getAttributeValue("mode"));
		ov.setPrototype(element.getAttributeValue("prototype"));
		initHeight(element);
		initFields(element,objectName);
		initOrderByPaths(element);
		// Must follow initFields so the table columns are built from the complete field set.
		ov.initTableFields();
		initDirectSubObjects(element);
	}


	public ObjectView create() {
		return ov;
	}

	private void initHeight(Element element) {
		// A missing height becomes 0; a non-numeric value throws NumberFormatException.
		if (element.getAttributeValue("height") != null)
			ov.setHeight(Integer.parseInt(element.getAttributeValue("height")));
		else
			ov.setHeight(0);
	}

	private void initOrderByPaths(Element objectElement) {
		Element orderElement = objectElement.getChild("order-by", objectElement.getNamespace());
		if (orderElement != null) {
			// The path attribute comes first, then each path child in document order. For example,
			// path="a" with a child b marked desc="true" gives paths [a, b] and descending set
			// {b}.
			if (orderElement.getAttributeValue("path") != null)
				ov.orderByPaths.add(orderElement.getAttributeValue("path"));
			for (Element pathElement : XML.children("path", orderElement)) {
				if ("true".equals(pathElement.getAttributeValue("desc")))
					ov.orderByDescPaths.add(pathElement.getTextTrim());
				ov.orderByPaths.add(pathElement.getTextTrim());
			}
		}                
	}

	private void initDirectSubObjects(Element parent) {            
		for (Element element : XML.children("object", parent)) {
			ObjectView subObject = getSubObject(element);
			if (subObject != null)
				ov.addSubObject(subObject);
		}
	}

	private ObjectView getSubObject(Element objectElement) {
		// Uses the one-argument constructor, so the nested element's fields get an empty prefix.
		ObjectViewCreator creator = new ObjectViewCreator(objectElement);
		ObjectView objectView = creator.create();
		addInlineObjectViews(creator.getInlineObjectViews());        
		return objectView;
	}

	private void initFields(Element objectElement, String objectName) {
		for (Element fieldElement : XML.children("field", objectElement)) {
			// The prefix is empty when objectName is empty; otherwise it is objectName, a colon
			// and this view's name, e.g. "order" and "item" give "order:item".
			FieldViewCreator fieldViewCreator = new FieldViewCreator(fieldElement, ov, "".equals(objectName)?objectName:objectName+":"+ov.getName());
			FieldView fieldView = fieldViewCreator.create();
			List<ObjectView> inlineObjectViews = fieldViewCreator.getInlineObjectViews(); 
			if (inlineObjectViews.size() > 0)
				addInlineObjectViews(inlineObjectViews);                
			if (ov.objectSchema.hasField(fieldView.getName())) {
				fieldView.setType(ov.objectSchema.getField(fieldView.getName()).getType());
				fieldView.setSize(ov.objectSchema.getField(fieldView.getName()).getSize());
			}
			ov.addField(fieldView);                   
		}
	}

	private void addInlineObjectViews(Collection<ObjectView> objectViews) {
		if (objectViews == null || objectViews.isEmpty())
			return;

		// The list is created only when there is something to add; until then getInlineObjectViews
		// returns an empty list.
		if (inlineObjectViews == null)
			inlineObjectViews = Lists.newArrayList();

        inlineObjectViews.addAll(objectViews);        
	}

	
	public Collection<ObjectView> getInlineObjectViews() {		
		// The empty list returned when nothing was collected cannot be modified.
		return inlineObjectViews != null ? inlineObjectViews : Collections.<ObjectView> emptyList();
	}


	
}
