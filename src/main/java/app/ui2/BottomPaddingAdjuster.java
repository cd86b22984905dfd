package app.ui2;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Moves the view vertically with a spring animation to follow the height of the current page.
 */
public class BottomPaddingAdjuster {

    private final View view;
    private final SpringAnimator translator;
    private final ViewPager viewPager;
    private final PageHeightProvider heightProvider;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BottomPaddingAdjuster(View leftView, ViewPager viewPager,
                                 PageHeightProvider heightProvider) {
        this.view = leftView;
        this.translator = new SpringAnimator(v -> leftView.setTranslationY(v));
        this.viewPager = viewPager;
        this.heightProvider = heightProvider;
        translator.setDuration2(400);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTranslation();
            }
        });
    }

    public void updateTranslation() {
        int currentPage = viewPager.getCurrentItem();
        int pageHeight = heightProvider.getPageHeight(currentPage);
        // Zero is treated as not yet measured, and the update is retried every 50 ms until a
        // height is available.
        if (pageHeight == 0) {
            // Page height not known yet, try again shortly
            handler.postDelayed(this::updateTranslation, 50);
            return;
        }
        // This is the pager's inner height minus the page height minus the view's bottom edge, and
        // it can be negative.
        int emptySpaceHeight = (viewPager.getHeight() - viewPager.getPaddingBottom() - viewPager.getPaddingTop())
                - pageHeight - view.getBottom();
        int bottomPx = emptySpaceHeight;
        translator.animateTo(bottomPx);
    }

    public interface PageHeightProvider {

        int getPageHeight(int pageIndex);

    }

}
