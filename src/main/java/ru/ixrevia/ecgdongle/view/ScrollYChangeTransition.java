/*
 * Platform-transition twin of ScrollYChangeCompatTransition, used by CardContainer on KITKAT and
 * later. It captures a scene root's scroll offset before and after a change and animates scrollY
 * between them. When a target is given, the end value is that target's top.
 */
package ru.ixrevia.ecgdongle.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewGroup;

public class ScrollYChangeTransition extends Transition {
    /**
     * Map key shared by the start and end captures.
     */
    private static final String PROPNAME_SCROLLY = "ru.ixrevia:changeScroll:y";

    final View target;

    public ScrollYChangeTransition(View target) {
        this.target = target;
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        // Runs before the scene change, so this records the current offset.
        transitionValues.values.put(PROPNAME_SCROLLY, transitionValues.view.getScrollY());
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        if (target == null) {
            transitionValues.values.put(PROPNAME_SCROLLY, transitionValues.view.getScrollY());
        } else {
            // The target's top, in its parent's coordinates, becomes the end scroll offset.
            // Without a target the end equals the offset after the change.
            transitionValues.values.put(PROPNAME_SCROLLY, target.getTop());
        }
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues,
                                   TransitionValues endValues) {
        // Missing captures mean the view was not part of both states.
        if (startValues == null || endValues == null) {
            return null;
        }
        final View view = endValues.view;
        final int startY = (int) startValues.values.get(PROPNAME_SCROLLY);
        final int endY = (int) endValues.values.get(PROPNAME_SCROLLY);
        if (startY != endY) {
            // Puts the view back at the start offset so the ObjectAnimator can move scrollY from
            // start to end; no animator is made when they match.
            view.setScrollY(startY);
            return ObjectAnimator.ofInt(view, "scrollY", startY, endY);
        }
        return null;
    }

}
