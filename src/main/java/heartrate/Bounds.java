/*
 * Interval limits, 200 to 2000 by default, used to reject beats.
 */
package heartrate;

public class Bounds {

    public final int min;
    public final int max;

    public Bounds() {
        this.min = 200;
        this.max = 2000;
    }

}
