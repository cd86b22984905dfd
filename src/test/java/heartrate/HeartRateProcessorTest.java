/*
 * Feeds HeartRateProcessor R peaks at chosen intervals and checks selectedReading and
 * currentReading. It covers the rate and stress index for a regular and an alternating rhythm. It
 * also covers how the rate reacts to one odd beat, a lasting faster rhythm, intervals under 200
 * ms, S peaks and peaks after stop().
 */
package heartrate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ecg.qrs.BeatKind;

/**
 * Heart rate (mean of the last 5 accepted RR intervals) and stress index (AMo% / (2 Mo dX) over a
 * 50 ms histogram of RR intervals) from R peaks, as the live detector feeds them (time in ms).
 */
public class HeartRateProcessorTest {

    /** Feeds R peaks with the given RR intervals, repeated over and over for the given span. */
    private static HeartRateProcessor beats(long spanMs, int... rr) {
        HeartRateProcessor hr = new HeartRateProcessor();
        long t = 0;
        // Peaks start at t = 0 and keep coming while t is below the span; 40 000 ms at 800 ms
        // gives 50 peaks, from 0 to 39 200, and 49 intervals.
        for (int i = 0; t < spanMs; i++) {
            hr.onPeak(BeatKind.RPEAK_BIG, t);
            t += rr[i % rr.length];
        }
        return hr;
    }

    @Test
    public void regularBeatsGiveTheirRateAndAHighStressIndex() {
        HeartRateProcessor hr = beats(40_000, 800);
        HeartRateReading r = hr.selectedReading();
        // 60 000 / 800 = 75 bpm.
        assertEquals(75, r.peakRate, 1e-9);
        // all intervals in one bin (AMo 100 %), Mo 0.8 s, spread taken as 1 ms at least
        assertEquals(100 / (2 * 0.8 * 0.001), r.estimate, 1e-6);
        // the reading saved at the end of a recording is the same
        assertEquals(75, hr.currentReading().peakRate, 1e-9);
    }

    @Test
    public void rateShowsAsSoonAsTheFirstRegularBeatsAreIn() {
        // 8000 ms at 800 ms gives 10 peaks and 9 intervals, more than the five the mean uses.
        assertEquals(75, beats(8_000, 800).selectedReading().peakRate, 1e-9);
    }

    @Test
    public void variableIntervalsLowerTheStressIndex() {
        HeartRateReading r = beats(60_000, 700, 800, 800, 900).selectedReading();
        // the last five intervals 800, 900, 700, 800, 800 (or a rotation): 4000 ms
        assertEquals(75, r.peakRate, 1e-9);
        // AMo about 50 % (the 800 ms bin holds every other interval), Mo 0.8 s, spread 0.2 s:
        // about 156, a "compensated" level instead of the regular rhythm's critical one
        assertEquals(50 / (2 * 0.8 * 0.2), r.estimate, 5);
    }

    @Test
    public void rateFollowsAChangeOnlyWhenItLasts() {
        HeartRateProcessor hr = beats(10_000, 800);
        long t = 10_400; // the next peak after the last one fed at 9600
        // a single early beat (an extra systole) is held back
        hr.onPeak(BeatKind.RPEAK_BIG, t += 400);
        assertEquals(75, hr.selectedReading().peakRate, 1e-9);
        // three fast beats in a row are a new rate: 150 bpm once they fill the window
        for (int i = 0; i < 6; i++) {
            // Peaks at 11 200 through 13 200, 400 ms apart: 60 000 / 400 = 150 bpm.
            hr.onPeak(BeatKind.RPEAK_BIG, t += 400);
        }
        assertEquals(150, hr.selectedReading().peakRate, 1e-9);
        // intervals under 200 ms (artefacts) are not beats; S peaks do not count as R peaks
        hr.onPeak(BeatKind.RPEAK_BIG, t += 100);
        hr.onPeak(BeatKind.SPEAK_BIG, t += 300);
        assertEquals(150, hr.selectedReading().peakRate, 1e-9);
        // after stop() nothing changes the reading
        hr.stop();
        for (int i = 0; i < 10; i++) {
            hr.onPeak(BeatKind.RPEAK_BIG, t += 1000);
        }
        assertEquals(150, hr.selectedReading().peakRate, 1e-9);
    }
}
