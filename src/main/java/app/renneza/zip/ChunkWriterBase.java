/*
 * Abstract base for writers that turn incoming chunks into a stored record. Subclasses implement
 * append, and the header and owner options sit in protected fields set once at construction.
 * createEncoder hands out the sample encoder of a format, and writeAnalysis turns the RR summary
 * of the research span into JSON in the output stream.
 */
package app.renneza.zip;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

import app.ecg.RecordingSession;
import dongle.ecg.Chunk;
import ecg.qrs.FeatureSummary;
import ru.ixrevia.common.analyzer.featuresanalysis.FeatureAnalyzer;
import ru.ixrevia.common.model.Research;

/**
 * Base of the record writers: holds the header being filled and the owner's options.
 */
public abstract class ChunkWriterBase {
    protected final RecordHeader header;
    protected final WriterOptions options;

    protected ChunkWriterBase(RecordHeader header, WriterOptions options) {
        this.header = header;
        this.options = options;
    }

    public abstract void append(Chunk chunk) throws IOException;

    public static IntStreamEncoder createEncoder(ZipFormat format, OutputStream out) {
        return format.createEncoder(out);
    }

    /**
     * Writes analysis.json: an array with one summary of the RR intervals over the stored span of
     * the research. The analyzer counts seconds from the first timestamp of the analysed lead, so
     * the span is the research start and duration on that scale.
     */
    protected void writeAnalysis(FeatureAnalyzer analyzer, Research research, OutputStream out) throws IOException {
        RecordingSession session = header.recording;
        // A negative lead index falls back to index 0 for the origin. Example: research start
        // 12000 ms, origin 10000 ms and duration 30000 ms give a span from 2.0 to 32.0 s.
        long origin = session.getTimestamp(Math.max(session.getLeadIndex(), 0));
        double start = (research.getStartTime() - origin) / 1000.0;
        double end = start + research.getDuration() / 1000.0;
        FeatureSummary summary = analyzer.getRrResult(start, end);
        JSONArray array = new JSONArray();
        array.put(summary.toJson());
        // The stream is written but not flushed or closed here; the caller keeps ownership of it.
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }
}
