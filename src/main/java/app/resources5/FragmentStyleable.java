/*
 * Each int array lists attribute ids, and each index constant gives a position in its array.
 * Fragment_android_tag = 2 selects 16842961 from Fragment, and FragmentContainerView_android_tag =
 * 1 selects the same id.
 */
package app.resources5;

public final class FragmentStyleable {
  public static final int[] Fragment = { 16842755, 16842960, 16842961 };

  public static final int FragmentContainerView_android_name = 0;

  public static final int FragmentContainerView_android_tag = 1;

  public static final int Fragment_android_id = 1;

  public static final int Fragment_android_name = 0;

  public static final int Fragment_android_tag = 2;

  public static final int[] FragmentContainerView = { 16842755, 16842961 };

  private FragmentStyleable() {
  }
}
