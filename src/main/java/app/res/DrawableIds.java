/*
 * Holds a compile-time integer resource identifier for a drawable.
 */
package app.res;

public final class DrawableIds {

    public static final int abc_vector_test = 2131230838;

    private DrawableIds() {
    }
}
