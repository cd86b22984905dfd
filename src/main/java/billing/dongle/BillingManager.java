/*
 * Singleton that drives research payments through the AuthFlow from ServiceLocator and reports
 * them to the server. purchase and payForResearch pass a per-install purchase UID to
 * requestAuthToken. Tokens from the result callback are filtered by PRODUCT_IDS, and each one is
 * sent in a PaymentNotifyRequest. On success the stored research is updated, the returned token
 * goes to signInWith and ResearchListeners are notified; on error the purchase goes to the
 * PendingPaymentListener. onResume, via retryPending, resets a ResendScheduler's backoff and signs
 * out.
 */
package billing.dongle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import app.logging.Logger;
import app.network.PaymentNotifyRequest;
import app.prefs.PreferencesProvider;
import app.request.SendTask;
import app.response.PaymentCheckResult;
import app.util.TriState;

import java.util.List;
import java.util.UUID;

import ru.ixrevia.common.HandledException;
import ru.ixrevia.common.db2.DaoProvider;
import ru.ixrevia.common.model.CardioCloudResearch;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.model.WeakList;
import ru.ixrevia.transport.services.AuthFlow;
import ru.ixrevia.transport.services.ServiceLocator;
import ru.ixrevia.transport.services.TokenInfo;
import ru.ixrevia.transport.services.TokenStore;

/**
 * Handles in-app payments for researches and reports them to the server.
 */

public class BillingManager
{
	/**
	 * Also used by ResendScheduler for its log lines.
	 */
	static final String TAG = "donglePay";

	/**
	 * Only tokens whose getRefreshToken value equals one of these are sent to the server by
	 * onPendingPayments.
	 */
	private final static String[] PRODUCT_IDS = {"ecg_analyze_promo_15rub", "ecg_analyze_10mins",
			"ecg_analyze_10mins_discount_10",
			"repeat_analyze_10_mins"
	};

	private volatile String purchaseUid;
	boolean showToastOnResult; // set when the user starts paying for a research

	/**
	 * Written once under the class lock and read without it, so volatile is needed for the
	 * double-checked locking in getInstance.
	 */
	private static volatile BillingManager INSTANCE;

	private final Context context;
	private final AuthFlow paymentService;
	private final WeakList listeners = new WeakList();
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the manager; request callbacks run there.
	 */
	Handler handler = new Handler();
	/**
	 * Set only by the two-argument constructor; when it is null, failed notifications are not
	 * rescheduled.
	 */
	PendingPaymentListener pendingListener;

	private BillingManager(Context context)
	{
		this.context = context.getApplicationContext();
		paymentService = ServiceLocator.instance.getAuthFlow();
		paymentService.setListener(new ServiceListenerAdapter(this));
		paymentService.setResultCallback(tokens -> onPendingPayments(tokens));
		paymentService.bindActivity(null);
	}

	private BillingManager(Context context, PendingPaymentListener pendingListener)
	{
		this.context = context.getApplicationContext();
		paymentService = ServiceLocator.instance.getAuthFlow();
		this.pendingListener = pendingListener;
		paymentService.setListener(new ServiceListenerAdapter(this));
		paymentService.setResultCallback(tokens -> onPendingPayments(tokens));
		paymentService.bindActivity(null);
	}

	/**
	 * Runs for a failed PaymentNotifyRequest; the toast appears at most once per payForResearch
	 * because the flag is cleared here.
	 */
	private void onPaymentError(SendTask request, Exception e)
	{
		Log.d(TAG, "error sending research payed notification to server");
		if(pendingListener != null && request instanceof PaymentNotifyRequest)
			pendingListener.onPaymentPending(((PaymentNotifyRequest)request).purchase);
		if(showToastOnResult)
		{
			Toast.makeText(context, "Ошибка проверки оплаты", Toast.LENGTH_SHORT).show();
			showToastOnResult = false;
		}
	}

	/**
	 * Returns the in-memory copy, else the one stored under "purchases.iud", else a new random
	 * UUID that is persisted, so the same UID is reused across restarts.
	 */
	private String getPurchaseUid()
	{
		if(purchaseUid != null) return purchaseUid;
		SharedPreferences sp = PreferencesProvider.getPreferences(context);
		purchaseUid = sp.getString("purchases.iud", null);
		if(purchaseUid != null) return purchaseUid;

		synchronized (this)
		{
			purchaseUid = UUID.randomUUID().toString();
		}
		sp.edit().putString("purchases.iud", purchaseUid).apply();
		return purchaseUid;
	}

	public static BillingManager getInstance(Context context)
	{
		if(INSTANCE == null)
		{
			synchronized (BillingManager.class)
			{
				if(INSTANCE == null)
					INSTANCE = new BillingManager(context);
			}
		}
		return INSTANCE;
	}

	/**
	 * The listener is used only when this call creates the instance; if one already exists, that
	 * instance is returned unchanged.
	 */
	public static BillingManager getInstance(Context context, PendingPaymentListener pendingListener)
	{
		if(INSTANCE == null)
		{
			synchronized (BillingManager.class)
			{
				if(INSTANCE == null)
					INSTANCE = new BillingManager(context, pendingListener);
			}
		}
		return INSTANCE;
	}

