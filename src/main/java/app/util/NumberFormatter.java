/*
 * Formats a number with the fewest decimals, up to maxDecimals, that represent it within a small
 * tolerance.
 */
package app.util;

import java.util.Locale;

public class NumberFormatter {
    public static String formatDecimal(double value, int maxDecimals) {
        if (value == Math.round(value)) {
            return String.format(Locale.US, "%.0f", value);
        }

        // Takes the first decimal count whose scaled value is within 0.001 of an integer, e.g. 2.5
        // passes at 1 and prints 2.5. With a limit of 2, 1.23456 fails both counts and falls
        // through to 1.23.
        for (int decimals = 0; decimals < maxDecimals; decimals++) {
            double multiplier = Math.pow(10, decimals);
            double rounded = value * multiplier;

            double roundedValue = Math.round(rounded);

            if (Math.abs(rounded - roundedValue) < 0.001) {
                String format = String.format(Locale.US, "%%.%df", decimals);
                return String.format(Locale.US, format, Math.round(rounded) / multiplier);
            }
        }

        double multiplier = Math.pow(10, maxDecimals);
        String format = String.format(Locale.US, "%%.%df", maxDecimals);
        return String.format(Locale.US, format, Math.round(value * multiplier) / multiplier);
    }
}
