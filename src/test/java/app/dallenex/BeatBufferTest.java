package app.dallenex;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ecg.RecordingSession;
import ru.ixrevia.common.lanlavik.MadeSignal;

/**
 * The live detector's beat buffer: beats kept in order of their start sample between the trimmed
 * start and the newest one.
 */
@RunWith(RobolectricTestRunner.class)
public class BeatBufferTest {

    /** A beat after the trimmed start but before every beat still held goes first, not lost. */
    @Test
    public void anEarlierBeatAfterATrimGoesFirst() {
        RecordingSession session = MadeSignal.session(2);
        BeatBuffer beats = new BeatBuffer(session);
        beats.append(new RangeBeat(session, 0, 10, 12, true));
        beats.append(new RangeBeat(session, 0, 20, 22, true));
        beats.trimTo(15, new ArrayList());

        RangeBeat late = new RangeBeat(session, 0, 17, 18, true);
        beats.append(late);

        assertEquals(2, beats.size());
        assertEquals(late, beats.getBeat(0));
        assertEquals(0, beats.indexOf(17));
        assertEquals(2, beats.pending.size());
    }
}
