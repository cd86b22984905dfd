/*
 * Builds a new OkHttp client on each call with a 15 s connect timeout, a 60 s read timeout and the
 * bundled host name verifier; every other setting keeps the builder's default.
 */
package net;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import net.ralmero.cert.OkHostnameVerifier;

/**
 * Builds the HTTP client for devices below API 26: the same timeouts as the newer client, with
 * host names checked by the bundled verifier instead of the platform's.
 */
class LegacyClientFactory {
    static OkHttpClient create() {
        return new OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .hostnameVerifier(OkHostnameVerifier.INSTANCE)
                .build();
    }
}
