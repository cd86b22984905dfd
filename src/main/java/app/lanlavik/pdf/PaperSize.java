/*
 * Only A4 is defined. It gives the width and height in whole millimetres for each orientation and
 * the matching Android print media size.
 */
package app.lanlavik.pdf;

import android.print.PrintAttributes;

public enum PaperSize {
    A4;

    /**
     * Landscape swaps the portrait sides, so the height is 210 mm in landscape and 297 mm in
     * portrait.
     */
    public int heightMm(Orientation orientation) {

        if (this != A4)
            throw new RuntimeException("not implemented for paper: " + this.name());

        switch (orientation) {

            case Portrait:
                return 297;
            case Landscape:
                return 210;

            default:
                throw new RuntimeException("not implemented for PaperOrientation: " + orientation.name());

        }
    }

    public PrintAttributes.MediaSize toMediaSize() {
        switch (this) {

            case A4:
                return PrintAttributes.MediaSize.ISO_A4;

            default:
                throw new RuntimeException("not implemented for paper: " + this.name());

        }
    }

    public int widthMm(Orientation orientation) {

        if (this != A4)
            throw new RuntimeException("not implemented for paper: " + this.name());

        switch (orientation) {

            case Portrait:
                return 210;

            case Landscape:
                return 297;

            default:
                throw new RuntimeException("not implemented for PaperOrientation: " + orientation.name());

        }
    }
}
