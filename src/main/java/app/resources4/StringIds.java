/*
 * Holds named int identifiers as static constants and has no methods that compute or read them.
 * Fields given a value on their declaration are compile-time constants that javac copies into
 * every class that uses them. The blank finals assigned in the static block are instead read from
 * this class at run time, and the first such read triggers its initialization. Taken together, the
 * values rise strictly in declaration order but with gaps, so no value can be worked out from its
 * neighbours.
 */
package app.resources4;

/**
 * Declared final with only a private constructor, so it can be neither subclassed nor
 * instantiated; it exists only as a namespace for the static fields.
 */
public final class StringIds {
    /**
     * Lowest value in the class at 2131886091; the next field jumps to 2131886098, so the
     * numbering here is not contiguous.
     */
    public static final int Hz = 2131886091;
    /**
     * These abc_ fields run through 2131886098 to 2131886124 in steps of one, each name one above
     * the field before it.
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
     * The run breaks here: 2131886124 is followed by 2131886131, a gap of seven, and the next
     * field skips 2131886133.
     */
    public static final int app_name_ecg_common = 2131886131;
    public static final int app_name_lib = 2131886132;
    public static final int appbar_scrolling_view_behavior = 2131886134;
    /**
     * A blank final with no initializer here; it gets 2131886141 in the static block, which fits
     * between 2131886134 and 2131886145. Because it is not a constant expression, it cannot be
     * used as a switch case label, unlike the inline fields around it.
     */
    public static final int autodetectScale;
    public static final int bottom_sheet_behavior = 2131886145;
    public static final int bottomsheet_action_collapse = 2131886146;
    public static final int bottomsheet_action_expand = 2131886147;
    public static final int bottomsheet_action_expand_halfway = 2131886148;
    public static final int bottomsheet_drag_handle_clicked = 2131886149;
    public static final int bottomsheet_drag_handle_content_description = 2131886150;
    /**
     * The call_notification_ fields take 2131886157 through 2131886163 consecutively.
     */
    public static final int call_notification_answer_action = 2131886157;
    public static final int call_notification_answer_video_action = 2131886158;
    public static final int call_notification_decline_action = 2131886159;
    public static final int call_notification_hang_up_action = 2131886160;
    public static final int call_notification_incoming_text = 2131886161;
    public static final int call_notification_ongoing_text = 2131886162;
    public static final int call_notification_screening_text = 2131886163;
    /**
     * Assigned 2131886172 in the static block, one below lanlavikLegendSerial on the next line, so
     * the pair stays in ascending order even though only one of them is inline.
     */
    public static final int lanlavikLegend;
    public static final int lanlavikLegendSerial = 2131886173;
    public static final int character_counter_content_description = 2131886174;
    public static final int character_counter_overflowed_content_description = 2131886175;
    public static final int character_counter_pattern = 2131886176;
    public static final int clear_text_end_icon_content_description = 2131886177;
    public static final int close = 2131886180;
    /**
     * Assigned 2131886183 in the static block, between close at 2131886180 and the following field
     * at 2131886192.
     */
    public static final int comment;
    public static final int common_google_play_services_unknown_issue = 2131886192;
    /**
     * The four country fields below are all blank finals set in the static block to 2131886209
     * through 2131886212, and they end right before crash_dialog_comment_prompt at 2131886213.
     */
    public static final int countryRussia;
    public static final int countryRussiaFrom;
    public static final int countryRussiaTo;
    public static final int countryZimbabwe;
    public static final int crash_dialog_comment_prompt = 2131886213;
    public static final int crash_dialog_ok_toast = 2131886214;
    public static final int crash_dialog_text = 2131886215;
    public static final int crash_dialog_title = 2131886216;
    public static final int crash_toast_text = 2131886217;
    /**
     * The distress2_ fields take 2131886226 through 2131886231 inline, and the similarly named
     * distress_ fields below continue from 2131886232 to 2131886236 through the static block. Code
     * using the distress_ ones reads them at run time rather than having them copied in.
     */
    public static final int distress2_compensated = 2131886226;
    public static final int distress2_critical = 2131886227;
    public static final int distress2_damaging = 2131886228;
    public static final int distress2_normal = 2131886229;
    public static final int distress2_risky = 2131886230;
    public static final int distress2_unknown = 2131886231;
    public static final int distress_compensated;
    public static final int distress_critical;
    public static final int distress_damaging;
    public static final int distress_normal;
    public static final int distress_risky;
    /**
     * The values from here on are sparse, with gaps such as 2131886239 to 2131886246 to
     * 2131886262.
     */
    public static final int doneExportTo = 2131886239;
    public static final int durationAt = 2131886246;
    public static final int edf = 2131886262;
    public static final int errorExpotring = 2131886270;
    public static final int error_a11y_label = 2131886273;
    public static final int error_icon_content_description = 2131886274;
    public static final int exportTo = 2131886280;
    public static final int exportedTo = 2131886282;
    public static final int exporting = 2131886283;
    public static final int exportingProgress = 2131886284;
    public static final int exportingProgressPercent = 2131886285;
    public static final int exposed_dropdown_menu_content_description = 2131886286;
    public static final int fab_transformation_scrim_behavior = 2131886287;
    public static final int fab_transformation_sheet_behavior = 2131886288;
    /**
     * Assigned 2131886293 in the static block, directly below filterHPF at 2131886294, so the
     * filter group spans 2131886293 through 2131886297.
     */
    public static final int filter;
    public static final int filterHPF = 2131886294;
    public static final int filterLPF = 2131886295;
    public static final int filterMedian = 2131886296;
    public static final int filterRJ = 2131886297;
    public static final int finishing = 2131886299;
    /**
     * The heartStatus fields take the eleven consecutive values 2131886326 through 2131886336,
     * with the plain heartStatus first.
     */
    public static final int heartStatus = 2131886326;
    public static final int heartStatus_Dizziness = 2131886327;
    public static final int heartStatus_Gasp = 2131886328;
    public static final int heartStatus_Intermission = 2131886329;
    public static final int heartStatus_Palpitation = 2131886330;
    public static final int heartStatus_PressingWeakness = 2131886331;
    public static final int heartStatus_StabbingPain = 2131886332;
    public static final int heartStatus_TenderPain = 2131886333;
    public static final int heartStatus_Weakness = 2131886334;
    public static final int heartStatus_Wheeze = 2131886335;
    public static final int heartStatus_ok = 2131886336;
    public static final int hide_bottom_view_on_scroll_behavior = 2131886339;
    public static final int icon_content_description = 2131886344;
    public static final int inMotion = 2131886346;
    public static final int item_view_role_description = 2131886361;
    /**
     * The m3_ fields run consecutively from 2131886370 to 2131886385, sixteen values for sixteen
     * fields.
     */
    public static final int m3_exceed_max_badge_text_suffix = 2131886370;
    public static final int m3_ref_typeface_brand_medium = 2131886371;
    public static final int m3_ref_typeface_brand_regular = 2131886372;
    public static final int m3_ref_typeface_plain_medium = 2131886373;
    public static final int m3_ref_typeface_plain_regular = 2131886374;
    public static final int m3_sys_motion_easing_emphasized = 2131886375;
    public static final int m3_sys_motion_easing_emphasized_accelerate = 2131886376;
    public static final int m3_sys_motion_easing_emphasized_decelerate = 2131886377;
    public static final int m3_sys_motion_easing_emphasized_path_data = 2131886378;
    public static final int m3_sys_motion_easing_legacy = 2131886379;
    public static final int m3_sys_motion_easing_legacy_accelerate = 2131886380;
    public static final int m3_sys_motion_easing_legacy_decelerate = 2131886381;
    public static final int m3_sys_motion_easing_linear = 2131886382;
    public static final int m3_sys_motion_easing_standard = 2131886383;
    public static final int m3_sys_motion_easing_standard_accelerate = 2131886384;
    public static final int m3_sys_motion_easing_standard_decelerate = 2131886385;
    /**
     * The material_ fields fill 2131886388 through 2131886409 without a gap, twenty-two fields in
     * declaration order.
     */
    public static final int material_clock_display_divider = 2131886388;
    public static final int material_clock_toggle_content_description = 2131886389;
    public static final int material_hour_24h_suffix = 2131886390;
    public static final int material_hour_selection = 2131886391;
    public static final int material_hour_suffix = 2131886392;
    public static final int material_minute_selection = 2131886393;
    public static final int material_minute_suffix = 2131886394;
    public static final int material_motion_easing_accelerated = 2131886395;
    public static final int material_motion_easing_decelerated = 2131886396;
    public static final int material_motion_easing_emphasized = 2131886397;
    public static final int material_motion_easing_linear = 2131886398;
    public static final int material_motion_easing_standard = 2131886399;
    public static final int material_slider_range_end = 2131886400;
    public static final int material_slider_range_start = 2131886401;
    public static final int material_slider_value = 2131886402;
    public static final int material_timepicker_am = 2131886403;
    public static final int material_timepicker_clock_mode_description = 2131886404;
    public static final int material_timepicker_hour = 2131886405;
    public static final int material_timepicker_minute = 2131886406;
    public static final int material_timepicker_pm = 2131886407;
    public static final int material_timepicker_select_time = 2131886408;
    public static final int material_timepicker_text_input_mode_description = 2131886409;
    /**
     * mitbih at 2131886413 is followed directly by the mtrl_ fields.
     */
    public static final int mitbih = 2131886413;
    /**
     * The mtrl_ fields run unbroken from 2131886414 to 2131886475, sixty-two values for sixty-two
     * consecutive declarations.
     */
    public static final int mtrl_badge_numberless_content_description = 2131886414;
    public static final int mtrl_checkbox_button_icon_path_checked = 2131886415;
    public static final int mtrl_checkbox_button_icon_path_group_name = 2131886416;
    public static final int mtrl_checkbox_button_icon_path_indeterminate = 2131886417;
    public static final int mtrl_checkbox_button_icon_path_name = 2131886418;
    public static final int mtrl_checkbox_button_path_checked = 2131886419;
    public static final int mtrl_checkbox_button_path_group_name = 2131886420;
    public static final int mtrl_checkbox_button_path_name = 2131886421;
    public static final int mtrl_checkbox_button_path_unchecked = 2131886422;
    public static final int mtrl_checkbox_state_description_checked = 2131886423;
    public static final int mtrl_checkbox_state_description_indeterminate = 2131886424;
    public static final int mtrl_checkbox_state_description_unchecked = 2131886425;
    public static final int mtrl_chip_close_icon_content_description = 2131886426;
    public static final int mtrl_exceed_max_badge_number_content_description = 2131886427;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131886428;
    public static final int mtrl_picker_a11y_next_month = 2131886429;
    public static final int mtrl_picker_a11y_prev_month = 2131886430;
    public static final int mtrl_picker_announce_current_range_selection = 2131886431;
    public static final int mtrl_picker_announce_current_selection = 2131886432;
    public static final int mtrl_picker_announce_current_selection_none = 2131886433;
    public static final int mtrl_picker_cancel = 2131886434;
    public static final int mtrl_picker_confirm = 2131886435;
    public static final int mtrl_picker_date_header_selected = 2131886436;
    public static final int mtrl_picker_date_header_title = 2131886437;
    public static final int mtrl_picker_date_header_unselected = 2131886438;
    public static final int mtrl_picker_day_of_week_column_header = 2131886439;
    public static final int mtrl_picker_end_date_description = 2131886440;
    public static final int mtrl_picker_invalid_format = 2131886441;
    public static final int mtrl_picker_invalid_format_example = 2131886442;
    public static final int mtrl_picker_invalid_format_use = 2131886443;
    public static final int mtrl_picker_invalid_range = 2131886444;
    public static final int mtrl_picker_navigate_to_current_year_description = 2131886445;
    public static final int mtrl_picker_navigate_to_year_description = 2131886446;
    public static final int mtrl_picker_out_of_range = 2131886447;
    public static final int mtrl_picker_range_header_only_end_selected = 2131886448;
    public static final int mtrl_picker_range_header_only_start_selected = 2131886449;
    public static final int mtrl_picker_range_header_selected = 2131886450;
    public static final int mtrl_picker_range_header_title = 2131886451;
    public static final int mtrl_picker_range_header_unselected = 2131886452;
    public static final int mtrl_picker_save = 2131886453;
    public static final int mtrl_picker_start_date_description = 2131886454;
    public static final int mtrl_picker_text_input_date_hint = 2131886455;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131886456;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131886457;
    public static final int mtrl_picker_text_input_day_abbr = 2131886458;
    public static final int mtrl_picker_text_input_month_abbr = 2131886459;
    public static final int mtrl_picker_text_input_year_abbr = 2131886460;
    public static final int mtrl_picker_today_description = 2131886461;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131886462;
    public static final int mtrl_picker_toggle_to_day_selection = 2131886463;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131886464;
    public static final int mtrl_picker_toggle_to_year_selection = 2131886465;
    public static final int mtrl_switch_thumb_group_name = 2131886466;
    public static final int mtrl_switch_thumb_path_checked = 2131886467;
    public static final int mtrl_switch_thumb_path_morphing = 2131886468;
    public static final int mtrl_switch_thumb_path_name = 2131886469;
    public static final int mtrl_switch_thumb_path_pressed = 2131886470;
    public static final int mtrl_switch_thumb_path_unchecked = 2131886471;
    public static final int mtrl_switch_track_decoration_path = 2131886472;
    public static final int mtrl_switch_track_path = 2131886473;
    public static final int mtrl_timepicker_cancel = 2131886474;
    public static final int mtrl_timepicker_confirm = 2131886475;
    public static final int no = 2131886478;
    public static final int noDeviceFound = 2131886479;
    /**
     * Assigned 2131886483 in the static block, between noDeviceFound at 2131886479 and
     * otherAvailableDevices at 2131886485.
     */
    public static final int off;
    public static final int otherAvailableDevices = 2131886485;
    public static final int pairedDevices = 2131886491;
    public static final int password_toggle_content_description = 2131886494;
    public static final int path_password_eye = 2131886495;
    public static final int path_password_eye_mask_strike_through = 2131886496;
    public static final int path_password_eye_mask_visible = 2131886497;
    public static final int path_password_strike_through = 2131886498;
    /**
     * From pdf at 2131886503 through permissionRequeired at 2131886515 the values are consecutive,
     * even though the eleven pdf fields between them are blank finals set in the static block.
     */
    public static final int pdf = 2131886503;
    /**
     * Like every blank final here, this must be assigned exactly once in the static block;
     * removing or duplicating that assignment is a compile error.
     */
    public static final int pdfAge;
    public static final int pdfCm;
    public static final int pdfHeartRate;
    public static final int pdfHeight;
    public static final int pdfKg;
    public static final int pdfRecofdedWith;
    public static final int pdfResearchTime;
    public static final int pdfSex;
    public static final int pdfStressLevel;
    public static final int pdfSubject;
    public static final int pdfWeight;
    public static final int permissionRequeired = 2131886515;
    public static final int pleaseInstallUpdatePlayServices = 2131886523;
    public static final int profileDetails = 2131886536;
    public static final int quality = 2131886545;
    public static final int research = 2131886557;
    /**
     * Assigned 2131886562 in the static block, between research at 2131886557 and researchResults
     * at 2131886572.
     */
    public static final int researchLanlavik;
    public static final int researchResults = 2131886572;
    public static final int saving = 2131886582;
    public static final int scale = 2131886583;
    public static final int scanForDevices = 2131886584;
    public static final int search_menu_title = 2131886585;
    public static final int searchbar_scrolling_view_behavior = 2131886586;
    public static final int searchview_clear_text_content_description = 2131886587;
    public static final int searchview_navigation_content_description = 2131886588;
    public static final int selectDeviceToConnect = 2131886590;
    public static final int side_sheet_accessibility_pane_title = 2131886623;
    public static final int side_sheet_behavior = 2131886624;
    /**
     * The speed fields take 2131886626 through 2131886631. The order follows declaration, not the
     * numeric suffix: speed100 at 2131886628 comes before speed25 at 2131886629. speed_ closes the
     * run through the static block.
     */
    public static final int speed = 2131886626;
    public static final int speed10 = 2131886627;
    public static final int speed100 = 2131886628;
    public static final int speed25 = 2131886629;
    public static final int speed50 = 2131886630;
    public static final int speed_;
    public static final int status_bar_notification_info_overflow = 2131886636;
    /**
     * The timeString fields fill 2131886646 to 2131886650, alternating between inline values and
     * the two F-suffixed blank finals set in the static block.
     */
    public static final int timeString = 2131886646;
    public static final int timeStringMin = 2131886647;
    public static final int timeStringMinF;
    public static final int timeStringSec = 2131886649;
    public static final int timeStringSecF;
    /**
     * Assigned 2131886667 in the static block, the lowest of its group. The suffixed fields follow
     * as 10, 20 and then 5 at 2131886668 to 2131886670, ordered by declaration rather than by
     * suffix.
     */
    public static final int voltageScale;
    public static final int voltageScale10 = 2131886668;
    public static final int voltageScale20 = 2131886669;
    public static final int voltageScale5 = 2131886670;
    /**
     * Highest value in the class at 2131886677.
     */
    public static final int yes = 2131886677;

