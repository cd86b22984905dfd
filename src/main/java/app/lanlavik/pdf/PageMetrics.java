/*
 * Base for page layouts that wraps a PageGeometry and reports its page size and margins in PDF
 * points, converting millimetres at 72 points per inch.
 */
package app.lanlavik.pdf;

public abstract class PageMetrics {
    public final PageGeometry  geometry;
    public final Orientation   orientation;

    public PageMetrics(PageGeometry geometry) {
        this.geometry = geometry;
        this.orientation = geometry.orientation;
    }

    static int toPoints(float mm) {
        // The result is truncated, not rounded. Example: 297 mm gives 297 / 25.4 * 72 = 841.89, so
        // 841 points.
        return (int) (mm / 25.4f * (72.0f));
    }

    public int heightPoints() {
        return toPoints(geometry.pageHeight);
    }

    public int widthPoints() {
        return toPoints(geometry.pageWidth);
    }

    public float pointsPerInch(){
        return 72.0f;
    }

    public int bottomMargin(){
        return toPoints(geometry.marginBottom);
    }

    public int leftMargin(){
        return toPoints(geometry.marginLeft);
    }

    public int rightMargin(){
        return toPoints(geometry.marginRight);
    }

    public int topMargin(){
        return toPoints(geometry.marginTop);
    }
}
