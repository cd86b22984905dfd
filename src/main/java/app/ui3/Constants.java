/*
 * Idle limit of 600000 ms (10 minutes), or Integer.MAX_VALUE when unlim is set.
 */
package app.ui3;

public class Constants {
    public static final int maxIdleMillis = BuildFlags.unlim ? Integer.MAX_VALUE : 10 * 60 * 1000;
}
