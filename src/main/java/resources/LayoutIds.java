/*
 * Re-exports one layout resource id as a constant; the class is never instantiated.
 */
package resources;

import ru.ixrevia.ecgdongle.R;

/**
 * Layout ids of the PDF export.
 */
public final class LayoutIds {
    public static final int v_pdf_lanlavik_export = R.layout.v_pdf_lanlavik_export;

    private LayoutIds() {
    }
}
