/*
 * Declares final int id constants in ASCII name order with rising values. They sit in a class
 * whose only constructor is private, so the class is never instantiated. As constant variables,
 * they are inlined at each use site.
 */
package app.resources2;

public final class StringRes {
  /**
   * The abc_ ids run one apart from 2131886098 to 2131886124, 27 entries in all.
   */
  public static final int abc_action_bar_home_description = 2131886098;

  public static final int abc_action_bar_up_description = 2131886099;

  public static final int abc_action_menu_overflow_description = 2131886100;

  public static final int abc_action_mode_done = 2131886101;

  public static final int abc_activity_chooser_view_see_all = 2131886102;

  public static final int abc_activitychooserview_choose_application = 2131886103;

  public static final int abc_capital_off = 2131886104;

  public static final int abc_capital_on = 2131886105;

  public static final int abc_menu_alt_shortcut_label = 2131886106;

  public static final int abc_menu_ctrl_shortcut_label = 2131886107;

  public static final int abc_menu_delete_shortcut_label = 2131886108;

  public static final int abc_menu_enter_shortcut_label = 2131886109;

  public static final int abc_menu_function_shortcut_label = 2131886110;

  public static final int abc_menu_meta_shortcut_label = 2131886111;

  public static final int abc_menu_shift_shortcut_label = 2131886112;

  public static final int abc_menu_space_shortcut_label = 2131886113;

  public static final int abc_menu_sym_shortcut_label = 2131886114;

  public static final int abc_prepend_shortcut_label = 2131886115;

  public static final int abc_search_hint = 2131886116;

  public static final int abc_searchview_description_clear = 2131886117;

  public static final int abc_searchview_description_query = 2131886118;

  public static final int abc_searchview_description_search = 2131886119;

  public static final int abc_searchview_description_submit = 2131886120;

  public static final int abc_searchview_description_voice = 2131886121;

  public static final int abc_shareactionprovider_share_with = 2131886122;

  public static final int abc_shareactionprovider_share_with_application = 2131886123;

  public static final int abc_toolbar_collapse_description = 2131886124;

  /**
   * The permissionx_ ids form a separate run from 2131886516 to 2131886522, seven entries. They
   * lie well above the abc_ run, so ids cannot be derived across groups.
   */
  public static final int permissionx_access_background_location = 2131886516;

  public static final int permissionx_body_sensor_background = 2131886517;

  public static final int permissionx_manage_external_storage = 2131886518;

  public static final int permissionx_post_notification = 2131886519;

  public static final int permissionx_request_install_packages = 2131886520;

  public static final int permissionx_system_alert_window = 2131886521;

  public static final int permissionx_write_settings = 2131886522;

  /**
   * search_menu_title (2131886585) sorts after every permissionx_ name and has a higher value,
   * which keeps name order and value order in step.
   */
  public static final int search_menu_title = 2131886585;

  public static final int status_bar_notification_info_overflow = 2131886636;

  /**
   * The private constructor keeps the class from being instantiated; it is used only through its
   * static fields.
   */
  private StringRes() {
  }
}
