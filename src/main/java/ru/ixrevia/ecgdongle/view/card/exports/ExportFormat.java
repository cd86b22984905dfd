/*
 * Lists the three export formats and supplies each one's base file name and extension. The base
 * name is the recording start time, followed by the sanitized patient name and birth year when
 * present. Callers append the extension themselves.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import app.logging.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.model.PatientProfile;

import text.NameUtils;

public enum ExportFormat {
    Pdf, Edf, MitBih;

    /**
     * A start time of 0 is logged but still formatted. The time uses the pattern
     * year-month-day_hour.minute.second with the US locale. The name follows an underscore only
     * when non-empty, and the birth year only when positive.
     */
    private String formatBaseName(Research research, PatientProfile patient) {
        if (research.getStartTime() == 0) {
            Logger.logWithKeyValue(new IllegalArgumentException("research start time is 0"), "research",
                    research.toString(), 0);
        }
        SimpleDateFormat dateF = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss", Locale.US);
        String dateString = dateF.format(research.getStartTime());
        String name = NameUtils.sanitize(patient.name);
        StringBuilder builder = new StringBuilder(dateString);
        if (name.length() > 0) {
            builder.append('_');
            builder.append(name);
        }
        if (patient.birthYear > 0) {
            builder.append('_');
            builder.append(patient.birthYear);
        }
        return builder.toString();
    }

    /**
     * MIT-BIH uses the zip extension, and the default branch returns an empty string.
     */
    public String getExtension() {
        switch (this) {
            case Edf:
                return "edf";
            case MitBih:
                return "zip";
            case Pdf:
                return "pdf";
            default:
                return "";
        }
    }

    /**
     * The same base name serves every format, with no extension.
     */
    public String getFileName(Research research, PatientProfile patient) {
        return formatBaseName(research, patient);
    }
}
