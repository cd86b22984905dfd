/*
 * Holds one int id constant; the private constructor blocks instantiation.
 */
package app.ui.savedstate;

public final class SavedStateIds {
    public static final int view_tree_saved_state_registry_owner = 0x7f09030b;

    private SavedStateIds() {
    }
}
