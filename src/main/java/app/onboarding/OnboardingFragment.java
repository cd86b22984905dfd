/*
 * Shows a swipeable set of slides from AppDependencies.instance in a ViewPager, with a dot
 * indicator, a title built from a string resource, and next, back and optional close controls. The
 * adapter keeps a position-to-holder map of live pages, so a delayed sizing pass can read each
 * page's content height for the indicator's bottom placement. Next is hidden on the last page.
 * Back on the first page pops the fragment back stack.
 */
package app.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import me.relex.circleindicator.CircleIndicator;

import app.ui3.AppDependencies;
import onboarding.OnboardingSlide;
import app.ui2.BottomPaddingAdjuster;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.flavorconfig.FlavorConfig;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.view.ItemViewHolder;

public class OnboardingFragment extends Fragment implements View.OnClickListener,
    CardCallback, BackHandler {
    ViewGroup rootView;
    CircleIndicator indicator;
    ViewPager pager;
    View nextButton;
    View backButton;
    protected TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The same AppDependencies.instance, viewed as a FlavorConfig, supplies the layout, the
        // welcome text and the slides.
        final FlavorConfig flavorConfig = AppDependencies.instance;
        rootView = (ViewGroup)inflater.inflate(flavorConfig.getHeaderLayoutResId(),
                container, false);
        pager = rootView.findViewById(R.id.pager);
        indicator = rootView.findViewById(R.id.indicator);
        backButton = rootView.findViewById(R.id.prev);
        nextButton = rootView.findViewById(R.id.next);
        titleView = rootView.findViewById(R.id.title);
        Context context = rootView.getContext();
        String title = context.getString(R.string.menu_demo);
        // Every match of "_DEVICE_" in the menu_demo string is replaced by the config's welcome
        // text.
        title = title.replaceAll("_DEVICE_", flavorConfig.getWelcomeText(rootView.getContext()));
        titleView.setText(title);
        final OnboardingAdapter adapter = new OnboardingAdapter(context);
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // The visibility only updates on page changes, so the first page keeps the layout's
        // initial visibility. With 3 slides, selecting position 2 hides next, and swiping back to
        // 1 shows it again.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == adapter.getCount() - 1) {
                    nextButton.setVisibility(View.GONE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        });
        schedulePageSizing(adapter);

        // Not every header layout has a close button. When one is present, it behaves like the
        // system back key.
        View closeButton = rootView.findViewById(R.id.close);
        if(null != closeButton){
            closeButton.setOnClickListener(this::onCloseClicked);
        }

        return rootView;
    }

    private void onCloseClicked(View view) {
        goBack();
    }

    /**
     * getActivity is null once the fragment is detached; a close tap then does nothing.
     */
    private void goBack() {
        ComponentActivity activity = getActivity();
        if(activity != null){
            activity.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Next moves forward one page unless it is already on the last. Prev moves back one page,
        // or on page 0 leaves onboarding by popping the back stack.
        switch(v.getId()) {
            case R.id.next: {
                int current = pager.getCurrentItem();
                PagerAdapter adapter = pager.getAdapter();
                // With 4 slides, current 3 equals count - 1, so next does nothing.
                if (adapter != null && current < adapter.getCount() - 1) {
                    pager.setCurrentItem(current + 1, true);
                }
            } break;
            case R.id.prev: {
                int current = pager.getCurrentItem();
                if (current > 0) {
                    pager.setCurrentItem(current - 1, true);
                } else {
                    requireActivity().getSupportFragmentManager().popBackStack();
                }
            } break;
        }
    }

    @Override
    public Page getPage() {
        return new Page(23);
    }

    /**
     * Each pager item object is an ItemViewHolder rather than a View, so isViewFromObject matches
     * a page view to its holder through getRoot.
     */
    protected static class OnboardingAdapter extends PagerAdapter {

        private final OnboardingSlide[] slides;
        /**
         * Holds only the pages the ViewPager currently keeps alive. An entry is added in
         * instantiateItem and removed in destroyItem, keyed by position.
         */
        private final SparseArray views = new SparseArray();

        public OnboardingAdapter(Context context) {
            slides = AppDependencies.instance.createMenuItems(context);
        }

        @Override
        public int getCount() {
            return slides.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object instanceof ItemViewHolder &&
                view == ((ItemViewHolder)object).getRoot();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ItemViewHolder holder = new ItemViewHolder(container, false);
            holder.bind(slides[position]);
            container.addView(holder.getRoot());
            views.append(position, holder);
            return holder;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView(((ItemViewHolder)view).getRoot());
            views.remove(position);
        }

        /**
         * A position whose page isn't instantiated has no holder and reports height 0.
         */
        public int getPageHeight(int position) {
            ItemViewHolder itemHolder = (ItemViewHolder)views.get(position);
            return itemHolder == null ? 0 : itemHolder.getContentHeight();
        }
    }

    @Override
    public void onPageChanged(Page page) {

    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    /**
     * The sizing runs once, 400 ms after the view is created, on the looper of the creating
     * thread. Later page swipes don't schedule it again. BottomPaddingAdjuster gets the indicator,
     * the pager and a per-position height lookup from the adapter.
     */
    protected void schedulePageSizing(OnboardingAdapter adapter) {
        BottomPaddingAdjuster bottomAdjuster =
            new BottomPaddingAdjuster(indicator, pager, adapter::getPageHeight);
        Handler handler = new Handler();
        //noinspection Convert2MethodRef
        handler.postDelayed(() -> bottomAdjuster.updateTranslation(), 400);
    }
}
