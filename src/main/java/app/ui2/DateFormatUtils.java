package app.ui2;

import android.content.Context;
import android.text.format.DateFormat;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;

import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {

    /**
     * Month is stored zero-based, for example 2000-12-11 becomes "2000.11.11"; parseDate reverses
     * this.
     */
    public static String formatDate(LocalDate date) {
        return String.format(Locale.US, "%d.%d.%d",
                date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
    }

    public static DateTimeFormatter getDateFormatter(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale.getLanguage().equals(
                new Locale("ru").getLanguage()
        )) {
            return DateTimeFormatter.ofPattern("dd.MM.yyyy", locale);
        } else if ("US".equals(locale.getCountry())) {
            return DateTimeFormatter.ofPattern("MM/dd/yyyy", locale);
        } else {
            // The separator is taken from the locale's short date with the digits removed, for
            // example "12/11/3900" gives '/'; a format with no non-digit character would throw.
            char splitChar = DateFormat.getDateFormat(context).format(new Date(2000, 11, 11))
                    .replaceAll("\\d", "").charAt(0);
            char[] dateFormatOrder = DateFormat.getDateFormatOrder(context);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < dateFormatOrder.length; i++) {
                char symbol = dateFormatOrder[i];
                switch (symbol) {
                    case 'd':
                        sb.append("dd");
                        break;
                    case 'M':
                        sb.append("MM");
                        break;
                    case 'y':
                        sb.append("yyyy");
                        break;
                    default:
                        continue;
                }
                // A separator is appended only after the first two recognised fields, so an order
                // such as d, M, y gives "dd/MM/yyyy".
                if (i < 2) {
                    sb.append(splitChar);
                }
            }
            return DateTimeFormatter.ofPattern(sb.toString(), context.getResources().getConfiguration().locale);
        }
    }

    public static int yearsSince(LocalDate date) {
        return Period.between(date, LocalDate.now()).getYears();
    }

    /**
     * Returns null for null input or for anything without exactly three dot-separated parts;
     * non-numeric parts throw NumberFormatException.
     */
    public static LocalDate parseDate(String str) {
        if (str == null) return null;
        String[] split = str.split("\\." );
        if (split.length != 3) return null;
        // Adds one to the zero-based month written by formatDate.
        return LocalDate.of(Integer.parseInt(split[0]), Integer.parseInt(split[1]) + 1, Integer.parseInt(split[2]));
    }

}
