/*
 * Drives an export card through three display states: the export form, progress, and the finished
 * result. The card's buttons call into an ExportController, which runs the export and reports back
 * through the ExportListener methods here. Each report switches the state and updates the document
 * list and the FTP panel. Routed messages go to an ArrayRouter whose two children are those two
 * panels. Card state is saved and restored through one nested bundle holding the controller's, the
 * list's and the panel's values plus the current state.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import app.binding.ExportCardBinding;
import app.ui.card.CardViewHolder;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.messagerouter.ArrayRouter;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessage;
import ru.ixrevia.ecgdongle.messagerouter.Route;
import ru.ixrevia.ecgdongle.model.PatientProfile;
import ru.ixrevia.ecgdongle.transport.ftp.FtpConfig;
import ru.ixrevia.ecgdongle.view.FragmentManagerProvider;
import ru.ixrevia.transport.writeable.IWriteableDocument;

public class ExportCardPresenter extends CardViewHolder
        implements Route, ExportController.ExportListener {
    /**
     * Forwards routed messages to the document list and the FTP panel, which the constructor adds
     * as its children.
     */
    private final ArrayRouter router;
    private final DocumentCardList progressView;
    private final FtpUploadPanel resultPanel;
    protected final ExportCardBinding binding;
    /**
     * Starts as ShowForm and changes only through setState, which also applies the matching
     * visibility; saveState stores its ordinal.
     */
    protected ExportState state = ExportState.ShowForm;
    protected final ExportController exportController;

    public enum ExportState {
        ShowForm, Exporting, Exported
    }

    /**
     * Inflates the card layout with the context's inflater and builds the presenter around it,
     * passing routes and the fragment-manager provider through unchanged.
     */
    public static ExportCardPresenter create(Context context, List routes, FragmentManagerProvider fileListAdapter) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ExportCardBinding binding = ExportCardBinding.inflate(inflater);
        return new ExportCardPresenter(binding, routes, fileListAdapter);
    }

    ExportCardPresenter(ExportCardBinding binding, List routes, FragmentManagerProvider fileListAdapter) {
        super(binding.getRoot());
        this.binding = binding;

        // The router must exist before the two panels, because both are given its path.
        // exportController must be created before setState runs, because every state branch calls
        // into it.
        router = new ArrayRouter(routes, getRouteTag());

        progressView = new DocumentCardList(binding.firstLayout, router.getPath(), fileListAdapter);
        resultPanel = new FtpUploadPanel(binding.secondLayout, router.getPath(), fileListAdapter);
        router.addChild(progressView);
        router.addChild(resultPanel);
        // createController can be overridden, but it runs during this constructor, before any
        // subclass field initializers.
        exportController = createController(binding, this);
        binding.getRoot().setExportCardHolder(this);
        setState(state);

        // Listeners are attached last, once the controller and panels they call exist.
        binding.secondButton.setOnClickListener(this::onActionClick);
        binding.firstButton.setOnClickListener(this::onCancelClick);
    }

    /**
     * cancelExport returns false when no task is running or it has already finished, and the card
     * is then reset to the form here directly.
     */
    private void onCancelClick(View view1) {
        boolean wasCancelled = exportController.cancelExport();
        if (!wasCancelled) {
            onFinished();
        }
    }

    /**
     * The form is visible only in ShowForm, so there this button starts an export. In Exported,
     * where the form is hidden but this button shows, it returns to the form instead. The FTP
     * config is saved only when non-null, but beginExport receives it either way.
     */
    private void onActionClick(View view1) {
        if (exportController.isPanelVisible()) {
            FtpConfig ftpConfig = resultPanel.getConfig();
            resultPanel.savePreference();
            if (ftpConfig != null) {
                ftpConfig.save(((ExportCard) cardView).getContext());
            }
            exportController.beginExport(ftpConfig);
        } else {
            ((ExportCard) cardView).animateLayoutChange();
            setState(ExportState.ShowForm);
        }
    }

    /**
     * Writes the patient profile and the controller's format-dependent choices through one editor,
     * then commits them with a single asynchronous apply.
     */
    private void persistSettings(PatientProfile profile) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((ExportCard) cardView).getContext());
        SharedPreferences.Editor editor = prefs.edit();
        profile.writeTo(editor);
        exportController.savePreferences(editor);
        editor.apply();
    }

    /**
     * Returns to the form, shows the cannot-create message and logs the exception.
     */
    @Override
    public void onError(Exception error) {
        ((ExportCard) cardView).animateLayoutChange();
        setState(ExportState.ShowForm);
        Toast.makeText(((ExportCard) cardView).getContext(), R.string.cannot_create_a_file, Toast.LENGTH_LONG).show();
        Log.e("EcgDongle", error.getMessage(), error);
    }

    protected ExportController createController(ExportCardBinding binding, ExportController.ExportListener listener) {
        return new ExportController(binding, listener);
    }

    @Override
    public void onFinished() {
        ((ExportCard) cardView).animateLayoutChange();
        setState(ExportState.ShowForm);
    }

    /**
     * Reads the nested "ExportCard" bundle and restores nothing if it is absent. The controller is
     * restored first and the state applied next. The FTP panel is restored last, after the
     * reloadConfig call that setState makes for ShowForm.
     */
    public void restoreState(Bundle outState) {
        Bundle savedInstanceState = outState.getBundle("ExportCard");
        if (savedInstanceState == null)
            return;

        exportController.restoreState(savedInstanceState);
        progressView.restoreState(savedInstanceState);
        // Ordinals follow enum order: ShowForm 0, Exporting 1, Exported 2. A missing key falls
        // back to ShowForm.
        int ord = savedInstanceState.getInt("state", ExportState.ShowForm.ordinal());
        ExportState state = ExportState.values()[ord];
        setState(state);
        resultPanel.restoreState(savedInstanceState);
    }

    /**
     * Converts a fraction to a whole percent capped at 100. For example, 0.456 gives 46, and 1.02
     * rounds to 102, which is capped to 100.
     */
    @Override
    public void onProgress(float progress) {
        int percent = Math.min(100, Math.round(progress * 100));
        binding.fourthText.setText(((ExportCard) cardView).getResources().getString(R.string.document_progress, percent));
    }

    /**
     * Sent by the controller just before its task starts, so the card is already in Exporting when
     * progress arrives. The old card is removed by the document's file path, or by its name when
     * the path is null. The settings used are then persisted.
     */
    @Override
    public void onDocumentReady(IWriteableDocument document, PatientProfile profile) {
        ((ExportCard) cardView).animateLayoutChange();
        setState(ExportState.Exporting);
        String name = document.getFilePath(((ExportCard) cardView).getContext());
        if (name == null)
            name = document.getName();
        progressView.removeCard(name);
        persistSettings(profile);
    }

    /**
     * The controller, list and panel all write into the same nested bundle, so their keys must
     * differ.
     */
    public void saveState(Bundle outState) {
        Bundle savedInstanceState = new Bundle();
        exportController.saveState(savedInstanceState);
        progressView.saveState(savedInstanceState);
        resultPanel.saveState(savedInstanceState);
        savedInstanceState.putInt("state", state.ordinal());
        outState.putBundle("ExportCard", savedInstanceState);
    }

    /**
     * While pages remain it shows, for example, 3 of 10. Once pageNum reaches numPages it shows
     * the saved text instead.
     */
    @Override
    public void onPageCount(int pageNum, int numPages) {
        if (pageNum < numPages) {
            String s = ((ExportCard) cardView).getResources().getString(R.string.document_processed, pageNum, numPages);
            binding.fourthText.setText(s);
        } else {
            binding.fourthText.setText(R.string.document_was_saved);
        }
    }

    /**
     * The constructor also uses this as the router's own tag.
     */
    @Override
    public String getRouteTag() {
        return "ExportCard";
    }

    /**
     * Moves to Exported. A non-null document is added to the list with the FTP config it was
     * exported with; a null one only shows the cannot-create message.
     */
    @Override
    public void onDocumentSaved(IWriteableDocument document, FtpConfig ftpConfig) {
        ((ExportCard) cardView).animateLayoutChange();
        setState(ExportState.Exported);

        if (document != null) {
            progressView.addDocument(document, ftpConfig);
        } else {
            Toast.makeText(((ExportCard) cardView).getContext(), R.string.cannot_create_a_file, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ShowForm shows the action button, the hint text, the form and the FTP panel, and reloads the
     * panel's config. Exporting shows only the cancel button and the progress text. Exported
     * matches ShowForm but hides the form and the panel, which is what makes the action button
     * return to the form.
     */
    void setState(ExportState state_) {
        state = state_;
        switch (state_) {
            case ShowForm:
                binding.secondButton.setVisibility(View.VISIBLE);
                binding.secondButton.setAlpha(1.0f);
                binding.firstButton.setVisibility(View.GONE);
                binding.fourthText.setVisibility(View.GONE);
                binding.thirdText.setVisibility(View.VISIBLE);
                exportController.setPanelVisibility(View.VISIBLE);
                resultPanel.setVisibility(View.VISIBLE);
                resultPanel.reloadConfig();
                break;
            case Exporting:
                binding.secondButton.setVisibility(View.GONE);
                binding.firstButton.setVisibility(View.VISIBLE);
                binding.firstButton.setAlpha(1.0f);
                binding.fourthText.setVisibility(View.VISIBLE);
                binding.fourthText.setAlpha(1.0f);
                binding.thirdText.setVisibility(View.GONE);
                exportController.setPanelVisibility(View.GONE);
                resultPanel.setVisibility(View.GONE);
                break;
            case Exported:
                binding.secondButton.setVisibility(View.VISIBLE);
                binding.secondButton.setAlpha(1.0f);
                binding.firstButton.setVisibility(View.GONE);
                binding.fourthText.setVisibility(View.GONE);
                binding.thirdText.setVisibility(View.VISIBLE);
                exportController.setPanelVisibility(View.GONE);
                resultPanel.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Every message goes to the router, which dispatches it to the list and the panel.
     */
    @Override
    public void route(RoutableMessage message) {
        router.route(message);
    }
}
