/*
 * Records one log message with optional custom data and throwable, stamped with its creation time
 * and carrying a repeat counter. Equality ignores both time and count, which lets BaseLogger fold
 * consecutive identical entries into one by calling increment instead of adding a new entry.
 */
package app.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class LogEntry {
	private final String message;
	private final Map customData;
	private final long timeMillis = System.currentTimeMillis();
	/**
	 * Starts at 1; toString shows it only after at least one repeat has been counted.
	 */
	private int count = 1;
	private final Throwable throwable;

	public LogEntry(String message, Map customData, Throwable exception) {
		this.message = message;
		this.customData = customData;
		this.throwable = exception;
	}

	public void increment() {
		this.count++;
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LogEntry)) {
			return false;
		}
		LogEntry logEntry = (LogEntry) o;
		// This entry's message must be non-null; custom data and throwable may be null on either
		// side.
		if (this.message.equals(logEntry.message) && Objects.equals(this.customData, logEntry.customData)) {
			return Objects.equals(this.throwable, logEntry.throwable);
		}
		return false;
	}

	public int hashCode() {
		int hashCode = this.message.hashCode() * 31;
		Map map = this.customData;
		int result = (hashCode + (map != null ? map.hashCode() : 0)) * 31;
		Throwable th = this.throwable;
		return result + (th != null ? th.hashCode() : 0);
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LogEntry{time: ");
		Calendar calendar = Calendar.getInstance(Locale.US);
		calendar.setTimeInMillis(this.timeMillis);
		// Prints 24-hour time with milliseconds, e.g. 14:03:07.250.
		new Formatter(builder, Locale.ROOT).format("%1$tT.%1$tL", calendar);
		builder.append(", log='");
		builder.append(this.message);
		builder.append('\'');
		if (this.customData != null) {
			builder.append(", customData=");
			// Keys and values are cast to String, so entries of other types fail here.
			for (Map.Entry entry : (Set<Map.Entry>) this.customData.entrySet()) {
				builder.append('\'');
				builder.append((String) entry.getKey());
				builder.append("': '");
				builder.append((String) entry.getValue());
				builder.append("',");
			}
			// Removes the comma left after the last pair.
			builder.replace(builder.length() - 1, builder.length(), "");
		}
		if (this.throwable != null) {
			StringWriter stringWriter = new StringWriter();
			this.throwable.printStackTrace(new PrintWriter(stringWriter));
			builder.append(", ex: ");
			builder.append(stringWriter.toString());
		}
		// Example result: LogEntry{time: 14:03:07.250, log='hi', cnt: 3}.
		if (this.count > 1) {
			builder.append(", cnt: ");
			builder.append(this.count);
		}
		builder.append("}");
		return builder.toString();
	}
}
