/*
 * Lazily creates one shared Gson. The volatile field and the second check under the class lock
 * keep concurrent callers to a single instance.
 */
package app.util;

import com.google.gson.Gson;

public class GsonHolder {
    private static volatile Gson gsonInstance;

    public static Gson getGson() {
        Gson result = gsonInstance;
        if (result == null) {
            synchronized (GsonHolder.class) {
                result = gsonInstance;
                if (result == null) {
                    gsonInstance = result = new Gson();
                }
            }
        }
        return result;
    }
}
