/*
 * Serves the LanlavikSettings interface from a LanlavikSettingsManager and mirrors it into a view:
 * a labels switch, a scrolling switch, four speed buttons and three voltage-scale buttons. Getters
 * read the manager; setters write it and update the matching widgets once bindView has bound them,
 * so before that only the manager changes. User actions on the widgets write the manager and are
 * forwarded to the LanlavikSettingsListener, and the labels switch also notifies the
 * OnToggleListener. A click on the extra section resets the manager and pushes the reset state
 * back into the view.
 */
package app.ui.settings;

import dongle.ecg.Lead;

import app.ecg.RecordingSession;
import app.resources4.ColorPalette;

import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import ru.ixrevia.common.lanlavik.LanlavikSettings;
import ru.ixrevia.common.lanlavik.LanlavikSettingsListener;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.LanlavikSettingsManager;
import ru.ixrevia.ecgdongle.view.SingleCheckGroup;

/**
 * Settings panel that mirrors a LanlavikSettingsManager into switches and two single-choice
 * button groups, and forwards user changes to the listener and the toggle callback.
 */
public class LanlavikSettingsPanel implements SingleCheckGroup.OnSelectionListener, CompoundButton.OnCheckedChangeListener, LanlavikSettings {
    private final LanlavikSettingsManager model;
    /**
     * Bound to powerSwitch; shows the manager's show-labels state.
     */
    CompoundButton mainSwitch;
    /**
     * Bound to voltageSwitch; shows the manager's scrolling state.
     */
    CompoundButton auxSwitch;
    /**
     * Buttons are added in ColorPalette.speedValues order, so button i stands for speedValues[i];
     * setSpeed depends on that order.
     */
    private final SingleCheckGroup speedButtons = new SingleCheckGroup();
    private final SingleCheckGroup voltageButtons = new SingleCheckGroup();
    LanlavikSettingsListener listener;
    /**
     * Kept so that a switch bound later still gets the enabled state set before bindView.
     */
    private boolean enabled = true;
    private ViewGroup root;


    public interface OnToggleListener {
        void onToggled(boolean state);
    }

    OnToggleListener callback;

    public LanlavikSettingsPanel(LanlavikSettingsManager model) {
        this.model = model;
    }

    /**
     * Pushes the manager's state into the widgets. The toggle callback is cleared around the
     * labels switch update so that a programmatic change does not notify it; the
     * LanlavikSettingsListener, if set, is still told through onCheckedChanged.
     */
    private void refreshViews() {
        setSpeed(model.getSpeed());
        setVoltageScale(model.getVoltageScale());
        OnToggleListener store = callback;
        callback = null;
        // temporary disable toggle callback
        if (mainSwitch != null) {
            mainSwitch.setChecked(model.isShowingLabels());
        }
        //restore callback
        callback = store;
        setScrollingLanlavik(model.isScrolling());
        if (mainSwitch != null) {
            mainSwitch.setEnabled(enabled);
        }
    }

    /**
     * Resets the manager and refreshes the widgets, then reports the labels state to the listener
     * and callback only when the reset actually changed it.
     */
    private void onPowerClicked(View view) {
        boolean before = model.isShowingLabels();
        model.resetSettings();
        refreshViews();
        if (before != model.isShowingLabels()) {
            if (listener != null) {
                listener.setShowLabels(model.isShowingLabels());
            }
            if (callback != null) {
                callback.onToggled(model.isShowingLabels());
            }
        }
    }

    /**
     * Reads the tag set in bindView: Integer for speed buttons and Float for voltage buttons,
     * which the casts rely on. Each is reported as the value the manager holds after the write.
     * Nothing happens while no listener is set.
     */
    @Override
    public void onSelected(SingleCheckGroup group, CompoundButton button) {
        if (listener == null) {
            return;
        }

        if (group == speedButtons) {
            model.setSpeed((Integer) button.getTag());
            listener.setSpeed(model.getSpeed());
            return;
        }
        if (group == voltageButtons) {
            model.setVoltageScale((Float) button.getTag());
            listener.setVoltageScale(model.getVoltageScale());
            return;
        }
    }
    @Override
    public boolean isActive() {
        return model.isActive();
    }
    @Override
    public boolean isScrolling() {
        return model.isScrolling();
    }
    @Override
    public Lead[] getAllLeads() {
        return model.getAllLeads();
    }
    @Override
    public boolean[] getSelectedLeads() {
        return model.getSelectedLeads();
    }
    @Override
    public int getSpeed() {
        return model.getSpeed();
    }
    @Override
    public float getVoltageScale() {
        return model.getVoltageScale();
    }

    public void setEnabledState(boolean value) {
        enabled = value;
        if (mainSwitch != null) {
            mainSwitch.setEnabled(value);
        }
    }

    /**
     * Hands the session to the manager and refreshes. Without a bound switch, the callback hears
     * only the labels-off case.
     */
    public void setSettings(RecordingSession session) {
        model.setResearch(session);
        refreshViews();
        if (mainSwitch != null) {
            mainSwitch.setChecked(model.isShowingLabels());
        } else {
            if (callback != null) {
                if (!model.isShowingLabels()) {
                    callback.onToggled(false);
                }
            }
        }
    }

