/*
 * Binds a TransportFilter to a seek bar, a toggle switch, a check box and a two-button radio
 * group, and reports each user change as a newly built TransportFilter to a FilterCallback.
 * Typical order is initView (binds the views), then bindData (stores model and filter, refreshes
 * the seek bar), then showPanel (shows the root and sets enable states), with setSettings before
 * any change must be delivered. Switch, radio and seek-bar events all go through publishFilter,
 * which rebuilds the filter from widget state and stores it as the new current filter. The check
 * box switches the seek bar between ranges 1..20 and 24..100 and keeps the last progress of each
 * range.
 */
package app.ui.settings;

import app.binding.SettingsSeekBinding;
import app.ecg.RecordingSession;

import app.ui3.BuildFlags;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.FilterCallback;
import ru.ixrevia.transport.filter.TransportFilter;

public class FilterSettingsPanel implements CompoundButton.OnCheckedChangeListener, DiscreteSeekBar.OnProgressChangeListener, RadioGroup.OnCheckedChangeListener {
    private RecordingSession model;
    private SettingsSeekBinding views;
    private FilterCallback settings;

    private ViewGroup root;

    /**
     * Current filter: set by bindData and replaced by every value publishFilter sends; its
     * threshold is carried unchanged into each new filter.
     */
    private TransportFilter filter;

    /**
     * Progress last used in the 24..100 range, saved when the check box turns off; 0 means nothing
     * saved yet, and onRangeToggled then leaves the progress as it is.
     */
    int savedWideProgress;

    /**
     * Progress last used in the 1..20 range, saved when the check box turns on; 0 means nothing
     * saved yet.
     */
    int savedNarrowProgress;

    /**
     * Shows the seek bar only when the session's device spec is enabled, picks the range from
     * filter.checked, and uses progress 10 when no filter is bound; it returns early until
     * initView has bound the views.
     */
    private void refreshViews() {
        if (views == null) {
            return;
        }
        views.volumeSeekBar.setVisibility(model.getDeviceSpec().isEnabled() ? View.VISIBLE : View.GONE);
        boolean wide = this.filter != null && this.filter.checked;
        // The range is set before the progress so the progress is applied against the new bounds;
        // for example, a checked filter with progress 60 gives 24..100 at 60.
        views.volumeSeekBar.setMin(wide ? 24 : 1);
        views.volumeSeekBar.setMax(wide ? 100 : 20);
        if (this.filter == null) {
            views.volumeSeekBar.setProgress(10);
        } else {
            views.volumeSeekBar.setProgress(filter.progress);
        }
    }

    /**
     * Check box handler: saves the progress of the range being left and restores the other one.
     * Example: progress 15 in 1..20, box checked, so savedNarrowProgress = 15 and the range
     * becomes 24..100; unchecked later at 60, so savedWideProgress = 60 and the bar returns to 15.
     * The new state is then published.
     */
    private void onRangeToggled(CompoundButton button, boolean active) {
        if (active) {
            savedNarrowProgress = views.volumeSeekBar.getProgress();
            views.volumeSeekBar.setMin(24);
            views.volumeSeekBar.setMax(100);
            if (savedWideProgress != 0) {
                views.volumeSeekBar.setProgress(savedWideProgress);
            }
        } else {
            savedWideProgress = views.volumeSeekBar.getProgress();
            views.volumeSeekBar.setMin(1);
            views.volumeSeekBar.setMax(20);
            if (savedNarrowProgress != 0) {
                views.volumeSeekBar.setProgress(savedNarrowProgress);
            }
        }
        publishFilter();
    }

