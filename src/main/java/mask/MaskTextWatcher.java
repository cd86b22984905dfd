/*
 * Reformats an editable text after every change. afterTextChanged rebuilds the text from its
 * digits with format and writes it back only when it differs, with a flag guarding against its own
 * nested callback.
 */
package mask;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Formats typed text after a mask in which '#' stands for one digit and every other character is
 * a separator, e.g. "##.##.####" for a date or "####-####-####-####" for a promo code. Non-digits
 * typed by the user are dropped, separators are put in as soon as a digit follows them, and
 * digits beyond the mask are cut off.
 */
public class MaskTextWatcher implements TextWatcher {
    private final String mask;
    private boolean formatting;

    public MaskTextWatcher(String mask) {
        this.mask = mask;
    }

    /**
     * Only afterTextChanged acts; TextWatcher requires these two methods.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        String formatted = format(s);
        // Text that is already formatted is left alone, so there is no replace and no second pass.
        if (!formatted.contentEquals(s)) {
            // The replace below calls this watcher again; the flag stops that nested pass.
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
    }

    /**
     * Lays the digits of the text into the mask; a trailing separator is left out until a digit
     * follows it, so deleting a digit also takes away the separator before it.
     */
    String format(CharSequence text) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Character.isDigit also accepts non-ASCII digits, and they are kept as typed.
            if (Character.isDigit(c)) {
                digits.append(c);
            }
        }
        StringBuilder out = new StringBuilder();
        int next = 0;
        // The loop stops when the digits run out. With mask "##.##.####", "1203" gives "12.03",
        // and "12" gives "12" because the loop ends before the dot. Digits past the mask's last
        // '#' are never reached.
        for (int i = 0; i < mask.length() && next < digits.length(); i++) {
            char m = mask.charAt(i);
            if (m == '#') {
                out.append(digits.charAt(next++));
            } else {
                out.append(m);
            }
        }
        return out.toString();
    }
}
