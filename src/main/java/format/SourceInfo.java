/*
 * Builds the EDF+ patient identification from an optional code and an optional subject. Every
 * unknown part is replaced with X, so the field always has four space-separated words.
 */
package format;

import java.time.LocalDate;
import java.util.Locale;

import ru.ixrevia.common.model.UserInfo2;
import ru.ixrevia.common.model.UserProfile;

/**
 * The recorded subject: the EDF+ local patient identification "code sex birthdate name".
 */
public class SourceInfo {
    /**
     * Indexed by month value minus 1, so month 1 maps to "JAN".
     */
    private static final String[] MONTHS = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG",
            "SEP", "OCT", "NOV", "DEC"};

    private final String code;
    private final UserInfo2 subject;

    /**
     * @param code    patient code, or null when there is none
     * @param subject patient data, or null when unknown
     */
    public SourceInfo(String code, UserInfo2 subject) {
        this.code = code;
        this.subject = subject;
    }

    static String date(LocalDate date) {
        // Gives a two-digit day, the month abbreviation and a four-digit year, joined by dashes.
        return String.format(Locale.US, "%02d-%s-%04d", date.getDayOfMonth(),
                MONTHS[date.getMonthValue() - 1], date.getYear());
    }

    String getPatientField() {
        String sex = "X";
        String birthDate = "X";
        String name = null;
        if (subject != null) {
            // Any other sex, including null, stays X.
            if (subject.getSex() == UserProfile.Sex.Male) {
                sex = "M";
            } else if (subject.getSex() == UserProfile.Sex.Female) {
                sex = "F";
            }
            if (subject.getBirthDate() != null) {
                birthDate = date(subject.getBirthDate());
            }
            // A null or blank name becomes X through EdfText.word.
            name = subject.getName();
        }
        return EdfText.word(code) + " " + sex + " " + birthDate + " " + EdfText.word(name);
    }
}