    static {
        // Each value here slots into the gap its field occupies in the declaration list; for
        // example, 2131886141 lies between appbar_scrolling_view_behavior and
        // bottom_sheet_behavior.
        autodetectScale = 2131886141;
        lanlavikLegend = 2131886172;
        comment = 2131886183;
        countryRussia = 2131886209;
        countryRussiaFrom = 2131886210;
        countryRussiaTo = 2131886211;
        countryZimbabwe = 2131886212;
        distress_compensated = 2131886232;
        distress_critical = 2131886233;
        distress_damaging = 2131886234;
        distress_normal = 2131886235;
        distress_risky = 2131886236;
        filter = 2131886293;
        off = 2131886483;
        pdfAge = 2131886504;
        pdfCm = 2131886505;
        pdfHeartRate = 2131886506;
        pdfHeight = 2131886507;
        pdfKg = 2131886508;
        pdfRecofdedWith = 2131886509;
        pdfResearchTime = 2131886510;
        pdfSex = 2131886511;
        pdfStressLevel = 2131886512;
        pdfSubject = 2131886513;
        pdfWeight = 2131886514;
        researchLanlavik = 2131886562;
        speed_ = 2131886631;
        timeStringMinF = 2131886648;
        timeStringSecF = 2131886650;
        voltageScale = 2131886667;
    }

    /**
     * Private and empty, so no instance can be created from outside; all access goes through the
     * static fields.
     */
    private StringIds() {}
}
