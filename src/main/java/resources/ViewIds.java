/*
 * Re-exports the view ids of the PDF page layout as constants so the export code can find its
 * views. The private constructor keeps the class from being instantiated.
 */
package resources;

import ru.ixrevia.ecgdongle.R;

/**
 * View ids of the PDF page layout (v_pdf_lanlavik_export).
 */
public final class ViewIds {
    public static final int lanlavik = R.id.lanlavik;
    public static final int titleView = R.id.titleView;
    public static final int profileText = R.id.profileText;
    public static final int timeView = R.id.timeView;
    public static final int textLegend = R.id.textLegend;
    public static final int textLegend2 = R.id.textLegend2;
    public static final int logoView = R.id.logoView;
    public static final int spacerLine = R.id.spacerLine;

    private ViewIds() {
    }
}
