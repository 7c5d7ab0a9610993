/*
 * Extracts all non-manifest entries of a jar into a destination folder. extractFiles walks the
 * entries and hands each one to unzip, which checks that the target path stays inside the
 * destination, creates folders and copies the bytes. An entry gets up to three tries eight seconds
 * apart, and the third failure ends extraction with false.
 */
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class XTSACExtracter {
	private String strJarFileName = null;
	private String strCompressedFile = null;
	private String strDestination = null;
	/**
	 * Three tries allow at most two pauses, so a failing entry waits 16 seconds in all.
	 */
	private final int RETRY_WAIT = 8000;
	private int intRetryAttempt = 0;

	/*
	 * Unzip a compressed file from the jar file.
	 */
	private boolean unzip(JarFile jarFile, JarEntry jarEntry) {
		byte[] byarrTempData = new byte[1024];
		int intBytesRead;
		boolean blnDecompressSuccess = false;

		InputStream objJarEntryInStream = null;
		OutputStream objFileOutStream = null;

		try {
			// The entry name is appended with no separator, so the destination must end with one.
			File objOutFile = new File(strDestination + jarEntry.getName());
			// Keep every entry inside the destination folder
			if (!objOutFile.getCanonicalPath().startsWith(new File(strDestination).getCanonicalPath() + File.separator))
				throw new IOException(jarEntry.getName() + " is outside " + strDestination);
			objOutFile.getParentFile().mkdirs();
			// A directory entry succeeds if the folder already exists or can be created; no stream
			// is opened for it.
			if (jarEntry.isDirectory())
				return objOutFile.isDirectory() || objOutFile.mkdir();
			objJarEntryInStream = jarFile.getInputStream(jarEntry);
			objFileOutStream = new BufferedOutputStream(new FileOutputStream(objOutFile));

			while ((intBytesRead = objJarEntryInStream.read(byarrTempData)) >= 0) {
				objFileOutStream.write(byarrTempData, 0, intBytesRead);
			}
			blnDecompressSuccess = true;

			objJarEntryInStream.close();
			objFileOutStream.close();

		} catch (Exception oException) {
			// Any failure, including a path outside the destination, is logged and returns false
			// so the caller can retry.
			XTSACDebug.logMessage(oException.toString());
		}
		return blnDecompressSuccess;
	}

	/*
	 * Checks if an entry in the jar file represents a manifest file
	 */
	boolean isManifestFile(JarEntry jarEntry) {
		String strEntryName = jarEntry.getName();
		// Manifests at the root or under META-INF, in any letter case, are skipped.
		return (strEntryName.equalsIgnoreCase("MANIFEST.MF") || strEntryName.equalsIgnoreCase("META-INF/MANIFEST.MF"));
	}

	/*
	 * Extracts the contents of a jar file into the destination folder
	 */
	boolean extractFiles(String strSource, String strDest) {
		JarFile objJarFile = null;
		Enumeration objFileEntries = null;
		JarEntry objFileEntry = null;

		strJarFileName = strSource;
		strDestination = strDest;
		boolean blnExtractSuccess = true;
		
	
		try {
			objJarFile = new JarFile(strJarFileName);
			objFileEntries = objJarFile.entries();
			while (objFileEntries.hasMoreElements()) {
				objFileEntry = (JarEntry) objFileEntries.nextElement();
				if (isManifestFile(objFileEntry))
					continue;
				// Example: fail, sleep, fail, sleep, fail leaves the count at 3 with no third
				// sleep; a success breaks out at once.
				intRetryAttempt = 0;
				do {
					XTSACDebug.logMessage("Decompressing " + objFileEntry.getName());
					if (unzip(objJarFile, objFileEntry))
						break;
					intRetryAttempt += 1;
					if (intRetryAttempt == 3)
						break;
					XTSACDebug.logMessage("Retry attempt " + intRetryAttempt);
					try {
						Thread.sleep(RETRY_WAIT);
					} catch (Exception oException) {
						XTSACDebug.logMessage(oException.toString());
					}
				} while (true);
				// Only a third failure leaves the count at 3; the remaining entries are then not
				// extracted.
				if (intRetryAttempt == 3) {
					blnExtractSuccess = false;
					break;
				}
			}
			objJarFile.close();
		} catch (Exception oException) {
			blnExtractSuccess = false;
			XTSACDebug.logMessage(oException.toString());
			return blnExtractSuccess;
		}
		return blnExtractSuccess;
	}
}
