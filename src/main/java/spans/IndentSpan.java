/*
 * Thin subclass of LeadingMarginSpan.Standard that only gives the span its own type; both margins
 * pass through unchanged.
 */
package spans;

import android.text.style.LeadingMarginSpan;

/**
 * Indents the paragraph it touches: the first line by the first margin, the following lines by
 * the rest margin, in pixels.
 */
public class IndentSpan extends LeadingMarginSpan.Standard {
    public IndentSpan(int firstMargin, int restMargin) {
        super(firstMargin, restMargin);
    }
}
