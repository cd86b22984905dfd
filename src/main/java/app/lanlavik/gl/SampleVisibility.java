package app.lanlavik.gl;

import lanlavik.LanlavikRenderer;

public class SampleVisibility {

    LanlavikRenderer data;

    public boolean isVisible(int i, float[] scale) {

        // generate sample center coordinates
        float yCenter = data.getSegmentCenterY(i);
        float ySpan = data.getSegmentY(i);

        // check if its range interval intercepts view window along y
        return!(scale[13] + scale[5] * ySpan > 1f || scale[13] + scale[5] * yCenter < -1);
    }

    public void setData(LanlavikRenderer data) {
        this.data = data;
    }
}
