/*
 * Holds four int identifiers for card view colors as constants assigned in the static initializer;
 * the private constructor keeps the class from being instantiated.
 */
package cardview;

public final class CardViewColors {
  public static final int cardview_dark_background;
  public static final int cardview_light_background;
  public static final int cardview_shadow_end_color;
  public static final int cardview_shadow_start_color;

  static {
    cardview_dark_background = 2131099708;
    cardview_light_background = 2131099709;
    cardview_shadow_end_color = 2131099710;
    cardview_shadow_start_color = 2131099711;
  }

  private CardViewColors() {
  }
}
