/*
 * Remembers, per screen orientation and speed setting, which FailReason values have occurred, and
 * uses them to pick a skin variant. Reasons live in a static map shared by all instances. They are
 * loaded lazily from the default SharedPreferences, stored there as a JSON array of enum names.
 * When a reason is added, they are written back on a background thread. The cache and the save
 * code share the same EnumSet object, which is both mutated and serialized, so every touch of it
 * holds the cache's lock. getSkin and getSkinAsync read the reasons for the current configuration
 * and pass a variant number to the SkinMaker.
 */
package lanlavik.data.layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import ru.ixrevia.common.lanlavik.LanlavikParams;

public class FailReasonStore {
	/**
	 * Static, so reasons recorded through one instance are seen by every other; keyed by failKey
	 * strings.
	 */
	private static final HashMap failCache = new HashMap();
	private final Context context;
	private SkinMaker skinProvider;

	public FailReasonStore(Context context) {
		skinProvider = new DefaultSkinProvider();
		// Keeps the application context rather than the caller's context.
		this.context = context.getApplicationContext();
	}

	// Key part for the speed mode
	private static String prefKeyFor(LanlavikParams params) {
		// Locale.US keeps the digits ASCII whatever the device locale is.
		return String.format(Locale.US, "sp%d", params.speed);
	}

	private static String failKey(Configuration cfg, LanlavikParams params) {
		// For example, portrait at speed 3 gives the key "fails_port_sp3".
		return "fails_"+orientationName(cfg)+"_"+prefKeyFor(params);
	}

	private String failKeyFor(LanlavikParams params) {
		Resources res = context.getResources();
		return failKey(res.getConfiguration(), params);
	}

	// Get EnumSet with previously encountered fail reasons
	private EnumSet getFailReasons(LanlavikParams params, Configuration config) {
		String key = failKey(config, params);
		// A hit returns the cached set itself, which addFailReason mutates; on a miss the
		// preferences are read outside the lock and the result is cached.
		synchronized (failCache){
			if (failCache.containsKey(key)){
				return (EnumSet)failCache.get(key);
			}
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		EnumSet result = readFailReasons(key, prefs);
		synchronized (failCache){
			failCache.put(key, result);
		}
		return result;
	}

	private static String orientationName(Configuration cfg) {
		switch (cfg.orientation){
			case Configuration.ORIENTATION_UNDEFINED: return "undef";
			case Configuration.ORIENTATION_LANDSCAPE: return "land";
			case Configuration.ORIENTATION_PORTRAIT:  return "port";
			default: return "unknown";
		}
	}

	private static EnumSet readFailReasons(String key, SharedPreferences prefs) {
		EnumSet result = EnumSet.noneOf(FailReason.class);
		String val = prefs.getString(key, null);
		if (val!=null){
			try {
				JSONArray arr = new JSONArray(val);
				for (int i = 0; i< arr.length(); i++){
					try {
						// A name that no longer matches a FailReason constant is skipped on its
						// own; a JSON error ends parsing and keeps whatever was read so far.
						result.add(FailReason.valueOf(arr.getString(i)));
					} catch (IllegalArgumentException ie){
						ie.printStackTrace();
					}
				}
			} catch (JSONException je){
				je.printStackTrace();
			}
		}
		return result;
	}

	// Save fail reasons to preferences, asynchronously
	private void saveFailReasons(final EnumSet reasons, final String key, final SharedPreferences prefs) {
		new Thread("saveFailReasons"){
			@Override
			public void run() {
				JSONArray arr = new JSONArray();
				// Iterates under the lock because addFailReason mutates this same cached set.
				synchronized (failCache){
					for (Iterator it = reasons.iterator(); it.hasNext();) {
						FailReason reason = (FailReason)it.next();
						arr.put(reason.name());
					}
				}
				// apply() also writes asynchronously, so persistence completes after addFailReason
				// has returned.
				prefs.edit().putString(key, arr.toString()).apply();
			}
		}.start();
	}

	public boolean hasFailReasons(LanlavikParams params) {
		String key = failKeyFor(params);
		synchronized (failCache){
			// True once the current orientation and speed have been loaded or added in this
			// process, even if the set is empty; preferences are not consulted.
			return failCache.containsKey(key);
		}
	}

	public DataSeries getSkin(LanlavikParams params, Integer prefer) {
		// Variant 5 by default, 3 once FailedIntIndices has been recorded, and prefer overrides
		// both; with null params, prefer is ignored and 5 is used.
		int variant = 5;
		if (null!=params) {
			Resources res = context.getResources();
			EnumSet reasons = getFailReasons(params, res.getConfiguration());
			boolean fixInts = reasons.contains(FailReason.FailedIntIndices);
			if (fixInts)
				variant = 3;
			if (null!=prefer)
				variant = prefer;
		}
		return skinProvider.create(variant);
	}

	public void getSkinAsync(final LanlavikParams params, final Integer prefer, final SkinCallback callback) {
		// Binds to the calling thread's Looper, so the skin is built on a worker but the callback
		// runs back on the caller's thread.
		Handler callbackExecutor = new Handler(Looper.myLooper());
		Resources res = context.getResources();
		final Configuration config = res.getConfiguration();
		new Thread("loadSkinAsync") {
			@Override
			public void run() {
				final DataSeries skin = getSkin(params, prefer);
				callbackExecutor.post(new Runnable() {
					@Override
					public void run() {
						callback.onSkinLoaded(skin);
					}
				});
			}
		}.start();
	}

	public void addFailReason(LanlavikParams params, FailReason reason) {
		Resources res = context.getResources();
		Configuration cfg = res.getConfiguration();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = failKeyFor(params);
		EnumSet current = getFailReasons(params, cfg);
		// The reason enters the cached set under the lock so later readers see it at once; then
		// the whole set is persisted.
		synchronized (failCache){
			current.add(reason);
		}
		saveFailReasons(current, key, prefs);
	}

	public void setSkinProvider(SkinMaker mk) {
		// Affects only later getSkin and getSkinAsync calls.
		skinProvider = mk;
	}

	public interface SkinCallback {
		public void onSkinLoaded(DataSeries skin);
	}

}
