/*
 * Holds one process-wide DatabaseHelper obtained from OpenHelperManager; init must run before
 * getHelper, which otherwise returns null.
 */
package ru.ixrevia.common.db2;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class DatabaseHelperHolder {

    private static volatile DatabaseHelper instance;

    private static Context appContext;

    public static DatabaseHelper getHelper() {
        DatabaseHelper inst = instance;
        if (inst == null) {
            synchronized (DatabaseHelperHolder.class) {
                inst = instance;
                // Without an application context nothing is cached, so a call made after init
                // still creates the helper.
                if (inst == null && appContext != null) {
                    inst = OpenHelperManager.getHelper(appContext, DatabaseHelper.class);
                    instance = inst;
                }
            }
        }
        return inst;
    }

    public static void release() {
        OpenHelperManager.releaseHelper();
        // Clearing the instance makes the next getHelper acquire a fresh helper.
        instance = null;
    }

    public static void init(final Context context) {
        appContext = context.getApplicationContext();
    }

}
