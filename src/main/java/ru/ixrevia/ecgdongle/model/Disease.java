/*
 * Maps five disease constants to and from the string keys used in JSON, and to display string
 * resources. parseDiseases turns a JSON array of keys into a set via fromKey, and toJsonArray
 * writes a collection back via getKey. fromKey and getKey must list the same keys, or values will
 * not survive a round trip.
 */
package ru.ixrevia.ecgdongle.model;

import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;

import ru.ixrevia.ecgdongle.R;

public enum Disease {
	MyocardialInfarction,
	HeartDisease,
	CongestiveHeartFailure,
	EssentialHypertension,
	SaccharineDiabetes;

	public static EnumSet parseDiseases(JSONArray diseases) {
		// An EnumSet holds each disease at most once, so a key repeated in the array is added
		// once.
		EnumSet<Disease> ds = EnumSet.noneOf(Disease.class);
		try {
			for (int i = 0; i < diseases.length(); i++) {
				// Unknown keys map to null and are skipped, so ["heart_disease","x"] yields just
				// HeartDisease.
				Disease d = Disease.fromKey(diseases.getString(i));
				if (d != null)
					ds.add(d);
			}
		} catch (JSONException e) {
			// A non-string element ends the loop here, and the diseases parsed up to that point
			// are still returned.
			e.printStackTrace();
		}
		return ds;
	}

	public static Disease fromKey(String s) {
		if (s == null)
			return null;
		// A null key returns null above, because switching on a null string would throw.
		switch (s) {
			case "myocardial_infarction":
				return MyocardialInfarction;
			case "heart_disease":
				return HeartDisease;
			case "congestive_heart_failure":
				return CongestiveHeartFailure;
			case "essential_hypertension":
				return EssentialHypertension;
			case "saccharine_diabetes":
				return SaccharineDiabetes;
			default:
				return null;
		}
	}

	public static JSONArray toJsonArray(Iterable<Disease> diseases) {
		JSONArray a = new JSONArray();
		for (Disease disease : diseases)
			a.put(disease.getKey());
		return a;
	}

	public String getKey() {
		switch (this) {
			case MyocardialInfarction:
				return "myocardial_infarction";
			case HeartDisease:
				return "heart_disease";
			case CongestiveHeartFailure:
				return "congestive_heart_failure";
			case EssentialHypertension:
				return "essential_hypertension";
			case SaccharineDiabetes:
				return "saccharine_diabetes";
			default:
				throw new UnsupportedOperationException("disease not implemented: " + name());
		}
	}

	public int getNameResId() {
		switch (this) {
			case MyocardialInfarction:
				return R.string.profile_myocardial_infarction;
			case HeartDisease:
				return R.string.profile_heart_disease;
			case CongestiveHeartFailure:
				return R.string.profile_congestive_heart_failure;
			case EssentialHypertension:
				return R.string.profile_essential_hypertension;
			case SaccharineDiabetes:
				return R.string.profile_saccharine_diabetes;
			default:
				throw new UnsupportedOperationException("disease not implemented: " + name());
		}
	}
}
