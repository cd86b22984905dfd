/*
 * Line-height span that makes the span's first line taller above the baseline by scaling the font
 * ascent, and its last line taller below by scaling the descent; top and bottom move by the same
 * amount.
 */
package app.ui.text;

import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.LineHeightSpan;

public class ScaledLineHeightSpan implements LineHeightSpan {
    private final float ascentScale;
    private final float descentScale;


    public ScaledLineHeightSpan(float ascentScale, float descentScale) {
        this.ascentScale = ascentScale;
        this.descentScale = descentScale;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
        // Assumes the text is Spanned, as it is when this span is attached to the text.
        Spanned sp = (Spanned) text;
        int thisStart = sp.getSpanStart(this);
        int thisEnd = sp.getSpanEnd(this);

        if (start == thisStart) {
            int ascent = fm.ascent;
            // Example: ascent -20 with scale 1.5 gives dif = (int)(-30 + 20) = -10, so ascent
            // becomes -30 and top rises by 10; a scale of 1 changes nothing.
            int dif = (int)(ascent * ascentScale - ascent);
            fm.ascent += dif;
            fm.top    += dif;
        }

        if (end == thisEnd) {
            int descent = fm.descent;
            // The cast truncates toward zero, so descent 5 with scale 1.3 gives (int)1.5 = 1.
            int dif = (int)(descent * descentScale - descent);
            fm.descent += dif;
            fm.bottom  += dif;
        }
    }

}
