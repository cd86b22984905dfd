/*
 * Holds one ECG recording's per-channel bands with their sample offsets and base timestamps, plus
 * the selected lead, result code, flag and optional filter. A session is built either live from a
 * filter request, which gives every channel the packet's offset and base time, or restored from
 * the JSON that toJson writes, reading the arrays under "cd", "f" and "ft" index by index. The
 * lead mapper from the device's calibration turns the chosen lead into a channel index, and the
 * lead-dependent getters use that index to pick a band.
 */
package app.ecg;

import dongle.api.Band;
import dongle.api.Calibration;
import dongle.api.Descriptor;
import dongle.ecg.Chunk;
import dongle.ecg.DataChunk;
import dongle.ecg.Lead;

import device2.FilterRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.transport.filter.Filter;
import ru.ixrevia.transport.filter.FilterInfo;

/**
 * Reference class for Band, Lead and its settings 
 *
 */
public final class RecordingSession {
	
    protected int resultCode;

    protected final Descriptor device;

    /**
     * Base time per channel, index-aligned with channels and offsets.
     */
    protected final long[] timestamps;

    protected long startTime;

    protected int status;

    /**
     * Channel index of the current lead; it stays -1 until setLead runs, so lead-dependent getters
     * check currentLead first.
     */
    protected int leadIndex = -1;

    public Band[] channels;

    protected final LeadMapper leadMapper;

    /**
     * Sample offset per channel; getAbsoluteSample adds it and getSampleDelta subtracts it.
     */
    protected final int[] offsets;

    protected int sampleRate = 4500;

    protected Lead currentLead;

    /**
     * True only for sessions built by the JSON constructor.
     */
    public final boolean restored;

    protected Filter filter;

    protected boolean flagged = false;

    public RecordingSession(FilterRequest filterRequest) {
        this.device = filterRequest.source;

        channels = Band.createAll(device.getConfig());

        // Must be assigned before setLead below, which asks the mapper for the lead's channel.
        leadMapper = device.getConfig().getBandSet();
        restored = false;

        offsets = new int[channels.length];
        timestamps = new long[channels.length];

        // A live session starts on the first of all leads the band set offers, so it always has a
        // lead and a leadIndex.
        setLead(device.getConfig().getBandSet().getAllLeads()[0]);

        // Every channel starts at the same packet offset and base time.
        for (int i = 0; i < channels.length; ++i) {
            offsets[i] = filterRequest.packet.getOffset();
            timestamps[i] = filterRequest.packet.getBaseTime();
        }
    }

    public RecordingSession(JSONObject json, Descriptor device) throws org.json.JSONException {
        this.device = device;

        Calibration calibration = device.getConfig();

        leadMapper = calibration.getBandSet();

        JSONArray array = json.getJSONArray("cd");
        JSONArray jsonOffsets = json.getJSONArray("f");
        // timestamps are stored under "ft"; fall back to "f" when absent
        JSONArray jsonTimestamps = json.isNull("ft") ? jsonOffsets : json.getJSONArray("ft");

        // The channel count comes from "cd"; "f" and "ft" need at least as many entries, or getInt
        // and getLong throw JSONException.
        int size = array.length();

        offsets = new int[size];
        timestamps = new long[size];

        for (int i = 0; i < size; ++i) {
            offsets[i] = jsonOffsets.getInt(i);
            timestamps[i] = jsonTimestamps.getLong(i);
        }

        restored = true;

        // Without "ts" the start time stays 0.
        if (!json.isNull("ts")) {
            startTime = json.getLong("ts");
        }

        resultCode = json.isNull("r") ? 0 : json.getInt("r");

        // Runs after leadMapper is set; without "a" the lead stays null and leadIndex stays -1.
        if (!json.isNull("a")) {
            setLead(Lead.valueOf(json.getString("a")));
        }
        if (!json.isNull("d")) {
            flagged = json.getBoolean("d");
        }

        if (!json.isNull("filter2")) {
            filter = new FilterInfo(json.getJSONObject("filter2"));
        }

        // Bands are rebuilt against the calibration of the device passed in, not from anything
        // under "di".
        channels = new Band[size];
        
        for (int i = 0; i < size; ++i) {
            channels[i] = new Band(array.getJSONObject(i), calibration);
        }
    }

