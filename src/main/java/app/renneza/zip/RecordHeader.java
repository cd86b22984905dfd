/*
 * Describes a stored recording and round-trips it through JSON. create builds a fresh header from
 * a research and session, with zeroed per-channel arrays and the target path. Writers then fill
 * counts, sums, times and length, and writeTo serialises the header. parse rebuilds a header from
 * that JSON and restores the session through the app's data store, rebuilding the time scaler from
 * it. entryName and partFileName map channels and parts to the names their samples are stored
 * under.
 */
package app.renneza.zip;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import app.ecg.RecordingSession;
import app.ui3.AppDependencies;
import app.ui3.BuildFlags;
import ru.ixrevia.common.model.JsonArrays;
import ru.ixrevia.common.model.Research;
import util.StreamUtils;

/**
 * Header of a stored recording: how its sample data is laid out (one zip, or separate part files),
 * which channels were written and in what format, per-channel sample counts and sums, and the
 * recording session the samples belong to. It is stored as JSON in an entry ending in ".hea".
 */
public class RecordHeader {

    /**
     * Layout of the sample data: Joined and Sequential keep everything in one zip, Parallel keeps
     * one part file per channel next to the header, Plain keeps plain files in the header's folder.
     */
    public enum Mode {
        Plain,
        Joined,
        Sequential,
        Parallel
    }

    /**
     * Converts a chunk number of a channel to milliseconds from the start of the session.
     */
    public interface Scaler {
        long scale(int channel, int chunkNum);
    }

    public String name;
    public String version;
    public Mode layout;
    /** File names of the parts, relative to the header's folder. */
    public String[] parts;
    /** Stored channels, in the order their samples are interleaved. */
    public int[] channels;
    /** Sample format of each stored channel, indexed like channels. */
    public ZipFormat[] encodings;
    /** Samples written per channel, indexed by channel number. */
    public long[] counts;
    /** Sum of the samples written per channel, indexed by channel number. */
    public long[] sums;
    /** Time of the first stored chunk per channel, in ms from the session start. */
    public long[] rates;
    /** Time of the last stored chunk per channel, in ms from the session start. */
    public long[] times;
    /** Samples per channel in the record. */
    public long length;
    /** Stress index estimate of the record (see heartrate.HeartRateReading). */
    public double estimate;
    public long usage;
    public long startTime;
    /** Session of the record; null when it could not be read back. */
    public RecordingSession recording;
    /**
     * Set by create, and by parse only when the session reads back, so it stays null for a header
     * without a session.
     */
    public Scaler scaler;

    /**
     * The absolute path from create, or the path passed to parse; nothing changes it afterwards.
     */
    private String path;

    /**
     * Package-private, so code outside this package gets headers only through create or parse.
     */
    RecordHeader() {
    }

    /**
     * Header of a new record in the research folder. Every channel of the session is stored, in
     * the sample format of this build. Only the Joined layout names a zip file; the other layouts
     * name the header file.
     */
    public static RecordHeader create(Context context, Research research, RecordingSession session, String name,
                                      Mode mode, String version, int partCount) {
        RecordHeader header = new RecordHeader();
        File folder = new File(research.getFolder(context));
        // The result of mkdirs is ignored; a folder that already exists is fine, and a failure
        // only shows when the file is opened.
        folder.mkdirs();
        header.name = name;
        header.version = version;
        header.layout = mode;
        header.startTime = research.getStartTime();
        header.recording = session;
        int channelCount = session.getChannelCount();
        header.channels = new int[channelCount];
        header.encodings = new ZipFormat[channelCount];
        for (int i = 0; i < channelCount; i++) {
            // Channel i is stored at position i, so channels is the identity map 0 to channelCount
            // - 1.
            header.channels[i] = i;
            header.encodings[i] = BuildFlags.format;
        }
        // The per-channel totals and times start at zero and are filled in by the writers.
        header.counts = new long[channelCount];
        header.sums = new long[channelCount];
        header.rates = new long[channelCount];
        header.times = new long[channelCount];
        header.parts = new String[partCount];
        for (int i = 0; i < partCount; i++) {
            // A single part is named name.dat, and several parts get an index. Example: name rec
            // with 3 parts gives rec_0.dat, rec_1.dat and rec_2.dat.
            header.parts[i] = partCount == 1 ? name + ".dat" : name + "_" + i + ".dat";
        }
        // Joined and Sequential point at name.zip, while Plain and Parallel point at the header
        // file name.hea.
        String fileName = mode == Mode.Joined || mode == Mode.Sequential ? name + ".zip" : header.getFileName();
        header.path = new File(folder, fileName).getAbsolutePath();
        header.scaler = sessionScaler(session);
        return header;
    }

