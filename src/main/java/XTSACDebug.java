/**
 * Writes a diagnostic message to standard error, one per line.
 */
class XTSACDebug {
	static void logMessage(String strMessage) {
		System.err.println(strMessage);
	}

}
