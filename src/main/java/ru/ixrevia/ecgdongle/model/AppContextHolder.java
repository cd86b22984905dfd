/*
 * Keeps the application-wide Context derived from whichever Context the constructor receives.
 */
package ru.ixrevia.ecgdongle.model;

import android.content.Context;

public class AppContextHolder {
    private final Context appContext;

    public AppContextHolder(Context context) {
        appContext = context.getApplicationContext();
    }

}
