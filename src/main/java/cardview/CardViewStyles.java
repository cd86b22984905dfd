/*
 * Holds four int identifiers for card view styles as constants; the private constructor blocks
 * instances.
 */
package cardview;

public final class CardViewStyles {
  public static final int Base_CardView = 2131951634;
  public static final int CardView;
  public static final int CardView_Dark = 2131951907;
  public static final int CardView_Light = 2131951908;

  static {
    CardView = 2131951906;
  }

  private CardViewStyles() {
  }
}
