/*
 * Adds a TimeAnimationDrawable as the left compound drawable. The drawable is built on a
 * background thread and handed to the main-thread handler, so it may arrive after start or
 * setTimeAnimationDurations has been called. Those calls therefore keep their effect in the
 * running flag and the stored durations, which applyDrawable replays once the drawable is set.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;

import ru.ixrevia.ecgdongle.model.ResearchSession;
import ru.ixrevia.ecgdongle.view.drawable.TimeAnimationDrawable;

public class DurationTextViewWithTimeAnimation extends DurationTextView {

    private TimeAnimationDrawable animationDrawable;
    private int animStartMs;
    private int animMiddleMs;
    private int animEndMs;

    public DurationTextViewWithTimeAnimation(Context context) {
        this(context, null);
    }

    public DurationTextViewWithTimeAnimation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DurationTextViewWithTimeAnimation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadDrawableAsync();
    }

    @Override
    public void start(ResearchSession session){
        super.start(session);
        if (animationDrawable != null) {
            // A session with under one second saved restarts the animation from its beginning; a
            // longer one only starts it if it is not already running. Example: 500 ms saved leads
            // to stop then start.
            if (session.getSavedMillis() < 1000) {
                animationDrawable.stop();
                animationDrawable.start();
            } else if (!animationDrawable.isRunning())
                animationDrawable.start();
        }
    }


    @Override
    public void resetDisplay() {
        super.resetDisplay();
        if (this.animationDrawable != null)
            this.animationDrawable.stop();
    }

    @Override
    public void setTimeAnimationDurations(int animationStartDurationMs, int animationMiddleDurationMs, int animationEndDurationMs) {
        super.setTimeAnimationDurations(animationStartDurationMs, animationMiddleDurationMs, animationEndDurationMs);
        this.animStartMs = animationStartDurationMs;
        this.animMiddleMs = animationMiddleDurationMs;
        this.animEndMs = animationEndDurationMs;
        if(animationDrawable!=null){
            animationDrawable.setDurations(animStartMs, animMiddleMs, animEndMs);
        }
    }

    protected void loadDrawableAsync() {

        final Context context = this.getContext();
        // The context is captured before leaving the main thread, and the drawable is constructed
        // on the shared AsyncTask pool.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(()->{
            createDrawable(context);
        });
    }

    private void createDrawable(Context ctx){
        TimeAnimationDrawable drawable = new TimeAnimationDrawable(ctx);

        // The base class handler was created on the constructing thread, so applyDrawable runs
        // there and not on the pool thread.
        handler.post(()->{
            applyDrawable(drawable);
        });
    }

    private void applyDrawable(TimeAnimationDrawable drawable){
        animationDrawable = drawable;
        setCompoundDrawables(animationDrawable, null, null, null);
        // An animStartMs of 0 is taken as "durations never set", leaving the drawable's own
        // durations in place.
        if(animStartMs!=0){
            animationDrawable.setDurations(animStartMs,animMiddleMs,animEndMs);
        }
        // Starts the drawable if start() ran before it was loaded.
        if(running)
            animationDrawable.start();
    }

}
