/*
 * Binds the permission dialog layout's views into typed final fields. inflate expands the layout
 * without attaching it, adds it to the parent only when asked, and then hands the root to bind.
 * bind looks up six required children by id and builds the binding only if all of them exist.
 * Otherwise it throws a NullPointerException naming the resource of the first id it could not
 * find. The root is cast to LinearLayout, so the layout's top view must be one.
 */
package ui.permission;

import app.resources2.IdRes;
import app.resources2.LayoutIds;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class PermissionDialogBinding {
  private final LinearLayout rootView;

  public final TextView messageView;

  public final Button negativeButton;

  public final LinearLayout negativeLayout;

  public final LinearLayout permissionsLayout;

  public final Button positiveButton;

  public final LinearLayout positiveLayout;

  private PermissionDialogBinding(LinearLayout rootView, TextView messageView,
      Button negativeButton, LinearLayout negativeLayout,
      LinearLayout permissionsLayout, Button positiveButton,
      LinearLayout positiveLayout) {
    this.rootView = rootView;
    this.messageView = messageView;
    this.negativeButton = negativeButton;
    this.negativeLayout = negativeLayout;
    this.permissionsLayout = permissionsLayout;
    this.positiveButton = positiveButton;
    this.positiveLayout = positiveLayout;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static PermissionDialogBinding inflate(LayoutInflater inflater) {
    // Inflates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  public static PermissionDialogBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToParent is always passed as false to the inflater, and the view is added by hand
    // afterwards, so the parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(LayoutIds.permissionx_default_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static PermissionDialogBinding bind(View rootView) {
    int id;
    // Each lookup updates id before searching, so when the block is left early, id holds the id
    // that was missing.
    missingId: {
      id = IdRes.messageText;
      TextView messageView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (messageView == null) {
        break missingId;
      }

      id = IdRes.negativeBtn;
      Button negativeButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (negativeButton == null) {
        break missingId;
      }

      id = IdRes.negativeLayout;
      LinearLayout negativeLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (negativeLayout == null) {
        break missingId;
      }

      id = IdRes.permissionsLayout;
      LinearLayout permissionsLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (permissionsLayout == null) {
        break missingId;
      }

      id = IdRes.positiveBtn;
      Button positiveButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (positiveButton == null) {
        break missingId;
      }

      id = IdRes.positiveLayout;
      LinearLayout positiveLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (positiveLayout == null) {
        break missingId;
      }

      // Reached only when all six views were found.
      return new PermissionDialogBinding((LinearLayout) rootView, messageView, negativeButton,
          negativeLayout, permissionsLayout, positiveButton, positiveLayout);
    }
    // The resource name of the missing id goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
