package app.ui2;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Hides the view after animation finishes if needed. Uses view's opacity (alpha) and visibility.
 */
public class ViewFader {

    private final View view;
    private float alpha;
    private ValueAnimator animator;

    private final ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            final float alphaValue = (float) animation.getAnimatedValue();
            view.setAlpha(alphaValue);
        }
    };
    /**
     * alpha holds the target value, so the view is hidden only when a fade to 0 actually finishes.
     */
    private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (alpha == 0) {
                view.setVisibility(View.GONE);
            }
            animator = null;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancelled animator keeps its listener attached until removed here; removing it
            // keeps its end callback from hiding a view that is now fading in.
            animation.removeListener(this);
            animator = null;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    public ViewFader(View view) {
        this.view = view;
        // A view that is not visible counts as transparent even if its alpha is non-zero.
        alpha = view.getVisibility() == View.VISIBLE ? view.getAlpha() : 0;
    }

    public void fadeTo(float toAlpha, int durationMs) {
        // Compares against the last requested target, not the current alpha, so repeated calls do
        // not restart the fade.
        if (alpha == toAlpha) {
            return;
        }
        float fromAlpha = view.getAlpha();
        if (view.getVisibility() != View.VISIBLE) {
            fromAlpha = 0;
        }
        // Cancel the running animation, if any
        if (animator != null) {
            animator.cancel();
        }
        // The target is updated before the early return so a cancelled fade-out is not
        // re-requested.
        alpha = toAlpha;
        if (fromAlpha == toAlpha) {
            return;
        }
        // The view must be visible for any fade in either direction; a fade to 0 hides it only
        // when it ends.
        view.setVisibility(View.VISIBLE);
        animator = ValueAnimator.ofFloat(fromAlpha, toAlpha);
        animator.setDuration(durationMs);
        animator.addUpdateListener(updateListener);
        animator.addListener(animatorListener);
        animator.start();
    }

}
