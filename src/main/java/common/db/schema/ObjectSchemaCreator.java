/*
 * Builds one ObjectSchema from a JDOM object definition element, recursing into nested "object"
 * elements for sub-objects. An element with a "cloned" attribute gets only its name, source name,
 * fields and sub-objects. resolveCloned later copies the source's attributes and non-obsolete
 * fields onto each clone, once sources and clones are in DataSchema. Other elements are read in a
 * fixed order: type, dataspace, dependencies, fields, key, indices, options, obsolete flag, then
 * sub-objects. Fields come before the key, whose default needs a "name" field, and before options,
 * whose no-merge field must already exist.
 */
package common.db.schema;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import common.db.schema.util.XML;

import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.jdom2.Element;
import org.jdom2.Namespace;

public final class ObjectSchemaCreator {

	private ObjectSchema obj;

	public ObjectSchemaCreator(Element definition) {

		String objectName = definition.getAttributeValue("name");
		obj = new ObjectSchema(objectName);

		if (XML.existsAttr("cloned", definition)) {
			obj.setCloned(XML.attr("cloned", definition));
			initFields(definition);
			initSubObjects(obj, definition);
		}
		else {
			obj.setType(getType(definition));
	        obj.setPersistent(true);
	        
	        if ("global".equals(definition.getAttributeValue("dataspace"))) {
	            obj.dataspace = Dataspace.GLOBAL;                
	        }
	        else if ("local".equals(definition.getAttributeValue("dataspace"))) {
	            obj.dataspace = Dataspace.LOCAL;              
	        }
	        
	        if (definition.getAttributeValue("dependencies") != null) {
	        	// Comma-separated names, each trimmed, so "a, b" adds a and b.
	        	Scanner scan = new Scanner(definition.getAttributeValue("dependencies")).useDelimiter(",");
	        	while (scan.hasNext()) {
	        		obj.addDependency(scan.next().trim());
	        	}
	        }
	        // True only when the definition's parent element is the document's root element.
	        obj.top = definition.getParentElement() != null && definition.getParentElement().getParentElement() == null;
	        
	        // Datastructure
	        initFields(definition);
	        initKey(definition);
	        
	        initIndices(definition);
	        
	        Options options = OptionsSupport.createIfExist(definition);
	        if (options != null) {
	            obj.big = options.hasOption("big");
	        
	            if (options.hasOption("no-merge")) {
	            	String fld = options.getOption("no-merge");
	            	// A bare "no-merge" option is stored with an empty value and marks the whole
	            	// object. With a value, it names a field that must already be defined,
	            	// otherwise construction fails.
	            	if (fld == null || "".equals(fld)) {
	            		obj.noMerge = true;
	            	}
	            	else {
	            		if (obj.hasField(fld)) {
	            			obj.noMergeField = fld;
	            		}
	            		else {
	            			throw new IllegalArgumentException("Error occurred when setting nomerge field: object " + obj.name + " hasn't field " + fld);
	            		}
	            	}
	            }
	        }
	        obj.setObsolete(definition.getAttributeValue("obsolete") != null);
	        // Sub-objects
	        initSubObjects(obj, definition);
		}
	}

	public static void resolveCloned() {
		
		Map<String, String> clonedNames = Maps.newHashMap();
		// Maps each source name to its clone's name, so references between cloned sources can be
		// redirected to the matching clones. With two clones of one source, the one put last wins.
		for (ObjectSchema obj : DataSchema.getClones()) {
			clonedNames.put(obj.cloned, obj.getName());
		}
		
		for (ObjectSchema obj : DataSchema.getClones()) {
			
			ObjectSchema objClone = DataSchema.get(obj.cloned);			
			
			objClone.transferAttrsTo(obj); // at first: copy basic attrs
			
			for (FieldSchema field : objClone.getFields()) {
				if (!field.isObsolete()) {
					FieldSchema fieldClone = field.clone(obj);
					if ("id".equals(fieldClone.getName())) {
						// A copied "id" becomes a plain integer with its own one-field index, such
						// as "OrderCopy_id_idx" for a clone named OrderCopy.
						fieldClone.setType(FieldType.INTEGER);
						obj.addOneFieldIndex(ObjectSchemaCreator.createOneFieldIndexName(obj.getName(), "id"), "id");
					}
					// IMPORTANT: replace references
					if (fieldClone.isReference()) {
						// Example: if A2 clones A and B2 clones B, a field copied from A that
						// refers to B is pointed at B2. Targets without a clone stay unchanged.
						for (int i = 0; i < fieldClone.getRefCount(); i++) {
							String refName = fieldClone.getRefObjectName(i);
							if (clonedNames.containsKey(refName)) {
								fieldClone.setRefObjectName(i, clonedNames.get(refName));
							}
						}
					}
					obj.addField(fieldClone);
				}
			}
		}
	}
	