	private boolean isRetryableProduct(TokenInfo t)
	{
		String product = t.getRefreshToken();
		for(String p : PRODUCT_IDS)
			if(p.equals(product)) return true;
		return false;
	}

	private void notifyListeners(CardioCloudResearch research)
	{
		for(Object l : listeners)
			((ResearchListener) l).onResearchUpdated(research);
	}

	private void onPendingPayments(List <TokenInfo> tokens)
	{
		for(TokenInfo purchase : tokens)
		{
			if(isRetryableProduct(purchase))
				sendPaymentToServer(purchase);
		}
	}

	private void handlePaymentResult(SendTask purchaseNotifyRequest, PaymentCheckResult result)
	{
		// The token is passed to signInWith for each of the three handled statuses, whether or not
		// a research was found.
		switch(result.status)
		{
			case Paid:
			{
				CardioCloudResearch res = DaoProvider.getInstance().getCardioCloudResearchDao().findByRequestId(result.requestId);
				// When no local research matches the request id, the token is still passed on and
				// a HandledException is logged instead of updating anything.
				if(res == null)
				{
					paymentService.signInWith(result.token);
					Logger.logException(new HandledException("Consuming research with no research in DB"));
				}
				else
				{
					// Raises the PayedGplay status set in sendPaymentToServer to the
					// server-confirmed status before listeners see it.
					res.setStatus(CardioCloudResearch.PaymentStatus.CloudConfirmedPayedGPlay);
					DaoProvider.getInstance().getCardioCloudResearchDao().saveOrUpdate(res);
					paymentService.signInWith(result.token);
					notifyListeners(res);
					if(showToastOnResult)
					{
						Toast.makeText(context, 2131886322, Toast.LENGTH_SHORT).show();
						showToastOnResult = false;
					}
				}
				break;
			}
			case Unpaid:
			{
				if(showToastOnResult)
				{
					Toast.makeText(context, 2131886322, Toast.LENGTH_SHORT).show();
					showToastOnResult = false;
				}
				paymentService.signInWith(result.token);
				break;
			}
			case Unknown:
			{
				if(showToastOnResult)
				{
					Toast.makeText(context, 2131886322, Toast.LENGTH_SHORT).show();
					showToastOnResult = false;
				}
				paymentService.signInWith(result.token);
				break;
			}
		}
	}

	/**
	 * Prunes cleared weak references first, and skips a listener that is already present.
	 */
	public synchronized void addListener(ResearchListener listener)
	{
		listeners.removeCleared();
		if(!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Restarts a ResendScheduler's backoff at its first delay, and signs out only if the service
	 * reports being signed in.
	 */
	public void retryPending()
	{
		if(pendingListener instanceof ResendScheduler)
			((ResendScheduler) pendingListener).reset();
		if(paymentService.isSignedIn())
			disconnect();
	}

	public TriState querySkuDetails(String sku)
	{
		return paymentService.getAccount(sku);
	}

	public com.google.common.util.concurrent.ListenableFuture purchase(String iapSku, Activity activity, boolean obfuscateAccount)
	{
		return paymentService.requestAuthToken(iapSku, null, null, getPurchaseUid(), activity, obfuscateAccount);
	}

	public void onPause()
	{
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		paymentService.onActivityResult(requestCode, resultCode, data);
	}

	public void onResume()
	{
		retryPending();
	}

	/**
	 * Starts the payment for the given research
	 */
	public com.google.common.util.concurrent.ListenableFuture payForResearch(Research research, Activity activity)
	{
		Log.d(TAG, "paying for research");
		// Set before the request, so the first result or error for this payment shows a toast.
		showToastOnResult = true;
		// The research must have a stored record, since cc is dereferenced without a check; its
		// request id is passed twice to requestAuthToken.
		CardioCloudResearch cc = DaoProvider.getInstance().getCardioCloudResearchDao().findByResearch(research);
		String sku = cc.getIapSku();
		return paymentService.requestAuthToken(sku, cc.getRequestId(), cc.getRequestId(), getPurchaseUid(), activity, false);
	}

	public void disconnect()
	{
		paymentService.signOut();
	}

	void sendPaymentToServer(TokenInfo token)
	{
		Log.d(TAG, "sending research payment to cardio cloud");
		// The token's scope carries the request id that links it to a stored research.
		String requestId = token.getScope();
		CardioCloudResearch research = DaoProvider.getInstance().getCardioCloudResearchDao().findByRequestId(requestId);
		if(research != null)
		{
			// Marked locally before the server answers; handlePaymentResult later raises it to the
			// confirmed status.
			research.setStatus(CardioCloudResearch.PaymentStatus.PayedGplay);
			DaoProvider.getInstance().getCardioCloudResearchDao().saveOrUpdate(research);
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		TokenStore tokenStore = new TokenStore(context);

		String clientId = settings.getString("ecg_pr_clientId", null);
		String serverToken = tokenStore.getToken();
		new PaymentNotifyRequest(requestId, clientId, serverToken, token)
				.setSuccessListener((request, result) -> handlePaymentResult(request, (PaymentCheckResult) result))
				.setErrorListener((request, e) -> onPaymentError(request, e))
				.setHandler(handler)
				.start();
	}
}
