/*
 * An emulated streaming dongle that plays recorded ECG samples on a background thread. The
 * constructor builds a demo calibration, a first chunk and a flagged RecordingSession, then
 * registers itself with its DeviceStatus. When that status enters Initialising, startSession
 * starts the feed thread, loads the samples and schedules feedTask, which reads one block per
 * delay and passes it to the output listener. Stopping, terminating, a disconnection during
 * communication, or setActive quits the thread's looper.
 */
package ru.ixrevia.transport.demo;

import dongle.api.DeviceIdentity;
import dongle.api.Receiver;
import dongle.api.StreamDevice;
import dongle.api.Device;
import dongle.api.DeviceType;

import device.DeviceEvent;
import device.DeviceEventListener;
import device.DeviceState;
import device.DeviceStateListener;
import device.DeviceStatus;
import device.ResearchStatus;
import device.FilterResultListener;

import dongle.ecg.AbstractChunk;
import dongle.ecg.IntChunk;

import device2.FilterRequest;

import app.ecg.RecordingSession;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.UUID;

import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.filter.FilterInfo;

public class FakeDongle implements StreamDevice, Device, DeviceStateListener, DeviceEventListener {
	/**
	 * A Thread can be started only once, so startSession can succeed at most once per instance.
	 */
	private HandlerThread    feedThread = new HandlerThread("fake dongle thread");
	private Handler          handler;
	private FilterResultListener listener;
	private long             startTime;
	private final DeviceStatus   sessionManager;
	final         IFakeDevice    device;
	private       int            delayMs;
	private final RecordingSession recordingSession;
	private final FakeSettings   settings;
	private       SampleFeeder   feeder;

	public FakeDongle(Context context, IFakeDevice device) {
		this.device = device;
		sessionManager = new DeviceStatus(this, device);
		settings = new FakeSettings(device.getChannelCount());
		DemoSettings calibration = new DemoSettings(settings, new DeviceIdentity(new UUID(0, 0), 1, 1, 1, 2, DeviceType.Emulator));
		AbstractChunk firstChunk = new IntChunk(settings, null);
		firstChunk.setBaseTime(System.currentTimeMillis());
		firstChunk.setChunkNum(0);
		FilterRequest chunk = new FilterRequest(calibration, firstChunk, null);
		recordingSession = new RecordingSession(chunk);
		recordingSession.setFlagged(true);
		feeder = new MitbihSampleFeeder(context, recordingSession);

		// The channel's period buffer size is divided by 1000 to get the delay passed to
		// postDelayed, and the integer division truncates: 1500 becomes 1.
		delayMs = this.recordingSession.getChannels()[0].getPeriodBufferSize()/1_000;
		sessionManager
				.addStateListener(this)
				.addEventListener(this);
	}

	// Feeds the next block and reschedules itself while the feeder keeps running
	private Runnable  feedTask = new Runnable() {
		@Override
		public void run() {
			Receiver chunk = feeder.read();
			// When the block is no longer running, the dongle is reported stopped and the looper
			// quits. That final block is still delivered to the listener below.
			if (chunk.isRunning())
				handler.postDelayed(this, delayMs);
			else {
				sessionManager.reportDongleStopped();
				handler.getLooper().quit();
			}
			if (listener != null)
				listener.onFilterResult(chunk);
		}
	};

	private void startSession() {
		startTime = System.currentTimeMillis();
		feedThread.start();
		// getLooper waits until the started thread has prepared its looper, so the thread must be
		// started first.
		handler = new Handler(feedThread.getLooper());
		recordingSession.setFilter(FilterInfo.forDemoResearch(sessionManager.getFilterConfig(), device.getChannelCount()));
		sessionManager.startScanning(recordingSession);

		// Both tasks run in order on the feed thread, so the asset is parsed before the first read
		// and never on the caller's thread.
		handler.post(feeder::fill);
		handler.post(feedTask);
	}

	@Override
	public void setActive(boolean active) {
		// handler stays null until startSession runs, so deactivating before a session has started
		// does nothing, and the active argument itself is never consulted.
		if (handler != null) {
			handler.getLooper().quit();
			sessionManager.terminate();
			sessionManager.reportDongleStopped();
		}
	}

	@Override
	public void setOutput(ResearchStatus o) {
		listener = o;
	}

	@Override
	public boolean isOpen() {
		return true;
	}

	@Override
	public DeviceStatus getInfo() {
		return sessionManager;
	}

	@Override
	public long getHandle() {
		return startTime;
	}

	@Override
	public void onDeviceEvent(DeviceStatus session, DeviceEvent event) {
		switch(event) {
			case DisconnectedWhileCommunicating:
				handler.getLooper().quit();
				return;
		}
	}

	@Override
	public void onDeviceStateChanged(DeviceStatus session, DeviceState previousState, DeviceState newState) {
		switch (newState) {
			// The session starts only through this transition, not through setActive.
			case Initialising:
				startSession();
				break;
			case Terminating:
			// Terminating and Stopping are handled alike: the feed looper quits and the session is
			// told the dongle stopped.
			case Stopping:
				handler.getLooper().quit();
				session.reportDongleStopped();
				break;
		}
	}

	@Override
	public IDevice getDevice() {
		return device;
	}
}
