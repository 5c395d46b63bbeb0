package document.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.db.schema.FieldSchema;
import common.swing.Resources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.datetime.DateUtil;

import view.schema.FieldView;

public class DocumentUtils {

    public static String getDisplayValue(FieldView fld, Document doc) {
        HashMap<String, Object> fieldMap = new HashMap<String, Object>();
        // Keys are prefixed with the field name, so "x" under field "f" becomes "f.x".
        addPathValuesWithPrefix(fieldMap, doc.getFields(), fld.getName());
        addPathValuesWithPrefix(fieldMap, doc.getPaths(), fld.getName());
        return (String) fld.getDisplayValue(fieldMap, null);
    }

    private static void addPathValuesWithPrefix(Map<String, Object> target, Map<String, Object> pathValues, String prefix) {
        for (String path : pathValues.keySet()) {
            target.put(prefix + "." + path, pathValues.get(path));
        }
    }

    /**
     * Checks the relationship between documents.
     *
     * @param master
     * @param field
     * @param slave
     * @return
     */
    public static boolean equal(Document master, String field, Document slave) {
        // A zero reference never matches, even a slave whose id is 0.
        return master.getInt(field) != 0 && master.getInt(field) == slave.getId();
    }

    /**
     * Returns converted from string document value by document structure.
     *
     * @param document
     * @param field
     * @param value
     * @return
     */
    public static Object castStringValue(Document document, String field, String value) {
        Object inputValue = null;
        // Unknown fields and unlisted type classes give null.
        FieldSchema structField = document.objectSchema.getFieldByPath(field);

        if (structField != null) {

            FieldSchema.TypeClass typeClass = structField.getTypeClass();
            switch (typeClass) {

                case STRING:
                    inputValue = value;
                    break;

                case INTEGER:

                    // An empty string gives null; other text that is not a number throws
                    // NumberFormatException.
                    if (!"".equals(value)) {
                        inputValue = Integer.parseInt(value);

                    } else {
                        inputValue = null;
                    }

                    break;
                case DATE:
                    inputValue = DateUtil.getDateFromString(value);
                    break;

                case REFERENCE:
                    // Unlike INTEGER, an empty string here throws NumberFormatException.
                    inputValue = Integer.parseInt(value);
                    break;

                case CURRENCY:
                    inputValue = new BigDecimal(value);
                    break;

                default:
                    break;
            }

        }
        return inputValue;
    }

    /**
     * Copies multiple fields to other document.
     *
     * @param source - document containing fields for copy
     * @param recipient - document to copies source fields
     * @param fields
     */
    public static void copyFields(Document source, Document recipient, String... fields) {
        for (String field : fields) {
            recipient.setValueAndMark(field, source.getValue(field));
        }
    }

    /**
     * Copies all path values from one document to an other.
     *
     * @param source
     * @param target
     */
    public static void copyPaths(Document source, Document target) {
        for (String path : source.getPaths().keySet()) {
            target.setPathValue(path, source.getPathValue(path));
        }
    }

    /**
     * Checks selected document fields for an empty fields.
     *
     * @param document
     * @param fields
     * @return message consist summary
     */
    public static String checkFields(Document document, String... fields) {
        StringBuilder message = new StringBuilder();
        List<String> nullFields = new ArrayList<String>();

        for (String field : fields) {
            if (document.isEmptyField(field)) {
                // Labels come from the view, so each checked field must exist in it.
                nullFields.add(document.getObjectView().getFieldByPath(field).getLabel());
            }
        }

        if (!nullFields.isEmpty()) {
            if (nullFields.size() == 1) {
                message.append(Resources.getText("message.emptyField", DocumentUtils.class, nullFields.get(0)));

            } else {
                message.append(Resources.getText("message.emptyFields", DocumentUtils.class));

                for (String s : nullFields) {
                    message.append("\n - ").append(s);
                }
            }
        }
        // Empty when every field is filled.
        return message.toString();
    }


    /**
     * Return collection of integers by document list.
     * @param field - the field name to return.
     * @param documents - the documents list.
     * @return
     */
    public static Collection<Integer> getInts(String field, Collection<Document> documents){
        List<Integer> ints = Lists.newArrayList();

        for (Document doc: documents)
            ints.add(doc.getInt(field));

        return ints;
    }

    /**
     * Returns the indexed documents list.
     * @param documents
     * @return
     */
    public static Map<Integer, Document> indexDocuments(Collection<Document> documents){
        Map<Integer, Document> indexedCollection = Maps.newHashMap();

        for (Document doc: documents)
            indexedCollection.put(doc.getId(), doc);

        return indexedCollection;
    }
}
