/*
 * Turns every estimate in an EstimateList into JSON, stores each under its decimal index, and
 * hands the map with a new HandledException to Logger.logWithData.
 */
package app.resources4;

import java.util.HashMap;
import java.util.Map;

import app.geo.EstimateList;
import app.geo.LocationEstimate;
import app.logging.Logger;
import ru.ixrevia.common.HandledException;

public class CountryFixReporter {
    public static void reportCountryFixes(EstimateList list){
        Map<String, String> map = new HashMap<>();
        for (int i=0;i<list.size();i++){
            // Index 2 becomes key "2"; an element that is not a LocationEstimate throws
            // ClassCastException, and an empty list logs an empty map.
            map.put(Integer.toString(i), ((LocationEstimate) list.get(i)).toJson());
        }
        Logger.logWithData(new HandledException("report countryFixes"), map);
    }
}
