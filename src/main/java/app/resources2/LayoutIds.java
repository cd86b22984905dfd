/*
 * Re-exports two layout resource ids from the app's generated R class as constants in a holder
 * that cannot be instantiated.
 */
package app.resources2;

import ru.ixrevia.ecgdongle.R;

/**
 * Layout ids of the PermissionX dialog layouts, for the bindings in ui.permission.
 */
public final class LayoutIds {
  public static final int permissionx_default_dialog_layout = R.layout.permissionx_default_dialog_layout;

  public static final int permissionx_permission_item = R.layout.permissionx_permission_item;

  private LayoutIds() {
  }
}
