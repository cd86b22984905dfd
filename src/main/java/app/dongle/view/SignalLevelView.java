/*
 * Shows two integer readings taken from heart-rate samples in a small strip, with a level
 * background beside the secondary value and a warning triangle. onSample can run on any thread: it
 * stores the rounded values under a lock and posts updater to a Handler bound to the Looper of the
 * thread that built this view. updater then applies the values to the widgets on that thread. The
 * SignalMonitor passed in forwards samples here and supplies the contact state that gates the
 * warning. A listener is told when the warning is shown or hidden, or clicked while visible.
 */
package app.dongle.view;

import heartrate.HeartRateReading;

import app.ui3.AppDependencies;

import ru.ixrevia.ecgdongle.R;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.Locale;

public class SignalLevelView
{
    private final LinearLayout root;
    private final SignalMonitor monitor;
    private final ViewGroup container;
    private final TextView primaryText;
    private final TextView secondaryText;
    private final View warningView;
    private final TextView primaryLabel;
    private final TextView secondaryLabel;
    private SignalListener listener;

    /**
     * Guards the next, shown and sampleTime fields shared between onSample and updater.
     */
    private final Object lock = new Object();
    private final Handler handler = new Handler();

    /**
     * One background per level, indexed by levelForValue's result from 0 to 4.
     */
    private final Drawable[] levelDrawables = new Drawable[5];
    /**
     * Starts at −1 so the first computed level always differs and sets a drawable.
     */
    private int currentLevel = -1;

    /**
     * Latest rounded values from onSample that updater has not yet applied.
     */
    private int nextPrimary;
    private int nextSecondary;

    /**
     * Values updater last applied. Both start at 0, so a first sample that rounds to 0 and 0 posts
     * nothing.
     */
    private int shownPrimary;
    private int shownSecondary;

    /**
     * Timestamp of the last sample whose values were posted; updater compares it with 1000 * 180.
     */
    private long sampleTime;

    public SignalLevelView(LinearLayout root, SignalMonitor monitor)
    {
        this.root = root;
        this.monitor = monitor;
        container = root.findViewById(R.id.signal_container);
        primaryText = root.findViewById(R.id.signal_rate_primary);
        secondaryText = root.findViewById(R.id.signal_rate_secondary);
        warningView = root.findViewById(R.id.signal_warning_triangle);
        primaryLabel = root.findViewById(R.id.signal_rate_primary_label);
        secondaryLabel = root.findViewById(R.id.signal_rate_secondary_label);
        warningView.setVisibility(View.GONE);

        levelDrawables[0] = root.getResources().getDrawable(R.drawable.signal_level_0_background);
        levelDrawables[1] = root.getResources().getDrawable(R.drawable.signal_level_1_background);
        levelDrawables[2] = root.getResources().getDrawable(R.drawable.signal_level_2_background);
        levelDrawables[3] = root.getResources().getDrawable(R.drawable.signal_level_3_background);
        levelDrawables[4] = root.getResources().getDrawable(R.drawable.signal_level_4_background);

        root.setGravity(Gravity.CENTER_VERTICAL);
        warningView.setClickable(false);
        root.setOnClickListener(this::onRootClicked);
        // setOnClickListener makes a view clickable, so clickable is cleared afterwards; root
        // becomes clickable only while the warning is shown.
        root.setClickable(false);

        Drawable heart = VectorDrawableCompat.create(root.getResources(), R.drawable.heart, null);
        // setCompoundDrawables draws nothing without bounds, so the heart is given its intrinsic
        // size.
        heart.setBounds(0, 0, heart.getIntrinsicWidth(), heart.getIntrinsicHeight());
        primaryText.setCompoundDrawables(heart, null, null, null);

        // Registering with the monitor is what routes monitor.onSample calls to this view.
        monitor.setSignalView(this);
    }

    public void onSample(HeartRateReading reading)
    {
        // Both readings are rounded to the nearest integer, e.g. 72.6 becomes 73.
        int newPrimary = (int)Math.round(reading.peakRate);
        int newSecondary = (int)Math.round(reading.estimate);
        synchronized (lock) {
            // A post happens only when a value differs from what is currently shown. Several posts
            // can queue before updater runs, and each run reads the latest values.
            if (newPrimary != shownPrimary || newSecondary != shownSecondary) {
                sampleTime = reading.timestamp;
                nextPrimary = newPrimary;
                nextSecondary = newSecondary;
                handler.post(updater);
            }
        }
    }

    public void setBackgroundImage(Drawable image)
    {
        root.setBackground(image);
    }

    public void setVisible(boolean visible)
    {
        root.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setListener(SignalListener listener)
    {
        this.listener = listener;
    }

    public void offsetLeft(int offsetPx)
    {
        ViewGroup.MarginLayoutParams layoutParams;
        layoutParams = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        // Changes the existing params in place, so repeated calls add up.
        layoutParams.leftMargin += offsetPx;
    }

    public void anchorStart()
    {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)root.getLayoutParams();
        // Places the strip to the right of rate_view and along the parent bottom, dropping any
        // right-edge tie.
        layoutParams.leftToRight = R.id.rate_view;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.rightToRight = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.topMargin = 0;
    }

