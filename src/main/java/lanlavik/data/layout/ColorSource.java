/*
 * Packs two ScaleParams into six-float start and end arrays. Slot 4 holds a scroll-dependent value
 * that setProgress refreshes, using the per-pixel step stored by setBounds.
 */
package lanlavik.data.layout;

import lanlavik.ScaleParams;

public class ColorSource {
    public float[] start = new float[6];
    public float[] end = new float[6];
    float step;

    public void setBounds(ScaleParams start, ScaleParams end) {
        this.start[0] = start.baseline;
        this.start[1] = start.offset;
        this.start[2] = start.scale;
        this.start[3] = start.margin;
        this.start[4] = 0;
        this.start[5] = start.zoom;
        step = start.unitsPerPixel;
        this.end[0] = end.baseline;
        this.end[1] = end.offset;
        this.end[2] = end.scale;
        this.end[3] = end.margin;
        this.end[4] = 0;
        this.end[5] = end.zoom;
    }

    public void setProgress(int scroll, boolean beat) {
        // With step 0.5 and scroll 10, end[4] is 5. start[4] is 5.048 when beat is false and 5
        // when it is true.
        start[4] = scroll * step + (beat ? 0 : 0.048f);
        end[4] = scroll * step;
    }
}
