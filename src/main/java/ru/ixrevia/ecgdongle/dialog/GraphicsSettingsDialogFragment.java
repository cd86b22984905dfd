/*
 * Dialog fragment that lets the user pick an EGL configuration and a quality level from two
 * spinners and reports the pair as a SelectedConfig through a RoutableMessageIntentShooter. Each
 * spinner change sends a preview with userApplied false, Apply sends the current pair with
 * userApplied true and closes, and Cancel closes without sending. selectedConfig and qualityIndex
 * seed the spinners, are updated by every send, and go into the exported report. Export hands
 * startExport to PermissionHelper.requestStorageFromFragment as its callback, and the report is
 * written on a background thread.
 */
package ru.ixrevia.ecgdongle.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import app.core.PermissionHelper;
import app.ui2.ConfigLogWriter;
import app.util.DeviceInfo;

import com.android.grafika.gles10.EglConfigInfo;

import ru.ixrevia.common.lanlavik.gl.GlConfig;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessageIntentShooter;

import app.ui.dialog.BaseDialogFragment;

public class GraphicsSettingsDialogFragment extends BaseDialogFragment implements AdapterView.OnItemSelectedListener {
    private final DeviceInfo deviceInfo = new DeviceInfo();
    private EglConfigInfo[] configs;
    private EglConfigInfo selectedConfig;
    private int qualityIndex;
    private ViewGroup root;
    private RoutableMessageIntentShooter shooter;
    /**
     * Set on the main thread when an export starts and cleared by the worker thread after the
     * report is written; volatile so the click handler sees the worker's write, and clicks are
     * ignored while an export runs.
     */
    private volatile boolean exporting;

    private void onExportClick(View view) {
        if (exporting) {
            return;
        }
        PermissionHelper.requestStorageFromFragment(this, () -> startExport(view), null);
    }

    private void onApplyClick(View view) {
        // With no configs there is nothing to apply and the dialog is just cancelled; otherwise
        // the spinner holds one entry per config, in order, so its position indexes configs
        // directly.
        if (configs != null && configs.length != 0) {
            int spinnerSelection = configSpinner.getSelectedItemPosition();
            selectedConfig = configs[spinnerSelection];
            qualityIndex = qualitySpinner.getSelectedItemPosition();
            SelectedConfig intentConfig = new SelectedConfig(selectedConfig, spinnerSelection, qualityIndex, true);
            shooter.send(view.getContext(), intentConfig);
        }
        cancel();
    }

