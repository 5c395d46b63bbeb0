/*
 * General filter for scalar or list values whose SQL depends on the value's form and the field's
 * type. Arrays and collections become an in or not in list. String and text fields use LIKE with
 * anchor markers, unless the value is empty or explicitValue is set. Boolean fields compare
 * against 'Y' or 'N', and other types use plain equality. The field type is read from the object
 * that owns the last path node.
 */
package filter.model;

import common.db.Conn;
import common.db.SqlUtils;
import common.db.impl.ObjectPath;
import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;

import java.util.Arrays;
import java.util.Collection;

public class ValueFilter extends OldFilter {
    /**
     * May hold a scalar, an Integer or String array, or a Collection.
     */
    protected Object value = null;
    /**
     * When true, string and text fields are compared exactly instead of with LIKE.
     */
    protected boolean explicitValue;

    public ValueFilter(String path, Object value, boolean negative, boolean explicitValue){
        this(path, value, negative);
        this.explicitValue = explicitValue;
    }
    
    public ValueFilter(String path, Object value, boolean negative){
        this.path = path;
        this.value = value;
        this.negative = negative;
    }

    public ValueFilter(String path, Object value){
        this(path, value, false);
        
    }

    public ValueFilter(String path){
        this(path, null, false);
    }

    @Override
    public boolean isClear() {
        // An empty collection is clear, but an empty string is not; it yields an exact comparison
        // with ''.
        return value == null || (value instanceof Collection && ((Collection)value).isEmpty());
    }

    @Override
    public void clear() {
        this.value = null;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public String getCondition(ObjectPath objectPath, Conn conn) {
        String name = objectPath.getField(this.path, conn);
        StringBuilder res = new StringBuilder();
        //список через запятую
        if (value instanceof Integer[]){
            this.value = Arrays.asList((Integer[])value);
        }else if (value instanceof String[]){
            this.value = Arrays.asList((String[])value);
        }
        if (value instanceof Collection<?>){
            for (Object o : ((Collection<?>)this.value)){
                if (res.length() > 0){
                    res.append(", ");
                }
                String v = o.toString();
                // Numbers and booleans go in raw, while other values go through
                // SqlUtils.quoteString; example: [1, 2] with negative=true gives "c not in (1,
                // 2)".
                if (!(o instanceof Number || o instanceof Boolean)){
                    //экранирование
                	v = SqlUtils.quoteString(v);
                }
                res.append(v);
            }
            // The prefix is inserted after the loop so the separator check sees only list items.
            res.insert(0, name + (negative ? " not in " : " in ") + "(");
            res.append(")");
        } else {
            // With no owning object found, the method returns an empty string.
            ObjectSchema owningObject = PathUtils.lastButOneObject(objectSchema, path);
            if(owningObject != null){
            	FieldSchema fs = owningObject.getFieldByPath(PathUtils.lastNode(path));
            	if(fs != null){ 
            		if (fs.getType() == FieldType.STRING || fs.getType() == FieldType.TEXT){
	            		if(("").equals(value) || explicitValue){//Если value пустая строка
	            			res.append(name).append(negative ? "<>" : "=").append(quoteValue(value));
	            		}else{
	            			String valString = String.valueOf(value);
	            			boolean prefix = false;
	            			boolean suffix = false;
		        			// Example: "^ab" gives LIKE 'ab%', "ab$" gives LIKE '%ab', "^ab$"
		        			// gives LIKE 'ab', and a plain "ab" gives LIKE '%ab%'.
		        			if (valString.startsWith("^")) {
		        				prefix = true;
		        				valString = valString.substring(1);
			        		}
		        			if (valString.endsWith("$")) {
		        				suffix = true;
		        				// A lone "$" is reduced to an empty string, leading to LIKE '%'.
		        				valString = valString.length() > 1 ? valString.substring(0, valString.length()-1) : "";		        				
			        		}
		        			res.append(name);
		        			res.append(negative ? " NOT LIKE " : " LIKE ");
		        			res.append(quoteValue((prefix ? "" : "%") + valString + (suffix ? "" : "%")));
	            		}
	            	} else if(fs.getType() == FieldType.BOOLEAN){
	                	// Boolean true or "Y" selects the filled-with-'Y' test; any other value
	                	// selects null or 'N'.
	                	if ((value instanceof Boolean && (Boolean)value) || ("Y".equals(value))) {
	                		res.append("( ").append(name).append(" is not null")
	                			.append(" and ").append(name).append(" = 'Y' )");
	                	} else {
	                		res.append("(").append(name).append(" is null")
	                			.append(" or ").append(name).append(" = 'N' )");
	                	}
	            	} else {
	            		res.append(name).append(negative ? "<>" : "=").append(quoteValue(value));
	            	}
            	}else{
            		// When the field is not found, a message is printed and an empty condition is
            		// returned.
            		System.out.println("Field schema is not found in method ValueFilter.getCondition: " + 
            						((objectSchema != null) ? "objectFilter = " + objectSchema.getName() : "") + 
            						", path = " + path); 
            	}
            }
        }
        return res.toString();
    }

    @Override
    protected String quoteValue(Object value) {
        String res = null;
        ObjectSchema owningObject = PathUtils.lastButOneObject(objectSchema, path);
        if (owningObject != null) {
        	FieldSchema fs = owningObject.getFieldByPath(PathUtils.lastNode(getPath()));
        	// Fields with a Java type of String are always quoted, so 5 becomes '5'; for other
        	// fields, numbers and booleans stay raw.
        	if (fs.getJavaType() == String.class){
                res = "'" + String.valueOf(value).replace("'", "''") + "'"; //todo исправить после исправления ошибок с некорректной настройкой фильтров при неправильной структуре пути
            }else if (value instanceof Number || value instanceof Boolean){
                res = value.toString();
            }else{
                res = "'" + String.valueOf(value).replace("'", "''") + "'";
            }
        } else {
            // Falls back to the base quoting when the owning object cannot be resolved.
            res = super.quoteValue(value);
        }
        return res;
    }

    @Override
    public String toString(){
        String result = super.toString();
        if (!isClear()) {
            if (this.negative == true){
                result+="не ";
            }
            result += String.valueOf(this.value);
        }
        return result;
    }

    @Override
    public OldFilter clone() {
        // The clone keeps explicitValue and refers to the same value object.
        ValueFilter newFilter = new ValueFilter(path, value, negative, explicitValue);
        copyPersistentFields(newFilter);
        return newFilter;
    }
}
