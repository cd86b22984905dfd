/*
 * Integer resource identifiers for list layout and fast-scroll attributes, all compile-time
 * constants except recyclerViewStyle.
 */
package resourceids;

public final class Attr {
  public static final int layoutManager = 2130969270;
  public static final int reverseLayout = 2130969604;
  public static final int spanCount = 2130969672;
  public static final int stackFromEnd = 2130969687;
  public static final int fastScrollEnabled = 2130969103;
  public static final int fastScrollHorizontalThumbDrawable = 2130969104;
  public static final int fastScrollHorizontalTrackDrawable = 2130969105;
  public static final int fastScrollVerticalThumbDrawable = 2130969106;
  public static final int fastScrollVerticalTrackDrawable = 2130969107;

  /**
   * Assigned in a static initializer, so it is not a compile-time constant and is read at run time
   * instead of being inlined into callers.
   */
  public static final int recyclerViewStyle;

  static {
    recyclerViewStyle = 2130969598;
  }

  private Attr(){
  }
}
