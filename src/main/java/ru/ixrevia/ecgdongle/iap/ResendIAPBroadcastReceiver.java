/*
 * Handles any broadcast it receives by calling retryPending on the BillingManager instance for
 * that context, ignoring the intent's contents.
 */
package ru.ixrevia.ecgdongle.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import billing.dongle.BillingManager;

public class ResendIAPBroadcastReceiver
    extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        BillingManager.getInstance(context).retryPending();
    }
}
