/*
 * Dialog fragment for editing an FTP connection: it fills an FtpConfigForm with a config from its
 * arguments, and on OK builds a new config from the form and sends it through a
 * RoutableMessageIntentShooter also taken from the arguments. The form reports validity changes
 * back to the fragment, which enable or disable the OK button. Across recreation the form's
 * current contents are saved under "cfg" and take precedence over the arguments when the dialog is
 * rebuilt.
 */
package ru.ixrevia.ecgdongle.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.logging.Logger;
import app.ui.settings.FtpConfigForm;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessageIntentShooter;
import ru.ixrevia.ecgdongle.transport.ftp.FtpConfig;

import app.ui.dialog.BaseDialogFragment;

public class FtpConfigDialogFragment extends BaseDialogFragment implements FtpConfigForm.ValidityListener {
    private FtpConfig config;
    private RoutableMessageIntentShooter shooter;
    private FtpConfigForm configView;
    /**
     * Assigned when onCreateDialog returns; until then onValidityChanged has no button to update.
     */
    private AlertDialog dialog;

    private void onOkClicked(DialogInterface dialogInterface, int i) {
        FtpConfig config = configView.buildConfig();
        sendConfig(config);
    }

    private static void onCancelClicked(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Sending is skipped silently when the fragment has no context or no shooter was supplied.
     */
    private void sendConfig(FtpConfig result) {
        Context context = getContext();
        if (context != null) {
            if (shooter != null) {
                shooter.send(context, result);
            }
        }
    }

    /**
     * Returns null when show reports that the fragment could not be shown, so callers must check
     * the result.
     */
    public static FtpConfigDialogFragment newInstance(FragmentManager manager,
                                                      FtpConfig config,
                                                      RoutableMessageIntentShooter sender) {
        FtpConfigDialogFragment fragment = new FtpConfigDialogFragment();
        Bundle b = new Bundle();
        b.putParcelable("cfg", config);
        b.putParcelable("meSen", sender);
        fragment.setArguments(b);
        return fragment.show(manager)
                ? fragment
                : null;
    }

    @Override
    public void onValidityChanged(boolean valid) {
        // Validity callbacks that arrive before onCreateDialog has assigned dialog are dropped,
        // and the OK button keeps its default enabled state.
        if (dialog != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(valid);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            config = args.getParcelable("cfg");
            shooter = args.getParcelable("meSen");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FtpConfig config = this.config;
        // A config saved by onSaveInstanceState holds the user's edits, so it replaces the
        // argument config; if reading it fails, the argument config is kept and the error logged.
        if (savedInstanceState != null && savedInstanceState.containsKey("cfg")) {
            try {
                config = savedInstanceState.getParcelable("cfg");
            } catch (Exception e) {
                Log.e("fpdf", "onCreateDialog: ", e);
                Logger.logException(e);
            }
        }
        FragmentActivity activity = getFragmentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        configView = FtpConfigForm.createForm(activity, this);
        configView.setConfig(config);
        // The form is wrapped in a ScrollView at full width and natural height, so a form taller
        // than the dialog can still be scrolled.
        ScrollView viewRoot = new ScrollView(activity);
        viewRoot.setFillViewport(false);
        viewRoot.addView(configView.getRoot(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        builder.setView(viewRoot)
                .setPositiveButton(android.R.string.ok, this::onOkClicked)
                .setNegativeButton(android.R.string.cancel, FtpConfigDialogFragment::onCancelClicked)
                .setTitle(R.string.title_ftp_config);
        // Keeps the shown dialog so its positive button can be found later.
        return dialog = builder.show();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        FtpConfigForm form = configView;
        if (form != null) {
            try {
                // If building a config from the form throws, nothing is saved under "cfg" and
                // onCreateDialog falls back to the argument config.
                outState.putParcelable("cfg", form.buildConfig());
            } catch (Exception e) {
                Log.e("fpdf", "onSaveInstanceState: ", e);
                Logger.logException(e);
            }
        }
    }
}