    private static Scaler sessionScaler(RecordingSession session) {
        // The cast to long comes before the multiplication, so large chunk numbers do not overflow
        // int, and dividing last keeps precision. Example: chunk 3 with a period buffer size of
        // 2500 gives 3 * 2500 / 1000 = 7.
        return (channel, chunkNum) -> (long) chunkNum * session.getChannel(channel).getPeriodBufferSize() / 1000;
    }

    /**
     * Path of the file this header was created for or read from.
     */
    public String getPath() {
        return path;
    }

    /**
     * Name of the header entry (or file).
     */
    public String getFileName() {
        return name + ".hea";
    }

    /**
     * Name of the entry holding the samples of a channel; all channels share one entry unless the
     * layout is Parallel.
     */
    public String entryName(int channel) {
        // Example: with name rec, channel 2 gives rec_2.dat under Parallel and rec.dat in every
        // other layout.
        return layout == Mode.Parallel ? name + "_" + channel + ".dat" : name + ".dat";
    }

    public String partFileName(int part) {
        // There is no bounds check; an index outside parts throws ArrayIndexOutOfBoundsException.
        return parts[part];
    }

    public int getChannelCount() {
        return channels.length;
    }

    public long getTotalSamples() {
        return length;
    }

    /**
     * Samples of a channel in one interleaved frame: one for every stored channel.
     */
    public int getSamplesPerFrame(int channel) {
        // This is a linear scan. It gives 0 for a channel that is not stored, and 1 however many
        // times the channel appears.
        for (int stored : channels) {
            if (stored == channel) {
                return 1;
            }
        }
        return 0;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("v", version);
        // The enum constant name is stored and parse reads it back with Mode.valueOf, so renaming
        // a constant makes stored headers unreadable.
        json.put("layout", layout.name());
        json.put("parts", JsonArrays.stringArrayToJson(parts));
        json.put("channels", JsonArrays.intArrayToJson(channels));
        json.put("encodings", JsonArrays.idsToJson(encodings));
        json.put("counts", JsonArrays.longArrayToJson(counts));
        json.put("sums", JsonArrays.longArrayToJson(sums));
        json.put("rates", JsonArrays.longArrayToJson(rates));
        json.put("times", JsonArrays.longArrayToJson(times));
        json.put("length", length);
        json.put("estimate", estimate);
        json.put("usage", usage);
        json.put("start", startTime);
        // The session key is left out when there is no session, and parse reads its absence as a
        // null recording.
        if (recording != null) {
            json.put("session", recording.toJson());
        }
        return json;
    }

    /**
     * Writes the header as UTF-8 JSON. The stream is not closed (it may be a zip entry); with flush
     * set it is flushed.
     */
    public void writeTo(OutputStream out, boolean flush) throws IOException {
        try {
            out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // JSON errors are wrapped so that callers deal with IOException only.
            throw new IOException(e);
        }
        if (flush) {
            out.flush();
        }
    }

    /**
     * Reads a header written by writeTo; path is the file it was read from. The session is read
     * with the app's data store, and left null when that fails.
     */
    public static RecordHeader parse(InputStream in, String path) throws IOException {
        RecordHeader header = new RecordHeader();
        header.path = path;
        try {
            JSONObject json = new JSONObject(StreamUtils.readString(in));
            header.name = json.getString("name");
            // The keys v, estimate, usage and start are optional and default to null or 0. Every
            // other key is required, and a missing one fails the parse.
            header.version = json.optString("v", null);
            // An unknown layout name makes valueOf throw IllegalArgumentException, which is caught
            // below and reported as a bad header.
            header.layout = Mode.valueOf(json.getString("layout"));
            header.parts = JsonArrays.jsonToStringArray(json.getJSONArray("parts"));
            header.channels = JsonArrays.jsonToIntArray(json.getJSONArray("channels"));
            header.encodings = JsonArrays.jsonToEnumArray(json.getJSONArray("encodings"));
            header.counts = JsonArrays.jsonToLongArray(json.getJSONArray("counts"));
            header.sums = JsonArrays.jsonToLongArray(json.getJSONArray("sums"));
            header.rates = JsonArrays.jsonToLongArray(json.getJSONArray("rates"));
            header.times = JsonArrays.jsonToLongArray(json.getJSONArray("times"));
            header.length = json.getLong("length");
            header.estimate = json.optDouble("estimate", 0);
            header.usage = json.optLong("usage", 0);
            header.startTime = json.optLong("start", 0);
            if (!json.isNull("session")) {
                try {
                    header.recording = AppDependencies.instance.getDataStore().fromJson(json.getJSONObject("session"));
                    header.scaler = sessionScaler(header.recording);
                } catch (Exception e) {
                    header.recording = null;
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // The message carries the path so the failing file can be identified.
            throw new IOException("bad record header " + path, e);
        }
        return header;
    }
}
