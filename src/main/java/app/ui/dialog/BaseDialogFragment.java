/*
 * Adds two helpers to DialogFragment: a show that checks the manager's saved state before
 * committing, and a cancel that takes the cancel path whenever a dialog exists.
 */
package app.ui.dialog;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Dialog fragment base with a show that reports whether the dialog could be shown, and a cancel
 * that closes it as if the user had cancelled it.
 */
public class BaseDialogFragment extends DialogFragment {
    /**
     * Returns false when the manager has already saved its state, where a commit would throw.
     */
    public boolean show(FragmentManager manager) {
        if (manager.isStateSaved()) {
            return false;
        }
        // The tag is the concrete subclass's name, so findFragmentByTag with that name finds the
        // shown instance.
        show(manager, getClass().getName());
        return true;
    }

    public FragmentActivity getFragmentActivity() {
        return getActivity();
    }

    public void cancel() {
        Dialog dialog = getDialog();
        // dialog.cancel() runs the cancel listeners before dismissing; with no dialog, the
        // fragment is removed even after state has been saved.
        if (dialog != null) {
            dialog.cancel();
        } else {
            dismissAllowingStateLoss();
        }
    }
}
