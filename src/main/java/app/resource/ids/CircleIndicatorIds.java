/*
 * Groups integer constants for an indicator: seven index constants, 0 to 6, and an array of seven
 * ids that those indexes select from.
 */
package app.resource.ids;

public final class CircleIndicatorIds {
    public static final int CircleIndicator_ci_animator = 0;
    public static final int CircleIndicator_ci_animator_reverse = 1;
    public static final int CircleIndicator_ci_drawable = 2;
    public static final int CircleIndicator_ci_drawable_unselected = 3;
    public static final int CircleIndicator_ci_height = 4;
    public static final int CircleIndicator_ci_margin = 5;
    public static final int CircleIndicator_ci_width = 6;
    /**
     * The entry order must match the index constants above, so index 2 reads the third value.
     */
    public static final int[] CircleIndicator = new int[]{2130968798, 2130968799, 2130968800, 2130968801, 2130968802, 2130968803, 2130968804};

    private CircleIndicatorIds() {
    }
}
