/*
 * Reschedules a failed payment notification with a broadcast alarm to ResendIAPBroadcastReceiver.
 * The delay grows 1.5 times per failure, up to 16 hours, until reset is called.
 */
package billing.dongle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

import ru.ixrevia.ecgdongle.iap.ResendIAPBroadcastReceiver;
import ru.ixrevia.transport.services.TokenInfo;

public class ResendScheduler implements PendingPaymentListener
{
	final Context context;
	long lastDelayMillis;

	public ResendScheduler(Context context)
	{
		this.context = context.getApplicationContext();
	}

	@Override public void onPaymentPending(TokenInfo purchase)
	{
		// The intent and request code 0 are the same each time, so each new alarm replaces the
		// previous one instead of adding another.
		Intent intent = new Intent(context, ResendIAPBroadcastReceiver.class);
		intent.setAction("resendAction");
		PendingIntent pendingIntent;
		if(Build.VERSION.SDK_INT >= 23)
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		else
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Delays run 60 s, 90 s, 135 s, 202.5 s and so on; the compound multiply truncates to
		// long, and the cap is 57,600,000 ms.
		if(lastDelayMillis == 0)
			lastDelayMillis = 60_000;
		else
			lastDelayMillis *= 1.5;

		if(lastDelayMillis > 16 * 1000 * 60 * 60)
			lastDelayMillis = 16 * 1000 * 60 * 60;

		Log.d(BillingManager.TAG, String.format(Locale.US, "delaying payment send for %.1f minutes", lastDelayMillis / 1000 / 60F));
		// RTC does not wake the device; the alarm fires by wall-clock time.
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + lastDelayMillis, pendingIntent);

	}

	/** reset delay. Payment resend attempt started */
	public void reset()
	{
		lastDelayMillis = 0;
	}
}
