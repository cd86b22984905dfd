/*
 * Declares one final int id per name as compile-time constants in a class that cannot be
 * instantiated. The names follow ASCII order, and the values rise along with them. The fields are
 * static final ints set from literals, so Java inlines them at each use. A changed value therefore
 * reaches only code that is recompiled.
 */
package app.resources2;

public final class IdRes {
  public static final int accessibility_action_clickable_span = 2131296274;

  /**
   * The custom action ids follow name sort order, not the order of their numeric suffixes. For
   * example, _0 is 2131296275, _1 is 2131296276 and _10 is 2131296277, while _2 only comes at
   * 2131296287. Adding a suffix number to the _0 id does not give that action's id.
   */
  public static final int accessibility_custom_action_0 = 2131296275;

  public static final int accessibility_custom_action_1 = 2131296276;

  public static final int accessibility_custom_action_10 = 2131296277;

  public static final int accessibility_custom_action_11 = 2131296278;

  public static final int accessibility_custom_action_12 = 2131296279;

  public static final int accessibility_custom_action_13 = 2131296280;

  public static final int accessibility_custom_action_14 = 2131296281;

  public static final int accessibility_custom_action_15 = 2131296282;

  public static final int accessibility_custom_action_16 = 2131296283;

  public static final int accessibility_custom_action_17 = 2131296284;

  public static final int accessibility_custom_action_18 = 2131296285;

  public static final int accessibility_custom_action_19 = 2131296286;

  /**
   * This shows the sort order: _2 sits after _19 (2131296286) and before _20 (2131296288).
   */
  public static final int accessibility_custom_action_2 = 2131296287;

  public static final int accessibility_custom_action_20 = 2131296288;

  public static final int accessibility_custom_action_21 = 2131296289;

  public static final int accessibility_custom_action_22 = 2131296290;

  public static final int accessibility_custom_action_23 = 2131296291;

  public static final int accessibility_custom_action_24 = 2131296292;

  public static final int accessibility_custom_action_25 = 2131296293;

  public static final int accessibility_custom_action_26 = 2131296294;

  public static final int accessibility_custom_action_27 = 2131296295;

  public static final int accessibility_custom_action_28 = 2131296296;

  public static final int accessibility_custom_action_29 = 2131296297;

  public static final int accessibility_custom_action_3 = 2131296298;

  public static final int accessibility_custom_action_30 = 2131296299;

  public static final int accessibility_custom_action_31 = 2131296300;

  public static final int accessibility_custom_action_4 = 2131296301;

  public static final int accessibility_custom_action_5 = 2131296302;

  public static final int accessibility_custom_action_6 = 2131296303;

  public static final int accessibility_custom_action_7 = 2131296304;

  public static final int accessibility_custom_action_8 = 2131296305;

  /**
   * _9 is the last of the 32 custom action ids, _0 through _31, which run one apart from
   * 2131296275 to 2131296306.
   */
  public static final int accessibility_custom_action_9 = 2131296306;

  /**
   * The values are not contiguous across groups: _9 ends at 2131296306 and action_bar starts at
   * 2131296311, so no id may be computed from a neighbour's.
   */
  public static final int action_bar = 2131296311;

  public static final int action_bar_activity_content = 2131296312;

  public static final int action_bar_container = 2131296313;

  public static final int action_bar_root = 2131296314;

  public static final int action_bar_spinner = 2131296315;

  public static final int action_bar_subtitle = 2131296316;

  public static final int action_bar_title = 2131296317;

  public static final int action_container = 2131296318;

  public static final int action_context_bar = 2131296319;

  public static final int action_divider = 2131296320;

  public static final int action_image = 2131296321;

  /**
   * Another step larger than one: action_image is 2131296321 and this one is 2131296323.
   */
  public static final int action_menu_divider = 2131296323;

  public static final int action_menu_presenter = 2131296324;

  public static final int action_mode_bar = 2131296325;

  public static final int action_mode_bar_stub = 2131296326;

  public static final int action_mode_close_button = 2131296327;

  public static final int action_text = 2131296330;

  public static final int actions = 2131296331;

  public static final int activity_chooser_view_content = 2131296332;

  public static final int add = 2131296333;

  public static final int alertTitle = 2131296341;

  public static final int async = 2131296354;

  public static final int blocking = 2131296372;

  public static final int buttonPanel = 2131296384;

  public static final int checkbox = 2131296411;

  public static final int checked = 2131296412;

  public static final int chronometer = 2131296413;

  public static final int content = 2131296443;

  public static final int contentPanel = 2131296444;

  public static final int custom = 2131296457;

  public static final int customPanel = 2131296458;

  public static final int decor_content_parent = 2131296464;

  public static final int default_activity_button = 2131296465;

  public static final int dialog_button = 2131296474;

  public static final int edit_query = 2131296507;

  public static final int expand_activities_button = 2131296520;

  public static final int expanded_menu = 2131296521;

  public static final int forever = 2131296547;

  /**
   * Holds the same value as ViewTagRes.fragment_container_view_tag, so both names compare equal.
   */
  public static final int fragment_container_view_tag = 2131296553;

  public static final int group_divider = 2131296573;

  public static final int home = 2131296585;

