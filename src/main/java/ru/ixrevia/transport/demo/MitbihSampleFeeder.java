/*
 * Loads a two-lead ECG loop from an app asset and hands it out as fixed-size blocks. fill parses
 * the "dots" arrays of "II" and "III" into integer buffers, converting each value with the
 * channel's scale factor and level. read then copies samplesPerBlock samples per channel into a
 * pooled IntChunk, wraps around at the buffer end, and stamps the base time and chunk number. fill
 * must run before read, and neither method is synchronised; FakeDongle posts both to its single
 * feed thread.
 */
package ru.ixrevia.transport.demo;

import dongle.api.Calibration;
import dongle.api.Receiver;

import dongle.ecg.IntChunk;

import app.ecg.RecordingSession;

import app.util.ObjectPool;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MitbihSampleFeeder implements SampleFeeder {
	/**
	 * Blocks handed out by read come from this pool, and new ones are created against the
	 * session's device spec.
	 */
	private final ObjectPool blockPool = new ObjectPool(300) {
		@Override
		protected IntChunk create() {
			return new IntChunk(session.getDeviceSpec(), this);
		}
	};
	private final Context context;
	private final RecordingSession session;
	private static volatile String assetName = "mitbih-loop.json";
	int offset = 0;
	private final int samplesPerBlock;
	private final int sampleIntervalMs;
	int[][] channelBuffers = new int[2][];
	private boolean looping = true;
	private int blockCount = 0;
	private long startTime = 0L;

	public MitbihSampleFeeder(Context context, RecordingSession session) {
		this.context = context.getApplicationContext();
		this.session = session;
		looping = true;
		// Each block holds as many samples per channel as the device rate.
		samplesPerBlock = session.getDeviceSpec().getRate();
		sampleIntervalMs = session.getChannels()[0].getPeriodBufferSize();
	}

	// Copies length samples, continuing from the start of source when its end is reached
	private static void copyWrapped(int[] source, int sourcePos, int[] destination, int destinationPos, int length) {
		// Example: a source of length 10, sourcePos 8 and length 5 copies indices 8 to 9, then 0
		// to 2. Only one wrap is handled, so length must not exceed source.length.
		if (sourcePos + length <= source.length)
			System.arraycopy(source, sourcePos, destination, destinationPos, length);
		else {
			int firstCopyLength = source.length - sourcePos;
			System.arraycopy(source, sourcePos, destination, destinationPos, firstCopyLength);
			System.arraycopy(source, 0, destination,
			                 destinationPos + firstCopyLength,
			                 length - firstCopyLength);
		}
	}

	private static String readAll(InputStream stream) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int length;
			while ((length = stream.read(data)) != -1)
				bos.write(data, 0, length);
			// Bytes are decoded with the platform default charset, and any read error returns null
			// instead of throwing.
			return new String(bos.toByteArray());
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void fill() {
		String stringData;
		Calibration settings = session.getDeviceSpec();
		float firstChannelScale = session.channels[0].getScaleFactor();
		// A single-channel session reuses channel 0's scale and level for the second buffer.
		float secondChannelScale = session.channels.length == 1 ? firstChannelScale : session.channels[1].getScaleFactor();
		float firstChannelLevel = (float)settings.getLevel(0);
		float secondChannelLevel = session.channels.length == 1 ? firstChannelLevel : (float)settings.getLevel(0);
		try {
			stringData = readAll(context.getAssets().open(assetName));
			JSONArray channelOneJson, channelTwoJson;
			JSONObject data = new JSONObject(stringData);
			channelOneJson = data.getJSONObject("II").getJSONArray("dots");
			channelTwoJson = data.getJSONObject("III").getJSONArray("dots");
			// Both leads must have the same length, because one index fills both buffers and read
			// wraps both by channel 0's length.
			if(channelOneJson.length() != channelTwoJson.length()) throw new RuntimeException(String.format(Locale.US, "channel II length not equals channel III length (%d != %d)", channelOneJson.length(), channelTwoJson.length()));
			channelBuffers[0] = new int[channelOneJson.length()];
			channelBuffers[1] = new int[channelTwoJson.length()];
			for (int i = 0; i < channelOneJson.length(); i++) {
				// Each value is divided by the scale, shifted by the level and cast to short,
				// which truncates toward zero and wraps outside -32768 to 32767. For example, 1.0
				// with scale 0.005 and level 0 gives 200.
				channelBuffers[0][i] = (short) (channelOneJson.getDouble(i) / (double)firstChannelScale - firstChannelLevel);
				channelBuffers[1][i] = (short) (channelTwoJson.getDouble(i) / (double)secondChannelScale - secondChannelLevel);
			}
		} catch (IOException | JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Receiver read() {
		IntChunk block = (IntChunk) blockPool.acquire(true);
		block.reset();

		int[][] destBuffers = block.getSamples();
		for (int i = 0; i < destBuffers.length; i++)
			copyWrapped(channelBuffers[i % 2], offset, destBuffers[i], 0, samplesPerBlock);
		offset += samplesPerBlock;
		// Example: with a 2500-sample buffer and 1000-sample blocks the offsets go 0, 1000, 2000,
		// 500. An offset exactly equal to the length still works, because copyWrapped then copies
		// nothing before restarting at 0.
		if (offset > channelBuffers[0].length)
			offset -= channelBuffers[0].length;
		if (blockCount == 0)
			startTime = System.currentTimeMillis();
		block.setTarget(session);
		// Multiplication comes before division, so with an interval of 1500 the third block
		// (blockCount 3) gets startTime + 4500 / 1000 = startTime + 4.
		block.setBaseTime(startTime + blockCount * sampleIntervalMs / 1_000);
		// Chunk numbers start at 1 here, after the first chunk that FakeDongle numbers 0.
		block.setChunkNum(++blockCount);
		// looping is never changed after construction, so every block is marked valid.
		block.setValid(looping);
		return block;
	}
}