    /**
     * With forcedToggle true (advanced mode) every section is disabled; otherwise sections follow
     * the toggle switch, and the description and seek bar also need option one checked (no filter)
     * or a filter frequency above 50 Hz.
     */
    private void updateEnabled(boolean forcedToggle) {
        if (root == null) {
            return;
        }
        boolean state = false;
        boolean sections = !forcedToggle && views.toggleSwitch.isChecked();
        if (this.filter == null) {
            state = views.optionOneButton.isChecked();
        } else {
            // Reads the stored filter, so the listeners call publishFilter first to make this
            // reflect the radio choice just made.
            state = this.filter.frequency.hz > 50;
        }
        state = state & sections;
        views.footerText.setEnabled(sections);
        views.optionTwoButton.setEnabled(sections);
        views.optionOneButton.setEnabled(sections);
        views.descriptionText.setEnabled(state);
        views.volumeSeekBar.setEnabled(state);
    }

    /**
     * Publishing happens only when a drag ends, so one drag sends one filter instead of one per
     * progress step.
     */
    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        publishFilter();
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

    }

    /**
     * Does nothing until setSettings, bindData and initView have all supplied their parts.
     * Otherwise it builds the filter from the switch (enabled), check box, seek-bar progress and
     * radio group, where option two means Hz35 and anything else Hz100.
     */
    void publishFilter() {

        if (settings != null && filter != null && root != null) {
            int volume = views.volumeSeekBar.getProgress();

            boolean checked = views.agreeCheckBox.isChecked();

            TransportFilter.Frequency frequency = views.optionTwoButton.isChecked() ? TransportFilter.Frequency.Hz35 : TransportFilter.Frequency.Hz100;
            TransportFilter filterResult = new TransportFilter(views.toggleSwitch.isChecked(), checked, volume, frequency, filter.threshold);
            settings.accept(filterResult);
            filter = filterResult;
        }
    }

    public void setSettings(FilterCallback settings) {
        this.settings = settings;
    }


    /**
     * May run before or after initView; refreshViews skips the view work while no views are bound.
     */
    public void bindData(RecordingSession model, TransportFilter filter) {
        this.model = model;
        this.filter = filter;
        refreshViews();
    }

    /**
     * The root's first child must be the seek-settings layout. The seek bar starts in the narrow
     * 1..20 range, and refreshViews runs only when a model and filter were bound earlier.
     */
    public void initView(ViewGroup root) {

        this.root = root;
        views = SettingsSeekBinding.bind(root.getChildAt(0));
        views.volumeSeekBar.setOnProgressChangeListener(FilterSettingsPanel.this);
        views.optionGroup.setOnCheckedChangeListener(this);
        views.volumeSeekBar.setMin(1);
        views.volumeSeekBar.setMax(20);
        if (model != null && filter != null) {
            refreshViews();
        }

        // Checked before its listener is attached, so this initial state is not published; a
        // missing filter counts as enabled.
        views.toggleSwitch.setChecked(this.filter == null || this.filter.enabled);
        views.toggleSwitch.setOnCheckedChangeListener(this);

        views.agreeCheckBox.setOnCheckedChangeListener(this::onRangeToggled);
        views.agreeCheckBox.setVisibility(BuildFlags.withFiltersVersion ? View.VISIBLE : View.GONE);
    }

    /**
     * Requires a bound filter. Advanced mode shows the title, locks the toggle switch and disables
     * all sections; setting the check box can run onRangeToggled and so publish a filter.
     */
    public void showPanel(boolean advancedMode) {
        if (root != null) {
            root.setVisibility(View.VISIBLE);
            views.titleText.setVisibility(advancedMode ? View.VISIBLE : View.GONE);
            views.toggleSwitch.setEnabled(!advancedMode);
            views.agreeCheckBox.setChecked(this.filter.checked);
            updateEnabled(advancedMode);
        }
    }

    /**
     * Reacts only to the toggle switch, and publishes only when the switch differs from the stored
     * filter's enabled flag, so a matching state is not sent again.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (settings == null) {
            return;
        }
        if (buttonView.getId() == R.id.toggle_switch) {
            if (this.filter == null || this.filter.enabled != buttonView.isChecked()) {
                publishFilter();
                updateEnabled(false);
            }
        }
    }

    /**
     * A new radio choice is published first so that updateEnabled reads the new frequency.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        publishFilter();
        updateEnabled(false);
    }
}
