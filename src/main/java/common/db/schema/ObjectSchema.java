/*
 * Holds one object type's schema in memory: its fields in declaration order, key field names,
 * nested sub-objects, dataspace, flags, dependencies and one-field indices. The schema is filled
 * through addField, addKeyField and addSubObject. After that, the lookup methods resolve names and
 * dotted paths, following references into other schemas through the field schemas and the
 * DataSchema registry. equals and hashCode compare only names, so lists of visited or contained
 * schemas treat two instances with one name as the same object. clone builds a deep copy, and
 * merge combines two structures by name.
 */
package common.db.schema;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import common.db.schema.util.PathUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * ObjectSchema represents an object (document, service or catalog) type from the 
 * data dictionary. It consists of a set of fields and sub-objects. ObjectSchema can
 * be nested due to 'part' sub-objects.
 *
 */
public class ObjectSchema implements Cloneable {
    
    protected String name; // object name

    protected ObjectType type; // object type
    
    /**
     * Insertion order is declaration order. Putting a field under an existing name replaces it but
     * keeps its original position.
     */
    private Map<String, FieldSchema> fields = Maps.newLinkedHashMap(); // set of fields. Key is field name
    
    /**
     * Defaults to true and is set to false for schemas built as sub-objects.
     */
    private boolean root = true;
    
    /**
     * Ordered key field names. An empty list means no explicit key, and getPrimaryKeyField then
     * falls back to "id" or "name".
     */
    private List<String> key = Lists.newArrayList(); // object key (in DB sence)
    
    private List<ObjectSchema> subObjects = Lists.newArrayList(); // direct sub-objects, if any
    
    /**
     * Stays TRANSIENT unless a dataspace attribute is read or a parent's dataspace is inherited.
     */
    protected Dataspace dataspace = Dataspace.TRANSIENT;
    
    /**
     * Set by addField once any added field has a selector, and never reset.
     */
    private boolean hasSelectors; // whether or not at least one field has selector

    /**
     * Set by the schema creator: top when the definition's parent element is the XML root, and big
     * and noMerge from the options attribute.
     */
    boolean top, big, noMerge;

	/**
	 * noMergeField names an existing field given to the no-merge option. cloned holds the name of
	 * the schema this one is copied from and is set only for clone declarations.
	 */
	String noMergeField, cloned;

	private List<String> dependencies;

	private boolean persistent;

	private boolean obsolete;

	/**
	 * Maps index name to indexed field names. It is null until setIndices or addOneFieldIndex, and
	 * getIndexNames treats null like an empty map.
	 */
	private Multimap<String, String> indices;

	public static final int ZERO = 0;
	
	public void setCloned(String cloned) {
		this.cloned = cloned;
	}
	
    public enum ObjectType {
    	CATALOG, DOCUMENT, SERVICE, REPORT;
    }

