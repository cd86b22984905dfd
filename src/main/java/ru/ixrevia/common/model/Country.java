/*
 * Enum of countries, each holding a two-letter code and three string resource ids. fromCode finds
 * a constant by a linear scan over values(), getDisplayName and getTooltip turn resource ids into
 * text through Android Resources, and getId exposes the code. CountryPersister lets the enum be
 * stored as a string-typed database column.
 */
package ru.ixrevia.common.model;

import android.content.res.Resources;

import app.resources4.StringIds;

import db.EnumStringDataType;

public enum Country implements Identifiable {
    Russia ("RU", StringIds.countryRussia, StringIds.countryRussiaFrom, StringIds.countryRussiaTo),
    /**
     * Zimbabwe passes its name resource for all three ids, so its tooltip text equals its display
     * name.
     */
    Zimbabwe ("ZW", StringIds.countryZimbabwe, StringIds.countryZimbabwe, StringIds.countryZimbabwe),
    ;

    final String code;
    final int nameRes;
    final int fromRes;
    final int toRes;

    Country(String code, int nameRes, int fromRes, int toRes) {
        this.code = code;
        this.nameRes = nameRes;
        this.fromRes = fromRes;
        this.toRes = toRes;
    }

    /**
     * get country by its code
     *
     * @param code country code or null
     * @return matching country, or null if none matches
     */
    public static Country fromCode(String code) {
        for (Country country : values()) {
            // equals is called on the constant's own code, so a null argument matches nothing and
            // the method returns null instead of throwing.
            if (country.code.equals(code))
                return country;
        }

        return null;
    }

    public String getDisplayName(Resources resources) {
        return resources.getString(nameRes);
    }

    public String getTooltip(Resources resources) {
        // Reads toRes, not nameRes; fromRes is read by no method in this enum.
        return resources.getString(toRes);
    }

    @Override
    public String getId() {
        return code;
    }

    public static class CountryPersister extends EnumStringDataType {
        /**
         * Shared instance returned by getSingleton; the public constructor still allows separate
         * instances.
         */
        private static final CountryPersister INSTANCE = new CountryPersister();

        public CountryPersister() {
            super(Country.class);
        }

        public static CountryPersister getSingleton() {
            return INSTANCE;
        }

    }
}
