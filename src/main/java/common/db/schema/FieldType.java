/*
 * Lists the column types a field can have and maps each to the Java class used for its values; a
 * type with no mapping here, such as BINARY, falls back to String.
 */
package common.db.schema;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;

/**
 * Enumeration of all possible field types. The different SQL implementations must contain translations for all the data types of
 * this enumeration
 *
 *
 */
public enum FieldType {

    ID, INTEGER, STRING, TEXT, DATE, LOCAL_DATE, DATETIME, TIME, REFERENCE, CURRENCY, BOOLEAN, BINARY;

    public Class clazz(){
        return getJavaClass(this);
    }

    /**
     * DATETIME and TIME map to String and BOOLEAN to Boolean here, unlike FieldSchema.getJavaType;
     * a null type also gives String.
     */
    public static Class getJavaClass(FieldType type){
        if (type == FieldType.STRING || type == FieldType.TEXT){
            return String.class;
        } else if ((type == FieldType.INTEGER) || (type == FieldType.ID)){
            return Integer.class;
        } else if (type == FieldType.REFERENCE){
            return Integer.class;
        } else if (type == FieldType.DATE){
            return Date.class;
        } else if (type == FieldType.LOCAL_DATE){
            return LocalDate.class;
        }else if (type == FieldType.DATETIME){
            return String.class;
        } else if (type == FieldType.TIME){
            return String.class;
        } else if (type == FieldType.BOOLEAN){
            return Boolean.class;
        } else if (type == FieldType.CURRENCY){
            return BigDecimal.class;
        }
        return String.class;
    }

}
