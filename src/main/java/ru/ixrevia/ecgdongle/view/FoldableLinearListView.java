/*
 * A vertical container that shows a folded caption and, when tapped, expands to an unfolded
 * caption plus a list whose adapter is wrapped with a trailing OK button. Tapping the folded view
 * calls expand(), and tapping the unfolded caption or the OK button calls collapse(). Both hand a
 * runnable that swaps child visibilities to a transition scene rooted at the view's grandparent,
 * so the surrounding layout change animates too. API 21 and later use framework transitions
 * through runWithTransition, and older versions use androidx transitions. Clickability follows the
 * state: unfolding makes the container non-clickable, and folding re-installs the click listener.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.os.Build;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Scene;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.transition.AutoTransition;
import androidx.transition.TransitionSet;

import ru.rentavex.view.LinearLayoutList;
import ru.ixrevia.ecgdongle.R;

public class FoldableLinearListView extends LinearLayout {
    protected boolean animateFold = true;
    protected boolean animateUnfold = true;

    /**
     * Unfolded state: caption and list visible, folded caption gone. setClickable(false) stops
     * taps on the container itself from calling expand again; the listener stays set but is
     * ignored while the view is not clickable.
     */
    Runnable unfoldRunnable = new Runnable() {
        @Override
        public void run() {
            unfoldedText.setVisibility(VISIBLE);
            listView.setVisibility(VISIBLE);
            foldedText.setVisibility(GONE);
            setClickable(false);
        }
    };
    View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            expand();
        }
    };
    /**
     * Folded state. onFolded() runs inside the scene's enter action, before the end state is
     * captured. setOnClickListener also makes the view clickable again, undoing unfoldRunnable's
     * setClickable(false).
     */
    Runnable foldRunnable = new Runnable() {
        @Override
        public void run() {
            foldedText.setVisibility(VISIBLE);
            listView.setVisibility(GONE);
            unfoldedText.setVisibility(GONE);
            onFolded();
            setOnClickListener(toggleListener);
        }
    };

    protected final TextView foldedText;
    protected final TextView unfoldedText;
    protected final LinearLayoutList listView;

    public FoldableLinearListView(Context context) {
        this(context, null);
    }

    /**
     * Pre-21 path: an AutoTransition over the whole grandparent animates the visibility and bounds
     * changes made by foldRunnable.
     */
    protected void collapse() {
        if (Build.VERSION.SDK_INT >= 21) {
            runWithTransition(foldRunnable);
        } else {
            TransitionSet autoTransition = new AutoTransition().setOrdering(TransitionSet.ORDERING_TOGETHER);
            TransitionSet foldTransition = new TransitionSet()
                    .setOrdering(TransitionSet.ORDERING_TOGETHER)
                    .addTransition(autoTransition);
            // getParent().getParent() requires the view to be attached under two ViewGroup levels.
            androidx.transition.Scene scene = new androidx.transition.Scene((ViewGroup) getParent().getParent());
            scene.setEnterAction(foldRunnable);
            androidx.transition.TransitionManager.go(scene, foldTransition);
        }
    }

    /**
     * Builds one transition set for API 21+ that both fold and unfold use. It combines
     * ChangeBounds plus a Fade limited to disappearing views, targeted only at the list, with an
     * AutoTransition for everything else. Excluding the list and its children from the
     * AutoTransition keeps the two halves off the same views. Because of Fade.OUT, the list fades
     * when it is hidden, while an appearing list gets no fade from this set.
     */
    void runWithTransition(Runnable runnable) {
        android.transition.TransitionSet unfoldAnimation = new android.transition.TransitionSet()
                .setOrdering(android.transition.TransitionSet.ORDERING_TOGETHER)
                .addTransition(new ChangeBounds())
                .addTransition(new Fade(Fade.OUT))
                .addTarget(listView)
                .setInterpolator(new AccelerateDecelerateInterpolator());

        android.transition.TransitionSet hide = new android.transition.AutoTransition();
        hide.setOrdering(android.transition.TransitionSet.ORDERING_TOGETHER)
                .excludeTarget(listView, true)
                .excludeChildren(listView, true);
        android.transition.TransitionSet animation = new android.transition.TransitionSet();
        animation.setOrdering(android.transition.TransitionSet.ORDERING_TOGETHER)
                .addTransition(unfoldAnimation)
                .addTransition(hide);

        // The scene root is the grandparent, so siblings pushed by the size change animate as
        // well. go() records the start state, runs the enter action, then animates to the new
        // state.
        Scene scene = new Scene((ViewGroup) getParent().getParent());
        scene.setEnterAction(runnable);
        TransitionManager.go(scene, animation);
    }

    /**
     * Pre-21 path fades in the list and the unfolded caption and lets an AutoTransition handle the
     * remaining views. Those two are excluded from it so each view has one animation.
     */
    protected void expand() {
        if (Build.VERSION.SDK_INT >= 21) {
            runWithTransition(unfoldRunnable);
        } else {
            TransitionSet unfoldAnimation = new TransitionSet()
                    .setOrdering(TransitionSet.ORDERING_TOGETHER)
                    .addTransition(new androidx.transition.Fade(androidx.transition.Fade.IN))
                    .addTarget(listView)
                    .addTarget(unfoldedText)
                    .setInterpolator(new AccelerateDecelerateInterpolator());

            TransitionSet hide = new AutoTransition();
            hide.setOrdering(TransitionSet.ORDERING_TOGETHER)
                    .excludeTarget(listView, true)
                    .excludeChildren(listView, true)
                    .excludeTarget(unfoldedText, true);
            TransitionSet animation = new TransitionSet()
                    .setOrdering(TransitionSet.ORDERING_TOGETHER)
                    .addTransition(unfoldAnimation)
                    .addTransition(hide);

            androidx.transition.Scene scene = new androidx.transition.Scene((ViewGroup) this.getParent().getParent());

            scene.setEnterAction(unfoldRunnable);

            androidx.transition.TransitionManager.go(scene, animation);
        }
    }

    /**
     * Hook called from foldRunnable each time the view folds; it is empty here and subclasses may
     * override it.
     */
    protected void onFolded() {
    }

    /**
     * The list gets the wrapped adapter, so its item count is one larger and the last row is the
     * OK button.
     */
    public void setAdapter(LinearLayoutList.SpacerAdapter adapter) {
        this.listView.setAdapter(new FooterAdapter(adapter));
    }

    /**
     * Values are pixels applied directly to the folded caption.
     */
    public void setFoldedTextPadding(int l, int t, int r, int b) {
        foldedText.setPadding(l, t, r, b);
    }

    public void setUnfoldedTextPadding(int l, int t, int r, int b) {
        unfoldedText.setPadding(l, t, r, b);
    }

    public FoldableLinearListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // Wraps the given adapter and appends an OK button that folds the list back
    private class FooterAdapter extends LinearLayoutList.SpacerAdapter implements View.OnClickListener {
        final LinearLayoutList.SpacerAdapter wrappedAdapter;

        public FooterAdapter(LinearLayoutList.SpacerAdapter wrappedAdapter) {
            this.wrappedAdapter = wrappedAdapter;
        }

        @Override
        public boolean needsSpacerAfter(int position) {
            return position < wrappedAdapter.getCount();
        }

        @Override
        public int getCount() {
            return wrappedAdapter.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The footer position has no data item and returns null.
            if (position < wrappedAdapter.getCount()) {
                return wrappedAdapter.getItem(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < wrappedAdapter.getCount()) {
                return wrappedAdapter.getView(position, convertView, parent);
            } else {
                // The footer button is created anew on each call and ignores convertView. Sizes
                // derive from pix = 16 dp: at density 2.0, pix is 32, margins are 8 px, minimum
                // height is 96 px and minimum width is 256 px.
                Button btn = new Button(getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.LEFT;
                int pix = (int) (16 * getContext().getResources().getDisplayMetrics().density);
                lp.bottomMargin = pix / 4;
                lp.topMargin = lp.bottomMargin;
                lp.rightMargin = lp.bottomMargin;
                lp.leftMargin = lp.bottomMargin;
                btn.setMinHeight(pix * 3);
                btn.setGravity(Gravity.CENTER);
                btn.setText(android.R.string.ok);
                btn.setOnClickListener(this);
                btn.setClickable(true);
                btn.setMinimumWidth(pix * 8);
                btn.setLayoutParams(lp);
                if (Build.VERSION.SDK_INT >= 21) {
                    // Clears the state list animator that API 21+ buttons use for press elevation.
                    btn.setStateListAnimator(null);
                }
                btn.setBackgroundResource(R.drawable.material_btn_bg);
                btn.setTextColor(getResources().getColor(R.color.accent));
                return btn;
            }
        }

        @Override
        public void onClick(View view) {
            collapse();
        }
    }

    public FoldableLinearListView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Children are added in this order, so the folded caption comes first, then the unfolded
        // caption, then the list. The view starts folded, with the list and unfolded caption gone
        // and the container clickable through toggleListener.
        super(context, attrs, defStyleAttr);
        foldedText = new TextView(getContext());
        unfoldedText = new TextView(getContext());
        listView = new LinearLayoutList(getContext());
        listView.setOrientation(LinearLayout.VERTICAL);
        setOrientation(LinearLayout.VERTICAL);
        listView.setVisibility(GONE);
        unfoldedText.setVisibility(GONE);
        setOnClickListener(toggleListener);
        this.addView(foldedText);
        this.addView(unfoldedText);
        this.addView(listView);

        // setTextAppearance(int) exists only from API 23; older versions need the Context
        // overload.
        if (Build.VERSION.SDK_INT < 23) {
            foldedText.setTextAppearance(context, R.style.RegularControl);
            unfoldedText.setTextAppearance(context, R.style.RegularControl);
        } else {
            foldedText.setTextAppearance(R.style.RegularControl);
            unfoldedText.setTextAppearance(R.style.RegularControl);
        }

        // Tapping the unfolded caption folds the view, a second route besides the footer button.
        unfoldedText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapse();
            }
        });
    }
}
