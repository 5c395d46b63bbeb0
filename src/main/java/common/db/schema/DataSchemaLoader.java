/*
 * Parses an XML stream into a JDOM root and turns each top-level object element into an
 * ObjectSchema, adding it and its sub-objects to the given DataSchema. An optional ObjectConf
 * filters which root objects are taken; when it is absent, all are taken. The names added are
 * collected across every load call.
 */
package common.db.schema;

import com.google.common.collect.Sets;

import common.db.schema.util.XML;

import java.io.InputStream;
import java.util.Optional;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;

public class DataSchemaLoader  {
    /**
     * Grows across loads and includes sub-object names as well as root names.
     */
    private Set<String> loadedObjects = Sets.newHashSet();
    protected Element root;

    private DataSchema schema;

    public DataSchemaLoader(DataSchema dataSchema) {
        schema = dataSchema;
    }

    protected DataSchema getSchema() {
        return schema;
    }

    protected void setup(Optional<ObjectConf> objectConf) {
        if (root == null) {
            return;
        }
        for (Element objectE : XML.children("object", root)) {
            String objectName = XML.attr("name", objectE);
            if (objectConf.isPresent() && !objectConf.get().containsObject(objectName)) {
                continue;
            }
            // It's a root object
            addObjectAndSubs(new ObjectSchemaCreator(objectE).create());
        }
    }

    /**
     * Depth-first: an object is added before its sub-objects, and each goes through
     * DataSchema.add, so a name already present is merged.
     */
    private void addObjectAndSubs(ObjectSchema schema) {
        getSchema().add(schema);
        loadedObjects.add(schema.getName());
        for (ObjectSchema child : schema.getSubObjects()) {
            addObjectAndSubs(child);
        }
    }

    public Set<String> getLoadedObjects() {
        return loadedObjects;
    }

    /**
     * A null stream skips parsing and leaves root as an earlier load set it, so setup runs again
     * on that earlier document.
     */
    public void load(InputStream in, Optional<ObjectConf> object) {
        loadResource(in);
        if (root != null) {
            setup(object);
        }
    }

    private boolean loadResource(InputStream in) {
        if (in == null) {
            return false;
        }
        load(in);
        return true;
    }

    private void load(InputStream in) {
        Document doc = XML.parse(in);
        if (doc != null) {
            root = doc.getRootElement();
        } else {
            root = null;
        }
    }
}
