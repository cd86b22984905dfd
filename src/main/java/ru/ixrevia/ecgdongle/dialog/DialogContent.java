/*
 * Serializable dialog content that configures a DialogActivityWithContent when shown.
 */
package ru.ixrevia.ecgdongle.dialog;

import java.io.Serializable;

public interface DialogContent extends Serializable {
    void showIn(DialogActivityWithContent dialogFragment);
}
