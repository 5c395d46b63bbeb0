/*
 * Decides which tables and fields a document copy takes, using a multimap from table name to
 * included field names. A table is copied once it has at least one field entry, and a field only
 * if it is listed under its table. include and exclude act on the table given to the constructor.
 * COPY_ALL overrides both checks to accept everything.
 */
package document.model;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import common.db.schema.DataSchema;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DocumentCopyStrategy {

	private String object;
    private Multimap<String, String> fields = HashMultimap.create();

    public final static DocumentCopyStrategy COPY_ALL =  new DocumentCopyStrategy("") {
        @Override
        public boolean copyField(String table, String field) {
            return true;
        }

        @Override
        public boolean copyTable(String table) {
            return true;
        }
    };

    public DocumentCopyStrategy(String object) {
        this.object = object;
    }

    public boolean copyField(String table, String field) {
        return fields.containsKey(table) && fields.get(table).contains(field);
    }

    public boolean copyTable(String table) {
        return fields.containsKey(table);
    }

    public void includeForTable(String table, String... excludedFields) {
        for (String excludedField : excludedFields) {
            fields.put(table, excludedField);
        }
    }

    /**
     * Records every schema field of the table except the named ones; for fields a, b, c,
     * exclude("b") records a and c, and naming no fields records all three.
     */
    public void excludeForTable(String table, String... excludedFields) {
        Set<String> notIncludedFields = new HashSet<>(Arrays.asList(excludedFields));
        for (String fieldName : DataSchema.get(table).getFieldNames()) {
            if (!notIncludedFields.contains(fieldName)) {
                fields.put(table, fieldName);
            }
        }
    }

    public void include(String... fieldNames) {
        includeForTable(object, fieldNames);
    }

    public void exclude(String... fieldNames) {
        excludeForTable(object, fieldNames);
    }
}
