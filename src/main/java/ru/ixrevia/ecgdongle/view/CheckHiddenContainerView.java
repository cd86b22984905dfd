/*
 * A row view that switches between a collapsed state, where the checkbox and the hidden container
 * show, and an expanded state, where the content container and a close button show. Checking the
 * box runs expandAction and unchecking it runs collapseAction; unchecking can come from the
 * checkbox, from setChecked or from the close button's click. When transitionEnabled is set, the
 * switch is animated over this view's grandparent, and onContentToggled runs once the animation
 * ends. Children added after initViews has found the containers are redirected into the content
 * container.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.transition.AutoTransition;
import android.transition.Fade;
import android.transition.Scene;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.transition.Transition;

import ru.rentavex.view.RelativeLayoutFromResource;
import ru.ixrevia.ecgdongle.R;
import styles.Styleable;

public class CheckHiddenContainerView extends RelativeLayoutFromResource implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, Checkable, Transition.TransitionListener {

    protected AppCompatImageButton closeButton;
    protected CheckBox checkBox;
    protected FrameLayout contentContainer;
    protected FrameLayout hiddenContainer;
    /**
     * Read on every checked change to choose between animated and instant switching; it is written
     * only by the two setChecked overloads, so a value set by the two-argument form also governs
     * later toggle() and close-button changes.
     */
    protected boolean transitionEnabled = true;

    /**
     * Collapsed state: the close button is hidden and its RelativeLayout rule moved back to the
     * left edge; passing 0 to addRule removes the right-alignment rule so the two rules never
     * apply together.
     */
    Runnable collapseAction = new Runnable() {
        @Override
        public void run() {
            CheckHiddenContainerView.this.checkBox.setVisibility(VISIBLE);
            LayoutParams params = (LayoutParams)CheckHiddenContainerView.this.closeButton.getLayoutParams();
            params.addRule(ALIGN_PARENT_LEFT);
            params.addRule(ALIGN_PARENT_RIGHT, 0);
            CheckHiddenContainerView.this.closeButton.setLayoutParams(params);
            CheckHiddenContainerView.this.closeButton.setVisibility(GONE);
            CheckHiddenContainerView.this.contentContainer.setVisibility(GONE);
            CheckHiddenContainerView.this.hiddenContainer.setVisibility(VISIBLE);
        }
    };

    /**
     * Expanded state, the mirror of collapseAction: the close button is right-aligned and shown,
     * the checkbox and hidden container are removed from layout, and the content container
     * appears.
     */
    Runnable expandAction = new Runnable() {
        @Override
        public void run() {
            CheckHiddenContainerView.this.checkBox.setVisibility(GONE);
            LayoutParams params  = (LayoutParams)CheckHiddenContainerView.this.closeButton.getLayoutParams();
            params.addRule(ALIGN_PARENT_LEFT,0);
            params.addRule(ALIGN_PARENT_RIGHT);
            CheckHiddenContainerView.this.closeButton.setLayoutParams(params);
            CheckHiddenContainerView.this.closeButton.setVisibility(VISIBLE);
            CheckHiddenContainerView.this.contentContainer.setVisibility(VISIBLE);
            CheckHiddenContainerView.this.hiddenContainer.setVisibility(GONE);
        }
    };

    public CheckHiddenContainerView(Context context) {
        this(context, null);
    }

    public CheckHiddenContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public CheckHiddenContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    /**
     * Called from both constructors. contentContainer stays null until findViewById assigns it, so
     * any addView calls made while the content is being set up go to this layout itself rather
     * than being redirected.
     */
    protected void initViews(AttributeSet attrs) {
        setContent(2131493025); // initialize child views
        checkBox = (CheckBox)findViewById(R.id.rowCheckbox);
        closeButton = (AppCompatImageButton)findViewById(R.id.rowCloseBtn);
        contentContainer = (FrameLayout)findViewById(R.id.rowContainer);
        hiddenContainer = (FrameLayout)findViewById(R.id.rowHiddenContainer);
        checkBox.setOnCheckedChangeListener(this);
        closeButton.setOnClickListener(this);
        // Moves the close button to the end of the child order so it is drawn above the containers
        // it overlaps.
        closeButton.bringToFront();
        if(attrs!=null) {
            // Attribute index 0 of the styleable is read as the checkbox text; it is applied only
            // when present, so otherwise the text from the layout stays. The array is recycled in
            // finally even if reading fails.
            TypedArray arr = getContext().obtainStyledAttributes(attrs, Styleable.CheckHiddenContainerView); //obtaining custom attributes
            try {
                String checkboxText = arr.getString(0);
                if (checkboxText != null) {
                    setCheckboxText(checkboxText);
                }
            } finally {
                arr.recycle();
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * Empty hook for subclasses; it runs only at the end of an animated switch, not when
     * transitionEnabled is false.
     */
    protected void onContentToggled(){

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // CompoundButton calls this listener only when the checked state actually changes, so
        // setting the same value again runs neither action.
        if(transitionEnabled) {
            if (Build.VERSION.SDK_INT >= 21) {
                // The close button gets its own slide-from-left plus fade, and the AutoTransition
                // below excludes it so that the button is not animated by both sets at once.
                TransitionSet participant = new TransitionSet();
                participant.setOrdering(TransitionSet.ORDERING_TOGETHER)
                        .addTransition(new Slide(Gravity.LEFT))
                        .addTransition(new Fade())
                        .addTarget(closeButton)
                        .setInterpolator(new AccelerateDecelerateInterpolator());

                TransitionSet contentTransition = new AutoTransition();
                contentTransition.setOrdering(TransitionSet.ORDERING_TOGETHER)
                        .excludeTarget(closeButton, true);

                TransitionSet transitionSet = new TransitionSet();
                transitionSet.setOrdering(TransitionSet.ORDERING_TOGETHER)
                        .addTransition(participant)
                        .addTransition(contentTransition);


                // The scene root is the grandparent, so this view must sit two levels deep in
                // ViewGroups or the cast and getParent calls fail; animating the grandparent also
                // lets the change in this row's height move its siblings.
                ViewGroup root = (ViewGroup) CheckHiddenContainerView.this.getParent().getParent();
                Scene scene = new Scene(root);
                // The enter action makes the state change inside TransitionManager.go, which
                // captures the layout before and after it and animates the difference.
                scene.setEnterAction(isChecked ? expandAction : collapseAction);
                // Only the end callback does work; a cancelled transition does not call
                // onContentToggled.
                transitionSet.addListener(new android.transition.Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(android.transition.Transition transition) {
                    }

                    @Override
                    public void onTransitionEnd(android.transition.Transition transition) {
                        CheckHiddenContainerView.this.onContentToggled();
                    }

                    @Override
                    public void onTransitionCancel(android.transition.Transition transition) {
                    }

                    @Override
                    public void onTransitionPause(android.transition.Transition transition) {
                    }

                    @Override
                    public void onTransitionResume(android.transition.Transition transition) {
                    }
                });
                TransitionManager.go(scene, transitionSet);
            }else{
                // Pre-21 path uses the support transition with this view as listener; its end
                // callback onTransitionEnd() calls onContentToggled.
                androidx.transition.TransitionSet transitionSet = new androidx.transition.AutoTransition();
                transitionSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
                transitionSet.addListener(this);
                // beginDelayedTransition records the current layout, and the action run right
                // after it supplies the end state; running the action first would leave nothing to
                // animate.
                androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup) CheckHiddenContainerView.this.getParent().getParent(), transitionSet);
                if(isChecked)
                    expandAction.run();
                else
                    collapseAction.run();
            }
        }else{
            // Instant path: the state changes at once and onContentToggled is not called.
            if (isChecked) {
                expandAction.run();
            } else {
                collapseAction.run();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Unchecking the box routes through onCheckedChanged, so the close button collapses with
        // the same transition rules as a manual uncheck.
        if (v.getId() == R.id.rowCloseBtn) {
            checkBox.setChecked(false);
        }
    }

    public void addToHiddenContainer(View view){
        hiddenContainer.addView(view);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Example of the redirect: a child added with index 3 lands at index 0 of the content
        // container.
        if (null == contentContainer) {
            super.addView(child, index, params);
        } else {
            // once the layout is set up, children go into the content container with a shifted index
            contentContainer.addView(child, index - 3, params);
        }
    }

    public void setAccentColor(int accentColor){
        Drawable icon = getResources().getDrawable(2131230929);
        // mutate() gives this view its own drawable state, so the tint does not change other users
        // of the same drawable resource.
        androidx.core.graphics.drawable.DrawableCompat.setTint(icon.mutate(), accentColor);
        setCloseBtnIcon(icon);
    }

    protected void setCheckboxText(int id) {
        checkBox.setText(id);
    }

    protected void setCheckboxText(String text) {
        checkBox.setText(text);
    }

    @Override
    public void setChecked(boolean checked) {
        // Restores animation for this and later changes, undoing an earlier setChecked(checked,
        // false).
        transitionEnabled = true;
        checkBox.setChecked(checked);
    }

    protected void setCloseBtnIcon(int id) {
        closeButton.setImageResource(id);
    }

    protected void setCloseBtnIcon(Drawable icon) {
        closeButton.setImageDrawable(icon);
    }

    @Override
    public void toggle() {
        checkBox.toggle();
    }

    /**
     * The flag is kept after this call, so passing false also makes later toggle() or close-button
     * changes instant until setChecked(boolean) is called.
     */
    public void setChecked(boolean checked, boolean transitionEnabled) {
        this.transitionEnabled = transitionEnabled;
        checkBox.setChecked(checked);
    }

    @Override
    public void onTransitionCancel(Transition transition) {

    }

    @Override
    public void onTransitionEnd(Transition transition) {
        // End callback of the androidx transition used on API levels below 21.
        onContentToggled();
    }

    @Override
    public void onTransitionStart(Transition transition) {

    }

    @Override
    public void onTransitionResume(Transition transition) {

    }

    @Override
    public void onTransitionPause(Transition transition) {

    }
}
