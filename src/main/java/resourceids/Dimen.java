/*
 * Integer identifiers for item-drag and fast-scroll dimension resources; the three fast-scroll
 * values are set in a static block.
 */
package resourceids;

public final class Dimen {
  public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165343;
  public static final int item_touch_helper_swipe_escape_max_velocity = 2131165344;
  public static final int item_touch_helper_swipe_escape_velocity = 2131165345;
  /**
   * Not compile-time constants, so reading them loads this class rather than using an inlined
   * value.
   */
  public static final int fastscroll_default_thickness;
  public static final int fastscroll_margin;
  public static final int fastscroll_minimum_range;

  static {
    fastscroll_default_thickness = 2131165332;
    fastscroll_margin = 2131165333;
    fastscroll_minimum_range = 2131165334;
  }

  private Dimen(){
  }
}
