/*
 * Drives a start countdown for a research session: the constructor lays out and hides the slider,
 * duration, content and action views and adds a centered countdown overlay, then startCountdown
 * schedules the ticks. Each tick shows the remaining seconds and fades toward half opacity; the
 * last fades out and hands over to the model's endCountdown, which calls showViews. A tick that
 * arrives while the lifecycle owner is below STARTED is parked in pendingStart and replayed from
 * onStart. startCountdown and the tick share startTime and remainingSeconds so each tick aims at
 * an absolute time.
 */
package ru.ixrevia.ecgdongle.fragment;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.Locale;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.fragment.research.OngoingResearchViewHolder;
import ru.ixrevia.ecgdongle.view.FragmentManagerProvider;

@SuppressWarnings("unused")
public class SerdechkoOngoingResearchViewHolder extends OngoingResearchViewHolder
        implements LifecycleObserver {

    private final LifecycleOwner lifecycleOwner;

    /**
     * Set when a tick was skipped because the owner was not started; onStart clears it and reruns
     * the tick.
     */
    private boolean pendingStart=false;
    /**
     * Moment the countdown counts from, in System.currentTimeMillis terms; set by startCountdown.
     */
    private long startTime;
    private final SerdechkoOngoingResearchModel model2;
    private final TextView timerView;
    /**
     * Seconds still to show; starts at timeout/1000 and is recomputed by startCountdown when
     * joining late.
     */
    private int remainingSeconds;

    // Shows the start countdown, one tick per second; postponed while the owner is not started
    private Runnable countdownTask =new Runnable() {
        // Removes the overlay and ends the countdown only while a research is active; otherwise
        // the overlay stays on screen.
        private void hideTimer() {
            if (model2.hasActiveResearch()) {
                container.removeView(timerView);
                model2.endCountdown();
            }
        }

        @Override public void run() {
            // Returning before the decrement means the same number is shown again when onStart
            // replays the tick.
            if (!lifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                pendingStart=true;
                return;
            }
            timerView.clearAnimation();
            Locale locale= container.getResources().getConfiguration().locale;
            timerView.setText(String.format(locale, "%d", remainingSeconds));

            remainingSeconds--;
            Runnable runnable = this;
            Animation animation;
            if (remainingSeconds>0) {
                // Delay is aimed at the absolute tick time rather than a fixed 1000 ms, so the
                // ticks do not drift. Example: startTime 0, timeout 5000,
                // remainingSeconds now 3, now 1900 gives 0+5000-3000-1900 = 100 ms.
                long delayToNextUpdate=startTime+model2.getConfig().timeout
                        -remainingSeconds*1000-System.currentTimeMillis();
                // A tick that is already late waits a full second instead.
                if (delayToNextUpdate<0) delayToNextUpdate=1000;
                // Starts at 0.5 plus half the delay in seconds and ends at 0.5: a 1000 ms wait
                // fades from 1.0, a 100 ms wait from 0.55.
                animation=new AlphaAnimation(0.5F+delayToNextUpdate/2000F, 0.5F);
                animation.setDuration(delayToNextUpdate);
                handler.postDelayed(runnable, delayToNextUpdate);
            }
            else {
                // Final step: with timeout 3000 the ticks show 3, 2 and 1; after 1 the count
                // reaches 0 and the number fades out over 500 ms before hideTimer.
                animation=new AlphaAnimation(1, 0);
                animation.setDuration(500);
                handler.postDelayed(() -> hideTimer(), 500);
            }
            timerView.startAnimation(animation);
        }
    };

    public SerdechkoOngoingResearchViewHolder(ViewGroup container,
                                              SerdechkoOngoingResearchModel model,
                                              Activity activity,
                                              SerdechkoOngoingResearchViewHolder oldViewHolder,
                                              LifecycleOwner lifecycleOwner,
                                              FragmentManagerProvider fragmentManagers) {
        super(container, model, activity, fragmentManagers);
        model2=model;
        // Default count from the timeout, truncated: 5000 gives 5, 5500 also gives 5.
        remainingSeconds=(int)(model.getConfig().timeout/1000);
        this.lifecycleOwner=lifecycleOwner;
        lifecycleOwner.getLifecycle().addObserver(this);
        Resources resources=container.getResources();
        // ecgChannels is used as a duration here; zero means no duration view, so only the slider
        // is anchored.
        if (model.getConfig().ecgChannels==0) {
            sliderController.anchorStart();
        } else {
            // Specs of 0 are UNSPECIFIED, giving the view's natural width for the check below.
            durationView.measure(0,0);
            // not enough room to center both, so the duration view goes beside the slider
            if ((sliderController.measureWidth()+durationView.getMeasuredWidth())*2>=resources.getDisplayMetrics().widthPixels) {
                // Example: slider 300 px plus duration 250 px doubles to 1100, at least a 1080 px
                // screen, so the right layout is used.
                applyRightLayout();
                if (oldViewHolder==null) {
                    // 8 dp shift, 16 px at density 2, applied only for a first holder; a holder
                    // built with an oldViewHolder skips it.
                    int px=(int)(resources.getDisplayMetrics().density*8);
                    sliderController.offsetLeft(px);
                    ((ViewGroup.MarginLayoutParams)durationView.getLayoutParams()).rightMargin+=px;
                }
            } else {
                sliderController.anchorStart();
                applyCenterLayout();
            }
        }
        // Inflated without attaching, then added with constraints to all four parent edges, which
        // centers it over the container.
        timerView=(TextView)LayoutInflater.from(container.getContext())
                        .inflate(R.layout.serdechko_countdown_overlay, container,false);
        ConstraintLayout.LayoutParams layoutParams=new ConstraintLayout
                .LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topToTop=ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom=ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.startToStart=ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.endToEnd=ConstraintLayout.LayoutParams.PARENT_ID;
        container.addView(timerView, layoutParams);
        sliderController.setBackgroundImage(createBackground());
        durationView.setBackground(createBackground());
        // Everything but the overlay stays hidden until showViews.
        sliderController.setVisible(false);
        durationView.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams params= (ConstraintLayout.LayoutParams)lanlavikView.getLayoutParams();
        // Moves lanlavikView's top from below another view to the parent's top.
        params.topToBottom=ConstraintLayout.LayoutParams.UNSET;
        params.topToTop=ConstraintLayout.LayoutParams.PARENT_ID;
        contentContainer.bringToFront();
        contentContainer.setVisibility(View.GONE);
        lanlavikView.setVisibility(View.INVISIBLE);
        fab.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        settingsStorage.setLanlavikSettings(model.getConfig().settingsStorage);
        applyTimeAnimationDurations();
        // No layout animation while these initial changes apply; showViews turns it back on 500 ms
        // later.
        container.setLayoutTransition(null);
    }

    /**
     * Replays a tick that was parked while the owner was not started.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onStart() {
        if (pendingStart) {
            pendingStart=false;
            countdownTask.run();
        }
    }

    /**
     * Places the duration view left of data_warning_wrapper instead of centering it in the parent.
     */
    private void applyRightLayout() {
        sliderController.anchorEnd();
        ConstraintLayout.LayoutParams layoutParams=(ConstraintLayout.LayoutParams)
                durationView.getLayoutParams();
        layoutParams.rightToRight= ConstraintLayout.LayoutParams.UNSET;
        layoutParams.leftToLeft= ConstraintLayout.LayoutParams.UNSET;
        layoutParams.rightToLeft=R.id.data_warning_wrapper;
    }

    private void applyCenterLayout() {
        ConstraintLayout.LayoutParams layoutParams=(ConstraintLayout.LayoutParams)
                durationView.getLayoutParams();
        layoutParams.rightToRight= ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.leftToLeft= ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.rightToLeft= ConstraintLayout.LayoutParams.UNSET;
    }

    /**
     * Under 60000 all time goes to the non-slide part, from 60000 up all to the slide part: 30000
     * passes (30000, 0, 30000), 120000 passes (120000, 120000, 0).
     */
    private void applyTimeAnimationDurations() {
        int duration=model2.getConfig().ecgChannels;
        if (duration==0) return;
        int nonSlideTime, slideTime;
        if (duration<60000) {
            nonSlideTime=duration;
            slideTime=0;
        } else {
            nonSlideTime=0;
            slideTime=duration;
        }
        durationView.setTimeAnimationDurations(duration, slideTime, nonSlideTime);
    }

    /**
     * Each call makes a new drawable, so the slider and duration view get separate instances;
     * masking leaves an opaque color with alpha 0xA0, 160 of 255, and corners round at 5 dp.
     */
    private Drawable createBackground() {
        Resources resources=container.getResources();
        // keep the color, make it semi-transparent
        int color=resources.getColor(R.color.lightBackground)&0xA0FFFFFF;
        GradientDrawable drawable=new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(5*resources.getDisplayMetrics().density);
        drawable.setColor(color);
        return drawable;
    }

    private void enableLayoutTransition() {
        container.setLayoutTransition(new LayoutTransition());
    }

    public long getStartTime() {
        return startTime;
    }

    public void showViews() {
        contentContainer.setVisibility(View.VISIBLE);
        lanlavikView.setVisibility(View.VISIBLE);
        sliderController.setVisible(true);
        // Duration view only when ecgChannels is non-zero, matching the constructor's layout
        // choice.
        if (model2.getConfig().ecgChannels!=0)
            durationView.setVisibility(View.VISIBLE);
        handler.postDelayed(() -> enableLayoutTransition(), 500);
    }

    /**
     * Zero means no server time: the countdown starts locally 200 ms ahead and the first tick runs
     * then.
     */
    public void startCountdown(long startTimeFromServer) {
        if (startTimeFromServer==0) {
            startTime=System.currentTimeMillis()+200;
            handler.postDelayed(countdownTask, 200);
        } else {
            startTime=startTimeFromServer;
            long currentTime=System.currentTimeMillis();
            // Time elapsed since the server start; negative means the start is still ahead, so the
            // first tick waits that long.
            long delay=currentTime-startTimeFromServer;
            if (delay<0)
                handler.postDelayed(countdownTask, -1*delay);
            else if (delay>model2.getConfig().timeout) {
                // Countdown already over: the overlay is dropped and the views shown straight
                // away.
                container.removeView(timerView);
                showViews();
            } else {
                // Rounds the remaining time up: timeout 5000 and delay 1200 give 4799/1000 = 4; a
                // delay equal to the timeout gives 0, so the tick shows 0 and fades out at once.
                remainingSeconds=(int)((model2.getConfig().timeout+999-delay)/1000);
                countdownTask.run();
            }
        }
    }
}
