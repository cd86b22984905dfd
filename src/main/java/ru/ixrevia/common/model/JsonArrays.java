/*
 * Static helpers that convert between org.json JSONArray and Java arrays of int, long, String,
 * ZipFormat and Lead. Reading methods size the result by source.length() and fetch each index with
 * a typed getter, which throws JSONException when an element cannot be read as that type. Writing
 * methods append elements in array order to a new JSONArray. ZipFormat goes out as getId() and
 * comes back through ZipFormat.fromId, so its ids round-trip; Lead is written with name() and has
 * no matching reader here.
 */
package ru.ixrevia.common.model;

import dongle.ecg.Lead;

import app.renneza.zip.ZipFormat;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrays {
    static public int[] jsonToIntArray(JSONArray source) throws JSONException {
        // An empty JSONArray gives a zero-length array, never null.
        int[] result = new int[source.length()];
        for (int i = 0; i < source.length(); i++){
            result[i] = source.getInt(i);
        }
        return result;
    }

    static public long[] jsonToLongArray(JSONArray source) throws JSONException {
        long[] result = new long[source.length()];
        for (int i = 0; i < source.length(); i++){
            result[i] = source.getLong(i);
        }
        return result;
    }

    /**
     * Each string element is mapped through ZipFormat.fromId.
     */
    static public ZipFormat[] jsonToEnumArray(JSONArray source) throws JSONException {
        ZipFormat[] result = new ZipFormat[source.length()];
        for (int i = 0; i < source.length(); i++){
            result[i] = ZipFormat.fromId(source.getString(i));
        }
        return result;
    }

    static public String[] jsonToStringArray(JSONArray source) throws JSONException {
        String[] result = new String[source.length()];
        for (int i = 0; i < source.length(); i++) {
            result[i] = source.getString(i);
        }
        return result;
    }

    static public JSONArray intArrayToJson(int[] source) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length; i++)
            result.put(source[i]);
        return result;
    }

    static public JSONArray longArrayToJson(long[] source) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length; i++)
            result.put(source[i]);
        return result;
    }

    static public JSONArray enumNamesToJson(Lead[] source) {
        JSONArray result = new JSONArray();
        // name() writes the constant's declared name, so renaming a Lead constant changes the JSON
        // produced.
        for (int i = 0; i < source.length; i++)
            result.put(source[i].name());
        return result;
    }

    static public JSONArray idsToJson(ZipFormat[] source) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length; i++) {
            result.put(source[i].getId());
        }
        return result;
    }

    static public JSONArray stringArrayToJson(String[] source) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length; i++) {
            result.put(source[i]);
        }
        return result;
    }
}
