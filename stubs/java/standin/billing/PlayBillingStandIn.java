/*
 * Stand-in for the Play billing service, a host these machines lack, in the form the app talks to
 * it: the AuthFlow that billing.dongle.BillingManager (and FullVersionHelper through it) uses.
 * Nobody can pay here. Every product is unpaid; a purchase flow that the app starts stays open;
 * only a test's own call, completePurchase, ends the open flow with a purchase, as the billing
 * service does once the user has paid.
 * The AuthFlow members, as BillingManager uses them: isSignedIn = connected to the billing service;
 * getAccount(product) = whether the product is owned; requestAuthToken(product, request id,
 * request id, account id, ...) = start the purchase flow of a product; signInWith(purchase) =
 * consume a purchase that the server has answered for; signOut = query the owned purchases again
 * and hand them to the result callback (the resend of BillingManager.retryPending).
 * A purchase (TokenInfo): getUserId = order id, getRefreshToken = product, getScope = request id,
 * getToken = purchase token.
 */
package standin.billing;

import android.app.Activity;
import android.content.Intent;

import com.google.common.util.concurrent.ListenableFuture;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import app.util.TriState;
import ru.ixrevia.transport.services.AuthFlow;
import ru.ixrevia.transport.services.TokenInfo;

public class PlayBillingStandIn extends AuthFlow {

    public static final class Purchase implements TokenInfo {
        private final String orderId;
        private final String product;
        private final String requestId;
        private final String purchaseToken;

        Purchase(String orderId, String product, String requestId, String purchaseToken) {
            this.orderId = orderId;
            this.product = product;
            this.requestId = requestId;
            this.purchaseToken = purchaseToken;
        }

        @Override
        public String getUserId() {
            return orderId;
        }

        @Override
        public String getRefreshToken() {
            return product;
        }

        @Override
        public String getScope() {
            return requestId;
        }

        @Override
        public String getToken() {
            return purchaseToken;
        }
    }

    /** A started purchase flow; it completes with the purchase once the user has paid. */
    static final class Flow extends CompletableFuture<Object> implements ListenableFuture<Object> {
        final String product;
        final String requestId;

        Flow(String product, String requestId) {
            this.product = product;
            this.requestId = requestId;
        }

        @Override
        public void addListener(Runnable listener, Executor executor) {
            whenCompleteAsync((value, error) -> listener.run(), executor);
        }
    }

    private final List<Purchase> owned = new ArrayList<>();
    private Flow openFlow;

    @Override
    public void bindActivity(WeakReference weakReference) {
    }

    @Override
    public synchronized TriState getAccount(String product) {
        for (Purchase p : owned) {
            if (p.product.equals(product)) {
                return TriState.Yes;
            }
        }
        return TriState.No;
    }

    @Override
    public boolean isSignedIn() {
        // Always connected, where the real billing client can lose its connection to the billing
        // service and must connect again; no connect step ever happens here.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public synchronized ListenableFuture requestAuthToken(String product, String requestId, String profileId,
                                                         String accountId, Activity activity, boolean obfuscate) {
        openFlow = new Flow(product, profileId != null ? profileId : requestId);
        return openFlow;
    }

    @Override
    public synchronized void signInWith(TokenInfo purchase) {
        // Purchase has no equals, so only the very object handed out is removed; a purchase
        // rebuilt with the same token stays owned, whereas the billing service consumes by
        // purchase token.
        owned.remove(purchase);
    }

    @Override
    public void signOut() {
        List<Purchase> purchases;
        synchronized (this) {
            purchases = new ArrayList<>(owned);
        }
        AuthResultCallback callback = getResultCallback();
        if (!purchases.isEmpty() && callback != null) {
            callback.onResult(purchases);
        }
    }

    /**
     * A test's own call: the user has paid in the open purchase flow. The purchase is owned from
     * now on, the flow completes with it and the result callback gets it. Throws when no purchase
     * flow was started.
     */
    public Purchase completePurchase(String orderId, String purchaseToken) {
        Purchase purchase;
        Flow flow;
        synchronized (this) {
            flow = openFlow;
            if (flow == null) {
                throw new IllegalStateException("no purchase flow was started");
            }
            openFlow = null;
            purchase = new Purchase(orderId, flow.product, flow.requestId, purchaseToken);
            owned.add(purchase);
        }
        flow.complete(purchase);
        AuthResultCallback callback = getResultCallback();
        if (callback != null) {
            callback.onResult(Collections.singletonList(purchase));
        }
        return purchase;
    }
}
