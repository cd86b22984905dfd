/*
 * Holds one shared instance, reached through INSTANCE, whose toString returns "kotlin.Unit".
 */
package app.base;

public final class UnitValue {
	public static final UnitValue INSTANCE = new UnitValue();

	private UnitValue() {
	}

	@Override
	public String toString() {
		return "kotlin.Unit";
	}
}
