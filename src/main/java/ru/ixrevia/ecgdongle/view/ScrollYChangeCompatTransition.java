/*
 * Androidx Transition that animates a view's scrollY. The start is the scroll offset captured
 * before a scene change. The end is the target view's top, or the unchanged scroll offset when no
 * target is given. CardContainer uses it below KITKAT to scroll toward the view it is showing.
 */
package ru.ixrevia.ecgdongle.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.Transition;
import androidx.transition.TransitionValues;

public class ScrollYChangeCompatTransition extends Transition {
    /**
     * Key under which both captures store the scroll value as an Integer.
     */
    private static final String PROPNAME_SCROLLY = "ru.ixrevia:changeScroll:y";

    final View target;

    public ScrollYChangeCompatTransition(View target) {
        this.target = target;
    }

    // captures the start scroll position
    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        transitionValues.values.put(PROPNAME_SCROLLY, transitionValues.view.getScrollY());
    }

    // captures the end scroll position, the target's top if a target is set
    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        if (target == null) {
            transitionValues.values.put(PROPNAME_SCROLLY, transitionValues.view.getScrollY());
        } else {
            // target.getTop() is in the target's parent's coordinates and is used directly as the
            // end scroll offset.
            transitionValues.values.put(PROPNAME_SCROLLY, target.getTop());
        }
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues,
                                   TransitionValues endValues) {
        // Null when the view was not captured in both states, so nothing is animated.
        if (startValues == null || endValues == null) {
            return null;
        }
        final View view = endValues.view;
        final int startY = (int) startValues.values.get(PROPNAME_SCROLLY);
        final int endY = (int) endValues.values.get(PROPNAME_SCROLLY);
        if (startY != endY) {
            // Resets the scroll to the start value so the view does not jump before the animator
            // takes over; "scrollY" drives setScrollY.
            view.setScrollY(startY);
            return ObjectAnimator.ofInt(view, "scrollY", startY, endY);
        }
        // Equal values need no animator.
        return null;
    }

}
