/*
 * Tracks one alert dialog at a time for a screen, along with its Context and an
 * AirplaneModeHelper. Both show methods return early while the tracked dialog is still showing.
 * Otherwise they build a new dialog and keep it only through a weak reference, which dismiss
 * closes and clears. The airplane-mode prompt's positive button opens the airplane settings.
 * updateContext must be called when the context changes, so that new dialogs, preference reads and
 * airMode all use the new one.
 */
package app.onboarding;

import app.ui3.AppDependencies;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.transport.device.IDevice;

import app.ui2.AirplaneModeHelper;

public class ActivityHelper {
  private Context context;
  /**
   * Weak reference to the dialog last built by either show method, so holding it does not keep the
   * dialog alive.
   */
  protected WeakReference dialogRef;
  public final AirplaneModeHelper airMode;
  /**
   * An action kept for the page to run once its view is back; see runPending.
   */
  public final PendingAction pendingAction = new PendingAction();

  public ActivityHelper(Context context) {
    this.context = context;
    airMode = new AirplaneModeHelper(context);
  }
  
  public void dismiss() {
    if (dialogRef != null) {
      AlertDialog d = (AlertDialog) dialogRef.get();
      if (d != null) {
        d.dismiss();
      }
      // The reference is dropped whether or not the dialog still existed, so the next show call
      // always builds a new dialog.
      dialogRef = null;
    }
  }
  
  /**
   * Runs the pending action, if any, once.
   */
  public void runPending() {
    pendingAction.runOnce();
  }

  public Context getContext() {
    return context;
  }
  
  public void updateContext(Context c) {
    context = c;
    airMode.setContext(c);
  }
  
  public boolean shouldShowAirModeDialog(IDevice dev) {
    // All five conditions must hold: a device, a debug-only build, a paired device, airplane mode
    // off, and no neverAskForAirMode preference, where a missing key reads as false. A null device
    // returns false before anything else is checked.
    return dev != null 
        && AppDependencies.instance.isDebugOnly() 
        && dev.isPaired() 
        && !airMode.isAirplaneModeOn()
        && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("neverAskForAirMode", false);
 
  }
  
  public void showAirModeDialog() {
          
    if (dialogRef != null) {
      Dialog d = (AlertDialog) dialogRef.get();
      if (d != null && d.isShowing()) {
        return;
      }
    }
    AlertDialog dialog = (new AlertDialog.Builder(context))
      .setTitle(R.string.air)
      .setMessage(R.string.air_dialog_message)
      .setPositiveButton(R.string.confirm_start, (d, which) -> onConfirmAirMode(d, which))
      .setNegativeButton(R.string.cancel, ActivityHelper::closeDialog)
      .show();
  
    dialogRef = new WeakReference(dialog);
  }
  
  public void showConfirmDialog(Runnable onDone, Runnable onCancel, Runnable onSettings) 
  {

    if (dialogRef != null) {
      Dialog d = (AlertDialog) dialogRef.get();
      if (d != null && d.isShowing()) {
        return;
      }
    }
    AlertDialog dialog = (new AlertDialog.Builder(context))
        .setTitle(R.string.beforeRestart)
        .setMessage(R.string.beforeRestart2)
        .setPositiveButton(R.string.confirm_start, (d, which) -> runPositive(onDone, d, which))
        .setNegativeButton(R.string.cancel, (d, which) -> runNeutral(onCancel, d, which))
        .setNeutralButton(R.string.go_settings, (d, which) -> runNegative(onSettings, d, which))
        .show();
    
    dialogRef = new WeakReference(dialog);
  }
  
  private void onConfirmAirMode(DialogInterface d, int which) {
    d.dismiss();
    airMode.openAirplaneSettings();
  }
  

  private static void closeDialog(DialogInterface d, int which)
  {
    d.dismiss();
  }
  

  private static void runPositive(Runnable onDone, DialogInterface d, int which)
  {
    onDone.run();
  }
  

  private static void runNeutral(Runnable onDone, DialogInterface d, int which)
  {
    onDone.run();
  }
  

  private static void runNegative(Runnable onDone, DialogInterface d, int which)
  {
    onDone.run();
  }

  /**
   * Holder of one deferred action.
   */
  public static class PendingAction {
    private Runnable action;

    public void set(Runnable action) {
      this.action = action;
    }

    public boolean isSet() {
      return action != null;
    }

    void runOnce() {
      // The field is cleared before running, so the action cannot run twice. An action set from
      // inside it is kept for the next call.
      Runnable a = action;
      action = null;
      if (a != null) {
        a.run();
      }
    }
  }
}
