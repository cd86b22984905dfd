/*
 * Loads a bundled CSV of "frequency,country" rows into a map from country name to the frequencies
 * listed for it. It reports the mains frequency for the country held in CountryDetector's cached
 * estimate. init creates the single instance, which loads the file on a pool thread. Until loading
 * finishes, or when no country is known, currentFrequency returns 50.
 */
package app.geo;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import com.opencsv.CSVReader;

public class FrequencyTable {
    /**
     * Keys are the CSV's second column, matched against LocationEstimate.getCountryName (US
     * English names). Values are lists of Integer in file order, with duplicates kept.
     */
    final HashMap frequencies = new HashMap();
    private static FrequencyTable INSTANCE;

    public FrequencyTable(Context context) {
        loadAsync(context.getApplicationContext());
    }

    /**
     * A country listed with more than one frequency also gives 50. Example: rows "60,X" and "50,X"
     * make a two-item list for X, so the result is 50.
     */
    public static int currentFrequency() {
        if (INSTANCE == null)
            return 50;
        LocationEstimate estimate = CountryDetector.getCached();
        if (estimate == null)
            return 50;
        String countryName = estimate.getCountryName();
        if (countryName == null)
            return 50;
        ArrayList presets = (ArrayList) INSTANCE.frequencies.get(countryName);
        if (presets == null || presets.size() != 1)
            return 50;
        // The stored value is whatever the CSV held; currentStandard maps anything other than 50
        // or 60 to None.
        return (Integer)presets.get(0);
    }

    public static FrequencyStandard currentStandard() {
        return FrequencyStandard.fromHz(currentFrequency());
    }

    /**
     * Only the first call creates the table; later calls change nothing.
     */
    public static void init(Context context) {
        if (INSTANCE == null)
            INSTANCE = new FrequencyTable(context);
    }

    private void loadAsync(Context context) {
        Runnable runnable = () -> loadCsv(context);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }

    private void loadCsv(Context context) {
        try {
            InputStream is = context.getAssets().open("frequency.csv");
            // Each row needs at least two columns, and the first must parse as an int.
            CSVReader reader = new CSVReader(new InputStreamReader(is));
            while (true) {
                String[] items = reader.readNext();
                if (items == null)
                    break;
                String country = items[1];
                int frequency = Integer.parseInt(items[0]);
                ArrayList freqs = (ArrayList) frequencies.get(country);
                // The first row for a country creates its list; later rows append to it.
                if (freqs == null) {
                    freqs = new ArrayList();
                    freqs.add(frequency);
                    frequencies.put(country, freqs);
                } else {
                    freqs.add(frequency);
                }
            }
        } catch (IOException e) {
            Log.e("dongleTransport", "initializeCountriesAsync: ", e);
        }
    }
}
