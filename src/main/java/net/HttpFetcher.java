/*
 * Lazily creates one shared OkHttp client for blocking GET requests. Below Android O the client
 * comes from LegacyClientFactory; otherwise it uses a 15-second connect timeout and a 60-second
 * read timeout.
 */
package net;

import android.os.Build;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpFetcher {
    public final OkHttpClient client;
    private static volatile HttpFetcher instance;

    private static OkHttpClient buildClient() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return LegacyClientFactory.create();
        }
        return new OkHttpClient.Builder().connectTimeout(15L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
    }

    public static HttpFetcher getInstance() {
        HttpFetcher result = instance;
        if (result == null) {
            synchronized (HttpFetcher.class) {
                result = instance;
                if (result == null) {
                    // The volatile field and the second check under the lock keep this to one
                    // instance when threads race on first use.
                    instance = result = new HttpFetcher();
                }
            }
        }
        return result;
    }

    public HttpFetcher() {
        client = buildClient();
    }

    public String fetch(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .method("GET", null)
                .build();
        // This call blocks the calling thread. Try-with-resources closes the response, and the
        // body is returned whatever the HTTP status is.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }
}
