package ru.ixrevia.ecgdongle.view;

import android.view.View;

/**
 * Tells listeners which child of CardContainer takes up the most visible height.
 */
public interface PrimaryViewListener {


    /**
     * Primary view changed
     *
     * @param primaryView Now-primary view, {@code null} if no child is visible
     */
    void onPrimaryViewChanged(View primaryView);
}
