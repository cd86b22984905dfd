/*
 * Holds the export form's choices and runs one export at a time. The format radios set the format
 * and which option rows show, and the quality and speed spinners feed a PDF size estimate that can
 * step the quality down to fit a limit. beginExport validates the profile, describes the target
 * file, arranges storage access and handles an existing file; startExport then creates the
 * format's background task. Task callbacks clear the running flag and post results to the
 * ExportListener through a Handler. setViewModel must be called first, since it supplies the
 * recording and the view model that beginExport uses.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import app.lanlavik.pdf.PaperSpeed;
import app.lanlavik.pdf.PdfExportTask;
import app.lanlavik.pdf.LanlavikPdfTask;
import app.lanlavik.pdf.SizeEstimator;
import app.ecg.RecordingSession;
import app.ecg.export.EcgBlockIterator;
import app.ecg.export.ExportTask;
import app.research.cards.ResearchResultsViewModel;
import app.core.PermissionHelper;
import app.binding.ExportCardBinding;
import app.resources4.ColorPalette;
import ui.adapter.SpeedScaleAdapter;
import ui.adapter.VoltageScaleAdapter;
import app.ui.card.CardViewHolder;
import app.logging.Logger;
import app.ui3.AppDependencies;

import edf.EdfExportTask;

import form.FormMode;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import dongle.api.Descriptor;

import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.flavorconfig.FlavorConfig;
import ru.ixrevia.ecgdongle.model.ResearchInfo;
import ru.ixrevia.ecgdongle.model.PatientProfile;
import ru.ixrevia.ecgdongle.model.research.ResearchEcgDongle;
import ru.ixrevia.ecgdongle.transport.ftp.FtpConfig;
import ru.ixrevia.ecgdongle.view.LinkTextUtils;
import ru.ixrevia.ecgdongle.view.ViewModelBindable;
import ru.ixrevia.transport.services.ServiceLocator;
import ru.ixrevia.transport.writeable.IWriteableDocument;
import ru.ixrevia.transport.writeable.MediaKind;
import ru.ixrevia.transport.writeable.WriteableDocument;
import ru.ixrevia.transport.writeable.WriteableDocumentBuilder;

class ExportController extends CardViewHolder
        implements AdapterView.OnItemSelectedListener,
        RadioGroup.OnCheckedChangeListener,
        EdfExportTask.Callback, PdfExportTask.Callback,
        ExportTask.ExportListener, ViewModelBindable {
    private static final String LOG_TAG = "k";
    protected final ExportCardBinding binding;
    private final Context context;
    /**
     * Created with the constructing thread's looper, so posted listener calls run on that thread.
     */
    private final Handler handler = new Handler();
    private final ExportListener listener;
    /**
     * The running task, or null when none; cancelExport checks it.
     */
    private AsyncTask exportTask;
    /**
     * Set from the view model's research data. updateEstimate does nothing while it is null, but
     * startExport and beginExport read it without a check.
     */
    private ResearchEcgDongle dongle;
    private ExportFormat format = ExportFormat.Pdf;
    /**
     * Set by startExport and cleared by onSaved, onError and onCancel; beginExport does nothing
     * while it is true.
     */
    private boolean exporting;
    /**
     * onSaved uses this to work out the result delay.
     */
    private long exportStartTime;
    private ResearchResultsViewModel viewModel;
    private LifecycleOwner lifecycleOwner;

    /**
     * initializeSpinners attaches the radio group listener first. Checking the PDF radio
     * afterwards therefore goes through onCheckedChanged and setFormat whenever the check actually
     * changes.
     */
    ExportController(ExportCardBinding binding, ExportListener listener) {
        super(binding.getRoot());
        this.binding = binding;

        binding.getRoot().setExportViewHolder(this);
        context = ((ExportCard) cardView).getContext();
        this.listener = listener;

        initializeSpinners();

        if (Build.VERSION.SDK_INT < 19) {
            ((ExportCard) cardView).findViewById(R.id.one_in_two_split_radio).setEnabled(false);
        }
        RadioButton radio = (RadioButton) ((ExportCard) cardView).findViewById(R.id.one_in_two_split_radio);
        radio.setChecked(true);
    }

    private SpeedScaleAdapter getSpeedScaleAdapter() {
        return new SpeedScaleAdapter(context, ColorPalette.speedValues);
    }

    private VoltageScaleAdapter getVoltageScaleAdapter() {
        return new VoltageScaleAdapter(context, ColorPalette.voltageDividers);
    }

    /**
     * Speed starts at position 1 and vertical scale at position 0. Quality and the zip box come
     * from the "evh.quality" and "evh.zipIt" preferences that savePreferences writes, defaulting
     * to position 0 and unchecked.
     */
    private void initializeSpinners() {
        binding.secondSpinner.setAdapter(getSpeedScaleAdapter());
        binding.secondSpinner.setSelection(1);
        binding.secondSpinner.setOnTouchListener(this::onPanelTouch);
        binding.secondSpinner.setOnItemSelectedListener(this);

        binding.thirdSpinner.setAdapter(getVoltageScaleAdapter());
        binding.thirdSpinner.setSelection(0);
        binding.thirdSpinner.setOnTouchListener(this::onPanelTouch);
        binding.thirdSpinner.setOnItemSelectedListener(this);

        CharSequence[] items = context.getResources().getStringArray(R.array.camera_quality_entries);
        ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, items);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.firstSpinner.setAdapter(spinnerAdapter);
        binding.firstSpinner.setOnTouchListener(this::onPanelTouch);
        binding.firstSpinner.setOnItemSelectedListener(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        binding.firstSpinner.setSelection(preferences.getInt("evh.quality", 0));
        binding.secondCheckBox.setChecked(preferences.getBoolean("evh.zipIt", false));
        binding.radioGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Cancel only closes the dialog. Append makes the builder's name unique and overwrite deletes
     * the existing file; both then start the export with the same profile and FTP config.
     */
    private void showConfirmDialog(final WriteableDocumentBuilder builder, final PatientProfile profile,
                                   final FtpConfig ftpConfig) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.DialogTheme);

        alertDialog.setTitle(R.string.file_already_exists);
        String message = context.getResources().getString(R.string.file_exists_really_overwrite, builder.getAbsolutePath());
        alertDialog.setMessage(message);
        alertDialog.setNegativeButton(android.R.string.cancel, (dialog, which) -> cancelDialog(dialog, which));
        alertDialog.setNeutralButton(R.string.append, (dialog, which) -> onAppendConfirmed(builder, profile, ftpConfig, dialog, which));
        alertDialog.setPositiveButton(R.string.overwrite, (dialog, which) -> onOverwriteConfirmed(builder, profile, ftpConfig, dialog, which));
        alertDialog.show();
    }

    /**
     * The selected quality is stored as the info's analysis value. The info's speed is set to -1
     * when the profile has no birth date.
     */
    private void startExport(WriteableDocumentBuilder documentBuilder, PatientProfile profile, FtpConfig ftpConfig) {
        RecordingSession recording = dongle.getResearchConfig();
        FlavorConfig config = AppDependencies.instance;
        ResearchInfo info = new ResearchInfo(dongle, profile, recording, config.isCancelable(),
                config.getHint(recording.getDevice().getConfig().getNameProvider()));
        PaperSpeed paper = getSelectedQuality();
        info.setAnalysis(paper);
        if (profile.birthDate == null) {
            info.setSpeed(-1);
        }
        exporting = true;
        exportStartTime = System.currentTimeMillis();
        WriteableDocument document;
        // Each branch builds the document and creates the format's task, handing it the FTP
        // config. MIT-BIH forces the document unzipped whatever the checkbox says. PDF also passes
        // the selected speed and vertical scale.
        switch (format) {
            case Edf:
                document = documentBuilder.build();
                exportTask = new EdfExportTask(context, document, new EcgBlockIterator(dongle, context, info), this).withFtpConfig(ftpConfig);
                break;
            case MitBih:
                documentBuilder.setZipped(false);
                document = documentBuilder.build();
                exportTask = new ExportTask(context, dongle, document, info, this).setListener(ftpConfig);
                break;
            case Pdf:
                document = documentBuilder.build();
                int speed = getSpeed();
                float scale = getVScale();
                exportTask = new LanlavikPdfTask(context, info, dongle, document, speed, scale,
                        config.getMinVersion(), this).withTag(ftpConfig);
                break;
            default:
                return;
        }

        // The listener hears of the document before the task starts, so the card switches to
        // Exporting before any progress callback. The task then runs on the shared AsyncTask
        // thread pool.
        listener.onDocumentReady(document, profile);
        exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs only for PDF and only once a recording is set. With autofit, the quality steps through
     * PaperSpeed.next until the estimate is at most 180 or no next value exists. For example, 250
     * at the selected quality and 150 at the next stops there and selects that next quality.
     */
    private void updateEstimate(boolean autofit) {
        if (format != ExportFormat.Pdf || dongle == null) {
            return;
        }
        PaperSpeed paper = getSelectedQuality();
        int speed = getSpeed();
        float mbytes;
        SizeEstimator sizeE;
        // A NullPointerException while estimating is logged, and the estimate text is left as it
        // was.
        try {
            sizeE = new SizeEstimator(dongle);
            mbytes = sizeE.estimate(speed, paper);
        } catch (NullPointerException e) {
            Logger.logException(e);
            return;
        }
        if (autofit) {
            // step down the quality until the estimated size fits the limit
            PaperSpeed newPaper = paper;
            while (mbytes > 180.0F) {
                newPaper = newPaper.next();
                if (newPaper == null)
                    break;
                mbytes = sizeE.estimate(speed, newPaper);
                paper = newPaper;
            }
            // Changing the selection fires onItemSelected, which recomputes the estimate without
            // autofit.
            if (paper != getSelectedQuality()) {
                binding.firstSpinner.setSelection(paper.ordinal());
            }
        }
        // If the estimate is still above 180, a toast shows and a warning icon appears at the end
        // of the estimate text; otherwise the icon is cleared.
        if (mbytes > 180.0F) {
            Toast.makeText(context, R.string.vector_support_required, Toast.LENGTH_SHORT).show();

            final Drawable warning = VectorDrawableCompat.create(
                    context.getResources(), R.drawable.warning, null);
            warning.setBounds(0, 0, warning.getIntrinsicWidth(), warning.getIntrinsicHeight());
            binding.secondText.setCompoundDrawables(null, null, warning, null);
        } else {
            binding.secondText.setCompoundDrawables(null, null, null, null);
        }
        // Rounds to one decimal: 12.34 becomes 123.4, rounds to 123, then 12.3.
        mbytes *= 10;
        mbytes = Math.round(mbytes);
        mbytes /= 10;
        String message = context.getResources().getString(R.string.pdf_size_ex, mbytes);
        binding.secondText.setText(message);
    }

    /**
     * Position 0 gives 0, and any other position n gives voltageDividers[n - 1]; for example,
     * position 2 gives the divider at index 1.
     */
    private float getVScale() {
        int index = binding.thirdSpinner.getSelectedItemPosition();
        if (index == 0) {
            return 0;
        }
        return ColorPalette.voltageDividers[index - 1];
    }

    /**
     * Spinner position indexes speedValues directly, so the default position 1 gives the entry at
     * index 1.
     */
    private int getSpeed() {
        int index = binding.secondSpinner.getSelectedItemPosition();
        return ColorPalette.speedValues[index];
    }

    /**
     * Below API 29 it finds the activity through the card's fragment and returns a helper only for
     * MainActivityEcgStick. Otherwise it returns null, and the export then runs without the
     * storage request. That includes API 29 and up, and findFragment throwing
     * IllegalStateException when no fragment holds the card.
     */
    private PermissionHelper getActivityHelper() {
        if (Build.VERSION.SDK_INT < 29) {
            try {
                Fragment fragment = FragmentManager.findFragment(cardView);
                FragmentActivity activity = fragment.getActivity();
                if (activity instanceof MainActivityEcgStick) {
                    return ((MainActivityEcgStick) activity).getBackgroundExecutor();
                }
            } catch (IllegalStateException e) {
                Log.e(LOG_TAG, "export: ", e);
            }
        }
        return null;
    }

    /**
     * Only the quality and speed spinners affect the estimate; the vertical scale spinner does
     * not.
     */
    @Override
    public void onItemSelected(AdapterView arg0, View arg1, int arg2, long arg3) {
        if (arg0 == binding.firstSpinner || arg0 == binding.secondSpinner)
            updateEstimate(false);
    }

    @Override
    public void onNothingSelected(AdapterView arg0) {
    }

    /**
     * Spinner position is taken as a PaperSpeed ordinal, so the entries must follow PaperSpeed's
     * order; updateEstimate selects by ordinal the same way.
     */
    private PaperSpeed getSelectedQuality() {
        int index = binding.firstSpinner.getSelectedItemPosition();
        return PaperSpeed.values()[index];
    }

    /**
     * An existing target file goes through the confirm dialog; otherwise the export starts at
     * once.
     */
    private void runOrConfirm(WriteableDocumentBuilder builder, PatientProfile profile, FtpConfig ftpConfig) {
        if (builder.exists()) {
            showConfirmDialog(builder, profile, ftpConfig);
        } else {
            startExport(builder, profile, ftpConfig);
        }
    }

    /**
     * Each new recording refits the PDF quality to the size limit.
     */
    public void setDongle(ResearchEcgDongle newOne) {
        dongle = newOne;
        updateEstimate(true);
    }

    /**
     * Showing reapplies the current format through setFormat, so only that format's option rows
     * come back. Hiding hides the form, the radio group and every option row.
     */
    public void setPanelVisibility(int visibility) {
        binding.profileForm.setVisibility(visibility);
        binding.radioGroup.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            setFormat(format);
        } else {
            binding.fourthLayout.setVisibility(visibility);
            binding.thirdLayout.setVisibility(visibility);
            binding.secondCheckBox.setVisibility(visibility);
            binding.secondText.setVisibility(visibility);
            binding.fifthLayout.setVisibility(visibility);
        }
    }

    /**
     * Runs on the handler after onSaved's delay.
     */
    private void deliverDocument(IWriteableDocument document, FtpConfig config) {
        listener.onDocumentSaved(document, config);
    }

    private void reportError(Exception error) {
        listener.onError(error);
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Clears the running state at once, then hands the error to the listener on the handler's
     * thread.
     */
    @Override
    public void onError(Exception error) {
        exporting = false;
        exportTask = null;
        handler.post(() -> reportError(error));
    }

    private void onOverwriteConfirmed(WriteableDocumentBuilder builder,
                                      PatientProfile profile, FtpConfig ftpConfig, DialogInterface dialog, int which) {
        builder.deleteFile();
        startExport(builder, profile, ftpConfig);
    }

    private void onAppendConfirmed(WriteableDocumentBuilder builder,
                                   PatientProfile profile, FtpConfig ftpConfig, DialogInterface dialog, int which) {
        builder.makeUnique();
        startExport(builder, profile, ftpConfig);
    }

    /**
     * Same as onError, but the listener gets onFinished, which returns the card to the form.
     */
    @Override
    public void onCancel() {
        exporting = false;
        exportTask = null;
        handler.post(listener::onFinished);
    }

    /**
     * Sends an event named after the format. The bundle holds the device UUID as "serialnum" when
     * the recording and device exist, and "clientId" when that field is non-empty.
     */
    private void saveExportArgs(PatientProfile profile) {
        Bundle extra = new Bundle();
        RecordingSession recording = dongle.getResearchConfig();
        String serial = null;

        if (recording != null) {
            Descriptor device = recording.getDevice();
            if (device != null) {
                serial = device.getUuidString();
                extra.putString("serialnum", serial);
            }
        }
        if (profile.clientId != null && profile.clientId.length() > 0) {
            extra.putString("clientId", profile.clientId);
        }

        String format1 = (format != null) ? format.name() : "export";
        ServiceLocator.instance.getEventListener().onParamsEvent(extra, format1);
    }

    /**
     * The result is delayed by the export time clamped to 300–700 ms, plus 700 ms. For example,
     * 100 ms of work gives 300 + 700 = 1000 ms, and 5 s gives 700 + 700 = 1400 ms. An extra that
     * is not an FtpConfig reaches the listener as null.
     */
    @Override
    public void onSaved(IWriteableDocument document, Object extra) {
        long elapsed = System.currentTimeMillis() - exportStartTime;
        long pauseMs = Math.min(700, elapsed);
        pauseMs = Math.max(300, pauseMs);
        exporting = false;
        exportTask = null;

        FtpConfig config = (extra instanceof FtpConfig) ? (FtpConfig) extra : null;
        handler.postDelayed(() -> deliverDocument(document, config), pauseMs + 700);
    }

    /**
     * Returns true only when a task exists and has not finished; the task is then cancelled with
     * thread interruption allowed.
     */
    public boolean cancelExport() {
        if (exportTask != null && exportTask.getStatus() != AsyncTask.Status.FINISHED) {
            exportTask.cancel(true);
            return true;
        }
        return false;
    }

    /**
     * Ignored while an export runs or when the form fails validation, and stops if no profile can
     * be built. The view model and the recording are used here without a check. The profile goes
     * to the view model and to the event listener before the file is described.
     */
    public void beginExport(FtpConfig ftpConfig) {
        if (!exporting) {
            if (binding.profileForm.validate(true)) {
                PatientProfile profile = binding.profileForm.buildProfile();
                if (profile == null) {
                    return;
                }
                viewModel.postProfile(profile);

                saveExportArgs(profile);
                boolean shouldZip = binding.secondCheckBox.isChecked();

                // The file goes under an ECG subdirectory. Its added time is in seconds, its taken
                // time is the recording start, and zipping follows the checkbox.
                final WriteableDocumentBuilder builder = new WriteableDocumentBuilder(context, MediaKind.Document)
                        .setSubDirectory("ECG")
                        // the name's own dots (the time) must not be taken for the extension's
                        .setName(format.getFileName(dongle, profile) + "." + format.getExtension())
                        .setExtension(format.getExtension())
                        .setDateAdded(System.currentTimeMillis() / 1000)
                        .setDateTaken(dongle.getStartTime())
                        .setZipped(shouldZip);
                final Runnable runnable = () -> runOrConfirm(builder, profile, ftpConfig);

                // With a helper, the export runs from the storage request's callback; without one
                // it runs directly.
                PermissionHelper activityCb = getActivityHelper();
                if (activityCb == null)
                    runnable.run();
                else
                    activityCb.requestStorageFromActivity(runnable, null);
            }
        }
    }

    @Override
    public void onDocumentProgress(float value) {
        listener.onProgress(value);
    }

    @Override
    public void onProgress(int page, int numPages) {
        listener.onPageCount(page, numPages);
    }

    /**
     * Hides the keyboard when the finger lifts, and returns false so the spinner still handles the
     * touch.
     */
    public boolean onPanelTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            LinkTextUtils.hideKeyboard(view);
        }
        return false;
    }

    /**
     * The presenter uses this to tell whether its action button should start an export.
     */
    public boolean isPanelVisible() {
        return binding.profileForm.getVisibility() == View.VISIBLE;
    }

    /**
     * Maps each radio id to a format; any other id leaves the format unchanged.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        ((ExportCard) cardView).animateLayoutChange();
        switch (i) {
            case R.id.one_in_two_split_radio:
                setFormat(ExportFormat.Pdf);
                break;
            case R.id.export_one_radio:
                setFormat(ExportFormat.Edf);
                break;
            case R.id.one_in_two_merge_radio:
                setFormat(ExportFormat.MitBih);
                break;
        }
    }

    /**
     * Observes for the owner's lifecycle: each recording goes to setDongle, and each non-null
     * profile fills the form.
     */
    @Override
    public void setViewModel(ResearchResultsViewModel viewModel_, LifecycleOwner lifecycleOwner_) {
        viewModel = viewModel_;
        lifecycleOwner = lifecycleOwner_;
        viewModel.getResearchData().observe(lifecycleOwner, rx -> setDongle((ResearchEcgDongle) rx));
        viewModel.getCurrentProfile().observe(lifecycleOwner, profile -> applyProfile((PatientProfile) profile));
    }

    private void applyProfile(PatientProfile profile) {
        if (profile != null) {
            binding.profileForm.setProfile(profile);
        }
    }

    /**
     * Restores positions without animation. The format comes back as a radio id; 0, the default
     * for a missing key, is skipped. A view that is not found or not Checkable is ignored, and
     * checking a radio goes through onCheckedChanged to setFormat.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            binding.profileForm.restoreState(savedInstanceState);
            binding.secondSpinner.setSelection(savedInstanceState.getInt("evh.speed"), false);
            binding.firstSpinner.setSelection(savedInstanceState.getInt("evh.quality"), false);
            binding.thirdSpinner.setSelection(savedInstanceState.getInt("evh.vScale"), false);
            binding.secondCheckBox.setChecked(savedInstanceState.getBoolean("evh.zipIt"));

            int formatId = savedInstanceState.getInt("evh.format");
            if (formatId != 0) {
                View radio = ((ExportCard) cardView).findViewById(formatId);
                if (radio instanceof Checkable) {
                    ((Checkable) radio).setChecked(true);
                }
            }
        }
    }

    /**
     * The format is saved as the checked radio id, which restoreState reapplies.
     */
    public void saveState(Bundle outState) {
        binding.profileForm.saveState(outState);
        outState.putInt("evh.speed", binding.secondSpinner.getSelectedItemPosition());
        outState.putInt("evh.quality", binding.firstSpinner.getSelectedItemPosition());
        outState.putInt("evh.format", binding.radioGroup.getCheckedRadioButtonId());
        outState.putInt("evh.vScale", binding.thirdSpinner.getSelectedItemPosition());
        outState.putBoolean("evh.zipIt", binding.secondCheckBox.isChecked());
    }

    /**
     * Quality is kept only for PDF, and the zip choice only for PDF and EDF; MIT-BIH writes
     * nothing. These are the keys initializeSpinners reads.
     */
    public void savePreferences(SharedPreferences.Editor editor) {
        if (format == ExportFormat.Pdf)
            editor.putInt("evh.quality",
                    binding.firstSpinner.getSelectedItemPosition());
        if (format == ExportFormat.Pdf || format == ExportFormat.Edf) {
            editor.putBoolean("evh.zipIt", binding.secondCheckBox.isChecked());
        }
    }

    /**
     * EDF shows only the zip box, PDF shows every option row and refits the quality, and MIT-BIH
     * hides them all. Each case also sets the form mode and checks one radio.
     */
    protected void setFormat(ExportFormat format_) {
        format = format_;
        switch (format) {
            case Edf:
                binding.profileForm.setMode(FormMode.ExportToEDF);
                binding.fourthLayout.setVisibility(View.GONE);
                binding.fifthLayout.setVisibility(View.GONE);
                binding.thirdLayout.setVisibility(View.GONE);
                binding.secondCheckBox.setVisibility(View.VISIBLE);
                binding.secondText.setVisibility(View.GONE);
                binding.firstRadio.setChecked(true);
                break;
            case Pdf:
                binding.profileForm.setMode(FormMode.ExportToPDF);
                binding.fourthLayout.setVisibility(View.VISIBLE);
                binding.thirdLayout.setVisibility(View.VISIBLE);
                binding.fifthLayout.setVisibility(View.VISIBLE);
                binding.secondCheckBox.setVisibility(View.VISIBLE);
                binding.secondText.setVisibility(View.VISIBLE);
                updateEstimate(true);
                binding.thirdRadio.setChecked(true);
                break;
            case MitBih:
                binding.profileForm.setMode(FormMode.ExportToMitBih);
                binding.fourthLayout.setVisibility(View.GONE);
                binding.thirdLayout.setVisibility(View.GONE);
                binding.fifthLayout.setVisibility(View.GONE);
                binding.secondCheckBox.setVisibility(View.GONE);
                binding.secondText.setVisibility(View.GONE);
                binding.secondRadio.setChecked(true);
                break;
        }
    }

    /**
     * onDocumentReady comes from startExport before the task runs. onDocumentSaved, onError and
     * onFinished are posted through the handler when the task reports saved, failed or cancelled.
     * Progress calls are forwarded as they arrive.
     */
    public interface ExportListener {
        void onDocumentReady(IWriteableDocument document, PatientProfile patient);

        void onPageCount(int pageNum, int numPages);

        void onDocumentSaved(IWriteableDocument document, FtpConfig ftpConfig);

        void onProgress(float progress);

        void onFinished();

        void onError(Exception error);
    }
}
