/*
 * Raw list of LocationEstimate values, as built by CountryDetector.detectAll, with rules for
 * picking one when the sources disagree. best takes the first entry when all agree, and otherwise
 * prefers a consistent position, then IP, then SIM. bestPosition falls back to any entry that has
 * coordinates.
 */
package app.geo;

import java.util.ArrayList;

public class EstimateList extends ArrayList {
    /**
     * Returns the first match in list order, or null.
     */
    private LocationEstimate findByMethod(CountryDetector.Source method) {
        for (int i = 0; i < this.size(); i++) {
            LocationEstimate estimate = (LocationEstimate) this.get(i);
            if (estimate.getMethod() == method) {
                return estimate;
            }
        }
        return null;
    }

    /**
     * An empty list counts as agreeing. Codes are compared exactly, which works because every
     * LocationEstimate constructor lower-cases them.
     */
    public boolean allSameCountry() {
        if (this.size() == 0)
            return true;
        String countryCode = ((LocationEstimate)get(0)).getCountryCode();
        for (int i = 1; i < this.size(); i++) {
            if (!countryCode.equals(((LocationEstimate)get(i)).getCountryCode()))
                return false;
        }
        return true;
    }

    /**
     * Example: [Position "de" failing isCountryConsistent, Sim "fr", IP "at"] gives the IP "at"
     * estimate. A SIM estimate wins only when there is no IP entry; a reliable one is looked up
     * first.
     */
    public LocationEstimate best() {
        if (this.size() < 1)
            return null;
        if (this.size() == 1 || allSameCountry())
            return (LocationEstimate)get(0);
        LocationEstimate estimate = findByMethod(CountryDetector.Source.Position);
        if (estimate != null && estimate.isCountryConsistent())
            return estimate;
        LocationEstimate estimate2 = findByMethod(CountryDetector.Source.IP);
        if (estimate2 != null)
            return estimate2;
        estimate2 = findByMethod(CountryDetector.Source.Sim);
        if (estimate2 != null && estimate2.isReliable())
            return estimate2;
        estimate2 = findByMethod(CountryDetector.Source.Sim);
        if (estimate2 != null)
            return estimate2;
        return (LocationEstimate)get(0);
    }

    /**
     * Example: best is a SIM estimate without a position, so the first entry with coordinates,
     * such as an IP fix, is returned.
     */
    public LocationFix bestPosition() {
        LocationEstimate estimate = best();
        if (estimate != null && estimate.getPosition() != null)
            return estimate.getPosition();
        for (LocationEstimate estimate1 : (Iterable<LocationEstimate>) this) {
            if (estimate1.getPosition() != null)
                return estimate1.getPosition();
        }
        return null;
    }
}
