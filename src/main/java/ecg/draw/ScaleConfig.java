/*
 * Turns display dpi, units per block, a unit multiplier, lead mode, paper speed and the first
 * channel's rate into pixel, millimetre and sample factors. Both constructors fill the lead list
 * and lane arrays and then call update, which derives every factor and lays out the lanes. zoom
 * starts at 0, so the zoom-based values are 0 until setZoom runs.
 */
package ecg.draw;

import android.util.DisplayMetrics;
import app.lanlavik.pdf.LeadMode;
import app.lanlavik.pdf.PaperSpeed;
import app.ecg.RecordingSession;
import dongle.api.Band;
import dongle.ecg.Lead;

/**
 * Holds the scaling factors between screen pixels, millimetres of paper and samples
 * used by waveform rendering.
 */
public class ScaleConfig {
    private final float[] laneTop;
    private final float[] laneBottom;
    private final RecordingSession source;
    private float laneHeight;
    private float tickScale = 0.04f;
    private final Lead[] leads;
    private int defaultStep = 1;
    private PaperSpeed paperSpeed;
    private float xdpi;      // pixels per inch (horizontal)
    private float ydpi;      // pixels per inch (vertical)
    private float pxPerMmX;
    private float pxPerMmY;
    private float unitMultiplier = 0.1f;
    private float amplitudeScale;
    private boolean reversed;
    private boolean paused;
    private int samplesPerRow;
    private double msPerSample;
    private float pxPerUnit;          //horizontal pixel per unit
    private int laneLength;
    private int zoom = 0;

    /**
     * Creates a configuration for the given lead mode and paper speed. A single lead is
     * shown in three lanes.
     */
    public ScaleConfig(RecordingSession session, float screenWidth,
                       int blocksPerUnit, float unitMultiplier, LeadMode mode,
                       PaperSpeed paperSpeed) {
        // A single-lead session puts the same lead in three lanes.
        if (session.getLeadMapper().getLeads().length == 1) {
            leads = new Lead[3];
            Lead lead = session.getLeadMapper().getLeads()[0];
            leads[0] = leads[1] = leads[2] = lead;
        } else {
            leads = session.getLeadMapper().getLeads();
        }
        laneTop = new float[leads.length];
        laneBottom = new float[leads.length];
        this.paperSpeed = paperSpeed;
        this.source = session;
        // The screen width is passed for both dpi arguments, so the vertical and horizontal
        // factors are equal here.
        update(mode, screenWidth, screenWidth, blocksPerUnit, unitMultiplier);
    }

    /**
     * Creates a configuration from the display metrics, using the physical dpi when
     * {@code isCalibrated}.
     */
    public ScaleConfig(boolean isCalibrated, RecordingSession recordingSession,
                       DisplayMetrics displayMetrics, int blocksPerUnit, float unitMultiplier) {
        // Uncalibrated, both axes use density × 160, so getDensity later returns the display
        // density.
        float dpiX = isCalibrated ? displayMetrics.xdpi : displayMetrics.density * 160.0f;
        float dpiY = isCalibrated ? displayMetrics.ydpi : displayMetrics.density * 160.0f;
        leads = recordingSession.getLeadMapper().getLeads();
        laneTop = new float[leads.length];
        laneBottom = new float[leads.length];
        this.source = recordingSession;
        // The live view draws every sample.
        this.paperSpeed = PaperSpeed.QualityFull;
        update(LeadMode.Leads6, dpiX, dpiY, blocksPerUnit, unitMultiplier);
    }

    private void update(LeadMode leadMode, float screenWidth, float screenHeight,
                        int blocksPerUnit, float unitMultiplier) {
        Band[] channels = source.getChannels();

        // Must run before laneLength below, which reads it.
        laneHeight = leadMode.rowCapacity() * unitMultiplier;
        tickScale = 1.0f / blocksPerUnit;
        this.unitMultiplier = unitMultiplier;
        this.xdpi = screenWidth;
        this.ydpi = screenHeight;
        this.pxPerMmX = xdpi / 25.4f;  //1in = 2.54cm = 25.4mm
        this.pxPerMmY = ydpi / 25.4f;
        // With 10 px per mm and 25 blocks per unit, tickScale 0.04 gives 10 / 0.04 / 1000 = 0.25.
        this.pxPerUnit = pxPerMmX / tickScale / 1000;
        // amplitudeScale is assigned inside this expression; the multiplier cancels, so laneLength
        // equals rowCapacity × pxPerMmY.
        laneLength = (int) (laneHeight * (amplitudeScale = pxPerMmY / unitMultiplier));

        // At 500 Hz and speed 1 this gives 2.
        this.msPerSample = 1000.0 / channels[0].getFrequency() * paperSpeed.getSpeed();
        this.samplesPerRow = channels[0].getBufSize();
        layoutLanes();
    }

    private void layoutLanes() {
        float halfHeight;
        // Every lane is centred on 0 with the same height.
        for (int i = 0; i < leads.length; i++) {
            halfHeight = laneHeight / 2;
            laneTop[i] = -halfHeight;
            laneBottom[i] = halfHeight;
        }
    }

    public float getVoltageScale() {
        return (float) (zoom * msPerSample * pxPerUnit);
    }

    public int getZoom() {
        return zoom;
    }

    float getDensity() {
        // Here xdpi holds whatever was passed to update as the horizontal value.
        return xdpi / 160.0f;
    }

    public float getSampleRate() {
        return (float) source.getFirstChannel().getFrequency();
    }

    public int getLaneLength() {
        return laneLength;
    }

    public Lead[] getLeads() {
        return leads;
    }

    public float getPxPerMmX() {
        return pxPerMmX;
    }

    public float getPxPerMmY() {
        return pxPerMmY;
    }

    public float getPxPerUnit() {
        return pxPerUnit;
    }

    public float getAmplitudeScale() {
        return amplitudeScale;
    }

    public PaperSpeed getPaperSpeed() {
        return paperSpeed;
    }

    public RecordingSession getSource() {
        return source;
    }

    /**
     * @param lead lead
     * @return lead offset
     */
    public float getLeadOffset(Lead lead) {
        // position of the lead in the lanes (getLeadIndex gives its stored channel, -1 if derived)
        int idx = java.util.Arrays.asList(leads).indexOf(lead);
        // The lead must be in leads, or the index −1 throws; for the repeated single lead the
        // first lane is used. The result is half the lane height in pixels.
        return -laneTop[idx] * amplitudeScale;
    }

    public double getMsPerPixel() {
        return msPerSample;
    }

    public int getPixelWidth() {
        return zoom * paperSpeed.getSpeed();
    }


    public boolean isReversed() {
        return reversed;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean p) {
        paused = p;
    }

    // zoom = width * sample rate of the first channel / paper speed, rounded
    public void setZoom(float mmWidth) {
        // For example 25 mm at 500 Hz and speed 25 gives 500.
        zoom = (int) Math.round((double) mmWidth * source.getChannel(0).getFrequency() / paperSpeed.getSpeed());
    }
}
