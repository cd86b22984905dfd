/*
 * Writes a recording into a single zip. The constructor opens the file at the header's path and
 * starts an entry named for the first channel. appendSample then feeds the samples of all
 * channels, interleaved, through one encoder into that entry, while adding per-channel sums,
 * counts and times to the header. finish or writeAll ends the sample entry through flushEncoder
 * and then adds the serialized header; writeAll also adds analysis.json and the optional
 * chunk-number and log entries. This order matters because a ZipOutputStream holds only one open
 * entry at a time.
 */
package app.renneza.zip;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dongle.ecg.Chunk;
import dongle.ecg.ChunkView;
import heartrate.HeartRateProcessor;
import heartrate.HeartRateReading;
import app.logging.Logger;
import ru.ixrevia.common.analyzer.featuresanalysis.FeatureAnalyzer;
import ru.ixrevia.common.model.Research;

public class ZipAnalysisWriter extends ChunkWriterBase {

    final ZipOutputStream zip;
    /**
     * Writes straight into the zip stream, so its bytes land in whichever entry is open; it must
     * be finished before any other entry starts.
     */
    final IntStreamEncoder encoder;

    /**
     * While false, finish and writeAll close the zip when they are done.
     */
    boolean keepOpen;

    /**
     * Channel indices into the header arrays, in the order their samples are interleaved.
     */
    int[] channels;

    public ZipAnalysisWriter(RecordHeader header, WriterOptions options) throws IOException {
        super(header, options);

        zip = new ZipOutputStream(new FileOutputStream(header.getPath()));
        zip.putNextEntry(new ZipEntry(header.entryName(header.channels[0])));
        encoder = ChunkWriterBase.createEncoder(header.encodings[0], zip);

        channels = header.channels;
        keepOpen = false;
    }

    /**
     * One entry per appended chunk, used by getLastChunk and for chunkNumbers.txt.
     */
    private final List<ChunkEntry> chunks = new ArrayList<>();

    private void writeChunkNumbers() throws IOException {
        ZipEntry chunkNumbers = new ZipEntry("chunkNumbers.txt");
        zip.putNextEntry(chunkNumbers);
        byte[] whitespace = " ".getBytes();
        byte[] newLine = "\n".getBytes();
        // One line per chunk: its number, plus a space and the slot only when the slot is
        // positive, e.g. chunk 7 slot 2 gives "7 2" and slot 0 gives "7".
        for (ChunkEntry entry : chunks) {
            zip.write(Integer.toString(entry.chunkNum).getBytes());
            if (entry.slot > 0) {
                zip.write(whitespace);
                zip.write(Integer.toString(entry.slot).getBytes());
            }
            zip.write(newLine);
        }
        zip.closeEntry();
    }

    private void writeLog() throws IOException {
        ZipEntry log = new ZipEntry("log.txt");
        zip.putNextEntry(log);
        Logger.writeLogs(zip);
        zip.closeEntry();
    }

    /**
     * Makes flushEncoder finish the encoder and close the sample entry at most once.
     */
    boolean flushed = false;
    public void finish() throws IOException {
        flushEncoder();
        zip.flush();

        // Length is the first channel's sample count, which appendSample raises by the same amount
        // as every other written channel.
        header.length = header.counts[header.channels[0]];

        final ZipEntry headerEntry = new ZipEntry(header.getFileName());
        zip.putNextEntry(headerEntry);
        header.writeTo(zip, true);
        zip.closeEntry();

        if (!keepOpen) {
            zip.close();
        }
    }

    public void writeAll(FeatureAnalyzer fa, HeartRateProcessor hrp, Research research)
            throws IOException {
        flushEncoder();
        zip.flush();
        // Without a processor the header keeps its existing estimate.
        if (hrp != null) {
            // set the estimated rate in the header
            HeartRateReading hrr = hrp.currentReading();
            header.estimate = hrr.estimate;
        }

        header.length = header.counts[header.channels[0]];

        final ZipEntry headerEntry = new ZipEntry(header.getFileName());
        zip.putNextEntry(headerEntry);
        header.writeTo(zip, true);
        zip.closeEntry();

        final ZipEntry analysisEntry = new ZipEntry("analysis.json");
        zip.putNextEntry(analysisEntry);
        writeAnalysis(fa, research, zip);
        zip.closeEntry();

        // The optional entries are written only here, after analysis.json, never from finish.
        if (Settings.writesChunkNumbers()) {
            writeChunkNumbers();
        }
        if (Settings.writesLog()) {
            writeLog();
        }

        if (!keepOpen) {
            zip.close();
        }
    }

    public void flushEncoder() throws IOException {
        if (!flushed) {
            encoder.finish();
            zip.closeEntry();
            flushed = true;
        }
    }

    public ZipOutputStream getZip() {
        return zip;
    }

    /**
     * The last appended chunk, or null before the first. Declared with IOException, which the saver
     * handles, as writers may have to read it back.
     */
    public ChunkEntry getLastChunk() throws IOException {
        return chunks.isEmpty() ? null : chunks.get(chunks.size() - 1);
    }

    public void scanFile(Context context) {
        MediaScannerConnection.scanFile(context, new String[]{header.getPath()}, null, null);
    }

    /**
     * Rewrites each recorded channel's rate from the given value through the header's scaler;
     * other channels keep their rates.
     */
    public void recomputeChannels(int calendarRate) {
        for (int i = 0; i < channels.length; i++) {
            int ch = channels[i];
            header.rates[ch] = header.scaler.scale(ch, calendarRate);
        }
    }

    public void appendSample(ChunkView chunk) throws IOException {
        chunks.add(new ChunkEntry(chunk));
        int[][] samples = chunk.getSamples();
        // The first channel's sample length sets the number of rows, so every other channel must
        // have at least that many samples or indexing fails.
        int len = samples[channels[0]].length;
        for (int i = 0; i < len; i++) {
            // Values are interleaved by row, e.g. channels {0,2} with two rows send s0[0], s2[0],
            // s0[1], s2[1] to the encoder.
            for (int j = 0; j < channels.length; j++) {
                int ch = channels[j];
                int value = samples[ch][i];
                encoder.write(value);
                header.sums[ch] += value;
                header.counts[ch]++;
                // Overwritten for every sample, so after each chunk it holds that chunk's scaled
                // number for every channel.
                header.times[ch] = header.scaler.scale(ch, chunk.getChunkNum());
            }
        }
        header.usage += chunk.getUsage();
    }

    @Override
    public void append(Chunk chunk) throws IOException {
        // Only a ChunkView exposes samples for appendSample; any other chunk is rejected.
        if (!(chunk instanceof ChunkView)) {
            throw new UnsupportedOperationException();
        }
        appendSample((ChunkView) chunk);
    }
}
