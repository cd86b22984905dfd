/*
 * Keeps an in-memory buffer of recent log entries and recorded exceptions, and exports or shares
 * both through LogExporter. Messages enter through log2 and addEntry, which merge consecutive
 * duplicates and trim the oldest entries. recordException may first pull device log lines, either
 * as separate entries or as chunked custom data, then calls the subclass hooks attachCustomData
 * and handleException before storing the exception locally. onStop schedules a delayed callback on
 * the main-thread handler.
 */
package app.logging;

import app.util.DeviceInfo;
import app.util.LogExporter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class BaseLogger implements Logger.LogBackend {
	/**
	 * Requests up to this many device log lines are copied as individual entries; larger requests
	 * are split into custom-data blocks instead.
	 */
	private static final int MAX_LINES = 128;
	private static final int MAX_EXCEPTIONS = 50;
	private static final int MAX_EXCEPTIONS_BEFORE_TRIM = 25;
	private static final int MAX_LOGS = 100;
	protected final List logEntries = new ArrayList();
	protected final List exceptions = new ArrayList();
	/**
	 * Bound to the main looper, so delayed callbacks run on the UI thread.
	 */
	protected final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;

	// Runs 20 seconds after onStop; currently does nothing.
	private void onIdleTimeout() {
	}

	@Override
	public void recordException(Throwable ex, Map customData, int bottomLogLines) {
		attachCustomData(customData);
		if (bottomLogLines > 0) {
			List<String> lines = new DeviceInfo().readLines(bottomLogLines);
			if (bottomLogLines <= MAX_LINES) {
				for (String str : lines) {
					log2(str);
				}
			} else {
				attachCustomData(splitLogcat(lines));
			}
		}
		handleException(ex);
		exceptions.add(ex);
		// When a 51st exception arrives, the oldest 25 are removed, leaving 26.
		if (exceptions.size() > MAX_EXCEPTIONS) {
			exceptions.subList(0, MAX_EXCEPTIONS_BEFORE_TRIM).clear();
		}
	}

	@Override
	public void writeTo(OutputStream destination) throws IOException {
		LogExporter.writeLogs(destination, exceptions, logEntries, null, new DeviceInfo(), 1024);
	}

	@Override
	public void sendReport(Context context, String extra) {
		DeviceInfo logReader = new DeviceInfo();
		new LogExporter(context).share(exceptions, logEntries, extra, logReader, 1024);
	}

	@Override
	public void sendException(Context context, Exception ex, int bottomLogLines) {
		// Without requested log lines no reader is created, so the exporter receives null.
		DeviceInfo logReader = bottomLogLines > 0 ? new DeviceInfo() : null;
		if (ex != null) {
			exceptions.add(ex);
		}
		new LogExporter(context).share(exceptions, logEntries, null, logReader, bottomLogLines);
	}

	@Override
	public void log2(String text) {
		addEntry(text, null, 0, null);
	}

	public void addEntry(String message, Map customData, int bottomLines, Throwable exception) {
		synchronized (logEntries) {
			LogEntry newEntry = new LogEntry(message, customData, exception);
			// Repeated identical entries only bump the counter of the last one.
			if (logEntries.size() > 0 && logEntries.get(logEntries.size() - 1).equals(newEntry)) {
				((LogEntry) this.logEntries.get(this.logEntries.size() - 1)).increment();
				return;
			}
			logEntries.add(newEntry);
			// At 101 entries the oldest 30 are dropped, leaving 71.
			if (logEntries.size() > MAX_LOGS) {
				logEntries.subList(0, 30).clear();
			}
		}
	}

	protected Map splitLogcat(List log) {
		Map data = new HashMap();
		List blocks = new ArrayList();
		StringBuilder block = new StringBuilder();
		// Walks from the newest line back to the oldest, skipping Play services lines and
		// log-buffer banners, so block 00 holds the most recent output.
		for (int i = log.size() - 1; i >= 0; i--) {
			String line = (String) log.get(i);
			if (line.contains("com.google.android.gms") || line.contains("--------- beginning of")) {
				continue;
			} else {
				// A block always takes its first line, even one longer than 1024 characters; after
				// that a line is added only if the block stays within 1024 characters, and each
				// line is prefixed with its index, e.g. "line7:".
				if (block.length() == 0 || line.length() + block.length() <= 1024) {
					block.append("line");
					block.append(i);
					block.append(":");
					block.append(line);
					block.append("\n");
				} else {
					blocks.add(block.toString());
					block.replace(0, block.length(), "");
					// At most 64 blocks are collected.
					if (blocks.size() >= 64) {
						break;
					}
				}
			}
		}
		if (block.length() > 0) {
			blocks.add(block.toString());
		}
		for (int i = blocks.size() - 1; i >= 0; i--) {
			// Keys are zero-padded, e.g. zlogcat_00, zlogcat_01.
			data.put(String.format(Locale.US, "zlogcat_%02d", i), blocks.get(i));
		}
		return data;
	}

	@Override
	public void onStart() {
		this.started = true;
	}

	@Override
	public void onStop() {
		this.started = false;
		this.handler.postDelayed(() -> {
			onIdleTimeout();
		}, 20000L);
	}

	protected abstract void handleException(Throwable th);

	protected abstract void attachCustomData(Map map);
}
