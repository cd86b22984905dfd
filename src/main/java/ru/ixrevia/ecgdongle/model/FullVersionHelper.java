/*
 * Reports whether the full version is owned and starts its purchase, both through the
 * BillingManager singleton and the same product id. The check turns the billing TriState into a
 * boolean and caches a positive answer in default preferences.
 */
package ru.ixrevia.ecgdongle.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import billing.dongle.BillingManager;
import app.util.TriState;

public class FullVersionHelper {

    public static boolean isFullVersionBought(Context context) {
        TriState state = BillingManager.getInstance(context).querySkuDetails("serdechko.full");
        switch (state) {
            // Billing cannot tell yet, so the last cached answer is returned, false if none was
            // ever cached.
            case Unknown:
                return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("FullBought", false);
            // The flag is cached here, written only when not already set, so a later Unknown
            // answer still returns true.
            case Yes:
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (!prefs.getBoolean("FullBought", false)) {
                    prefs.edit().putBoolean("FullBought", true).apply();
                }
                return true;
            // A definite No returns false but leaves any cached true flag in place.
            case No:
                return false;
            default:
                throw new RuntimeException("not implemented for " + state);
        }
    }

    public static void buyFullVersion(Activity context) {
        BillingManager.getInstance(context).purchase("serdechko.full", context, false);
    }

}
