/*
 * Singleton whose static createVersion returns a new KotlinVersion 1.8.22 on every call.
 */
package app.base;

import kotlin.KotlinVersion;

final class VersionInfo {

	public static final VersionInfo INSTANCE = new VersionInfo();

	private VersionInfo() {
	}

	public static final KotlinVersion createVersion() {
		return new KotlinVersion(1, 8, 22);
	}

}
