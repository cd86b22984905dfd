/*
 * Shows a ResearchSession's saved time as mm:ss, or h:mm:ss from one hour on, plus timeBoostSec
 * seconds. start stores the session and runs tickRunnable, which posts itself again every 100 ms
 * on the main-thread handler while a session is set. resetDisplay clears the session, so the next
 * pending tick finds null and stops posting.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

import ru.ixrevia.ecgdongle.model.ResearchSession;

public class DurationTextView extends AppCompatTextView {
    protected final Handler handler = new Handler();
    protected int lastShownSeconds = 0;
    /**
     * Seconds added to the session's saved time before display; a negative value can push the
     * total below 0, and such totals are not shown.
     */
    protected int timeBoostSec = 0;
    protected ResearchSession session;
    protected boolean running = false;
    public DurationTextView(Context context) {
        this(context, null);
    }
    public DurationTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DurationTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setText("00:00");
    }

    /**
     * Reads the field into a local once, so one tick sees the same session for both the null check
     * and the read.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            ResearchSession sess = session;
            if (sess != null) {
                int duration = (int) (sess.getSavedMillis() / 1000);
                duration += timeBoostSec;
                // Skips negative totals and totals equal to the last one shown, so the text is set
                // at most once per second.
                if (duration >= 0 && duration != lastShownSeconds) {
                    lastShownSeconds = duration;
                    // Example: 3725 s gives h = 1, m = 2, s = 5 and shows "1:02:05"; 125 s gives
                    // "02:05".
                    int s = duration % 60;
                    int m = duration / 60 % 60;
                    int h = duration / 3600;
                    if (h == 0) {
                        setText(String.format(Locale.US, "%02d:%02d", m, s));
                    } else {
                        setText(String.format(Locale.US, "%d:%02d:%02d", h, m, s));
                    }
                }
                // The repost sits inside the non-null branch, which is what ends the loop once the
                // session is cleared.
                handler.postDelayed(this, 100);
            }

        }
    };

    public void start(ResearchSession session){
        setVisibility(VISIBLE);
        this.session =session;
        // The first tick runs at once so the current time shows without a 100 ms delay.
        tickRunnable.run();
        running =true;
    }

    public void resetDisplay() {
        setText("00:00");
        running = false;
        lastShownSeconds = 0;
        session = null;
    }

    public void setTimeBoostSec(int timeBoostSec){
        this.timeBoostSec = timeBoostSec;

    }

    /**
     * Empty in this class; the animated subclass overrides it to keep the durations.
     */
    public void setTimeAnimationDurations(int animationStartDurationMs, int animationMiddleDurationMs, int animationEndDurationMs){

    }
}
