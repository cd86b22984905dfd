/*
 * Holds three int identifiers for card view dimensions as constants; the private constructor
 * blocks instances.
 */
package cardview;

public final class CardViewDimens {
  public static final int cardview_compat_inset_shadow;
  public static final int cardview_default_elevation = 2131165270;
  public static final int cardview_default_radius = 2131165271;

  static {
    cardview_compat_inset_shadow = 2131165269;
  }

  private CardViewDimens() {
  }
}
