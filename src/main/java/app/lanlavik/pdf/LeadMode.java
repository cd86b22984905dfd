/*
 * Maps a lead count to a printout mode and works out how many seconds of signal fit across one
 * page at a paper speed. spacingFor takes the raw seconds from computeSpacing and rounds them down
 * to whole seconds. If more than 15 mm of width would then go unused, it falls back to half-second
 * steps and then tenth-second steps, using slack to measure the leftover.
 */
package app.lanlavik.pdf;

public enum LeadMode {
    Leads3(3), Leads6(6), Leads8(8), Leads12(12), Leads1(1);

    /**
     * Equals the lead count of the constant, for example 12 for Leads12.
     */
    public final int heightRows;

    LeadMode(int heightRows) {
        this.heightRows = heightRows;
    }

    /**
     * Leads12 splits the width, less a 1.5 mm gap, into two halves. Example: a 282.5 mm wide
     * Leads3 page at 25 mm/s gives 11.3 s.
     */
    private float computeSpacing(PageGeometry geometry, int speed) {


        switch (this) {

            case Leads1:
                return geometry.contentWidth() * 3.0f / speed;
            case Leads12:
                return (geometry.contentWidth() - 1.5f) / speed / 2.0f;
            case Leads3:
                return geometry.contentWidth() / speed;
            case Leads6:
                return geometry.contentWidth() / speed;
            case Leads8:
                return geometry.contentWidth() / speed;

        }
        throw new RuntimeException("not implemented for mode " + this.name());
    }

    /**
     * Only counts 1, 3, 6, 8 and 12 are accepted; any other count, 0 included, throws.
     */
    public static LeadMode fromLeadCount(int leadCount) {

        switch (leadCount) {

            case 1:
                return Leads1;
            case 3:
                return Leads3;
            case 6:
                return Leads6;
            case 8:
                return Leads8;
            case 12:
                return Leads12;
            default:
                throw new RuntimeException("not implemented layout mode for leads: " + leadCount);
        }

    }

    /**
     * Width in mm left over after printing spacing seconds at speed; Leads12 counts both halves
     * plus the 1.5 mm gap.
     */
    private float slack(float spacing, int speed, PageGeometry geometry) {

        switch (this) {

            case Leads1:
                return geometry.contentWidth() - spacing * speed;
            case Leads12:
                return geometry.contentWidth() - spacing * speed * 2.0f - 1.5f;
            case Leads3:
                return geometry.contentWidth() - spacing * speed;

            case Leads6:
                return geometry.contentWidth() - spacing * speed;

            case Leads8:
                return geometry.contentWidth() - spacing * speed;

        }
        throw new RuntimeException("not implemented for mode " + this.name());


    }

    public float spacingFor(PageGeometry geometry, int speed) {

        float spacing = computeSpacing(geometry, speed);
        float spacingToRound = (float) Math.floor(spacing);

        float slack = slack(spacingToRound, speed, geometry);

        // Example on a 282.5 mm Leads3 page at 100 mm/s: 2.825 floors to 2 and leaves 82.5 mm; 2.5
        // leaves 32.5 mm; so 2.8 is used.
        if (slack > 15.0f) {

            spacingToRound = (float) (Math.floor(2.0f * spacing) / 2.0);

            slack = slack(spacingToRound, speed, geometry);

            if (slack > 15.0f) {
                // The tenth-second value is returned without a further slack check.
                spacingToRound = (float) (Math.floor(spacing * 10.0f) / 10.0);
            }
        }

        return spacingToRound;
    }

    public float rowCapacity(){

        switch (this) {

            case Leads1:
            case Leads3:
            case Leads6:  return 40.0f  ;
            case Leads8:  return 31.0f  ;
            case Leads12: return 27.0f;

        }
        throw new RuntimeException("not implemented for mode "+this.name());
    }
}