  public static final int icon = 2131296594;

  public static final int icon_group = 2131296596;

  public static final int image = 2131296601;

  public static final int info = 2131296607;

  public static final int italic = 2131296617;

  public static final int line1 = 2131296629;

  public static final int line3 = 2131296630;

  /**
   * listMode sorts before list_item because 'M' comes before '_' in ASCII, which is why camelCase
   * and snake_case names interleave.
   */
  public static final int listMode = 2131296632;

  public static final int list_item = 2131296633;

  public static final int message = 2131296671;

  public static final int messageText = 2131296673;

  public static final int multiply = 2131296707;

  public static final int negativeBtn = 2131296717;

  public static final int negativeLayout = 2131296719;

  public static final int none = 2131296725;

  public static final int normal = 2131296726;

  public static final int notification_background = 2131296728;

  public static final int notification_main_column = 2131296729;

  public static final int notification_main_column_container = 2131296730;

  public static final int off = 2131296732;

  /**
   * off is 2131296732 and on is 2131296734, so even adjacent names may differ by more than one.
   */
  public static final int on = 2131296734;

  public static final int parentPanel = 2131296762;

  public static final int permissionIcon = 2131296774;

  public static final int permissionText = 2131296775;

  public static final int permissionsLayout = 2131296776;

  public static final int positiveBtn = 2131296781;

  public static final int positiveLayout = 2131296783;

  public static final int progress_circular = 2131296795;

  public static final int progress_horizontal = 2131296796;

  public static final int radio = 2131296805;

  public static final int right_icon = 2131296825;

  public static final int right_side = 2131296826;

  public static final int screen = 2131296842;

  public static final int scrollIndicatorDown = 2131296844;

  public static final int scrollIndicatorUp = 2131296845;

  public static final int scrollView = 2131296846;

  public static final int search_badge = 2131296848;

  public static final int search_bar = 2131296849;

  public static final int search_button = 2131296850;

  public static final int search_close_btn = 2131296851;

  public static final int search_edit_frame = 2131296852;

  public static final int search_go_btn = 2131296853;

  public static final int search_mag_icon = 2131296854;

  public static final int search_plate = 2131296855;

  public static final int search_src_text = 2131296856;

  public static final int search_voice_btn = 2131296857;

  public static final int select_dialog_listview = 2131296861;

  public static final int shortcut = 2131296876;

  public static final int spacer = 2131296899;

  /**
   * Holds the same value as ViewTagRes.special_effects_controller_view_tag.
   */
  public static final int special_effects_controller_view_tag = 2131296906;

  public static final int split_action_bar = 2131296915;

  /**
   * src_atop, src_in and src_over are consecutive, at 2131296920 to 2131296922.
   */
  public static final int src_atop = 2131296920;

  public static final int src_in = 2131296921;

  public static final int src_over = 2131296922;

  public static final int submenuarrow = 2131296949;

  public static final int submit_area = 2131296950;

  public static final int tabMode = 2131296954;

  /**
   * The tag_ entries run one apart from 2131296955 to 2131296967, thirteen ids in all.
   */
  public static final int tag_accessibility_actions = 2131296955;

  public static final int tag_accessibility_clickable_spans = 2131296956;

  public static final int tag_accessibility_heading = 2131296957;

  public static final int tag_accessibility_pane_title = 2131296958;

  public static final int tag_on_apply_window_listener = 2131296959;

  public static final int tag_on_receive_content_listener = 2131296960;

  public static final int tag_on_receive_content_mime_types = 2131296961;

  public static final int tag_screen_reader_focusable = 2131296962;

  public static final int tag_state_description = 2131296963;

  public static final int tag_transition_group = 2131296964;

  public static final int tag_unhandled_key_event_manager = 2131296965;

  public static final int tag_unhandled_key_listeners = 2131296966;

  public static final int tag_window_insets_animation_callback = 2131296967;

  /**
   * text at 2131296968 follows directly after the last tag_ id, 2131296967.
   */
  public static final int text = 2131296968;

  public static final int text2 = 2131296969;

  public static final int textSpacerNoButtons = 2131296974;

  public static final int textSpacerNoTitle = 2131296975;

  public static final int time = 2131296988;

  public static final int title = 2131296990;

  public static final int titleDividerNoCustom = 2131296991;

  public static final int title_template = 2131296994;

  public static final int topPanel = 2131297002;

  public static final int unchecked = 2131297012;

  public static final int uniform = 2131297013;

  public static final int up = 2131297015;

  /**
   * The four view_tree_ ids run one apart, from 2131297033 to 2131297036.
   */
  public static final int view_tree_lifecycle_owner = 2131297033;

  public static final int view_tree_on_back_pressed_dispatcher_owner = 2131297034;

  public static final int view_tree_saved_state_registry_owner = 2131297035;

  public static final int view_tree_view_model_store_owner = 2131297036;

  /**
   * Holds the same value as ViewTagRes.visible_removing_fragment_view_tag.
   */
  public static final int visible_removing_fragment_view_tag = 2131297038;

  public static final int wrap_content = 2131297055;

  /**
   * This is the only constructor and it is private, so no IdRes object is created; the class is
   * used only through its static fields.
   */
  private IdRes() {
  }
}
