/*
 * Describes one column of an object: its type, size, nullability, references to other objects and
 * the name of the field before it. Reference targets are stored by name and resolved on each call
 * against a DataSchema, by default the singleton, so they are null until that object is loaded.
 * Helpers driven by the type derive the Java class, the substitute for null and the SQL default
 * clause, and quote literal values. Whether the field is a selector is worked out on first request
 * from the owner's reference fields and then cached.
 */
package common.db.schema;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import common.base.util.Log;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FieldSchema {

    /**
     * Owning object, set by FieldSchemaCreator or clone; isSelector and isRefToParent read it.
     */
    protected ObjectSchema objectSchema;
    private String name;
    private FieldType type;
    private FieldSubtype subtype;
    /**
     * Names of referenced objects in order, null until the first reference is added; a position in
     * this list is the refIndex used by the other methods.
     */
    protected List<String> ref;
    private int size;
    /**
     * Raw attribute text; only the exact string "true" makes the field nullable.
     */
    private String isNull;
    protected String precedingFieldName;
    private String selector;
    /**
     * Null means not computed yet; see isSelector.
     */
    private Boolean isSelector;
    private boolean required;
    private boolean obsolete;

    public FieldSchema(String name) {
        this.name = name;
    }

    public FieldSchema(String name, FieldType type) {
        this(name);
        this.type = type;
        if (type == FieldType.STRING) {
            size = 255;
        }
    }

    public FieldSchema(String name, FieldType type, boolean required) {
        this(name, type);
        this.required = required;
    }

    public FieldSchema(String name, FieldType type, String refName) {
        this(name, type);
        addReference(refName);
    }

    /**
     * The reference list is copied, while the isSelector cache is left unset so it is recomputed
     * for the new owner.
     */
    protected FieldSchema clone(ObjectSchema objectSchema) {
        FieldSchema clone = new FieldSchema(name);
        clone.objectSchema = objectSchema;
        clone.type = type;
        clone.subtype = subtype;
        clone.size = size;
        clone.isNull = isNull;
        clone.required = required;
        clone.obsolete = obsolete;
        clone.selector = selector;
        clone.precedingFieldName = precedingFieldName;
        if (ref != null) {
            clone.ref = Lists.newArrayList(ref);
        }
        return clone;
    }

    public String getName() {
        return name;
    }

    public FieldType getType() {
        return type;
    }

    /**
     * Only integer-like or reference fields qualify. A field is a selector when any reference
     * field of the owner, other than the one to its parent, names it as its selector. The result
     * is cached on the first call, so selector changes made afterwards are not seen.
     */
    public boolean isSelector() {
        if (getTypeClass() != TypeClass.INTEGER && getTypeClass() != TypeClass.REFERENCE) {
            return false;
        }
        if (isSelector == null) {
            isSelector = false;
            for (FieldSchema parentField : objectSchema.getRefFieldsExcludingToParent()) {
                if (name.equals(parentField.getSelector())) {
                    isSelector = true;
                    break;
                }
            }
        }
        return isSelector;
    }

    /**
     * Index of the first reference whose resolved object has obj's name, or -1; each target is
     * resolved against the singleton schema.
     */
    public int getOffset(ObjectSchema obj) {
        int offset = -1;
        for (int i = 0; i < getRefCount(); i++) {
            if (getRefObject(i).getName().equals(obj.getName())) {
                offset = i;
                break;
            }
        }
        return offset;
    }

    /**
     * Compares stored names without resolving them; with refs [user, bank], "bank" gives 1 and an
     * absent name gives -1.
     */
    public int getOffset(String objectName) {
        int offset = -1;
        for (int i = 0; i < getRefCount(); i++) {
            if (getRefObjectName(i).equals(objectName)) {
                offset = i;
                break;
            }
        }
        return offset;
    }

    public void setRefObjectName(int refIndex, String objectName) {
        if (ref == null) {
            ref = Lists.newArrayListWithCapacity(refIndex + 1);
        }
        ref.set(refIndex, objectName);
    }

    public void setType(FieldType type) {
        this.type = type;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setNullable(String nullable) {
        isNull = nullable;
    }

    public void setRequired(boolean req) {
        required = req;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public void addReference(String refName) {
        if (ref == null) {
            ref = Lists.newArrayListWithCapacity(1);
        }
        ref.add(refName);
    }

    public void setSubtype(FieldSubtype fst) {
        subtype = fst;
    }

    public FieldSubtype getSubtype() {
        return subtype;
    }

    /**
     * A TEXT field with no size counts as a large object; FieldSchemaCreator leaves the size at 0
     * when none is given.
     */
    public boolean isClob() {
        return type == FieldType.TEXT && size == 0;
    }
    
	public enum TypeClass {
		STRING, INTEGER, REFERENCE, DATE, CURRENCY, BINARY
	}

	/**
	 * The class of the FieldType. Two types belong to the same class if their
	 * behaviour is similar and compatible.
	 */
    public TypeClass getTypeClass() {
		// TIME has no class here, so the default branch returns null for it.
		switch (type) {
		case STRING:
		case TEXT:
		case BOOLEAN:
			return TypeClass.STRING;
		case ID:
		case INTEGER:
		case LOCAL_DATE:
			return TypeClass.INTEGER;
		case REFERENCE:
			return TypeClass.REFERENCE;
		case DATE:
		case DATETIME:
			return TypeClass.DATE;
		case CURRENCY:
			return TypeClass.CURRENCY;
		case BINARY:
			return TypeClass.BINARY;
		default:
			return null;
		}
	}

    /**
     * BOOLEAN maps to String and DATETIME to Date here, while FieldType.getJavaClass maps them
     * otherwise; TIME and BINARY give null.
     */
    public Class getJavaType(){
        switch(type){
            case STRING          : return String.class;
            case TEXT            : return String.class;
            case BOOLEAN         : return String.class;
            case ID              : return Integer.class;
            case INTEGER         : return Integer.class;
            case LOCAL_DATE      : return LocalDate.class;
            case REFERENCE       : return Integer.class;
            case DATE            : return Date.class;
            case DATETIME        : return Date.class;
            case CURRENCY        : return BigDecimal.class;
        }
        return null;
    }

    /**
     * Null input gives null. Integer-backed types go through Integer.parseInt, which throws on
     * text that is not a number. Date types use the default SimpleDateFormat pattern, and a parse
     * failure is logged and gives null. Every other class, including a null from getJavaType,
     * keeps the text as it is.
     */
    public Object parseStringValue(String str){
        Object val = null;
        if (str!=null){
            Class cls = getJavaType();
            if (cls==String.class){
                val = str;
            } else if (cls==Integer.class) {
                val =Integer.parseInt(str);
            }else if (cls==Date.class){
                try {
                    val = new SimpleDateFormat().parse(str);
                } catch (ParseException e) {
                    Log.write(e);
                }
            } else {
                val = str;
            }
        }
        return val;
    }

    private static final Set<FieldType> quotedTypes = ImmutableSet.of(FieldType.STRING, FieldType.TEXT, FieldType.DATE, FieldType.DATETIME);
    /**
     * Only string, text and date types are wrapped, so O'Neil becomes 'O''Neil'; other types come
     * back as given.
     */
    public String quoteSQLValue(String val){
        if (quotedTypes.contains(type)){
            // Embedded single quotes are doubled so the value stays a single SQL literal
            return "'"+(val == null ? null : val.replace("'", "''"))+"'";
        }
        return val;
    }

    public Class getJavaClass() {
        return FieldType.getJavaClass(type);
    }

    public String getRefObjectName(int refIndex) {
        if (isReference()) {
            // Gives an empty string rather than null for a field that is not a reference or for an
            // index past the list, so callers can call equals on the result without a null check.
            return ref != null && refIndex < ref.size() ? ref.get(refIndex) : "";
        } else {
            return "";
        }
    }

    public int getSize() {
        return size;
    }

    private static final Set<FieldType> nullAcceptableTypes = ImmutableSet.of(FieldType.DATE, FieldType.DATETIME, FieldType.TEXT, FieldType.BINARY);
    /**
     * Date, datetime, text and binary fields accept null whatever the attribute says.
     */
    public boolean acceptsNull() {
        return "true".equals(isNull) || nullAcceptableTypes.contains(type);
    }

    /**
     * Substitute for null in a field that does not accept null: "" for STRING and TIME, "N" for
     * BOOLEAN, 0 for integer-like and reference types, BigDecimal.ZERO for CURRENCY; fields that
     * accept null get null.
     */
    public Object getNullValue(){
        Object defaultVal = null;
        if (!acceptsNull()){
            if ((type == FieldType.STRING) || (type == FieldType.TIME)) {
                defaultVal = "";
            } else if (type == FieldType.BOOLEAN) {
                defaultVal = "N";
            } else if ((type == FieldType.INTEGER) || (type == FieldType.ID) || (type == FieldType.REFERENCE) || (type == FieldType.LOCAL_DATE)) {
                defaultVal = 0;
            } else if (type == FieldType.CURRENCY){
                defaultVal = BigDecimal.ZERO;
            }
        }
        return defaultVal;
    }

    /**
     * Empty for ID fields and for fields that accept null. Otherwise a STRING gives " default ''",
     * a BOOLEAN " default 'N'" and an INTEGER " default 0"; the leading space lets the clause
     * follow the column type directly.
     */
    public String getSqlDefault(){
        StringBuilder sb = new StringBuilder();
        if (!acceptsNull() && type != FieldType.ID){
            sb.append(" default ");
            Object val = getNullValue();
            if (val instanceof String){
                sb.append("'");
                sb.append((String)val);
                sb.append("'");
            } else {
                sb.append(String.valueOf(val));
            }
        }
        return sb.toString();
    }

    public boolean isReference() {
        return type == FieldType.REFERENCE;
    }

    public ObjectSchema getObjectSchema() {
        return objectSchema;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Builds one path per key path of the referenced object, prefixed with this field's name. With
     * a single reference, field owner pointing to user with key path name gives owner.name; with
     * several references the target is added, as in owner:user.name.
     */
    public List<String> getRefFieldKeyPaths(int refIndex) {
        List<String> accum = new ArrayList<String>();
        ObjectSchema os = getRefObject(refIndex);
        if (os != null) { // It can be null if it hasn't been loaded yet.
            for (String path : os.getKeyPaths()) {
                accum.add(getName() + (getRefCount() > 1 ? ":" + getRefObjectName(refIndex) : "") + "." + path);
            }
        }
        return accum;
    }

    public ObjectSchema getRefObject(int i) {
        return getRefObject(i, DataSchema.self());
    }

    public ObjectSchema getRefObject(int i, DataSchema dataSchema) {
        return dataSchema.getObject(getRefObjectName(i));
    }

    public String getSelector() {
        return selector;
    }

    public int getRefCount() {
        return ref != null ? ref.size() : 0;
    }

    public List<ObjectSchema> getRefObjects(){
        List<ObjectSchema> objs = new ArrayList<ObjectSchema>();
        for (int i=0; i<getRefCount(); i++){
            objs.add(getRefObject(i));
        }
        return objs;
    }

    /**
     * True only when the field has exactly one reference and that target lists the owning object
     * among its direct sub-objects; an unresolved target gives false.
     */
    public boolean isRefToParent() {
        boolean toParent = false;
        if (getRefCount() == 1) {
            ObjectSchema os = getRefObject(0);
            if (os != null) {
                for (ObjectSchema child : os.getDirectSubObjects()) {
                    if (child.getName().equals(objectSchema.getName())){
                        toParent = true;

                        break;
                    }
                }
            }
        }
        return toParent;
    }

    public boolean isObsolete() {
        return obsolete;
    }

    public void setObsolete(boolean obsolete) {
        this.obsolete = obsolete;
    }
}
