package app.lanlavik.gl;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import app.buffer.SampleBuffer;
import app.ecg.RecordingSession;
import app.gl.ComponentRegistry;
import dongle.ecg.Lead;
import lanlavik.LanlavikRenderer;
import lanlavik.data.layout.DataSeries;
import lanlavik.data.layout.DefaultSkinProvider;
import ru.ixrevia.common.lanlavik.LanlavikParams;
import ru.ixrevia.common.lanlavik.LanlavikSampler;
import ru.ixrevia.common.lanlavik.MadeSignal;
import ru.ixrevia.common.lanlavik.gl.FrameStats;
import ru.ixrevia.common.lanlavik.gl.GlTask;
import standin.gles.GlesHostShadow;

/**
 * The geometry the GL pipeline uploads: grid lines, trace vertices of a made signal, lead labels,
 * and the sample windows the sampler hands over each frame. Read back from the GLES stand-in.
 * The demo device: 1000 Hz, two channels giving the six limb leads; a 480 x 640 view at density 2
 * (160 x 2 dots per inch, 12.6 px per mm).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlesHostShadow.class)
public class GlGeometryTest {
    static final int W = 480, H = 640;
    static final float PX_PER_MM = 2 * 160 / 25.4f;

    Context context;
    RecordingSession session;
    SampleBuffer buffer;
    ComponentRegistry registry;
    DataSeries series = new DefaultSkinProvider().create(5);
    DisplayMetrics metrics = new DisplayMetrics();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        session = MadeSignal.session(2);
        buffer = new SampleBuffer(session);
        registry = new ComponentRegistry(context);
        metrics.density = 2;
        metrics.xdpi = metrics.ydpi = 320;
    }

    LanlavikRenderer chart(int speed, float voltageScale) {
        boolean[] all = new boolean[6];
        Arrays.fill(all, true);
        LanlavikParams params = new LanlavikParams(buffer, speed, voltageScale, null, all, false, false, true);
        LanlavikRenderer chart = new LanlavikRenderer(session, params);
        chart.update(metrics, params, W, H, series);
        return chart;
    }

    static float pixelX(LanlavikRenderer chart, float x) {
        float[] p = chart.getProjectionMatrix();
        return (p[0] * x + p[12] + 1) / 2 * W;
    }

    static float pixelY(LanlavikRenderer chart, float y) {
        float[] p = chart.getProjectionMatrix();
        return (1 - (p[5] * y + p[13])) / 2 * H;
    }

    /** Line centres of a grid batch (quads of 4 vertices x, y, depth, side): x of vertical, y of horizontal ones. */
    static void centres(float[] v, TreeSet<Float> xs, TreeSet<Float> ys) {
        for (int q = 0; q + 16 <= v.length; q += 16) {
            boolean vertical = v[q] == v[q + 4];
            if (vertical) xs.add(round((v[q] + v[q + 8]) / 2));
            else ys.add(round((v[q + 1] + v[q + 9]) / 2));
        }
    }

    static float round(float f) {
        return Math.round(f * 1000) / 1000f;
    }

    /**
     * The grid is paper: a line every millimetre, a major one every 10 mm, whatever the speed
     * and amplitude; one centre line per lead, the leads 40 mm apart (plus the 0.5 mm gap). The
     * strips are joined by repeated indices, in bytes while the vertices fit, else shorts.
     */
    @Test
    public void gridLinesAreOneMillimetreApart() throws Exception {
        for (int speed : new int[]{25, 50}) {
            LanlavikRenderer chart = chart(speed, speed == 25 ? 0.1f : 0.05f);
            int first = GlesHostShadow.createdBuffers().size();
            GridRenderer grid = new GridRenderer(registry, chart, series);
            grid.run(context);
            List<Integer> made = GlesHostShadow.createdBuffers().subList(first, first + 10);
            // thin, medium, major, centre and baseline batches: a vertex and an index buffer each
            TreeSet<Float> all = new TreeSet<>(), major = new TreeSet<>(), centreYs = new TreeSet<>(), ys = new TreeSet<>();
            for (int b = 0; b < 3; b++) centres(GlesHostShadow.floats(made.get(2 * b)), all, ys);
            centres(GlesHostShadow.floats(made.get(4)), major, new TreeSet<>());
            centres(GlesHostShadow.floats(made.get(6)), new TreeSet<>(), centreYs);

            List<Float> px = new ArrayList<>();
            for (float x : all) px.add(pixelX(chart, x));
            for (int i = 1; i < px.size(); i++) assertEquals("1 mm at " + speed + " mm/s", PX_PER_MM, px.get(i) - px.get(i - 1), 0.1f);
            assertTrue(px.get(px.size() - 1) >= W);
            List<Float> majorPx = new ArrayList<>();
            for (float x : major) majorPx.add(pixelX(chart, x));
            assertEquals(0f, majorPx.get(0), 0.01f);
            for (int i = 1; i < majorPx.size(); i++) assertEquals(10 * PX_PER_MM, majorPx.get(i) - majorPx.get(i - 1), 1f);

            assertEquals(6, centreYs.size());
            Float[] c = centreYs.descendingSet().toArray(new Float[0]);
            for (int i = 0; i < 6; i++) assertEquals(chart.getSegment(i).center, c[i], 0.001f);
            for (int i = 1; i < 6; i++) assertEquals(40.5f * PX_PER_MM, pixelY(chart, c[i]) - pixelY(chart, c[i - 1]), 0.1f);
            // horizontal lines of the first lead, with its centre line: 1 mm apart
            List<Float> lead0 = new ArrayList<>();
            lead0.add(pixelY(chart, c[0]));
            for (float y : ys) if (Math.abs(y - c[0]) <= 2.01f) lead0.add(pixelY(chart, y));
            lead0.sort(null);
            assertEquals(41, lead0.size());
            for (int i = 1; i < lead0.size(); i++) assertEquals(PX_PER_MM, lead0.get(i) - lead0.get(i - 1), 0.1f);

            // index strips: 0,1,2,3, 3,4, 4,5,6,7 ...
            ByteBuffer thinIndex = GlesHostShadow.contents(made.get(1));
            int thinQuads = GlesHostShadow.floats(made.get(0)).length / 16;
            assertTrue(thinQuads * 4 >= 0xff);
            assertEquals(2 * (6 * thinQuads - 2), thinIndex.capacity());
            short[] s = new short[10];
            thinIndex.asShortBuffer().get(s);
            assertArrayEquals(new short[]{0, 1, 2, 3, 3, 4, 4, 5, 6, 7}, s);
            ByteBuffer centreIndex = GlesHostShadow.contents(made.get(7));
            assertEquals(6 * 6 - 2, centreIndex.capacity());
            byte[] b = new byte[10];
            centreIndex.get(b);
            assertArrayEquals(new byte[]{0, 1, 2, 3, 3, 4, 4, 5, 6, 7}, b);
            grid.release();
        }
        // the speed sets how many samples fill the same paper
        assertEquals(2 * chart(50, 0.1f).getGridColumns(), chart(25, 0.1f).getGridColumns(), 1);
    }

    /**
     * Each sample of a made signal becomes one point of the lead's strip: x = speed / rate mm
     * apart, y = value x amplitude (10 mm/mV, or 20 mm/mV); the next frame goes on from where the
     * last one ended.
     */
    @Test
    public void traceVerticesFollowTheSignal() throws Exception {
        for (float voltageScale : new float[]{0.1f, 0.05f}) {
            float mmPerMv = 1 / voltageScale;
            LanlavikRenderer chart = chart(25, voltageScale);
            LanlavikSampler sampler = new LanlavikSampler(buffer, new FrameStats());
            sampler.setSpeed(chart.getGridColumns());
            int first = GlesHostShadow.createdBuffers().size();
            PolylineRenderer trace = new PolylineRenderer(registry, chart, sampler.getMaxSamples(), series);
            trace.run(context);
            List<Integer> made = GlesHostShadow.createdBuffers().subList(first, first + 8);
            float[] signal = MadeSignal.square(80, 10, 1f);
            MadeSignal.feed(buffer, Arrays.copyOf(signal, 50));

            long t = 1_000_000_000L;
            sampler.advance(t);
            ru.ixrevia.common.lanlavik.gl.SampleBuffer state = sampler.advance(t + 50_000_000L);
            assertEquals(50, state.frameSampleCount);
            trace.updateSettings(state);
            MadeSignal.feed(buffer, Arrays.copyOfRange(signal, 50, 80));
            state = sampler.advance(t + 80_000_000L);
            assertEquals(30, state.frameSampleCount);
            assertEquals(50, state.readOffset);
            trace.updateSettings(state);

            for (int lead = 0; lead < 6; lead++) {
                float[] v = GlesHostShadow.floats(made.get(2 + lead));
                assertEquals(10 * (chart.getGridColumns() + 1), v.length);
                for (int i = 0; i < 80; i++) {
                    // centre vertex of point i: floats 4, 5 of its 10
                    float xMm = (pixelX(chart, v[i * 10 + 4]) - pixelX(chart, 0)) / PX_PER_MM;
                    float yMm = v[i * 10 + 5] * 10;
                    assertEquals(i * 25f / 1000, xMm, 0.002f);
                    assertEquals("lead " + lead + " sample " + i, signal[i] * mmPerMv, yMm, 0.001f);
                    // the strip spans the line width on both sides of the point
                    assertTrue(v[i * 10 + 1] > v[i * 10 + 3] || v[i * 10] != v[i * 10 + 2]);
                }
            }
            trace.release();
            assertNull(GlesHostShadow.contents(made.get(2)));
            buffer.reset();
        }
    }

    /** The strip renderer (style 6) gives back every buffer it made, marker rings too, when released. */
    @Test
    public void stripRendererReleasesEveryBuffer() throws Exception {
        LanlavikRenderer chart = chart(25, 0.1f);
        int first = GlesHostShadow.createdBuffers().size();
        lanlavik.render.LanlavikRenderer strips = new lanlavik.render.LanlavikRenderer(registry, chart, 100,
                new DefaultSkinProvider().create(6));
        for (Object task : strips.getTasks()) {
            ((GlTask) task).run(context);
        }
        List<Integer> made = new ArrayList<>(GlesHostShadow.createdBuffers().subList(first, GlesHostShadow.createdBuffers().size()));
        // the line and marker indices, and a strip and a ring per lead
        assertEquals(2 + 2 * 6, made.size());
        strips.release();
        for (int b : made) {
            assertNull("buffer " + b, GlesHostShadow.contents(b));
        }
    }

    /**
     * The sampler hands over the samples due since the last frame at the sample rate, at most 100
     * a frame (more while a backlog is caught up); the window offsets wrap at the chart's sample
     * count; an empty buffer gives empty frames and no debt.
     */
    @Test
    public void sampleWindowsWrapAtTheChartWidth() {
        LanlavikSampler sampler = new LanlavikSampler(buffer, new FrameStats());
        sampler.setSpeed(300);
        MadeSignal.feed(buffer, MadeSignal.square(1000, 10, 1f));
        long t = 1_000_000_000L;
        assertEquals(0, sampler.advance(t).frameSampleCount);
        int[] sizes = new int[3];
        ru.ixrevia.common.lanlavik.gl.SampleBuffer state = null;
        for (int f = 0; f < 3; f++) {
            t += 20_000_000L;
            state = sampler.advance(t);
            sizes[f] = state.frameSampleCount;
        }
        // a backlog of 1000: caught up 100 at a time
        assertArrayEquals(new int[]{100, 100, 100}, sizes);
        assertEquals(300, state.writeOffset);
        assertFalse(state.wrapped);
        assertTrue(state.firstFrame);
        t += 20_000_000L;
        state = sampler.advance(t);
        assertEquals(0, state.readOffset);
        assertTrue(state.wrapped);
        assertFalse(state.firstFrame);

        buffer.reset();
        MadeSignal.feed(buffer, MadeSignal.square(30, 10, 1f));
        t += 20_000_000L;
        state = sampler.advance(t);
        // no backlog: the 20 samples due in 20 ms at 1000 Hz
        assertEquals(20, state.frameSampleCount);
        t += 20_000_000L;
        assertEquals(10, sampler.advance(t).frameSampleCount);
        t += 20_000_000L;
        assertEquals(0, sampler.advance(t).frameSampleCount);
        MadeSignal.feed(buffer, MadeSignal.square(100, 10, 1f));
        t += 20_000_000L;
        // the empty frame moved the time base: only 20 ms are due, not 40
        assertEquals(20, sampler.advance(t).frameSampleCount);
    }

    /**
     * One label quad per lead, with the atlas region of that lead's name, at the left edge.
     */
    @Test
    public void oneLabelPerLead() throws Exception {
        LanlavikRenderer chart = chart(25, 0.1f);
        lanlavik.data.layout.LanlavikRenderer atlas = new lanlavik.data.layout.LanlavikRenderer(context);
        atlas.setSkin(series);
        LabelRenderer labels = new LabelRenderer(registry);
        labels.bind(chart, atlas);
        int first = GlesHostShadow.createdBuffers().size();
        labels.run(context);
        float[] v = GlesHostShadow.floats(GlesHostShadow.createdBuffers().get(first));
        Lead[] leads = chart.getFilters();
        assertEquals(6, leads.length);
        assertEquals(6 * 16, v.length);
        TreeSet<String> regions = new TreeSet<>();
        for (int i = 0; i < leads.length; i++) {
            RectF tex = atlas.getLeadBounds(leads[i]);
            int q = i * 16;
            assertEquals(-1f, v[q], 0f);
            assertEquals(0f, v[q + 1], 0f);
            assertEquals(tex.left, v[q + 2], 0f);
            assertEquals(tex.bottom, v[q + 3], 0f);
            assertEquals(tex.right, v[q + 14], 0f);
            assertEquals(tex.top, v[q + 15], 0f);
            assertEquals(-1f + atlas.getLeadSize(leads[i]).width / (float) W, v[q + 12], 1e-6f);
            regions.add(tex.toString());
        }
        assertEquals("a region per lead name", 6, regions.size());
    }
}
