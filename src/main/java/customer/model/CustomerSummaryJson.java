/*
 * Converts a CustomerSummary to and from JSON with tourSearch, orders and orderCount fields,
 * handing the nested parts to TourSearchJson and OrderSummaryJson.
 */
package customer.model;

import common.base.StreamUtils;
import common.base.json.JsonBuilder;
import common.base.json.JsonObj;
import common.base.json.JsonSerializer;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import order.OrderSummaryJson;
import order.model.OrderSummary;

public class CustomerSummaryJson implements JsonSerializer<CustomerSummary> {

    @Override
    public Optional<CustomerSummary> fromJson(JsonObj json) {
        // A JSON object with neither tourSearch nor orders is read as no summary at all. toJson
        // always writes orders, so its own output passes this test.
        if (json.has("tourSearch") || json.has("orders")) {
            Optional<TourSearch> ts = new TourSearchJson().fromJson(json.getObjectOpt("tourSearch"));
            // Order entries that OrderSummaryJson cannot parse are dropped instead of failing the
            // whole summary.
            List<OrderSummary> ordSummaries =
                    json
                        .getObjectList("orders")
                        .stream()
                        .flatMap(orderJson -> StreamUtils.optStream(new OrderSummaryJson().fromJson(orderJson)))
                        .collect(Collectors.toList());
            int ordCount = json.getInt("orderCount");
            return Optional.of(new CustomerSummary(ts, ordSummaries, ordCount));
        }
        else
            return Optional.empty();
    }

    @Override
    public JsonBuilder toJson(CustomerSummary summary) {
        Optional<JsonBuilder> tsJson = summary.tourSearch.map(search -> new TourSearchJson().toJson(search));
        List<JsonBuilder> orderJson = summary.orders.stream().map(order -> new OrderSummaryJson().toJson(order)).collect(Collectors.toList());
        JsonBuilder json = new JsonBuilder();
        // tourSearch is written only when present; orders and orderCount are always written.
        json.fieldOpt("tourSearch", tsJson);
        json.field("orders", orderJson);
        json.field("orderCount", summary.orderCount);
        return json;
    }


}
