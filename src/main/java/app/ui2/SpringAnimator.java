package app.ui2;

import android.animation.ValueAnimator;

public class SpringAnimator {

    private final ValueAnimator animator;
    private final ValueListener listener;
    private float startPos = 0;
    private float startVel = 0;
    private float accel = 0;
    private float jerk = 0;
    private float position = 0;
    private float velocity = 0;
    private float target;

    public SpringAnimator(ValueListener listener) {
        this.listener = listener;
        animator = ValueAnimator.ofFloat(0, 1)
                .setDuration(400);
        animator.addUpdateListener(a -> {
            applyFrame(a);
        });
    }

    // One acceleration for the first half of the animation, another for the second half
    private void applyFrame(ValueAnimator a) {
        float x = a.getAnimatedFraction();
        if (x < 0.5f) {
            velocity = startVel + accel*x;
            position = startPos + startVel*x + accel*x*x*0.5f;
        } else {
            velocity = startVel + accel*0.5f + jerk*(x-0.5f);
            position = startPos
                    + startVel*x
                    + accel*0.5f*(x-0.5f) + jerk*(x-0.5f)*(x-0.5f) * 0.5f
                    + accel*0.125f
            ;
        }
        listener.onValueChanged(position);
    }

    public void setDuration2(int duration) {
        animator.setDuration(duration);
    }

    public void animateTo(float to) {
        // Returns early when the target is unchanged so a running animation is not restarted.
        if (target == to) return;
        // Starting from the current position and velocity keeps the motion smooth when the target
        // changes mid-animation.
        startPos = position;
        startVel = velocity;
        target = to;
        animator.cancel();
        float dst = to - position;
        accel = (dst - 1.5f * velocity * 0.5f) / 0.25f;
        jerk = -velocity / 0.5f - accel;
        animator.start();
    }

    public interface ValueListener {
        void onValueChanged(final float v);
    }

}
