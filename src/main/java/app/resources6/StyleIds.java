/*
 * Groups eight fixed int constants named after compat notification and widget styles. Being static
 * final primitives, they are inlined wherever they are used, and the private constructor prevents
 * instances.
 */
package app.resources6;

public final class StyleIds {
    public static final int TextAppearance_Compat_Notification = 2131952143;
    public static final int TextAppearance_Compat_Notification_Info = 2131952144;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131952146;
    public static final int TextAppearance_Compat_Notification_Time = 2131952149;
    public static final int TextAppearance_Compat_Notification_Title = 2131952151;
    public static final int Widget_Compat_NotificationActionContainer = 2131952512;
    public static final int Widget_Compat_NotificationActionText = 2131952513;
    public static final int Widget_Support_CoordinatorLayout = 2131952816;

    private StyleIds() {
    }
}