    /**
     * Ignores the chunk. Each channel's offset becomes 1 and its timestamp becomes the wall-clock
     * time, which is read once per channel, so the timestamps may differ by a millisecond.
     */
    public void resetChannels(DataChunk chunk) {

        for (int i = 0; i < offsets.length; ++i) {

            offsets[i] = 1;
            timestamps[i] = System.currentTimeMillis();

        }
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Writes the keys the JSON constructor reads and keeps channels, offsets and timestamps
     * index-aligned. "ts", "r", "ft" and "d" are always written, and "di" carries the device,
     * which the constructor takes as a separate argument instead.
     */
    public JSONObject toJson() throws JSONException {
    	
        JSONObject json = new JSONObject();

        JSONArray array = new JSONArray();
        JSONArray jsonOffsets = new JSONArray();
        JSONArray jsonTimestamps = new JSONArray();

        for (int i = 0; i < channels.length; ++i) {
            array.put(channels[i].toJson());
            jsonOffsets.put(offsets[i]);
            jsonTimestamps.put(timestamps[i]);
        }
        
        json.put("cd", array);

        json.put("f", jsonOffsets);

        json.put("ts", startTime);
        json.put("r", resultCode);
        json.put("ft", jsonTimestamps);
        // Omitted when no lead was ever set, as with a restored session
        // without "a".
        if (currentLead != null) {
            json.put("a", currentLead.name());
        }
        
        json.put("d", flagged);
        json.put("di", device.toJson());
        
        if (filter != null) {
            json.put("filter2", filter.toJson());
        }

        return json;
    }

    /**
     * Without a lead, falls back to the first channel.
     */
    public int getCurrentChannelSize() {
        if (currentLead == null) {
            return channels[0].getBufSize();
        } else {
            return channels[leadIndex].getBufSize();
        }
    }

    /**
     * With a single lead on offer, returns just that lead; otherwise it always returns leads II
     * and III, whatever else the mapper lists.
     */
    public Lead[] getLeadOptions() {
        if (leadMapper.getLeads().length == 1) {
            return new Lead[] {leadMapper.getLeads()[0]};
        }
        
        return new Lead[]{Lead.II, Lead.III};
    }

    public int getLeadIndex() {
        return leadIndex;
    }

    public Lead getCurrentLead() {
        return currentLead;
    }

    /**
     * Returns the period of the current lead's band and throws if no lead has been set.
     */
    public int getSelectedChannelId() {
        
        if (currentLead == null) {
            throw new IllegalStateException("lead not selected");
        }
        
        return channels[leadIndex].getPeriod();
    }

    public Calibration getDeviceSpec() {
        return device.getConfig();
    }

    public int getChannelSize(int size) {
        return channels[size].getBufSize();
    }

    public LeadMapper getLeadMapper() {
        return leadMapper;
    }

    public Band getChannel(int channel) {
        return channels[channel];
    }

    public Band[] getChannels() {
        return channels;
    }

    public int getChannelCount() {
        return channels.length;
    }

    /**
     * Inverse of getAbsoluteSample: with an offset of 100, sample 250 gives 150, and
     * getAbsoluteSample(channel, 150) gives 250 back.
     */
    public int getSampleDelta(int channel, int sample) {
        return sample - offsets[channel];
    }

    /**
     * Uses the first channel's period buffer size and integer division: chunk 3 with a buffer of
     * 500 gives 1500 / 1000 = 1.
     */
    public long getDurationMs(Chunk chunk) {
        return chunk.getChunkNum() * channels[0].getPeriodBufferSize() / 1000;
    }

    public String getDeviceId() {
        return device.getUuidString();
    }

    public Descriptor getDevice() {
        return device;
    }

    public Filter getFilter() {
        return filter;
    }

    public long getTimestamp(int index) {
        return timestamps[index];
    }

    public Lead[] getAllLeads() {
        return leadMapper.getAllLeads();
    }

    public Lead[] getLeads() {
        return leadMapper.getLeads();
    }

    public int getAbsoluteSample(int channel, int sample) {
        return offsets[channel] + sample;
    }

    public Band getFirstChannel() {
        return channels[0];
    }

	public int getOffset(Chunk chunk) {
		return 0;
	}

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Stores the lead and looks up its channel through the mapper; leadIndex then indexes
     * channels.
     */
    public void setLead(Lead currentLead) {
        this.currentLead = currentLead;
        this.leadIndex = leadMapper.getLeadChannel(currentLead);
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }
}
