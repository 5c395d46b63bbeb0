/*
 * Reads a module's data view XML and skips object entries whose name the AppCore configuration
 * does not contain. It registers each created view in the shared Schema.view, together with its
 * sub-object views and the creator's inline views, walking them recursively.
 */
package config;

import common.db.schema.util.XML;

import core.AppCore;

import java.util.Collection;
import java.util.Collections;

import org.jdom2.Element;

import view.schema.ObjectView;
import view.schema.ObjectViewCreator;

/**
 * Модуль загрузки настроек расширенного представления объекта.
 */
public class DataViewLoader extends SchemaLoader {

    public DataViewLoader(AbstractSchema schema, String path) {
        super(schema, path);
    }

    @Override
    protected void setup() {
        if (root == null) {
            return;
        }
        // Each module load overwrites the locale, setting it to null when the attribute is absent.
        getSchema().setLocale(root.getAttributeValue("locale"));
        for (Element element : XML.children("object", root)) {
            String name = XML.attr("name", element);
            if (AppCore.conf().containsObject(name)) {
                ObjectViewCreator vc = new ObjectViewCreator(element);
                addObjectView(vc.create(), vc.getInlineObjectViews());
            }
        }
    }

    /**
     * A view is registered before its descendants. Sub-object views are walked at every level,
     * while the inline views list is passed only at the top level.
     */
    private void addObjectView(ObjectView view, Collection<ObjectView> subs) {
        // FIXME THINK ABOUT RECURSIVE LOOP WHEN MANY2MANY IN SUB VIEWS
        Schema.view.add(view);
        for (ObjectView sub : view.getSubObjects()) {
            addObjectView(sub, Collections.emptyList());
        }
        for (ObjectView sub : subs) {
            addObjectView(sub, Collections.emptyList());
        }
    }

    @Override
    protected DataView getSchema() {
        return (DataView) schema;
    }
}
