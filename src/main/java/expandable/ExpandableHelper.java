/*
 * Keeps the expanded flag and an expanded component id hint for an expandable widget view, and
 * saves and restores both through a Bundle. After a restore that finds the view expanded, it
 * notifies a parent CoordinatorLayout so views depending on this one are updated.
 */
package expandable;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.expandable.ExpandableWidget;

public final class ExpandableHelper {
  private final View view;
  private int expandedComponentIdHint = 0;
  private boolean expanded = false;

  /**
   * The widget must also be a View, since it is cast to one.
   */
  public ExpandableHelper(ExpandableWidget view) {
    this.view = (View) view;
  }

  /**
   * Only a CoordinatorLayout parent is notified; any other parent, or none, is left alone.
   */
  private void refreshParentLayout() {
    ViewParent parentView = view.getParent();
    if (parentView instanceof CoordinatorLayout) {
      ((CoordinatorLayout) parentView).dispatchDependentViewsChanged(view);
    }
  }

  public int getExpandedComponentIdHint() {
    return expandedComponentIdHint;
  }

  public boolean isExpanded() {
    return expanded;
  }

  /**
   * Missing keys give a collapsed state and a hint of 0; nothing is notified when the restored
   * state is collapsed.
   */
  public void onRestoreInstanceState(Bundle savedState) {
    this.expanded = savedState.getBoolean("expanded", false);
    this.expandedComponentIdHint = savedState.getInt("expandedComponentIdHint", 0);
    if (expanded) refreshParentLayout();
  }

  public Bundle onSaveInstanceState() {
    Bundle bundle = new Bundle();
    bundle.putBoolean("expanded", expanded);
    bundle.putInt("expandedComponentIdHint", expandedComponentIdHint);
    return bundle;
  }

  public void setExpandedComponentIdHint(int id) {
    this.expandedComponentIdHint = id;
  }
}
