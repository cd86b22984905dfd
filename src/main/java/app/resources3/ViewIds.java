/*
 * Holds one integer view id constant in a class that cannot be instantiated.
 */
package app.resources3;

public final class ViewIds {
    public static final int view_tree_view_model_store_owner = 0x7f09030c;

    private ViewIds() {
    }
}
