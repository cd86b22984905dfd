/*
 * Shows a primary reading with a heart icon, a secondary reading with one of five level icons, and
 * a warning indicator. updateRunnable snapshots the pending and shown values under a lock, marks
 * the pending ones as shown, and then touches views only for values that changed. The warning
 * indicator appears when analysis is active, at least 180000 ms have elapsed and the secondary
 * value reaches 250, and taps on this view are enabled only while it shows. A background
 * ResearchDataTask reports its flags through onResult into volatile fields.
 */
package ru.ixrevia.ecgdongle.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import app.ui3.AppDependencies;
import profile.ProfileManager;
import ru.rentavex.view.LinearLayoutFromResource;
import ru.ixrevia.common.model.UserProfile;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.ResearchDataTask;

public class FastAnalisysView extends LinearLayoutFromResource implements View.OnClickListener, ResearchDataTask.ResultCallback {

    public interface WarningListener{
    }

    TextView primaryValueView, secondaryValueView, primaryLabel, secondaryLabel;
    ViewGroup warningContainer;
    private long elapsedMillis;
    Drawable[] levelIcons;
    View warningButton;
    private volatile boolean warningEnabled = false;
    private volatile boolean analysisActive = false;
    private volatile boolean dataChanged=false;

    /**
     * Before layout the width is 0, so half of the layout-param width is used instead; a param
     * width of 48 gives 24.
     */
    public int getWarningButtonCenterX() {
        if (warningButton.getWidth() == 0)
            return warningButton.getLayoutParams().width / 2;
        else
            return warningButton.getWidth() / 2;
    }

    /**
     * Before layout, right is 0, so the edge is estimated as the container's right plus the
     * button's param width; both forms add this view's left to give a position in the parent's
     * coordinates.
     */
    public int getWarningButtonRight() {
        if (warningButton.getRight() != 0)
            return warningButton.getRight() + this.getLeft();
        else {
            int w = warningButton.getLayoutParams().width;
            return warningContainer.getRight() + w + this.getLeft();
        }
    }

    /**
     * Guards the pending and shown values and elapsedMillis so updateRunnable gets a consistent
     * snapshot.
     */
    private final Object lock = new Object();
    private int pendingPrimary;
    private int pendingSecondary;
    private int shownPrimary;
    private int shownSecondary;

    public FastAnalisysView(Context context) {
        this(context, null);
    }

