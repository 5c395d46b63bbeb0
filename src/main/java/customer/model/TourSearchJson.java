/*
 * Converts a TourSearch to and from a flat JSON object whose keys match the field names. The
 * manager and the currency are nested objects, and the state is stored as its numeric id.
 */
package customer.model;

import common.base.Currency;
import common.base.json.JsonBuilder;
import common.base.json.JsonObj;
import common.base.json.JsonSerializer;

import core.model.User;

import java.util.Optional;

public class TourSearchJson implements JsonSerializer<TourSearch> {

    @Override
    public Optional<TourSearch> fromJson(JsonObj json) {
        // Only these four keys are checked before building, and without any one of them the result
        // is empty. The other fields are read directly under their own keys.
        if (json.containsFields("id", "manager", "state", "curr")) {
            JsonObj managerJson = json.getObject("manager");
            JsonObj currJson = json.getObject("curr");
            // An unrecognised state id becomes New through getById.
            TourSearch.State state = TourSearch.State.getById(json.getInt("state"));
            // The manager is rebuilt from its id and name only, and the currency from its code and
            // id.
            return Optional.of(
                    new TourSearch(
                            json.getInt("id"),
                            new User(managerJson.getInt("id"), managerJson.getString("name")),
                            json.getDatetime("datetime"),
                            state,
                            json.getDateOpt("tourStartFrom"),
                            json.getDateOpt("tourStartUntil"),
                            json.getInt("nightsMin"),
                            json.getInt("nightsMax"),
                            json.getString("country"),
                            json.getString("location"),
                            json.getString("hotel"),
                            json.getString("hotelClass"),
                            json.getBoolean("hotelClassAndHigher"),
                            json.getString("mealPlan"),
                            json.getInt("adults"),
                            json.getInt("children"),
                            json.getInt("firstChildAge"),
                            json.getInt("secondChildAge"),
                            json.getInt("budgetMax"),
                            Currency.get(currJson.getString("code"), currJson.getInt("id")),
                            json.getString("requirements")
                    )
            );
        }
        else {
            return Optional.empty();
        }
    }

    @Override
    public JsonBuilder toJson(TourSearch object) {
        JsonBuilder json = new JsonBuilder();
        json.field("id", object.id);
        // fromJson reads manager.id and manager.name, so the object written here must carry those
        // keys for a round trip to work.
        json.field("manager", object.manager);
        json.field("datetime", object.datetime);
        // The state is written as its id, matching the getInt read in fromJson.
        json.field("state", object.state.id);
        json.field("tourStartFrom", object.tourStartFrom);
        json.field("tourStartUntil", object.tourStartUntil);
        json.field("nightsMin", object.nightsMin);
        json.field("nightsMax", object.nightsMax);
        json.field("country", object.country);
        json.field("location", object.location);
        json.field("hotel", object.hotel);
        json.field("hotelClass", object.hotelClass);
        json.field("hotelClassAndHigher", object.hotelClassAndHigher);
        json.field("mealPlan", object.mealPlan);
        json.field("adults", object.adults);
        json.field("children", object.children);
        json.field("firstChildAge", object.firstChildAge);
        json.field("secondChildAge", object.secondChildAge);
        json.field("budgetMax", object.budgetMax);
        // fromJson expects this object to hold code and id.
        json.field("curr", object.curr);
        json.field("requirements", object.requirements);
        return json;
    }

}
