/*
 * Abstract contract for a sign-in flow: subclasses bind an activity, request auth tokens as a
 * Guava ListenableFuture, sign in with a TokenInfo, sign out and receive activity results. The
 * base class holds only a result callback and a listener, each read and written under the instance
 * lock so that a value set on one thread is seen on another.
 */
package ru.ixrevia.transport.services;

import android.app.Activity;
import android.content.Intent;

import app.util.TriState;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class AuthFlow {
    protected AuthResultCallback resultCallback;
    protected AuthListener listener;

    public interface AuthListener {
    }

    public interface AuthResultCallback {
        void onResult(List list);
    }

    public abstract void bindActivity(WeakReference weakReference);

    public abstract TriState getAccount(String str);

    public abstract boolean isSignedIn();

    public abstract void onActivityResult(int i, int i2, Intent intent);

    public abstract com.google.common.util.concurrent.ListenableFuture requestAuthToken(String str, String str2, String str3, String str4, Activity activity, boolean z);

    public abstract void signInWith(TokenInfo tokenInfo);

    public abstract void signOut();

    /**
     * Synchronized with setResultCallback, so subclasses see the latest callback; returns null
     * when none has been set.
     */
    protected synchronized AuthResultCallback getResultCallback() {
        return this.resultCallback;
    }

    public synchronized void setListener(AuthListener listener2) {
        this.listener = listener2;
    }

    public synchronized void setResultCallback(AuthResultCallback resultCallback2) {
        this.resultCallback = resultCallback2;
    }
}