    public FastAnalisysView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastAnalisysView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        levelIcons = new Drawable[5];
        initViews(attrs);
    }

    /**
     * Maps a secondary value to an index into levelIcons: up to 120 is 0, 121 to 250 is 1, 251 to
     * 400 is 2, 401 to 800 is 3 and above 800 is 4; for example 300 gives 2.
     */
    int levelFor(int pulse) {
        if (pulse <= 120)
            return 0;
        else if (pulse <= 250)
            return 1;
        else if (pulse <= 400)
            return 2;
        else if (pulse <= 800)
            return 3;
        else
            return 4;
    }


    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // shownLevel starts at -1, so the first positive secondary value always sets its icon.
            int lastShownLevel = shownLevel;
            final int currentPrimary;
            final int currentSecondary;
            final int lastShownPrimary;
            final int lastShownSecondary;
            final long millisPassed;
            synchronized (lock){
                currentPrimary = pendingPrimary;
                currentSecondary = pendingSecondary;
                lastShownPrimary = shownPrimary;
                lastShownSecondary = shownSecondary;
                // Pending values become shown inside the lock, so the next run compares against
                // exactly the values this run displays.
                shownPrimary = pendingPrimary;
                shownSecondary = pendingSecondary;
                millisPassed = elapsedMillis;
            }
            // A value of 0 or less clears the text; the primary label goes INVISIBLE and keeps its
            // space, while the secondary views below go GONE.
            if (currentPrimary > 0) {
                if(currentPrimary != lastShownPrimary) {
                    primaryValueView.setText(String.format(Locale.US, "%d", currentPrimary));
                    primaryLabel.setVisibility(VISIBLE);
                }
            } else {
                primaryValueView.setText("");
                primaryLabel.setVisibility(INVISIBLE);
            }
            // The secondary reading also needs the app-wide secondary-value setting to be enabled.
            if (currentSecondary > 0 && AppDependencies.instance.isSecondaryValueEnabled()){
                if(currentSecondary != lastShownSecondary){
                    secondaryValueView.setVisibility(VISIBLE);
                    secondaryLabel.setVisibility(VISIBLE);
                    secondaryValueView.setText(String.format(Locale.US, "%d", currentSecondary));
                    int level = levelFor(currentSecondary);
                    // The icon is replaced only when the level changes; with intrinsic bounds the
                    // drawable needs no explicit setBounds.
                    if (lastShownLevel != level) {
                        shownLevel = level;
                        secondaryValueView.setCompoundDrawablesWithIntrinsicBounds(levelIcons[level], null, null, null);
                    }
                    // Evaluated only when the secondary value changes; 180000 ms is three minutes.
                    // A value of exactly 250 maps to level 1 yet still shows the warning, because
                    // this check uses >= 250.
                    if(analysisActive && millisPassed >= 180000){
                        if (currentSecondary >= 250) {
                            if(warningButton.getVisibility()!=VISIBLE){
                                warningButton.setVisibility(VISIBLE);
                                setClickable(true);
                            }
                        }else{
                            if(warningButton.getVisibility()==VISIBLE){
                                warningButton.setVisibility(GONE);
                                setClickable(false);
                            }
                        }
                    }
                }
            } else {
                secondaryLabel.setVisibility(GONE);
                secondaryValueView.setVisibility(GONE);
            }
        }
    };



    Handler handler = new Handler();
    /**
     * Written only by updateRunnable.
     */
    private int shownLevel = -1;

    public void setWarningListener(WarningListener warningListener) {
    }

    protected void initViews(AttributeSet attrs) {
        setContent(2131493031);
        warningContainer = (ViewGroup) findViewById(R.id.warningContainer);
        primaryValueView = (TextView) findViewById(R.id.primaryValue);
        secondaryValueView = (TextView) findViewById(R.id.secondaryValue);
        warningButton = findViewById(R.id.warningIndicator);
        primaryLabel = (TextView) findViewById(R.id.primaryLabel);
        secondaryLabel = (TextView) findViewById(R.id.secondaryLabel);
        warningButton.setVisibility(GONE);
        levelIcons[0] = getResources().getDrawable(2131230942);
        levelIcons[1] = getResources().getDrawable(2131230946);
        levelIcons[2] = getResources().getDrawable(2131230943);
        levelIcons[3] = getResources().getDrawable(2131230945);
        levelIcons[4] = getResources().getDrawable(2131230944);
        setGravity(Gravity.CENTER_VERTICAL);
        // getLayoutTransition returns null when the layout has none, so the inflated content must
        // provide a LayoutTransition for this call to succeed.
        getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        warningButton.setClickable(false);
        this.setOnClickListener(this);
        this.setClickable(false);
        UserProfile userProfile = ProfileManager.getInstance(getContext()).loadProfile();
        // Runs the task on the shared thread pool; its result arrives through onResult.
        ResearchDataTask task = new ResearchDataTask(getContext(), userProfile, 3, 250, false, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // setCompoundDrawables uses the drawable's own bounds, so they are set to the intrinsic
        // size first.
        Drawable heartDr = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), 2131230940, null);
        heartDr.setBounds(0, 0, heartDr.getIntrinsicWidth(), heartDr.getIntrinsicHeight());
        this.primaryValueView.setCompoundDrawables(heartDr,null,null,null);
    }

    @Override
    public void onResult(boolean analysisActive, boolean warningEnabled) {
        // The fields are volatile, so a write here is visible to updateRunnable on whichever
        // thread it runs.
        this.analysisActive=analysisActive;
        this.warningEnabled = warningEnabled;
        this.dataChanged = true;
    }



    @Override
    public void onClick(View v) {
        warningButton.getVisibility();
    }
}
