/*
 * Encodes 10,000 samples in the 16-bit format into memory and checks that each takes exactly two
 * bytes. It decodes them back unchanged, then checks that reading past the end returns 0 and sets
 * eof, and that every read after that returns -1.
 */
package app.renneza.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The sample encoding of the research zip (the writer's encoder, the iterator's reader): signed
 * 16-bit values survive the round trip, and the end of the entry ends the reading.
 */
public class ZipFormatTest {
    @Test
    public void samplesRoundTripAndEndCleanly() throws Exception {
        int[] samples = new int[10_000];
        for (int i = 0; i < samples.length; i++) {
            // A sine of amplitude 2731 with every seventh value lowered by 16384 gives values from
            // about -19115 to 2731, all inside the short range.
            samples[i] = (int) (2731 * Math.sin(i / 50.0)) - (i % 7 == 0 ? 16384 : 0);
        }
        // The first three samples cover both ends of the short range and -1, whose bits are all
        // ones, so sign handling shows up on decoding.
        samples[0] = Short.MIN_VALUE;
        samples[1] = Short.MAX_VALUE;
        samples[2] = -1;

        // Looking the format up by its own id also checks that fromId maps the id back to the same
        // format.
        ZipFormat format = ZipFormat.fromId(ZipFormat.Format16.getId());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IntStreamEncoder encoder = format.createEncoder(bytes);
        for (int v : samples) {
            encoder.write(v);
        }
        encoder.finish();
        assertEquals(2 * samples.length, bytes.size());

        IntStreamReader reader = format.createReader(new ByteArrayInputStream(bytes.toByteArray()));
        int[] back = new int[samples.length];
        assertEquals(samples.length, reader.readValues(back));
        assertArrayEquals(samples, back);
        // nothing more: the next read ends the stream
        assertEquals(0, reader.readValues(new int[4]));
        assertTrue(reader.eof);
        // Once eof is set a read gives -1, so 0 marks the read that hit the end and -1 every read
        // after it.
        assertEquals(-1, reader.readValues(new int[4]));
    }
}
