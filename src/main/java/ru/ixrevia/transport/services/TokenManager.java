/*
 * Keeps a single token and its sync state in TokenStore preferences and moves it through
 * TokenStatus. A first token is NotSentToServer. A token that changes after a sync becomes
 * UpdatedNotSentToServer, with the previous token kept as oldToken. markSynced sets SentToServer.
 * Each saved change is reported to the optional TokenChangeListener. setToken, markSynced,
 * getActiveToken and refreshIfExpired return early when there is no context.
 */
package ru.ixrevia.transport.services;

import android.content.Context;

public abstract class TokenManager {
    protected final Context appContext;
    protected TokenChangeListener listener;

    /**
     * Kept only in memory, so it is zero after each process start and the first refreshIfExpired
     * is overdue.
     */
    protected long lastSyncTime = 0;

    /**
     * 24 hours in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long SYNC_INTERVAL_MS = 24L * 60 * 60 * 1000;

    public interface TokenChangeListener {
        void onTokenChanged(TokenStore tokenStore);
    }

    protected abstract void clearStoredToken();

    public abstract String getProviderName();

    public TokenManager(Context context) {
        if (context == null) {
            this.appContext = null;
        } else {
            this.appContext = context.getApplicationContext();
        }

    }

    public void reset() {
        clearStoredToken();
    }

    /**
     * Needs a context, since TokenStore reads preferences through it; NullTokenManager overrides
     * it to return None.
     */
    public TokenStatus getStatus() {
        return new TokenStore(this.appContext).getStatus();
    }

    /**
     * Returns the stored token in every status except None, so an unsynced or just-changed token
     * is still handed out.
     */
    public String getActiveToken() {
        if (this.appContext == null) {
            return null;
        }
        TokenStore st = new TokenStore(this.appContext);
        switch (st.getStatus()) {
            case SentToServer:
            case NotSentToServer:
            case UpdatedNotSentToServer:
                return st.getToken();
            default:
                return null;
        }
    }

    /**
     * Acts only when more than 24 hours have passed since the last markSynced in this process.
     * Then a stored token is re-announced to the listener, or, with none stored, the subclass
     * clears its copy. lastSyncTime is not updated here.
     */
    public void refreshIfExpired() {
        if (this.appContext == null) {
            return;
        }
        if (System.currentTimeMillis() - lastSyncTime > SYNC_INTERVAL_MS) {
            TokenStore st = new TokenStore(this.appContext);
            if (st.getToken() != null) {
                notifyListener(st);
            } else {
                clearStoredToken();
            }
        }
    }

    /**
     * Null tokens are ignored. From None or NotSentToServer the token is saved as NotSentToServer.
     * An UpdatedNotSentToServer token is overwritten, keeping that status and the existing
     * oldToken. The listener is told after each save.
     */
    public void setToken(String token) {
        if (this.appContext == null) {
            return;
        }
        if (token == null) {
            return;
        }
        TokenStore st = new TokenStore(this.appContext);
        switch (st.getStatus()) {
            case None:
                st.edit().setStatus(TokenStatus.NotSentToServer).setToken(token).save();
                notifyListener(st);
                return;
            case NotSentToServer:
                st.edit().setStatus(TokenStatus.NotSentToServer).setToken(token).save();
                notifyListener(st);
                return;
            case UpdatedNotSentToServer:
                st.edit().setStatus(TokenStatus.UpdatedNotSentToServer).setToken(token).save();
                notifyListener(st);
                return;
            // Example: with "a" stored as SentToServer, setToken("b") stores "b" as
            // UpdatedNotSentToServer with oldToken "a"; setToken("a") in the SentToServer state
            // changes nothing and notifies no one.
            case SentToServer:
                String old = st.getToken();
                if (!token.equals(old)) {
                    // A SentToServer status with no stored token is treated as a first token, with
                    // no oldToken.
                    if (old == null) {
                        st.edit().setStatus(TokenStatus.NotSentToServer).setToken(token).save();
                    } else {
                        st.edit().setStatus(TokenStatus.UpdatedNotSentToServer).setToken(token).setOldToken(old).save();
                    }
                    notifyListener(st);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Records the sync time even when the status is None or already SentToServer, and drops
     * oldToken once the current token is marked sent.
     */
    public void markSynced() {
        if (this.appContext == null) {
            return;
        }
        lastSyncTime = System.currentTimeMillis();
        TokenStore st = new TokenStore(this.appContext);
        switch (st.getStatus()) {
            case NotSentToServer:
            case UpdatedNotSentToServer:
                st.edit().setStatus(TokenStatus.SentToServer).setOldToken(null).save();
                return;
            default:
                return;
        }
    }

    public void setListener(TokenChangeListener listener2) {
        this.listener = listener2;
    }

    /**
     * The listener is copied under the lock and called outside it, on the caller's thread. The
     * store it receives reads the same preferences, and apply updates them in memory at once, so
     * the listener sees the values just saved.
     */
    protected void notifyListener(TokenStore st) {
        TokenChangeListener l;
        synchronized (this) {
            l = this.listener;
        }
        if (l != null) {
            l.onTokenChanged(st);
        }
    }
}