    @Override
    public void setLanlavikSettings(LanlavikSettings settings) {

    }
    @Override
    public void setListener(LanlavikSettingsListener listener) {
        this.listener = listener;
    }
    @Override
    public void setShowLabels(boolean enabled) {
        model.setShowLabels(enabled);
        if (mainSwitch != null) {
            mainSwitch.setChecked(enabled);
        }
    }
    /**
     * Checks the button whose speedValues entry equals the speed; a value not in the table leaves
     * every button unchanged. Checking a button can run onSelected, which writes the same value
     * again.
     */
    @Override
    public void setSpeed(int speed) {
        model.setSpeed(speed);
        if (speedButtons.getButtons().size() > 0) {
            int[] values = ColorPalette.speedValues;
            for (int i = 0; i < values.length; i++) {
                if (speed == values[i]) {
                    ((CompoundButton) speedButtons.getButtons().get(i)).setChecked(true);
                }
            }
        }
    }
    /**
     * Uses exact float equality, so a button is checked only for values taken from
     * ColorPalette.voltageValues itself, such as the button tags.
     */
    @Override
    public void setVoltageScale(float voltage) {
        model.setVoltageScale(voltage);
        if (voltageButtons.getButtons().size() > 0) {
            float[] values = ColorPalette.voltageValues;
            for (int i = 0; i < values.length; i++) {
                if (voltage == values[i]) {
                    ((CompoundButton) voltageButtons.getButtons().get(i)).setChecked(true);
                }
            }
        }
    }
    @Override
    public void setScrollingLanlavik(boolean enabled) {
        model.setScrollingLanlavik(enabled);
        if (auxSwitch != null) {
            auxSwitch.setChecked(enabled);
        }
    }


    /**
     * Looks up every widget in the root, labels and tags the buttons, wires the listeners and then
     * syncs from the manager. Voltage labels show the reciprocal of the stored value, so a stored
     * 0.5 is formatted as 2.
     */
    public void bindView(ViewGroup root) {
        this.root = root;
        boolean shouldColorize = false;
        mainSwitch = root.findViewById(R.id.powerSwitch);
        auxSwitch = root.findViewById(R.id.voltageSwitch);

        Resources resources = root.getResources();

        CompoundButton speedButton = root.findViewById(R.id.speedA);
        speedButton.setText(resources.getString(R.string.speed, ColorPalette.speedValues[0]));
        speedButton.setTag(ColorPalette.speedValues[0]);
        speedButtons.addButton(speedButton);

        speedButton = root.findViewById(R.id.speedB);
        speedButton.setText(resources.getString(R.string.speed, ColorPalette.speedValues[1]));
        speedButton.setTag(ColorPalette.speedValues[1]);
        speedButtons.addButton(speedButton);

        speedButton = root.findViewById(R.id.speedC);
        speedButton.setText(resources.getString(R.string.speed, ColorPalette.speedValues[2]));
        speedButton.setTag(ColorPalette.speedValues[2]);
        speedButtons.addButton(speedButton);

        speedButton = root.findViewById(R.id.speedD);
        speedButton.setText(resources.getString(R.string.speed, ColorPalette.speedValues[3]));
        speedButton.setTag((ColorPalette.speedValues[3]));
        speedButtons.addButton(speedButton);

        CompoundButton voltageButton = root.findViewById(R.id.voltageA);
        voltageButton.setText(resources.getString(R.string.voltage_scale, 1f / ColorPalette.voltageValues[0]));
        voltageButton.setTag(ColorPalette.voltageValues[0]);
        voltageButtons.addButton(voltageButton);

        voltageButton = root.findViewById(R.id.voltageB);
        voltageButton.setText(resources.getString(R.string.voltage_scale, 1f / ColorPalette.voltageValues[1]));
        voltageButton.setTag(ColorPalette.voltageValues[1]);
        voltageButtons.addButton(voltageButton);

        voltageButton = root.findViewById(R.id.voltageC);
        voltageButton.setText(resources.getString(R.string.voltage_scale, 1f / ColorPalette.voltageValues[2]));
        voltageButton.setTag(ColorPalette.voltageValues[2]);
        voltageButtons.addButton(voltageButton);

        // Attached only after all buttons are in the groups.
        speedButtons.setListener(this);
        voltageButtons.setListener(this);

        mainSwitch.setOnCheckedChangeListener(this);
        auxSwitch.setOnCheckedChangeListener(this);

        // Clicking this section resets the settings through onPowerClicked.
        root.findViewById(R.id.extra_section).setOnClickListener(this::onPowerClicked);

        // switch on/off labels are only set on platforms before API 21
        if (Build.VERSION.SDK_INT < 21) {
            shouldColorize = true;
        } else {
            shouldColorize = false;
        }
        if (shouldColorize) {
            for (CompoundButton button : new CompoundButton[]{mainSwitch, auxSwitch}) {
                if (button instanceof Switch) {
                    ((Switch) button).setTextOn(resources.getString(R.string.voltage_dependent));
                    ((Switch) button).setTextOff(resources.getString(R.string.voltage_independent));
                }
            }
        }
        // Runs after the listeners are attached, so setting the switches can reach
        // onCheckedChanged, which returns at once while no listener is set.
        refreshViews();
    }

    @Override
    public boolean isShowingLabels() {
        return model.isShowingLabels();
    }

    public void setCallback(OnToggleListener callback) {
        this.callback = callback;
    }

    /**
     * Without a listener, switch changes are not written to the manager. The labels switch updates
     * the manager, the listener and the toggle callback; the scrolling switch updates only the
     * manager and the listener.
     */
    @Override
    public void onCheckedChanged(CompoundButton view, boolean active) {
        if (listener == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.powerSwitch:
                model.setShowLabels(active);
                listener.setShowLabels(active);
                if (callback != null) {
                    callback.onToggled(active);
                }
                return;
            case R.id.voltageSwitch:
                model.setScrollingLanlavik(active);
                listener.setScrollingLanlavik(active);
                return;
        }
    }
}
