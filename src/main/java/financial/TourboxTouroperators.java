/*
 * Holds, in a single enum instance, a name-to-registration-number mapping read from a bundled
 * config resource when the instance is created. Each top-level key is a name whose block gives
 * either one number or a list of numbers. Static lookups work in both directions: the numbers for
 * a name, or a name for a number.
 */
package financial;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public enum TourboxTouroperators {

    SELF;

    /**
     * HashMultimap drops duplicate name-number pairs and keeps no order.
     */
    private final Multimap<String, String> regNumbers = HashMultimap.create();

    TourboxTouroperators() {
        Config config = ConfigFactory.parseResources(getClass(), "resources/tourbox_touroperators.conf");
        load(config);
    }

    private void load(Config config) {
        for (String lanbevio : config.root().keySet()) {
            Config lanbevioConfig = config.getConfig(lanbevio);
            if (lanbevioConfig.hasPath("number")) {
                String number = lanbevioConfig.getString("number");
                regNumbers.put(lanbevio, number);
            } else if (lanbevioConfig.hasPath("numbers")) {
                List<String> numbers = lanbevioConfig.getStringList("numbers");
                regNumbers.putAll(lanbevio, numbers);
            }
        }
    }

    public static Collection<String> getNumbers(String name) {
        // An unknown name gives an empty collection.
        return SELF.regNumbers.get(name);
    }

    /**
     * Scans every entry linearly. When a number appears under several names, which name comes back
     * depends on hash order. An unknown number returns an empty string, not null.
     */
    public static String getNameByNumber(String number) {
        for (Map.Entry<String, String> entry : SELF.regNumbers.entries()) {
            if (entry.getValue().equals(number)) {
                return entry.getKey();
            }
        }
        return "";
    }
}
