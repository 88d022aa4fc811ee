package unnamed;

/**
 * <p>Snapshot encoding parameters for JPEG and PNG.</p>
 */
public final class EncodingStrings {

	/**
        Hiding the constructor by making it private means this class can't be instantiated. It exists only to provide constants.
	 */
	private EncodingStrings() {
	}
	/**
	 * Order sets the preference in SettingsForm's auto mode: the first entry found in the device
	 * property wins, so JPEG forms come before PNG.
	 */
	public final static String[] ENCODING_PARAMETERS = {"encoding=jpeg", "encoding=JPEG", "encoding=jpg", "encoding=JPG", "encoding=png", "encoding=PNG",};
}
