/*
 * Immutable snapshot of lanlavik settings and their JSON form, with one-letter keys: b grid, l
 * labels, p speed, c voltage scale, r scrolling. The demo flag is not stored; callers supply it
 * when reading, and it picks the defaults.
 */
package ru.ixrevia.ecgdongle.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.common.lanlavik.LanlavikSettings;

public class StoredLanlavikSettings {
	public final boolean demo;
	public final boolean showGrid;
	public final boolean showLabels;
	public final int speed;
	public final float voltageScale;
	public final boolean showScale;

	public StoredLanlavikSettings(boolean demo, boolean showGrid, boolean showLabels, int speed, float voltageScale, boolean showScale) {
		this.demo = demo;
		this.showGrid = showGrid;
		this.showLabels = showLabels;
		this.speed = speed;
		this.voltageScale = voltageScale;
		this.showScale = showScale;
	}

	public static StoredLanlavikSettings fromJsonString(boolean demo, String stored) {
		try {
			JSONObject j = new JSONObject(stored);
			// An absent b reads as false, matching toJsonString, which writes b only when the grid
			// is on; every other key is required.
			boolean grid = j.optBoolean("b");
			boolean showLabels = j.getBoolean("l");
			int speed = j.getInt("p");
			float voltage = (float) j.getDouble("c");
			boolean showScale = j.getBoolean("r");
			return new StoredLanlavikSettings(demo, grid, showLabels, speed, voltage, showScale);
		} catch (JSONException e) {
			// A missing key or an unparseable string, the empty string included, falls back to the
			// defaults.
			Log.e("dongle", "toJsonString: ", e);
		}
		return createDefault(demo);
	}

	public static StoredLanlavikSettings createDefault(boolean demo) {
		boolean grid = LanlavikSettings.LanlavikDefaults.defaultActive();
		// Demo records always get labels, whatever the default.
		boolean showLabels = demo || LanlavikSettings.LanlavikDefaults.defaultShowLabels();
		int speed = LanlavikSettings.LanlavikDefaults.defaultSpeed();
		float voltage = LanlavikSettings.LanlavikDefaults.defaultVoltageScale();
		boolean showScale = LanlavikSettings.LanlavikDefaults.defaultScrolling();
		return new StoredLanlavikSettings(demo, grid, showLabels, speed, voltage, showScale);
	}

	public String toJsonString() {
		try {
			JSONObject j = new JSONObject();

			// With the grid off, b is left out, and reading it back still gives false.
			if (showGrid)
				j.put("b", showGrid);
			j.put("l", showLabels);
			j.put("p", speed);
			// The float is widened to double; fromJsonString casts it back to float, which
			// restores the same value.
			j.put("c", voltageScale);
			j.put("r", showScale);
			return j.toString();
		} catch (JSONException e) {
			Log.e("dongle", "toJsonString: ", e);
		}
		// An empty result parses back to the defaults.
		return "";
	}
}