	public ObjectSchema create() {
		return obj;
	}

	private ObjectSchema.ObjectType getType(Element objectSchemaDeclaration) {
		ObjectSchema.ObjectType type;
		String strType = objectSchemaDeclaration.getAttributeValue("type");
		// Any other value, including a missing attribute, yields CATALOG, so REPORT is never
		// produced here.
		if ("document".equals(strType)) { 
			type = ObjectSchema.ObjectType.DOCUMENT;
		}
		else if ("service".equals(strType)) {
			type = ObjectSchema.ObjectType.SERVICE;
		}
		else {
			type = ObjectSchema.ObjectType.CATALOG;
		}
		return type;
	}

	private static ObjectSchema getSubObject(Element definition) {
		ObjectSchema sub = new ObjectSchemaCreator(definition).create();
		sub.setRoot(false);
		return sub;
	}

	private static void initSubObjects(ObjectSchema parent, Element parentXML) {
		List<Element> subs = XML.children("object", parentXML);
		for (Element subDef : subs) {
			ObjectSchema sub = getSubObject(subDef);
			// A transient sub-object takes a non-transient parent's dataspace, and the parent's
			// big flag always replaces the sub-object's own.
			if (sub.isTransient() && !parent.isTransient()) {
				sub.dataspace = parent.dataspace;
			}
			if (parent.isService()) {    
			    // Sub-objects of a service are services as well
				sub.type = ObjectSchema.ObjectType.SERVICE;
			}
			sub.big = parent.big;
			parent.addSubObject(sub);
		}
	}

	private void initKey(Element xml) {
		// A key attribute wins, and the key element is then ignored. Inside the key element, a
		// field attribute comes first, then each field child by its name attribute or else by its
		// trimmed text.
		if (xml.getAttributeValue("key") != null) {
			obj.addKeyField(xml.getAttributeValue("key"));
		}
		
		else {
	        Element keyElem = xml.getChild("key", xml.getNamespace());
	        if (keyElem != null) {
	        	if (keyElem.getAttributeValue("field") != null) {
	        		obj.addKeyField(keyElem.getAttributeValue("field"));
	        	}
	            List<Element> keyFields = keyElem.getChildren("field", xml.getNamespace());
	            for (Element keyFieldElem : keyFields) {
	                if (keyFieldElem.getAttributeValue("name") != null) {
	                	obj.addKeyField(keyFieldElem.getAttributeValue("name"));
	                }
	                else if (keyFieldElem.getText() != null && !"".equals(keyFieldElem.getTextTrim())) {
	                	obj.addKeyField(keyFieldElem.getTextTrim());
	                }
	            }
	        }
		}
		
		// Default key
		if (!obj.hasKey()) {
			createDefaultKey();
		}
	}

	private void createDefaultKey() {
		// name is default name field name
		if (obj.containsField("name") && obj.isTop() && !obj.isDocument() && !obj.isService()) {
			obj.addKeyField("name");
		}
	}

	private void initFields(Element xml) {
		Namespace ns = xml.getNamespace();
		List<Element> list = xml.getChildren("field", ns);
		for (Element fldDefinition : list) {
			
			FieldSchema fld = new FieldSchemaCreator(fldDefinition, obj).create();
			obj.addField(fld);
		}
		// Fields inside "inner" elements are flattened into this same object, recursively.
		xml.getChildren("inner", ns).forEach(e -> initFields(e));
	}
	
	private void initIndices(Element xml) {
		Element indicesElement = XML.child("indices", xml);
		if (indicesElement == null) {
			return;
		}
		Multimap<String, String> indices = LinkedHashMultimap.create();
		List<Element> indexFields = XML.children("field", indicesElement);
		String objectName = obj.getName();
		for (Element indexFieldE : indexFields) {
			String indexFieldName = indexFieldE.getTextTrim();
			// Each field element becomes its own single-field index, and a repeated field name
			// collapses into one entry.
			indices.put(createOneFieldIndexName(objectName, indexFieldName), indexFieldName);
		}

		obj.setIndices(indices);
	}
	
	public static String createOneFieldIndexName(String objectName, String indexFieldName) {
		// Example: ("Order", "customer") gives "Order_customer_idx".
		return objectName + "_" + indexFieldName + "_idx";
	}
}
