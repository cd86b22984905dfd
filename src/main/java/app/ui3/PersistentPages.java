/*
 * Keeps pages across runs as JSON strings in a private preferences file. A map of the stored keys
 * answers contains without reading preferences. One instance is created lazily with double-checked
 * locking on the volatile field, and only the first caller's context is used.
 */
package app.ui3;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.ecgdongle.router.Page;

/**
 * Page persistence between application runs.
 */
public class PersistentPages {
    SharedPreferences prefs;
    private HashMap pages;
    private static volatile PersistentPages instance;
    final Context context;

    public PersistentPages(Context context) {
        this.pages = new HashMap();
        // Keeps the application context, so no activity is held by the singleton.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("persistentPage", 0);
        // Preloads the keys already on disk, so contains is correct right after a restart.
        for (String key : this.prefs.getAll().keySet()) {
            this.pages.put(key, Boolean.TRUE);
        }
    }

    public static PersistentPages getInstance(Context context) {
        if (instance == null) {
            synchronized (PersistentPages.class) {
                if (instance == null) {
                    instance = new PersistentPages(context);
                }
            }
        }
        return instance;
    }

    public void remove(String key) {
        if (contains(key)) {
            // Removal is written synchronously with commit, while save writes asynchronously with
            // apply.
            this.prefs.edit().remove(key).commit();
            this.pages.remove(key);
        }
    }

    public Page load(String key) {
        // Reads preferences directly, not the map. Malformed JSON gives null after printing the
        // stack trace.
        String pageString = this.prefs.getString(key, null);
        if (pageString != null) {
            try {
                return new Page(new JSONObject(pageString));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public boolean contains(String key) {
        if (this.pages.get(key) == null) {
            return false;
        }
        // The map only ever holds TRUE, so any key it contains counts as present.
        return (Boolean) this.pages.get(key);
    }

    public void save(Page page, String key) {
        // A page whose toJson is null is not saved, and the map is left unchanged.
        if (page.toJson() != null) {
            this.prefs.edit().putString(key, page.toJson().toString()).apply();
            this.pages.put(key, Boolean.TRUE);
        }
    }
}
