/*
 * Converts a catalog's table column attributes to and from JSON. The id and object name are not
 * stored in the JSON. They are fixed at construction and put on every CatalogColumnAttrs that is
 * read back. Each column becomes an object holding its name plus only those flags and width that
 * differ from their defaults.
 */
package catalog;

import catalog.model.CatalogColumnAttrs;

import common.base.json.JsonBuilder;
import common.base.json.JsonObj;
import common.base.json.JsonSerializer;
import common.swing.component.table.model.ColumnAttr;
import common.swing.component.table.model.ColumnAttrs;

import java.util.Optional;
import java.util.stream.Collectors;

public class CatalogColumnAttrsJson implements JsonSerializer<CatalogColumnAttrs> {
    private final int id;
    private final String objectName;

    public CatalogColumnAttrsJson(int id, String objectName) {
        this.id = id;
        this.objectName = objectName;
    }

    @Override
    public Optional<CatalogColumnAttrs> fromJson(JsonObj json) {
        // JSON without a columnAttrs field yields an empty Optional rather than an empty attribute
        // set.
        if (json.containsFields("columnAttrs")) {
            ColumnAttrs columnAttrs = new ColumnAttrs(
                    json.getObjectList("columnAttrs").stream()
                    .map(this::columnAttrFromJson)
                    .collect(Collectors.toList())
            );
            return Optional.of(new CatalogColumnAttrs(id, objectName, columnAttrs));
        } else {
            return Optional.empty();
        }
    }
    private ColumnAttr columnAttrFromJson(JsonObj json) {
        // The writer below leaves out hidden, width and fixedWidth when they are false or not
        // positive, so these reads meet missing keys for such columns.
        String name = json.getString("name");
        boolean hidden = json.getBoolean("hidden");
        int width = json.getInt("width");
        boolean fixedWidth = json.getBoolean("fixedWidth");
        return new ColumnAttr(name, hidden, width, fixedWidth);
    }

    @Override
    public JsonBuilder toJson(CatalogColumnAttrs catalogColumnAttrs) {
        JsonBuilder json = new JsonBuilder();
        json.field("columnAttrs",
                catalogColumnAttrs.columnAttrs.stream()
                .map(this::columnAttrToJson)
                .collect(Collectors.toList())
        );
        return json;
    }
    /**
     * hidden and fixedWidth are written only when true, and width only when above 0. For example,
     * a visible column with width 0 and no fixed width is written as just its name.
     */
    private JsonBuilder columnAttrToJson(ColumnAttr columnAttr) {
        JsonBuilder json = new JsonBuilder();
        json.field("name", columnAttr.name);
        if (columnAttr.hidden) {
            json.field("hidden", true);
        }
        if (columnAttr.width > 0) {
            json.field("width", columnAttr.width);
        }
        if (columnAttr.isFixedWidth) {
            json.field("fixedWidth", true);
        }
        return json;
    }
}
