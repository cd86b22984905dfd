/*
 * Spinner adapter that lists the sex entries in the device language, while getString maps a
 * position to the US-English entry at the same position. API 17 and later read the array through a
 * separate configuration context. Older versions switch the locale of the context's own Resources
 * for a moment and then switch it back.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.widget.ArrayAdapter;

import java.util.Locale;

import ru.ixrevia.ecgdongle.R;

public class LocalizedStringAdapter extends ArrayAdapter<String> {
	public LocalizedStringAdapter(Context ctx) {
		super(
				ctx,
				android.R.layout.simple_spinner_item,
				ctx.getResources().getStringArray(R.array.sex_entry_names)
		);
		super.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	private String[] getUsStrings(int resId) {
		return getLocalizedResources(getContext(), Locale.US).getStringArray(resId);
	}

	private String[] getUsStringsLegacy(int resId) {
		Resources nativeResources = getContext().getResources();
		Configuration config = nativeResources.getConfiguration();
		Locale old = config.locale;
		config.locale = Locale.US;
		nativeResources.updateConfiguration(config, null);
		String[] result = nativeResources.getStringArray(resId);
		config.locale = old;
		nativeResources.updateConfiguration(config, null);
		return result;
	}

	public String getString(int position) {
		String[] usStrings;
		if (Build.VERSION.SDK_INT >= 17) {
			usStrings = getUsStrings(R.array.sex_entry_names);
		} else {
			usStrings = getUsStringsLegacy(R.array.sex_entry_names);
		}
		// The last entry maps to null. Example: with three entries, positions 0 and 1 return their
		// US strings and position 2 returns null.
		return position == usStrings.length - 1 ? null : usStrings[position];
	}

	Resources getLocalizedResources(Context context, Locale desiredLocale) {
		Resources res = context.getResources();
		Configuration conf = res.getConfiguration();
		// Copied so that setLocale leaves the context's own configuration unchanged.
		conf = new Configuration(conf);
		conf.setLocale(desiredLocale);
		Context localizedContext = context.createConfigurationContext(conf);
		return localizedContext.getResources();
	}
}
