/*
 * Holds fixed integer ID constants under readable names in a final class with a private
 * constructor, so it is never instantiated. All fields but one are set in their declarations and
 * are compile-time constants. Code that uses those copies their values when compiled, so changing
 * one here requires recompiling its users. def_drawer_elevation alone is set in a static block and
 * is read when the program runs.
 */
package app.resources;

public final class DimenIds
{
    private DimenIds()
    {
    }
    
    /**
     * Blank final, assigned exactly once when the class is initialized.
     */
    public final static int def_drawer_elevation;
    
    /**
     * The compat_ entries occupy one consecutive run of values and the notification_ entries
     * another.
     */
    public final static int compat_button_inset_horizontal_material =
            2131165273 ;
    public final static int compat_button_inset_vertical_material =
            2131165274 ;
    public final static int compat_button_padding_horizontal_material =
            2131165275 ;
    public final static int compat_button_padding_vertical_material =
            2131165276 ;
    public final static int compat_control_corner_material =
            2131165277 ;
    public final static int compat_notification_large_icon_max_height =
            2131165278 ;
    public final static int compat_notification_large_icon_max_width =
            2131165279 ;
    public final static int notification_action_icon_size =
            2131165961 ;
    public final static int notification_action_text_size =
            2131165962 ;
    public final static int notification_big_circle_margin =
            2131165963 ;
    public final static int notification_content_margin_start =
            2131165964 ;
    public final static int notification_large_icon_height =
            2131165965 ;
    public final static int notification_large_icon_width =
            2131165966 ;
    public final static int notification_main_column_padding_top =
            2131165967 ;
    public final static int notification_media_narrow_margin =
            2131165968 ;
    public final static int notification_right_icon_size =
            2131165969 ;
    public final static int notification_right_side_padding_top =
            2131165970 ;
    public final static int notification_small_icon_background_padding =
            2131165971 ;
    public final static int notification_small_icon_size_as_large =
            2131165972 ;
    public final static int notification_subtext_size =
            2131165973 ;
    public final static int notification_top_pad   =
            2131165974 ;
    public final static int notification_top_pad_large_text =
            2131165975 ;

    /**
     * Runs once when the class is first initialized, e.g. on the first read of
     * def_drawer_elevation.
     */
    static
    {
        def_drawer_elevation = 2131165280;
    }
}
