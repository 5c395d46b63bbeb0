/*
 * Reads view definitions from an XML document and registers each as a non-persistent ObjectSchema
 * in DataSchema plus a View in Views.SELF. For each child of the root, createViewObject pairs
 * every column element with the select element at the same position and derives the column's field
 * type from the source object's field at that path. A view is registered, with its conditions,
 * only when its source exists and every paired path resolves.
 */
package schema;

import common.db.Aggregate;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;

import config.AbstractSchema;
import config.SchemaLoader;

import db.Views;

import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.Namespace;

import common.base.util.StringUtils;

public class ViewLoader extends SchemaLoader {

    public ViewLoader(AbstractSchema schema, String url) {
        super(schema, url);
    }

    @Override
    protected AbstractSchema getSchema() {
        return null;
    }

    @Override
    protected void setup() {
        if (root == null) return;
        List<Element> modelElements = root.getChildren();
        for (Element modelElem : modelElements) {
            createViewObject(modelElem);
        }
    }

    private void createViewObject(Element modelElem) {
        Namespace ns = modelElem.getNamespace();
        Element queryElem = modelElem.getChild("query", ns);
        String sourceName = queryElem.getAttributeValue("source");
        String modelName = modelElem.getAttributeValue("name");
        ObjectSchema source = DataSchema.get(sourceName);
        // Views whose source object is not in DataSchema are skipped silently, before anything is
        // built.
        if (!DataSchema.self().hasObject(sourceName)) {
            return;
        }
        boolean success = true;
        ObjectSchema model = new ObjectSchema(modelName);
        model.setPersistent(false);
        View view = new View(modelName, sourceName);
        view.setObsolete(modelElem.getAttributeValue("obsolete") != null);

        List<Element> columns = modelElem.getChild("columns", ns).getChildren();
        List<Element> selects = queryElem.getChildren("select", ns);

        // Walks columns and selects together and stops at the shorter list, so surplus columns or
        // selects are ignored.
        for (Iterator<Element> columnIterator = columns.iterator(),
                             selectIterator = selects.iterator();
             columnIterator.hasNext() && selectIterator.hasNext();) {
            Element column = columnIterator.next();
            Element select = selectIterator.next();
            String fieldName = column.getTextTrim();
            String fieldPath = select.getTextTrim();
            Aggregate aggregate = getAggregate(select.getAttributeValue("aggregate"));
            FieldSchema sourceField = source.getFieldByPath(fieldPath);
            // One unresolvable path aborts the whole view: fields added so far stay only on the
            // local model, which is then dropped.
            if (sourceField == null) {
                success = false;
                break;
            }
            FieldType type = sourceField.getType();
            FieldSchema field = new FieldSchema(fieldName, type);
            // An ID column becomes a reference back to the source object; a reference column keeps
            // the source field's targets, narrowed by a selector on the last path node when
            // present. E.g. a field referencing A and B with selector B keeps only B; without a
            // selector it keeps both.
            if (type == FieldType.ID) {
                field.setType(FieldType.REFERENCE);
                field.addReference(source.getName());
            } else if (type == FieldType.REFERENCE) {
                String selector = PathUtils.selector(PathUtils.lastNode(fieldPath));
                for (int i = 0; i < sourceField.getRefCount(); i++) {
                    String refObjectName = sourceField.getRefObjectName(i);
                    if (StringUtils.isEmpty(selector) || refObjectName.equals(selector)) {
                        field.addReference(refObjectName);
                    }
                }
            }
            model.addField(field);
            view.addColumn(fieldName);
            view.addPath(aggregate, fieldPath);
        }
        if (success) {
            List<Element> conditions = queryElem.getChildren("condition", ns);
            for (Element condition : conditions) {
                // Only the exact text "true" marks a condition weak; a missing attribute counts as
                // false.
                boolean weak = "true".equals(condition.getAttributeValue("weak"));
                view.addCondition(condition.getTextTrim(), weak);
            }
            DataSchema.self().add(model);
            Views.SELF.add(view);
        }
    }

    /**
     * Maps the lower-case names sum, count, max, min and avg to Aggregate constants; any other
     * text, including a missing attribute (null), yields null.
     */
    public Aggregate getAggregate(String text) {
        Aggregate result = null;
        if ("sum".equals(text)) result = Aggregate.SUM;
        else if ("count".equals(text)) result = Aggregate.COUNT;
        else if ("max".equals(text)) result = Aggregate.MAX;
        else if ("min".equals(text)) result = Aggregate.MIN;
        else if ("avg".equals(text)) result = Aggregate.AVG;
        return result;
    }

}
