/*
 * Styleable attribute table holding android orientation, found at index
 * ViewPager2_android_orientation.
 */
package app.ui.viewpager;

public final class ViewPager2Attrs {

    public static final int[] ViewPager2 = new int[]{
            android.R.attr.orientation
    };

    public static final int ViewPager2_android_orientation = 0;

    private ViewPager2Attrs() {}
}