    public void anchorEnd()
    {
        Resources res = root.getResources();
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)root.getLayoutParams();
        // The reverse of anchorStart: tied to the parent's right edge with 8 dp top and 6 dp right
        // margins, and no left or bottom tie.
        layoutParams.leftToRight = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.topMargin = (int)(8 * res.getDisplayMetrics().density);
        layoutParams.rightMargin = (int)(6 * res.getDisplayMetrics().density);
    }

    public int measureWidth()
    {
        // MeasureSpec.UNSPECIFIED is 0, which equals makeMeasureSpec(0, UNSPECIFIED), so the strip
        // is measured at the width it wants.
        root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return root.getMeasuredWidth();
    }

    /**
     * Upper bounds are inclusive: 120 gives 0, 121 and 250 give 1, 400 gives 2, 800 gives 3 and
     * 801 gives 4.
     */
    int levelForValue(int value)
    {
        if (value <= 120)
            return 0;
        if (value <= 250)
            return 1;
        if (value <= 400)
            return 2;
        if (value <= 800)
            return 3;
        return 4;
    }

    public int getRightEdge()
    {
        // A right edge of 0 means the warning has not been laid out yet; the fallback estimates it
        // from the container's right edge plus the warning's layout width.
        if (warningView.getRight() != 0)
            return warningView.getRight() + root.getLeft();
        return container.getRight() + warningView.getLayoutParams().width + root.getLeft();
    }

    public boolean isWarningVisible()
    {
        return warningView.getVisibility() == View.VISIBLE;
    }

    public void onRootClicked(View view)
    {
        // Clicks are ignored unless the warning is visible.
        if (warningView.getVisibility() == View.VISIBLE) {
            if (listener != null)
                listener.onWarningClicked();
        }
    }

    Runnable updater = new Runnable() {
        @Override
        public void run()
        {
            // currentLevel is read and written only in this runnable, outside the lock.
            int shownLevel = currentLevel;
            int newPrimary;
            int newSecondary;
            int oldPrimary;
            int oldSecondary;
            long newSampleTime;

            // Copies the pending values and marks them as shown in one locked step, so onSample
            // compares against exactly what is about to be drawn.
            synchronized (lock) {
                newPrimary = nextPrimary;
                newSecondary = nextSecondary;
                oldPrimary = shownPrimary;
                oldSecondary = shownSecondary;
                shownPrimary = nextPrimary;
                shownSecondary = nextSecondary;
                newSampleTime = sampleTime;
            }

            // A non-positive primary clears the text and makes the label INVISIBLE, keeping its
            // space; a positive one is rewritten only when it changed.
            if (newPrimary > 0) {
                if (newPrimary != oldPrimary) {
                    primaryText.setText(String.format(Locale.US, "%d", newPrimary));
                    primaryLabel.setVisibility(View.VISIBLE);
                }
            }
            else {
                primaryText.setText("");
                primaryLabel.setVisibility(View.INVISIBLE);
            }

            // The secondary value shows only when it is positive and the feature is enabled;
            // otherwise text and label are removed from the layout.
            if (newSecondary > 0 && AppDependencies.instance.isSecondaryValueEnabled()) {
                if (newSecondary != oldSecondary) {
                    secondaryText.setVisibility(View.VISIBLE);
                    secondaryLabel.setVisibility(View.VISIBLE);
                    secondaryText.setText(String.format(Locale.US, "%d", newSecondary));
                    int newLevel = levelForValue(newSecondary);
                    // The level drawable is swapped only when the level changes, e.g. going from
                    // 200 to 240 keeps level 1.
                    if (shownLevel != newLevel) {
                        currentLevel = newLevel;
                        secondaryText.setCompoundDrawablesWithIntrinsicBounds(levelDrawables[newLevel], null, null, null);
                    }
                    // The warning changes only when the secondary value changed, the monitor
                    // reports good contact and the sample timestamp is at least 180000. At 250 or
                    // above a hidden warning is shown; below 250 a visible one is hidden. The
                    // listener hears of each switch, and root clickability follows the warning.
                    if (monitor.isContactOk() && newSampleTime >= 1000 * 180) {
                        if (newSecondary >= 250 && warningView.getVisibility() != View.VISIBLE) {
                            warningView.setVisibility(View.VISIBLE);
                            root.setClickable(true);
                            if (listener != null)
                                listener.onWarningShown();
                        }
                        else if (newSecondary < 250 && warningView.getVisibility() == View.VISIBLE) {
                            warningView.setVisibility(View.GONE);
                            if (listener != null)
                                listener.onWarningHidden();
                            root.setClickable(false);
                        }
                    }
                }
            }
            else {
                secondaryLabel.setVisibility(View.GONE);
                secondaryText.setVisibility(View.GONE);
            }
        }
    };

    public interface SignalListener
    {
        void onWarningHidden();
        void onWarningShown();
        void onWarningClicked();
    }
}
