/*
 * Holds one page's paper, orientation and four margins in millimetres, and fixes the page size in
 * whole millimetres from PaperSize at construction. contentWidth subtracts the side margins, and
 * mediaSize rotates the paper's Android print media size to the orientation.
 */
package app.lanlavik.pdf;

import android.print.PrintAttributes;

public class PageGeometry {


    public final  PaperSize      paper;
    public final  Orientation    orientation;
    public final float marginLeft;
    public final float marginTop;
    public final float marginRight;
    public final float marginBottom;
    public final int pageWidth;
    public final int pageHeight;

    public PageGeometry(PaperSize paper, Orientation orientation, float marginLeft, float marginTop, float marginRight, float marginBottom) {

        this.paper = paper;
        this.orientation = orientation;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
        this.pageWidth = paper.widthMm(orientation);
        this.pageHeight = paper.heightMm(orientation);

    }



    /**
     * Example: A4 landscape with a 5 mm left and a 9.5 mm right margin gives 297 - 9.5 - 5 = 282.5
     * mm.
     */
    public  float contentWidth() {
        return pageWidth - marginRight - marginLeft;
    }

    public PrintAttributes.MediaSize mediaSize() {
        switch (orientation) {

            case Portrait:
                return paper.toMediaSize().asPortrait();
            case Landscape:
                return paper.toMediaSize().asLandscape();
            default:
                throw new RuntimeException("not implemented for orientation" + orientation);
        }
    }
}
