/*
 * Converts a catalog's saved filter values to and from JSON. The id and object name come from the
 * constructor and are not stored in the JSON. Each filter is an object with a name, a type tag of
 * string or int, and a matching value. Reading maps the tag back to StringFilterValue or
 * IntFilterValue.
 */
package catalog;

import catalog.model.CatalogFilterValues;
import catalog.model.FilterValue;
import catalog.model.FilterValues;
import catalog.model.IntFilterValue;
import catalog.model.StringFilterValue;

import common.base.json.JsonBuilder;
import common.base.json.JsonObj;
import common.base.json.JsonSerializer;

import java.util.Optional;
import java.util.stream.Collectors;

public class CatalogFilterValuesJson implements JsonSerializer<CatalogFilterValues> {
    private final int id;
    private final String objectName;

    public CatalogFilterValuesJson(int id, String objectName) {
        this.id = id;
        this.objectName = objectName;
    }

    @Override
    public Optional<CatalogFilterValues> fromJson(JsonObj json) {
        // JSON without a filterValues field yields an empty Optional rather than an empty set.
        if (json.containsFields("filterValues")) {
            FilterValues filterValues = new FilterValues(
                    json.getObjectList("filterValues").stream()
                    .map(this::filterValueFromJson)
                    .collect(Collectors.toList())
            );
            return Optional.of(new CatalogFilterValues(id, objectName, filterValues));
        } else {
            return Optional.empty();
        }
    }
    private FilterValue filterValueFromJson(JsonObj json) {
        String filterName = json.getString("name");
        String filterType = json.getString("type");

        // The type tag picks the class and decides how value is read: string reads a string, int
        // reads an int.
        if ("string".equals(filterType)) {
            return new StringFilterValue(filterName, json.getString("value"));
        } else if ("int".equals(filterType)) {
            return new IntFilterValue(filterName, json.getInt("value"));
        }
        // Any other or missing tag still yields a value carrying the filter's name, but its
        // equalsTo always returns false.
        return new FilterValue(filterName) {
            @Override
            public boolean equalsTo(FilterValue other) {
                return false;
            }
        };
    }

    @Override
    public JsonBuilder toJson(CatalogFilterValues catalogFilterValues) {
        JsonBuilder json = new JsonBuilder();
        json.field("filterValues",
                catalogFilterValues.values.stream()
                .map(this::filterValueToJson)
                .collect(Collectors.toList())
        );
        return json;
    }
    /**
     * A filter value of any other class is written with its name only. Since it has no type, the
     * reader turns it back into the placeholder above.
     */
    private JsonBuilder filterValueToJson(FilterValue filterValue) {
        JsonBuilder json = new JsonBuilder();
        json.field("name", filterValue.filterName);
        if (filterValue instanceof StringFilterValue) {
            json.field("type", "string");
            json.field("value", ((StringFilterValue)filterValue).value);
        } else if (filterValue instanceof IntFilterValue) {
            json.field("type", "int");
            json.field("value", ((IntFilterValue)filterValue).value);
        }
        return json;
    }
}
