package unnamed;

/**
 * Small helpers shared by the error alerts and the preview label.
 */
public final class Utils {

	/**
	 * The preview factor for each scale power 0..4 that SettingsForm.previewModes gives.
	 */
	public static final String[] SCALE_NAMES = { "1", "0.5", "0.25", "0.125", "0.0625" };

	private Utils() {
	}

	/**
	 * Free and total heap, e.g. "Memory: 812/2048kB".
	 */
	public static String getMemoryStatus() {
		Runtime runtime = Runtime.getRuntime();
		return new StringBuffer().append("Memory: ").append(runtime.freeMemory() / 1024).append("/")
				.append(runtime.totalMemory() / 1024).append("kB").toString();
	}

	/**
	 * Whole kilobytes, rounded down.
	 */
	public static int toKilobytes(int bytes) {
		return bytes / 1024;
	}
}
