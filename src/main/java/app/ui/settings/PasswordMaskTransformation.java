package app.ui.settings;

import android.graphics.Rect;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Маскирует пароль в URL
 */
public class PasswordMaskTransformation implements TransformationMethod, TextWatcher {
    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new MaskedSequence(source);
    }

    @Override
    public void onFocusChanged(View view, CharSequence charSequence, boolean b, int i, Rect rect) {

    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Handles both the wrapper itself and a wrapper attached as a span to the edited text;
        // only the first span found is updated.
        if (charSequence instanceof MaskedSequence) {
            ((MaskedSequence) charSequence).updateMask();
        }
        if (charSequence instanceof Spanned) {
            MaskedSequence[] sequences = ((Spanned) charSequence).getSpans(0, charSequence.length(), MaskedSequence.class);
            if (sequences.length > 0) {
                sequences[0].updateMask();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    private class MaskedSequence implements CharSequence {
        /**
         * Half-open range [maskStart, maskEnd) of masked characters; -1/-1 means nothing is
         * masked.
         */
        int maskStart = 0;
        int maskEnd = 0;
        private CharSequence source;

        public MaskedSequence(CharSequence source) {
            this.source = source;
            updateMask();
            // Spans the whole source with inclusive ends, so the span stays attached and grows as
            // text is typed at either end.
            if(this.source instanceof Spannable) {
                ((Spannable) this.source).setSpan(this, 0, source.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }

        /**
         * Group 1 of the pattern is the password. For example, a 2-character password starting at
         * index 6 gives maskStart 6 and maskEnd 8, so charAt(6) and charAt(7) return '*'.
         */
        public void updateMask() {
            Matcher matcher = PASSWORD_PATTERN.matcher(source);
            if (matcher.find(0)) {
                maskStart = matcher.start(1);
                maskEnd = matcher.end(1);
            } else {
                maskStart = maskEnd = -1;
            }
        }

        @Override
        public char charAt(int index) {
            if (index >= maskStart && index < maskEnd) {
                return '*';
            } else {
                return source.charAt(index);
            }
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return source.subSequence(start, end);
        }
    }

    /**
     * Matches a scheme, "://", then characters without a slash up to a colon; group 1 is the
     * non-empty run without a slash that comes before "@".
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("[a-z,A-Z]*:\\/\\/[^\\/]*:([^\\/]+)@.*");

}
