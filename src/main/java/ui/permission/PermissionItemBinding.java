/*
 * Binds a single permission row layout, an icon and a text view, into typed fields. It follows the
 * same inflate-then-bind pattern as the dialog binding. The layout is inflated unattached, added
 * to the parent only on request, and then checked for both required children. A missing child
 * makes bind throw a NullPointerException that names the resource of the absent id. The root must
 * be a LinearLayout because of the cast.
 */
package ui.permission;

import app.resources2.IdRes;
import app.resources2.LayoutIds;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class PermissionItemBinding {
  private final LinearLayout rootView;

  public final ImageView permissionIcon;

  public final TextView permissionText;

  private PermissionItemBinding(LinearLayout rootView, ImageView permissionIcon,
      TextView permissionText) {
    this.rootView = rootView;
    this.permissionIcon = permissionIcon;
    this.permissionText = permissionText;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static PermissionItemBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The view is added manually below rather than attached by the inflater.
    View root = inflater.inflate(LayoutIds.permissionx_permission_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static PermissionItemBinding bind(View rootView) {
    int id;
    // id records the last id looked up, so the error message can name the first missing child.
    missingId: {
      id = IdRes.permissionIcon;
      ImageView permissionIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (permissionIcon == null) {
        break missingId;
      }

      id = IdRes.permissionText;
      TextView permissionText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (permissionText == null) {
        break missingId;
      }

      // Constructed only after both children were found.
      return new PermissionItemBinding((LinearLayout) rootView, permissionIcon, permissionText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
