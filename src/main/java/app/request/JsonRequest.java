/*
 * Base for requests that send a JSON object and expect JSON back. Subclasses fill body and
 * implement SendTask's parsing hooks. When SendTask runs buildRequest in the background, it joins
 * the URL, optional path and query pairs with the method into an OkHttp request.
 */
package app.request;

import android.net.Uri;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public abstract class JsonRequest extends SendTask {
    protected final JSONObject body = new JSONObject();
    private final List queryParams = new ArrayList();

    private final HttpMethod method;
    private final String path;

    public JsonRequest(OkHttpClient client, String url, String path, HttpMethod method) {
        super(client, url);
        this.path = path;
        this.method = method;
    }

    @Override
    protected Request buildRequest() {
        String urlStringFull;
        RequestBody body = null;
        // OkHttp refuses a body on GET, so the JSON text is attached only for verbs it permits:
        // Post, Put and Delete carry it, while Get goes out with a null body.
        if (okhttp3.internal.http.HttpMethod.permitsRequestBody(method.verb())) {
            body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), this.body.toString());
        }
        String str = this.url;
        if (path != null) {
            if (!str.endsWith("/")) {
                str = str + "/";
            }
            str = str + path;
        }
        if (queryParams.size() > 0) {
            // Uri.Builder encodes each pair and appends it in list order.
            Uri.Builder bld = Uri.parse(str).buildUpon();
            for (Pair pair : (List<Pair>) queryParams) {
                bld.appendQueryParameter((String) pair.first, (String) pair.second);
            }
            urlStringFull = bld.build().toString();
        } else {
            urlStringFull =  str;
        }
        return new Request.Builder()
                .url(urlStringFull)
                .method(method.verb(), body)
                .addHeader("Accept", "application/json")
                .build();
    }
}