    /**
     * Create an empty ObjectSchema with the given name.
     *
     * @param name object name
     */
    public ObjectSchema(String name) {
    	this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    public boolean isPersistent() {
        return persistent;
    }

    public boolean isCatalog() {
    	return type == ObjectType.CATALOG;
    }
    
    public ObjectType getType() {
        return type;
    }

    public Dataspace getDataspace() {
        return dataspace;
    }

    public boolean isTransient() {
        return dataspace == Dataspace.TRANSIENT;
    }

    public boolean isLocal() {
        return dataspace == Dataspace.LOCAL;
    }

    public boolean isGlobal() {
        return dataspace == Dataspace.GLOBAL;
    }

	public void setType(ObjectType type) {
		this.type = type;		
	}

	public void setPersistent(boolean val) {
		this.persistent = val;		
	}

	public void addSubObject(ObjectSchema subObj) {
		subObjects.add(subObj);		
	}
	
	public boolean isTop() {
		return top;
	}

	public List<String> getKeyFields() {
		return key;
	}
	
	public boolean hasIdKey() {
	    // True only for a single key field named "id" whose field type is ID.
	    return getKeyFields().size() == 1 && "id".equals(getKeyFields().get(0)) && getField("id").getType() == FieldType.ID;
	}

	/**
     * All fields for the object.
     *
     * @return collection of fields in the order that they are declared in XML
     */
    public Collection<FieldSchema> getFields() {
        return fields.values();
    }
    
    public Set<String> getFieldNames() {
        // Immutable snapshot, so later addField calls do not change the returned set.
        return ImmutableSet.copyOf(fields.keySet());
    }
    
    public Set<String> getFieldNamesNoObsolete() {
        // A new unordered, mutable set on each call.
        Set<String> fieldNames = Sets.newHashSet();
        for (FieldSchema field : fields.values()) {
            if (!field.isObsolete()) {
                fieldNames.add(field.getName());
            }
        }
        return fieldNames;
    }

    /**
     * Field for an object defined by 'path' string from the root object.
     *
     * @param path field's node path from the root object
     * @return field schema or <code>null</code> if field is not found
     */
    public FieldSchema getFieldByPath(String path) {
        // Tries the whole path as a direct field name first. Only then does a multi-node path
        // resolve its last-but-one node to an object and look up the final node there.
        FieldSchema field = getField(path);
        // Wasn't found
        if (field == null && PathUtils.isMultiNode(path)) {
            field = PathUtils.lastButOneObject(this, path).getFieldByPath(PathUtils.lastNode(path));
        }
        return field;
    }
    
    /**
     * Field for an object only by its name.
     *
     * @param name field's name
     * @return field schema or <code>null</code> if field is not found
     */
    public FieldSchema getField(String name) {
        FieldSchema field = null;
        
        // An exact name match wins over the selector fallback below.
        if (fields.containsKey(name)) {
            field = fields.get(name);
        }
        // Backward reference
        else if (PathUtils.isSingleNode(name) && PathUtils.selector(name) != null) {
        	// Fields are stored without the selector, so the lookup uses only the pointer part.
        	field = fields.get(PathUtils.pointer(name));
        }
        return field;
    }

    /**
     * Return a field within object hierachy defined by path, including sub-objects.
     *
     * @param path hierarchical dot-separated path
     * @return path's last (i.e. the most deep) field in hierachy following the path
     */
    public FieldSchema getFieldByPathIncludingSubs(String path) {

    	FieldSchema field = null;

    	ObjectSchema current = this;

    	// Each dot-separated node may be written "field:Object" to name the target object
    	// explicitly, which matters for references with several targets. Example:
    	// "owner:Person.name" looks up owner here, moves to Person, then returns Person's name
    	// field.
    	StringTokenizer tokenizer = new StringTokenizer(path, ".");
    	
        while (tokenizer.hasMoreTokens() && current != null) {
        	
            String node = tokenizer.nextToken();
            String objectName = null;

            String name = node;
            
        	if (node.contains(":")) {
        		objectName = node.substring(node.indexOf(":") + 1);
        		name = node.substring(0, node.indexOf(":"));
        	}
            
            // A non-reference field leaves current unchanged, so the next node is looked up on the
            // same object.
            field = current.getFieldByPath(name);
            
        	if (field != null) {
        		if (field.isReference()) {
        			if (objectName != null) {
        				current = DataSchema.get(objectName);
        			}
        			else {
        				current = field.getRefObject(0);
        			}
        		}
        	}
            // field not found
            else { 
                // An unknown node is treated as an object name and field stays null for this step.
                // A path ending in such a node returns null, and a name missing from the registry
                // ends the walk with current null.
                current = DataSchema.get(node);
            }
        }
        return field;
    }

	public boolean hasFieldByPath(String path) {
        return getFieldByPath(path) != null;
    }

	public boolean hasField(String name) {
		return getField(name) != null;
	}
	
	public boolean hasAutoIncrementID() {
	    return hasField("id") && getField("id").getType() == FieldType.ID;
	}

	public List<ObjectSchema> getAllSubObjects() {
		return getAllSubObjects(new ArrayList<ObjectSchema>());
	}
	
	/**
	 * Depth-first pre-order list of all nested sub-objects. The shared visited list, compared by
	 * name, keeps each sub-object to one entry even when it is reachable by several routes.
	 */
	public List<ObjectSchema> getAllSubObjects(List<ObjectSchema> alreadyVisitedObjects) {
		
		List<ObjectSchema> subs = new ArrayList<ObjectSchema>();
		
		for (ObjectSchema sub : getDirectSubObjects()) {
			if (!alreadyVisitedObjects.contains(sub)) {
				alreadyVisitedObjects.add(sub);
				subs.add(sub);
				subs.addAll(sub.getAllSubObjects(alreadyVisitedObjects));
			}
		}
		
		return subs;
	}

	public List<ObjectSchema> getDirectSubObjects() {
		// Returns the live list, so callers' changes alter this schema.
		return subObjects;
	}
	
	public ObjectSchema getSubObject(String name) {
		ObjectSchema subObj = null;
		// The first sub-object with the name wins, and the result is null when none matches.
		for (ObjectSchema obj : subObjects) {
			if (obj.getName().equals(name)) {
				subObj = obj;
				break;
			}
		}
		return subObj;
	}

	public String getFieldReferring(String objectName) {

		// Returns the first field in declaration order whose targets include objectName, or ""
		// when none does. For example, fields a (refers to X) and b (refers to Y, Z) give "b" for
		// Z.
		String fieldName = "";

		for (FieldSchema field : getFields()) {
			for (int i = 0; i < field.getRefCount(); i++) { 
				if (field.getRefObjectName(i).equals(objectName)) {
					fieldName = field.getName();
				    break;
				}
			}
			// The inner break only leaves the target loop, and this one stops the field loop after
			// a match.
			if (!"".equals(fieldName)) {
				break;
			}
		}

		return fieldName;
	}

	public String getPrimaryKeyField() {
		// Resolution order: first explicit key field, then "id" for documents, then "name" when
		// such a field resolves, otherwise "id".
		String keyField = null;
		
		if (key.size() > 0) {
			keyField = key.get(0);
		} 
		
		if (keyField == null) {
			if (isDocument()) {
				keyField = "id";
			} 
			else {
				keyField = hasFieldByPath("name") ? "name" : "id";
			}
		}
		
		return keyField;
	}

	public boolean hasKey() {
		return getKeyFields().size() > 0;
	}

	/**
	 * List or reference fields except for to-parent refs
	 */
	public List<FieldSchema> getRefFieldsExcludingToParent() {
		return getRefFields(true);
	}

	public List<FieldSchema> getRefFieldsIncludingToParent() {
		return getRefFields(false);
	}
	
	private List<FieldSchema> getRefFields(boolean skipToParent) {
		
		// A reference is dropped when its first target is this object itself, compared by name.
		// When skipToParent is set, references to the parent are dropped too.
		List<FieldSchema> refFields = Lists.newArrayList();

		for (FieldSchema field : getFields()) {
			if (field.isReference()) {
				if (skipToParent && field.isRefToParent()) {
					continue;
				}
				if (!this.equals(field.getRefObject(0))) { // skip references to the object itself
					refFields.add(field);
				}
			}
		}
		return refFields;
	}

	public List<String> getKeyPaths() {
		return getKeyPaths(0);
	}

	public List<String> getKeyPaths(int refIndex) {
		return getKeyPaths(refIndex, new ArrayList<ObjectSchema>());
	}

	public List<String> getKeyPaths(int refIndex, List<ObjectSchema> visitedObjects) {

		// Plain key fields give their name, while references contribute their target's key paths
		// prefixed with the field name. Example: key [customer, number], where customer refers to
		// Customer keyed by name, gives ["customer.name", "number"]. refIndex picks the target
		// only at this level, and deeper levels use target 0.
		List<String> paths = new ArrayList<String>();

		for (String keyField : getKeyFields()) {
			FieldSchema keyFieldObj = getFieldByPath(keyField);
			if (keyFieldObj.isReference()) {
				// A reference whose target is already in visitedObjects is skipped. This object is
				// recorded before descending.
				if (!visitedObjects.contains(keyFieldObj.getRefObject(refIndex))) {
					visitedObjects.add(this);
					for (String subField : keyFieldObj.getRefObject(refIndex).getKeyPaths(0, visitedObjects)) {
						paths.add(keyFieldObj.getName() + "." + subField);
					}
				}
			}
			else {
				paths.add(keyFieldObj.getName());
			}
		}

		return paths;
	}

	public boolean depends(ObjectSchema schema) {

		// Searches depth-first through direct sub-objects, then through every target of non-parent
		// reference fields, recursing into each. It stops at the first match by name.
		boolean depends = false;
		
		for (ObjectSchema sub : getDirectSubObjects()) {
			depends = sub.equals(schema) || sub.depends(schema);
			if (depends) {
				break;
			}
		}
		
		if (!depends) {
			for (FieldSchema field : getRefFieldsExcludingToParent()) {
				for (ObjectSchema obj : field.getRefObjects()) {
					depends = obj.equals(schema) || obj.depends(schema);
					if (depends) {
						break;
					}
				}
				if (depends) {
					break;
				}
			}
		}

		return depends;
	}

	public ObjectSchema getRefObject(String refPath) {
		
	   ObjectSchema refObject = null;

	   // Only single-node paths resolve, so a multi-node path returns null.
	   if (PathUtils.isSingleNode(refPath)) 
	   {
		  // A selector names the target object directly. Otherwise the field's first target is
		  // used.
		  if (PathUtils.selector(refPath) != null) {
			  refObject = DataSchema.get(PathUtils.selector(refPath));
		  }
		  else {
			  refObject = getFieldByPath(refPath).getRefObject(0);
		  }
	   }

	   return refObject;
	}
	
	/**
	 * Determines whether or not this object is a 'final' one, i.e. it has an 'id'
	 * field that is not of the auto-generated ID type
	 *   
	 * @return true if 'final'
	 */
	public boolean isFinal() {
        return hasField("id") && getField("id").getType() != FieldType.ID;
	}

    public boolean isDocument() {
        return type == ObjectType.DOCUMENT;
    }

    public boolean isService() {
        return type == ObjectType.SERVICE;
    }
	
    public FieldSchema getIdentifierField() {
        FieldSchema fld = null;
        // Non-documents use their "name" field when one is declared directly. Everything else gets
        // the "id" field, or null when there is none.
        if (!isDocument() && containsField("name")) {
            fld = getField("name");
        } else {
            fld = getField("id");
        }
        return fld;
    }

    public boolean isRoot() {
    	return root;
    }

	public boolean hasSelectors() {
		return hasSelectors;
	}

	public void setRoot(boolean root) {
		this.root = root;		
	}
	
	public boolean hasSubObjects() {
		return getDirectSubObjects().size() > 0;
	}
	
	@Override
	public ObjectSchema clone() {
		
		ObjectSchema objClone = new ObjectSchema(name);
		// Copies the flat attributes first, then deep-copies each field bound to the new owner and
		// each sub-object recursively. Fields are put directly, without going through addField.
		transferAttrsTo(objClone);
		
		// Clone fields
		for (FieldSchema field : fields.values()) {
			objClone.fields.put(field.getName(), field.clone(objClone));
		}
		// Sub-objects
		objClone.subObjects = Lists.newArrayList();
		for (ObjectSchema subObj : subObjects) {
			objClone.subObjects.add(subObj.clone());
		}
		
		return objClone;
	}
	
	public void transferAttrsTo(ObjectSchema dest) {
		// Copies type, root, dataspace, persistent, obsolete, big, noMerge and a fresh copy of the
		// key list. Name, top, cloned, noMergeField, dependencies and indices on dest stay as they
		// were.
		dest.type = type;
		dest.root = root;
		dest.dataspace = dataspace;
		dest.persistent = persistent;
		dest.obsolete = obsolete;
		
		dest.big = big;
		dest.noMerge = noMerge;
		
		dest.key = Lists.newArrayList(key);
		// fields will be cloned separately
	}

	public void setName(String name) {
		this.name = name;
	}

	public Collection<ObjectSchema> getSubObjects() {
		return subObjects;
	}
	
	public boolean hasSubObject(String objectName) {
		boolean found = false;
		for (ObjectSchema sub : getSubObjects()) {
			if (objectName.equals(sub.getName())) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	public boolean containsField(String name) {
		return fields.containsKey(name);
	}

	public void addField(FieldSchema field) {
		// Records that selectors exist and binds the field to this owner before storing it.
		if (field.getSelector() != null) { 
			hasSelectors = true;
		}
		field.objectSchema = this;
		
		fields.put(field.getName(), field);
	}

	public void addKeyField(String fieldName) {
		key.add(fieldName);		
	}
	
	/**
	 * Merges with other object structure
	 * 
	 * @param other
	 */
	public void merge(ObjectSchema other) {
		
		// fields
		for (Map.Entry<String, FieldSchema> otherFieldEntry : other.fields.entrySet()) {
			// Fields from other overwrite same-named fields here.
			fields.put(otherFieldEntry.getKey(), otherFieldEntry.getValue());
		}
		// keys
		if (!other.key.isEmpty()) {
			// The other schema's list object itself is taken, not a copy.
			key = other.key;
		}
		// sub-objects
		for (ObjectSchema otherSub : other.subObjects) {
			ObjectSchema sub = null;
			// Sub-objects are matched by name: a matching pair is merged recursively, and an
			// unmatched one is added as the other's own instance.
			for (ObjectSchema objS : subObjects) {
				if (otherSub.getName().equals(objS.getName())) {
					sub = objS;
					break;
				}
			}
			if (sub == null) {
				addSubObject(otherSub);
			}
			else {
				sub.merge(otherSub);
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ObjectSchema)) {
			return false;
		}
		return ((ObjectSchema) obj).getName().equals(getName());
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}

	public boolean isBig() {
		return big;
	}

	public void addDependency(String dependency) {
		// Created lazily, and getDependencies returns an empty list while none were added.
		if (dependencies == null) {
			dependencies = Lists.newArrayList();
		}
		dependencies.add(dependency);
	}

	public Collection<String> getDependencies() {
		if (dependencies == null) {
			return Collections.emptyList();
		}
		else {
			return dependencies;
		}
	}

	public Collection<String> getSelectors() {
		List<String> selectors = Lists.newArrayList();
		for (FieldSchema ref : getRefFieldsExcludingToParent()) {
			// Lists only multi-target references with a non-empty selector, one entry per field.
			if (ref.getRefCount() > 1 && ref.getSelector() != null && !ref.getSelector().equals("")) {
				selectors.add(ref.getSelector());
			}
		}
		return selectors;
	}
	
	public boolean isContainer() {
		// True only when every field is "id" or a reference and exactly one reference does not
		// point to the parent. For example, fields id, owner (to parent) and item (reference) give
		// true, and adding a plain amount field gives false.
		boolean containingObjectFound = false;
		int refCount = 0;
		for (FieldSchema field : getFields()) {
			if (field.isReference() && !field.isRefToParent()) {
				refCount++;
			}
			if (!"id".equals(field.getName()) && !field.isReference()) {
				containingObjectFound = true;
				break;
			}
		}
		
		return (!containingObjectFound && refCount == 1);
	}

	public boolean isObsolete() {
		return obsolete;
	}

	public void setObsolete(boolean obsolete) {
		this.obsolete = obsolete;
	}

	public FieldSchema getRefToParent() {
		
		FieldSchema toParent = null;
		
		// Keeps scanning, so with several matching fields the last one in declaration order is
		// returned. A to-parent field that targets this object itself is ignored.
		for (FieldSchema field : getFields()) {
			if (field.isReference() && field.isRefToParent()) {
				if (!this.equals(field.getRefObject(0))) {
					toParent = field;
				}
			}
		}

		return toParent;
	}

	public boolean isNoMerge() {
		return noMerge;
	}
	
	public boolean hasNoMergeField() {
		// False for both null and empty.
		return noMergeField != null && !"".equals(noMergeField);
	}
	
	public String getNoMergeField() {
		return noMergeField;
	}

	public void setIndices(Multimap<String, String> indices) {
		this.indices = indices;		
	}

	public Multimap<String, String> getIndices() {
		return indices;
	}

	public void addOneFieldIndex(String name, String indexFieldName) {
		if (indices == null) {
			// LinkedHashMultimap keeps insertion order and stores an identical name/field pair
			// only once.
			indices = LinkedHashMultimap.create();
		}
		indices.put(name, indexFieldName);
		
	}

	public Collection<String> getIndexNames() {
		if (indices == null || indices.isEmpty()) {
			return Collections.emptyList();
		}
		else {
			// Distinct index names in insertion order, as an immutable copy.
			return ImmutableSet.copyOf(indices.keySet());
		}
	}

}
