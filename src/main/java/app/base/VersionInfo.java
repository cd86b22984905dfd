package app.base;

final class VersionInfo {

	/**
	 * Single shared instance; the constructor is private.
	 */
	public static final VersionInfo INSTANCE = new VersionInfo();

	private VersionInfo() {
	}

	/**
	 * Always returns a new Version of 1.8.22.
	 */
	public static final Version createVersion() {
		return new Version(1, 8, 22);
	}

}
