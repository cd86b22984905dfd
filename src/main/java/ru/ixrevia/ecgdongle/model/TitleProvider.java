/*
 * Supplies a display string built with a given Android Context.
 */
package ru.ixrevia.ecgdongle.model;

import android.content.Context;

public interface TitleProvider {
    public String describe(Context context);
}
