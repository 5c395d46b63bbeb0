/*
 * Turns each object element of the filters XML, taken from the root's namespace, into an
 * ObjectFilterSchema and adds it to the shared Filters. Filters keeps the first schema registered
 * under any given name.
 */
package config;

import filter.schema.ObjectFilterSchema;
import filter.schema.ObjectFilterSchemaCreator;

import java.util.Iterator;

import org.jdom2.Element;

/**
 * Модуль загрузки конфигурации фильтров.
 */
public class FiltersLoader extends SchemaLoader {

    public FiltersLoader(AbstractSchema schema, String path) {
        super(schema, path);
    }

    @Override
    protected Filters getSchema() {
        return (Filters) schema;
    }

    @Override
    protected void setup() {
        if (root == null) {
            return;
        }
        // Only direct children of the root are read.
        Iterator<Element> iter = root.getChildren("object", root.getNamespace()).iterator();
        while (iter.hasNext()) {
            ObjectFilterSchemaCreator creator = new ObjectFilterSchemaCreator(iter.next());
            ObjectFilterSchema fs = creator.create();
            getSchema().add(fs);
        }
    }
}
