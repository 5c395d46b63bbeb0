/*
 * Base for loaders that read one classpath XML resource into a shared schema object. load parses
 * the resource at path and calls the subclass's setup only when a root element was obtained, so a
 * missing or unparsable file leaves the schema unchanged.
 */
package config;

import common.db.schema.util.XML;

import java.io.InputStream;

import org.jdom2.Document;
import org.jdom2.Element;

public abstract class SchemaLoader {

    /** Путь до файла с описанием схемы данных глобальной конфигурации. */
    private String path;

    /** Настройки, к которым привязан загрузчик. */
    protected AbstractSchema schema;

    protected Element root;

    public SchemaLoader(AbstractSchema _schema, String _path) {
        this.schema = _schema;
        this.path = _path;
    }

    public void load() {
        loadResource(this.path);
        if (root != null) {
            setup();
        }
    }

    /**
     * load ignores this result and checks root instead. When the resource is absent, root keeps
     * whatever value an earlier load on the same loader left.
     */
    private boolean loadResource(String res) {
        InputStream is = Schema.class.getResourceAsStream(res);
        if (is == null) {
            return false;
        } else {
            load(is);
            return true;
        }
    }

    private void load(InputStream is) {
        Document doc = XML.parse(is);
        root = doc != null ? doc.getRootElement() : null;
    }

    protected abstract void setup();

    protected abstract AbstractSchema getSchema();
}
