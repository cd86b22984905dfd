/*
 * Holds a single integer id constant in a class that cannot be instantiated.
 */
package app.resource.ids;

public final class WhiteIds {
    public static final int white_radius = 2131231074;

    private WhiteIds() {
    }
}
