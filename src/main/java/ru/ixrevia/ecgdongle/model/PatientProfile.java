/*
 * Patient details held as public fields and persisted to the default SharedPreferences under fixed
 * keys. save runs writeTo and commits; the static load reads the same keys into a fresh instance,
 * so both must agree on key names, value types and enum ordinals. Promo code and client id are
 * read by load but written only by savePromoCode and syncStoredIds.
 */
package ru.ixrevia.ecgdongle.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;

import java.time.LocalDate;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import app.ui2.DateFormatUtils;
import app.ui3.AppDependencies;
import ru.ixrevia.common.model.Country;
import ru.ixrevia.common.model.UserProfile;

public class PatientProfile implements Serializable {

    /**
     * Commits synchronously, so the code is on disk before returning; load later reads it into
     * promoCode.
     */
    public static void savePromoCode(@NonNull Context ctx, String promoCode) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("ecg_pr_promo", promoCode)
                .commit();
    }

    /**
     * load sets -1 when no age was stored, and writeTo skips negative values.
     */
    public int age;
    /**
     * Persisted by ordinal, as is weightUnit, so reordering enum constants changes how stored
     * profiles read back.
     */
    public DurationUnit ageUnit = DurationUnit.Years;
    public int birthYear;
    public String birthDate;
    public double weight;
    public int height;
    public WeightUnit weightUnit = WeightUnit.Kg;

    public UserProfile.Sex sex;
    public String email, phone;
    public String promoCode, clientId;
    public Locale locale;
    public EnumSet borneDiseases;
    public String notes;
    public BodyPosition bodyPosition;
    public String name;
    public String medicalOrg;
    public String icd;
    public String serviceCode;
    public String description;
    public String btc;
    /** Bio type as shown or typed in the form (BioTypeInput); btc holds its code. */
    public String medicalCard;

    public String address, city, region;
    public int btp;

    public String doctorId;
    public EnumSet complaints;

    public Country country;
    public String pacemaker;

    public String ownerSurname;//patient surname

    public LocalDate getBirthDate() {
        return DateFormatUtils.parseDate(birthDate);
    }

    /**
     * True only when age is 0 and weight is above 15: age 0 with weight 20 gives true, weight 15
     * gives false, and any nonzero age, including -1, gives false.
     */
    public boolean isAdultByWeight() {
        if (age != 0) return false;
        if (weight > 15) return true;
        return false;
    }

    /**
     * A stored promo code equal to this one is removed, and a non-null client id that differs from
     * the stored one is written; nothing is committed when neither applies.
     */
    public void syncStoredIds(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        boolean change = false;

        // A null or empty promo code never matches, so the stored code is kept.
        if (promoCode != null && promoCode.length() > 0 && promoCode.equals(prefs.getString("ecg_pr_promo", null))) {
            change = true;
            editor.remove("ecg_pr_promo");
        }
        if (clientId != null && !clientId.equals(prefs.getString("ecg_pr_clientId", null))) {
            change = true;
            editor.putString("ecg_pr_clientId", clientId);
        }
        if (change) {
            editor.commit();
        }
    }

    public void save(@NonNull Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final SharedPreferences.Editor e = prefs.edit();
        writeTo(e);
        e.commit();
    }

    @SuppressLint("NewApi")
    public void writeTo(@NonNull SharedPreferences.Editor e) {
        // Weight is stored as a string so the double keeps its fraction; load also copes with an
        // int under the same key.
        e
                .putInt("ecg_pr_age_units", ageUnit.ordinal())
                .putInt("ecg_pr_birth_year", birthYear)
                .putString("ecg_pr_weight", Double.toString(weight))
                .putInt("ecg_pr_weight_units", weightUnit.ordinal())
                .putInt("ecg_pr_height", height)
                .putString("ecg_pr_email", email)
                .putString("ecg_pr_doctorId", doctorId)
                .putString("ecg_medicalOrg", medicalOrg)
                .putString("ecg_icd", icd)
                .putString("ecg_serviceCode", serviceCode)
                .putString("ecg_name", name)
                .putString("ecg_owner_surname", ownerSurname);
        // The -1 unset marker is not written, so an earlier stored age stays in place.
        if (age >= 0) {
            e.putInt("ecg_pr_age", age);
        }
        // Stored as true for Male and false for anything else; a null sex leaves the previous
        // value.
        if (sex != null)
            e.putBoolean("ecg_pr_sex", sex == UserProfile.Sex.Male);

        // Writing null makes SharedPreferences remove the key, unlike birthDate below, where null
        // leaves the earlier value.
        if (borneDiseases != null) {
            e.putString("ecg_borne_diseases", Disease.toJsonArray(borneDiseases).toString());
        } else {
            e.putString("ecg_borne_diseases", null);
        }
        if (birthDate != null) {
            e.putString("ecg_pr_birth_date", birthDate);
        }
        e.putString("ecg_pacemaker", pacemaker);

        // Uses the same check as load, so without bio type support btp and btc are neither written
        // nor read.
        if (AppDependencies.instance.hasBioType()) {
            e.putInt("ecg_btp", btp);
            e.putString("ecg_btc", btc);
        }
    }

    @SuppressLint("NewApi")
    public static PatientProfile load(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        PatientProfile p = new PatientProfile();
        p.age = prefs.getInt("ecg_pr_age", -1);
        // Indexes values() by the ordinal writeTo stored, defaulting to the first constant.
        p.ageUnit = DurationUnit.values()[prefs.getInt("ecg_pr_age_units", 0)];
        p.birthYear = prefs.getInt("ecg_pr_birth_year", 0);
        // If the key holds an int instead of a string, getString throws ClassCastException and the
        // int is read; weight stays 0 if that also fails.
        try {
            p.weight = Double.parseDouble(prefs.getString("ecg_pr_weight", "0"));
        } catch (ClassCastException ex) {
            try {
                p.weight = prefs.getInt("ecg_pr_weight", 0);
            } catch (Exception e1) {
            }
        }
        p.weightUnit = WeightUnit.values()[prefs.getInt("ecg_pr_weight_units", 0)];
        p.height = prefs.getInt("ecg_pr_height", 0);
        p.email = prefs.getString("ecg_pr_email", null);
        p.promoCode = prefs.getString("ecg_pr_promo", null);
        p.clientId = prefs.getString("ecg_pr_clientId", null);
        p.doctorId = prefs.getString("ecg_pr_doctorId", null);
        p.birthDate = prefs.getString("ecg_pr_birth_date", null);
        p.pacemaker = prefs.getString("ecg_pacemaker", null);
        p.serviceCode = prefs.getString("ecg_serviceCode", null);
        p.medicalOrg = prefs.getString("ecg_medicalOrg", null);
        p.icd = prefs.getString("ecg_icd", null);
        p.name = prefs.getString("ecg_name", null);
        p.ownerSurname = prefs.getString("ecg_owner_surname", null);

        // A missing key reads as false and so gives Female; a value of another type throws
        // ClassCastException and leaves sex null.
        try {
            boolean sex = prefs.getBoolean("ecg_pr_sex", false);
            p.sex = sex ? UserProfile.Sex.Male : UserProfile.Sex.Female;
        } catch (ClassCastException ex) {
        }
        // Malformed JSON is logged and leaves borneDiseases null instead of failing the load.
        if (prefs.getString("ecg_borne_diseases", null) != null) {
            final String str = prefs.getString("ecg_borne_diseases", null);
            try {
                JSONArray r = new JSONArray(str);
                p.borneDiseases = Disease.parseDiseases(r);
            } catch (JSONException e) {
                Log.e("EcgDongle", "loadFromPreferences: ", e);
            }
        }

        if (AppDependencies.instance.hasBioType()) {
            p.btp = prefs.getInt("ecg_btp", 0);
            p.btc = prefs.getString("ecg_btc", null);
        }
        return p;
    }
}
