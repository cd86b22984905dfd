/*
 * AuthFlow that does nothing: it never reports a signed-in user, and requestAuthToken and
 * getAccount return null instead of a future or a state, so callers of a possibly empty flow must
 * check for null. ServiceSet uses it when the factory builds no AuthFlow.
 */
package ru.ixrevia.transport.services;

import android.app.Activity;
import android.content.Intent;

import app.util.TriState;

import java.lang.ref.WeakReference;

class NullAuthFlow extends AuthFlow {
    @Override
    public com.google.common.util.concurrent.ListenableFuture requestAuthToken(String str, String str2, String str3, String str4, Activity activity, boolean z) {
        return null;
    }

    @Override
    public TriState getAccount(String str) {
        return null;
    }

    @Override
    public boolean isSignedIn() {
        return false;
    }

    @Override
    public void signInWith(TokenInfo info) {
    }

    @Override
    public void signOut() {
    }

    @Override
    public void bindActivity(WeakReference ref) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
