/*
 * Common contract for a recording's filtering: whether any filter is on, two text forms, and JSON
 * for storage. FilterInfo is its implementation here.
 */
package ru.ixrevia.transport.filter;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filtering applied to a recording, stored with it and described in exports.
 */
public interface Filter {
    boolean isFilteringEnabled();

    /**
     * Localised description for documents shown to the user.
     */
    String describe(Context context);

    /**
     * Plain ASCII description, as file headers need.
     */
    String describeEn();

    /**
     * In FilterInfo, the JSON constructor reads back the keys this method writes.
     */
    JSONObject toJson() throws JSONException;
}
