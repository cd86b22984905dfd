/*
 * Two duration units, each mapped to its lowercase singular label.
 */
package ru.ixrevia.ecgdongle.model;

public enum DurationUnit {
	Years,
	Months;

	public String getLabel() {
		switch (this) {
			case Years:
				return "year";
			case Months:
				return "month";
		}
		throw new IllegalArgumentException("Not implemented for: " + this);
	}
}
