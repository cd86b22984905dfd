/*
 * Three view tag ids, each equal to the same-named constant in IdRes.
 */
package app.resources5;

public final class ViewTagRes {
  public static final int fragment_container_view_tag = 2131296553;

  public static final int special_effects_controller_view_tag = 2131296906;

  public static final int visible_removing_fragment_view_tag = 2131297038;

  private ViewTagRes() {
  }
}
