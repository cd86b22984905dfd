/*
 * Creates one IntChunk per received sequence number, binds it to the recording, and gives it a
 * base time derived from the first channel's timestamp and per-buffer step.
 */
package app.ecg.export;

import dongle.api.Band;
import dongle.api.DeviceDescriptor;

import dongle.ecg.IntChunk;

import app.ecg.RecordingSession;

import ecg.session.SessionFactory;

public class SegmentFactory implements SessionFactory {
	
	final RecordingSession recording;
	final int channelCount;
	final int blockSize;
	
	private final long startOffset;
	private final int stepSize;

	public SegmentFactory(RecordingSession recording) {
		this.recording = recording;
		
		this.channelCount = ((DeviceDescriptor) recording.getDevice()).getVersion();
		this.blockSize = recording.getDeviceSpec().getRate();
		
		final Band band = recording.getChannel(0);
		startOffset = recording.getTimestamp(0);
		stepSize = band.getPeriodBufferSize();
	}
	
	@Override
	public IntChunk createSession(int seqNo, int[] receiveBuf) {
		IntChunk segment = new IntChunk(recording.getDeviceSpec(), null);
		segment.setChunkNum(seqNo);
		segment.setTarget(recording);
		
		// For stepSize 250 and seqNo 5 this adds (4 * 250) / 1000 = 1 to startOffset; the division
		// is integer, so steps below 1000 can add 0.
		segment.setBaseTime(startOffset + (seqNo - 1) * stepSize / 1000);
		
		return segment;
	}

}
