/*
 * Reads object access declarations from the XML root into the given OldAccessManager's object map
 * and remembers each object name it stored. All object elements at any depth are collected by name
 * first, so a use attribute can point to a declaration anywhere in the file, even a later one.
 */
package access;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.db.schema.util.XML;

import config.SchemaLoader;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jdom2.Element;

import util.xml.XmlUtils;

public class OldAccessLoader extends SchemaLoader {

    private Set<String> loadedObjects = Sets.newHashSet();

    public OldAccessLoader(OldAccessManager schema, String path) {
        super(schema, path);
    }

    @Override
    protected OldAccessManager getSchema() {
        return (OldAccessManager) schema;
    }

    public Collection<String> getLoadedObjects() {
        return loadedObjects;
    }

    @Override
    protected void setup() {
        ObjectAccessCreator creator = new ObjectAccessCreator();
        Map<String, Element> objectDeclarations = Maps.newLinkedHashMap();

        // A repeated name keeps its first position but the last element's content.
        for (Element oe : XmlUtils.getChildrenRecursively("object", root)) {
            objectDeclarations.put(XML.attr("name", oe), oe);
        }

        for (Element ob : objectDeclarations.values()) {
            String name = XML.attr("name", ob);
            OldObjectAccess ac = null;
            // Атрибут use подставляет описание прав другого объекта
            if (XML.existsAttr("use", ob)) {
                // The object keeps its own name but gets the rights described by the referenced
                // element.
                ac = creator.create(name, objectDeclarations.get(XML.attr("use",
                        ob)));
            } else {
                ac = creator.create(name, ob);
            }

            if (ac != null) {
                getSchema().objects.put(ac.getName(), ac);
                loadedObjects.add(ac.getName());
            }
        }
    }
}