    /**
     * Linear search with equals for the preselected config; for example, if it equals configs[2]
     * the result is 2. A null selection or no match falls back to the first entry, 0.
     */
    private int findSelectedIndex() {
        if (selectedConfig != null) {
            for (int i = 0; i < configs.length; i++) {
                if (selectedConfig.equals(configs[i])) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Runs on an executor thread: gathers device info and writes a report of all configs, the
     * selected one and the quality index, then clears the exporting flag.
     */
    private void writeConfig(Context context) {
        String info = deviceInfo.getInfo();
        ConfigLogWriter writer = new ConfigLogWriter(context);
        writer.setConfigs(configs);
        writer.setSelectedConfig(selectedConfig);
        writer.setLog(info);
        writer.setMode(qualityIndex);
        writer.writeReport();
        exporting = false;
    }

    private void startExport(View view) {
        exporting = true;
        // Only the application context is handed to the background task, so the report does not
        // depend on the dialog's activity staying alive.
        Context context = view.getContext().getApplicationContext();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> writeConfig(context));
    }

    /**
     * logMode is stored as "log" and becomes the quality spinner's initial position, so it must
     * lie in 0..5. Returns null when the fragment could not be shown.
     */
    public static GraphicsSettingsDialogFragment newInstance(FragmentManager fragmentManager,
                                                             EglConfigInfo selectedConfig,
                                                             EglConfigInfo[] configs,
                                                             int logMode,
                                                             RoutableMessageIntentShooter shooter) {
        GraphicsSettingsDialogFragment fragment = new GraphicsSettingsDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("config", selectedConfig);
        args.putParcelableArray("configs", configs);
        args.putInt("log", logMode);
        args.putParcelable("sender", shooter);
        fragment.setArguments(args);
        return fragment.show(fragmentManager) ? fragment : null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            shooter = args.getParcelable("sender");
            selectedConfig = args.getParcelable("config");
            qualityIndex = args.getInt("log");
            // After a round trip through a parcel the array can come back typed as Parcelable[],
            // which cannot be cast to EglConfigInfo[], so its elements are copied; a missing array
            // becomes empty so later loops see zero configs.
            Parcelable[] parcelableArray = args.getParcelableArray("configs");
            if (parcelableArray == null) {
                configs = new EglConfigInfo[0];
            } else if (parcelableArray instanceof EglConfigInfo[]) {
                configs = ((EglConfigInfo[]) parcelableArray);
            } else {
                configs = new EglConfigInfo[parcelableArray.length];
                System.arraycopy(parcelableArray, 0, configs, 0, parcelableArray.length);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_graphics_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle("Graphics settings");
        }
        root = (ViewGroup) view;
        configSpinner = root.findViewById(R.id.graphicsSettingsDialogConfigSpinner);
        qualitySpinner = root.findViewById(R.id.graphicsSettingsDialogLogQualitySpinner);
        root.findViewById(R.id.graphicsSettingsDialogExport).setOnClickListener(this::onExportClick);
        root.findViewById(R.id.graphicsSettingsDialogApply).setOnClickListener(this::onApplyClick);
        root.findViewById(R.id.graphicsSettingsDialogCancel).setOnClickListener(this::onCancelClick);

        // One summary per config, in the same order, keeps spinner positions and array indices
        // aligned.
        String[] configStr = new String[configs.length];
        for (int i = 0; i < configs.length; i++) {
            configStr[i] = configs[i].toSummary();
        }
        ArrayAdapter<String> adapterConfig = new ArrayAdapter<>(root.getContext(), android.R.layout.simple_spinner_item, configStr);
        adapterConfig.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        configSpinner.setAdapter(adapterConfig);
        configSpinner.setSelection(findSelectedIndex(), false);

        // Six fixed labels; qualityIndex is used as a position in this list, for example 2 selects
        // "Simple".
        String[] quality = new String[]{"Best", "Good", "Simple", "Low", "Special", "Unknown"};
        ArrayAdapter<String> adapterQuality = new ArrayAdapter<String>(root.getContext(), android.R.layout.simple_spinner_item, quality);
        adapterQuality.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        qualitySpinner.setAdapter(adapterQuality);
        qualitySpinner.setSelection(qualityIndex, false);

        // Listeners are attached a second later so the selection events a Spinner fires after its
        // first layout do not send a preview config. The no-argument Handler uses the looper of
        // the calling main thread.
        new Handler().postDelayed(this::registerSpinnerListeners, 1000);
    }

    private void onCancelClick(View view) {
        cancel();
    }

    private Spinner configSpinner;
    private Spinner qualitySpinner;

    private void registerSpinnerListeners() {
        configSpinner.setOnItemSelectedListener(this);
        qualitySpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners are read whichever one fired, so each preview carries the current config
        // and quality pair, sent with userApplied false.
        int spinnerSelection = configSpinner.getSelectedItemPosition();
        selectedConfig = configs[spinnerSelection];
        qualityIndex = qualitySpinner.getSelectedItemPosition();
        SelectedConfig intentConfig = new SelectedConfig(selectedConfig, spinnerSelection, qualityIndex, false);
        shooter.send(view.getContext(), intentConfig);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * GlConfig extended with a userApplied flag telling receivers whether the choice came from
     * Apply (true) or a spinner preview (false).
     */
    public static class SelectedConfig extends GlConfig {
        public SelectedConfig(EglConfigInfo sampleConfig, int selected, int qualityIndex, boolean userApplied) {
            super(sampleConfig, selected, qualityIndex);
            this.userApplied = userApplied;
        }

        /**
         * Reads the superclass fields first and then the flag, mirroring the order in
         * writeToParcel; a stored 1 means true and any other value false.
         */
        protected SelectedConfig(Parcel in) {
            super(in);
            this.userApplied = in.readInt() == 1;
        }

        public final boolean userApplied;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(userApplied ? 1 : 0);
        }

        /**
         * Lets the framework rebuild a SelectedConfig, including its flag, from a parcel.
         */
        public static final Creator<SelectedConfig> CREATOR = new Creator<SelectedConfig>() {
            @Override
            public SelectedConfig createFromParcel(Parcel in) {
                return new SelectedConfig(in);
            }

            @Override
            public SelectedConfig[] newArray(int size) {
                return new SelectedConfig[size];
            }
        };
    }

}
