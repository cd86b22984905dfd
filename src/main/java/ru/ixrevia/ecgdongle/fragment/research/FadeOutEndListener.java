/*
 * Finishes the overlay fade-out started by OngoingResearchViewHolder: when the animator ends, it
 * hides the overlay and turns on CHANGING layout transitions for the holder's container.
 */
package ru.ixrevia.ecgdongle.fragment.research;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.view.View;

import android.animation.AnimatorListenerAdapter;

class FadeOutEndListener extends AnimatorListenerAdapter {
    final OngoingResearchViewHolder holder;

    FadeOutEndListener(OngoingResearchViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Clearing the animator lets fadeOutOverlay start a fresh fade the next time drawing
        // starts.
        holder.fadeAnimator = null;
        holder.overlayView.setVisibility(View.GONE);
        // animate layout changes of the container from now on
        final LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        holder.container.setLayoutTransition(layoutTransition);
    }
}
