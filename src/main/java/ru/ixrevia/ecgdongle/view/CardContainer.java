/*
 * Scroll container whose only direct child is a vertical LinearLayout, content; all other added
 * children go into content. ViewSwitchBuilder queues show and hide steps. runTransition applies
 * them at once, or as a scene enter action that animates content bounds, other view changes and
 * the scroll to the last shown view. The transitioning flag is set for the animation and cleared
 * by the end or cancel listener. While it is set, focus and rectangle requests are ignored. On
 * each scroll, the child with the largest visible height becomes the primary view, and the
 * listener hears about changes.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.transition.AutoTransition;
import androidx.transition.ChangeBounds;
import androidx.transition.Scene;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import java.util.ArrayList;

public class CardContainer extends ScrollView {

    /**
     * Null until initContent runs in the constructor; the addView overrides test it to decide
     * where a child goes.
     */
    LinearLayout content;
    /**
     * Set by runTransition before an animated switch and cleared by the end or cancel listeners.
     * It gates requestChildFocus and requestChildRectangleOnScreen.
     */
    boolean transitioning;
    private PrimaryViewListener primaryViewListener;
    /**
     * Last primary view reported to the listener. It is compared on each scroll so the listener
     * fires only on change.
     */
    private View primaryView = null;

    public CardContainer(Context context) {
        this(context, null);
    }

    public CardContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initContent(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child) {
        // Children added after construction, such as inflated XML children, go into content, so
        // the ScrollView keeps its single allowed child.
        if (content == null) {
            super.addView(child);
        }
        else {
            content.addView(child);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (content == null) {
            super.addView(child, params);
        }
        else {
            content.addView(child, params);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // ScrollView's two-argument addView, which initContent calls for content itself, ends here.
        if (content == null || child == content) {
            super.addView(child, index, params);
        }
        else {
            // The index is dropped here, so the child is appended at the end of content.
            content.addView(child, params);
        }
    }

    void addTransitionCompatListener(final Transition transition) {
        // Uses the androidx listener. Both the end and cancel callbacks clear transitioning.
        transition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition t) {
            }

            @Override
            public void onTransitionCancel(Transition t) {
                transitioning = false;
            }

            @Override
            public void onTransitionPause(Transition t) {
            }

            @Override
            public void onTransitionResume(Transition t) {
            }

            @Override
            public void onTransitionEnd(Transition t) {
                transitioning = false;
            }
        });
    }

    /**
     * Platform counterpart of addTransitionCompatListener, used on the API 19+ path; end and
     * cancel both clear transitioning.
     */
    void addTransitionListener(final android.transition.Transition transition) {
        transition.addListener(new android.transition.Transition.TransitionListener() {
            @Override
            public void onTransitionStart(android.transition.Transition transition) {

            }

            @Override
            public void onTransitionEnd(android.transition.Transition transition) {
                transitioning = false;
            }

            @Override
            public void onTransitionCancel(android.transition.Transition transition) {
                transitioning = false;
            }

            @Override
            public void onTransitionPause(android.transition.Transition transition) {

            }

            @Override
            public void onTransitionResume(android.transition.Transition transition) {

            }
        });
    }

    public ViewSwitchBuilder newSwitchBuilder() {
        return new ViewSwitchBuilder();
    }

    void initContent(Context context, AttributeSet attrs, int defStyleAttr) {
        content = new LinearLayout(getContext());

        int paddingDp = 4;
        // 4 dp converted to pixels; density 2.0 gives 8 px.
        int padding = (int) (paddingDp * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        // Full width and wrap-content height let content grow past the viewport, which is what
        // gives the ScrollView something to scroll.
        ViewGroup.LayoutParams contentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        content.setOrientation(LinearLayout.VERTICAL);
        super.addView(content, contentParams);
    }

    /**
     * Scans content's children and keeps the one with the largest visible height. Because the test
     * is strict, the first of equal heights wins. Visible heights 120, 300, 300 pick the second
     * child. It returns null when no child shows any height.
     */
    public View getPrimaryView() {
        int primaryCandidateScore = 0;
        View primaryCandidate = null;
        int childCount = content.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View view = content.getChildAt(i);
            int score = visibleHeightOf(view); // total visible height of the view
            if (score > primaryCandidateScore) {
                primaryCandidateScore = score;
                primaryCandidate = view;
            }
        }
        return primaryCandidate;
    }

    public void showView(View view) {
        if (view == null)
            return;
        if (view.getParent() == null) {
            content.addView(view);
        }
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Child bounds are relative to content, so subtracting scrollY plus content's top moves them
     * into viewport coordinates. Example: height 800, scrollY 500, content top 0, child 400 to
     * 1000. visibleBottom is 500 and the top clamps from -100 to 0, so the result is min(500, 800)
     * - 0 = 500.
     */
    private int visibleHeightOf(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return 0;
        int scrollY = getScrollY();

        int cardContainerHeight = getHeight();
        int cardTop = view.getTop();
        int cardBottom = view.getBottom();

        int visibleBottom = cardBottom - (scrollY + content.getTop());
        // The first test means the child lies fully above the viewport; the second, fully below
        // it.
        if (visibleBottom <= 0 || cardTop - (scrollY + content.getTop()) >= cardContainerHeight)
            return 0;


        int cardTopAdjusted = Math.max(cardTop - (scrollY + content.getTop()), 0);
        int visibleTop = cardTopAdjusted;
        // Clamping the bottom to the container height cuts off any part below the viewport.
        int visibleHeight = Math.min(visibleBottom, cardContainerHeight) - visibleTop;

        return visibleHeight;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Without a listener, primaryView is not updated at all.
        if (primaryViewListener == null)
            return;

        View primaryView = this.primaryView;
        if (primaryView != null) {
            // Example: container height 1000; if the current view still shows 600 px, 600 > 500,
            // so it stays primary.
            if (visibleHeightOf(primaryView) > getHeight() / 2) { // keep the current primary view while more than half of the container shows it
                return;
            }
        }
        View nowPrimaryView = getPrimaryView();
        // The listener can receive null when no child is visible.
        if (nowPrimaryView != primaryView) { // primary view changed
            this.primaryView = nowPrimaryView;
            primaryViewListener.onPrimaryViewChanged(nowPrimaryView);
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // ScrollView scrolls to a newly focused child here. Skipping that during a transition
        // leaves the scroll to the scroll transition.
        if (!transitioning) {
            super.requestChildFocus(child, focused);
        }
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        // Returning false reports that no scroll was done.
        if (!transitioning) {
            return super.requestChildRectangleOnScreen(child, rectangle, immediate);
        }
        else {
            return false;
        }
    }

    public void setHasPadding(boolean hasPadding) {
        if (hasPadding) {
            // Same 4 dp padding that initContent applies.
            int paddingDp = 4;
            int padding = (int) (paddingDp * getResources().getDisplayMetrics().density);
            content.setPadding(padding, padding, padding, padding);
        } else {
            content.setPadding(0, 0, 0, 0);
        }
    }

    public void setOnPrimaryViewChangedListener(PrimaryViewListener primaryViewListener) {
        this.primaryViewListener = primaryViewListener;
    }

    /**
     * One queued step of a view switch: show or hide a view, with an optional insert position.
     */
    private static class ViewEntry {
        View view;
        boolean show; // if false, hide the view
        /**
         * -1 passed to addView appends the view at the end of content.
         */
        int index = -1; // used only when showing a view that has no parent yet

        public ViewEntry(View view, boolean show) {
            this.view = view;
            this.show = show;
        }

        public ViewEntry(View view, int index) {
            this.view = view;
            this.index = index;
            this.show = true;
        }
    }

    /**
     * Collects show and hide steps that run applies in order. It is a Runnable so a transition
     * scene can call it as its enter action.
     */
    public class ViewSwitchBuilder implements Runnable {
        boolean animated;
        ArrayList<ViewEntry> entries = new ArrayList<>();
        /**
         * Last view passed to addShowing or addShowingAt. It receives focus in run, and the scroll
         * transition uses it as its target.
         */
        View focusView;

        public void start() {
            runWith(true);
        }

        public void runWith(boolean animated) {
            this.animated = animated;
            // Either runs the steps at once or wraps them in an animated scene change.
            runTransition(this, animated);
        }

        public ViewSwitchBuilder addHiding(View view) {
            if (view != null) {
                entries.add(new ViewEntry(view, false));
            }
            return this;
        }

        public ViewSwitchBuilder addShowing(View view) {
            if (view != null) {
                entries.add(new ViewEntry(view, true));
                // Later showing calls overwrite this, so the last shown view gets focus.
                focusView = view;
            }
            return this;
        }

        public ViewSwitchBuilder addShowingAt(View view, int index) {
            if (view != null) {
                entries.add(new ViewEntry(view, index));
                focusView = view;
            }
            return this;
        }

        @Override
        public void run() {
            // Views with no parent are inserted into content at their index and given an 8 dp
            // bottom margin; density 3.0 gives 24 px. Views already attached only change
            // visibility.
            for (ViewEntry entry : entries) {
                if (entry.view != null) {
                    if (entry.show) {
                        if (entry.view.getParent() == null) {
                            content.addView(entry.view, entry.index);
                            ViewGroup.LayoutParams layoutParams = entry.view.getLayoutParams();
                            // The margin is set only if the params generated by content support
                            // margins.
                            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                                ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = (int) (8 * getResources().getDisplayMetrics().density);
                            }
                        }
                        entry.view.setVisibility(View.VISIBLE);
                    }
                    else
                        entry.view.setVisibility(View.GONE);
                }
                if (focusView != null) {
                    focusView.requestFocus();
                    // This goes to this class's override, so it does nothing while transitioning.
                    requestChildFocus(content, focusView);
                }
            }
        }
    }

    /**
     * In the animated path, transitioning is set before the scene change so focus requests made by
     * run are ignored. Below KITKAT the androidx transition classes are used; otherwise the
     * platform ones. TransitionManager.go captures start values, runs the enter action, captures
     * end values, then starts content's 500 ms bounds change, a 250 ms AutoTransition on the other
     * views and the 500 ms scroll, all together.
     */
    private void runTransition(ViewSwitchBuilder runnable, boolean animated) {
        if (animated) {
            transitioning = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // focusView is read now, before run executes; a null focusView leaves the scroll
                // position unanimated.
                Transition scrollTransition = new ScrollYChangeCompatTransition(runnable.focusView).addTarget(CardContainer.this).setDuration(500);

                Transition transition = new TransitionSet()
                        .setOrdering(TransitionSet.ORDERING_TOGETHER)
                        .addTransition(new ChangeBounds().addTarget(content).setDuration(500))
                        .addTransition(new AutoTransition().removeTarget(content).setDuration(250))
                        .addTransition(scrollTransition);

                addTransitionCompatListener(transition);

                Scene delayedEnterAction = new Scene(this);
                delayedEnterAction.setEnterAction(runnable);
                TransitionManager.go(delayedEnterAction, transition);
            } else {
                android.transition.Transition scrollTransition = new ScrollYChangeTransition(runnable.focusView)
                        .addTarget(CardContainer.this).setDuration(500);
                android.transition.Transition transition = new android.transition.TransitionSet()
                        .setOrdering(android.transition.TransitionSet.ORDERING_TOGETHER)
                        .addTransition(new android.transition.ChangeBounds().addTarget(content).setDuration(500))
                        .addTransition(new android.transition.AutoTransition().removeTarget(content).setDuration(250))
                        .addTransition(scrollTransition);

                addTransitionListener(transition);

                android.transition.Scene enterScene = new android.transition.Scene(this);
                enterScene.setEnterAction(runnable);
                android.transition.TransitionManager.go(enterScene, transition);
            }
        } else {
            // Without animation the steps run immediately and transitioning is not touched.
            runnable.run();
        }
    }
}
