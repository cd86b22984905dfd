/*
 * Holds a single integer id constant in a class that cannot be instantiated.
 */
package app.resource.ids;

public final class ScaleIds {
    public static final int scale_with_alpha = 2130837542;

    private ScaleIds() {
    }
}
