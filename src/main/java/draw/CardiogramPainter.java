/*
 * Keeps a page of samples per lead, filled by setSampleCount from the buffer through a snapshot,
 * and draw turns it into Canvas calls: the grid always, traces only when samples are held. Paints
 * are fixed in the constructor from the page resolution, while layout supplies the millimetre,
 * lane, amplitude and rate figures. setCollHSpace and setSampleCount are expected before draw, and
 * clear makes the next draw show only the grid.
 */
package draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import app.buffer.DataSnapshot;
import app.buffer.SampleBuffer;
import app.lanlavik.pdf.LeadMode;

import dongle.ecg.Lead;

import ecg.draw.ScaleConfig;

/**
 * Paints one printed ECG page: the millimetre grid and the traces of the samples taken from the
 * page buffer. One lead is spread over three rows in time; 3, 6 and 8 leads get one row each; 12
 * leads are drawn in two columns of six, collHSpace millimetres apart.
 */
public class CardiogramPainter {
    private final SampleBuffer buffer;
    private final LeadMode mode;
    private final int width;
    private final int height;
    private final float scale;
    private final ScaleConfig layout;
    private final Lead[] leads;
    private final DataSnapshot snapshot;
    private float[][] page;
    private int sampleCount;
    private float collHSpace;
    private final Paint minorGrid = new Paint();
    private final Paint majorGrid = new Paint();
    private final Paint trace = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * @param scale pixels per inch of the page
     */
    public CardiogramPainter(SampleBuffer buffer, LeadMode mode, int width, int height, float scale, ScaleConfig layout) {
        this.buffer = buffer;
        this.mode = mode;
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.layout = layout;
        this.leads = buffer.outputChannels;
        // Room for one sample per lane pixel, at least one; setSampleCount grows it on demand.
        int capacity = Math.max(1, layout.getPixelWidth());
        snapshot = new DataSnapshot(buffer.getSource().getLeadMapper(), capacity);
        page = new float[leads.length][capacity];

        // An inch is 25.4 mm, so 0.1 mm is scale / 254 pixels, about 1.18 at 300 dpi.
        float line = scale / 254f; // 0.1 mm
        minorGrid.setColor(0xFFF6C6C0);
        minorGrid.setStrokeWidth(line);
        majorGrid.setColor(0xFFE89088);
        majorGrid.setStrokeWidth(2 * line);
        trace.setColor(0xFF000000);
        trace.setStyle(Paint.Style.STROKE);
        trace.setStrokeWidth(2.5f * line);
        trace.setStrokeJoin(Paint.Join.ROUND);
        label.setColor(0xFF000000);
        // About 35 px at 300 dpi.
        label.setTextSize(scale / 25.4f * 3f); // 3 mm
    }

    public void setCollHSpace(float millimetres) {
        collHSpace = millimetres;
    }

    public void clear() {
        sampleCount = 0;
    }

    /**
     * Takes the next count samples of every lead out of the page buffer.
     */
    public void setSampleCount(int count) {
        snapshot.ensureCapacity(count);
        // Grown, never shrunk; the old contents can go because the copy below rewrites from index
        // 0.
        if (page[0].length < count) {
            page = new float[leads.length][count];
        }
        buffer.drainTo(count, snapshot);
        // Fewer than count samples may be available, so draw uses the number actually copied.
        sampleCount = snapshot.copiedCount;
        snapshot.copyInto(page, 0, 0, sampleCount);
    }

    public void draw(Canvas canvas) {
        drawGrid(canvas);
        if (sampleCount == 0) {
            return;
        }
        float lane = layout.getLaneLength();
        switch (mode) {
            case Leads1: {
                // (w + 2) / 3 rounds w / 3 up, so 1000 pixels give rows of 334 samples, the last
                // one cut at sampleCount. Every row starts at x 0, and only the first is labelled.
                int perRow = (layout.getPixelWidth() + 2) / 3;
                for (int row = 0; row < 3; row++) {
                    int from = row * perRow;
                    drawTrace(canvas, 0, from, Math.min(sampleCount, from + perRow), 0, lane * (row + 0.5f), row == 0);
                }
                break;
            }
            case Leads12: {
                // Converts millimetres to pixels. Rows are half the lead count rounded up, so with
                // 12 leads lead i goes to column i / 6, row i % 6. A width of 1000 with a 100 px
                // gap gives 450 px columns, the right one starting at 550.
                float gap = collHSpace * layout.getPxPerMmX();
                float columnWidth = (width - gap) / 2;
                int rows = (leads.length + 1) / 2;
                for (int i = 0; i < leads.length; i++) {
                    int column = i / rows;
                    drawTrace(canvas, i, 0, sampleCount, column * (columnWidth + gap), lane * (i % rows + 0.5f), true);
                }
                break;
            }
            default:
                for (int i = 0; i < leads.length; i++) {
                    drawTrace(canvas, i, 0, sampleCount, 0, lane * (i + 0.5f), true);
                }
                break;
        }
    }

    private void drawGrid(Canvas canvas) {
        float mmX = layout.getPxPerMmX();
        float mmY = layout.getPxPerMmY();
        // A line every millimetre, every fifth one heavier; both scales must be above zero for
        // these loops to end.
        for (int i = 0; i * mmX <= width; i++) {
            canvas.drawLine(i * mmX, 0, i * mmX, height, i % 5 == 0 ? majorGrid : minorGrid);
        }
        for (int i = 0; i * mmY <= height; i++) {
            canvas.drawLine(0, i * mmY, width, i * mmY, i % 5 == 0 ? majorGrid : minorGrid);
        }
    }

    /**
     * Draws samples [from, to) of one lead as one row starting at x0 around the baseline y0,
     * every paper-speed-th sample.
     */
    private void drawTrace(Canvas canvas, int lead, int from, int to, float x0, float y0, boolean withLabel) {
        if (to <= from) {
            return;
        }
        // Pixels per sample: a getPxPerUnit of 0.25 at 500 Hz gives 0.5.
        float pxPerSample = layout.getPxPerUnit() * 1000f / layout.getSampleRate();
        float amplitude = layout.getAmplitudeScale();
        // Thins the points without squeezing the trace, because x still grows by pxPerSample per
        // sample: step 25 over [0, 100) draws samples 0, 25, 50 and 75.
        int step = Math.max(1, layout.getPaperSpeed().getSpeed());
        float[] samples = page[lead];
        Path path = new Path();
        // Canvas y grows downwards, so positive samples rise above y0.
        path.moveTo(x0, y0 - samples[from] * amplitude);
        for (int i = from + step; i < to; i += step) {
            path.lineTo(x0 + (i - from) * pxPerSample, y0 - samples[i] * amplitude);
        }
        canvas.drawPath(path, trace);
        if (withLabel) {
            canvas.drawText(leads[lead].name(), x0 + label.getTextSize() / 3, y0 - layout.getLaneLength() / 4f, label);
        }
    }
}
