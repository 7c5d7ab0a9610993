/*
 * Installs, updates and starts a native client from a jar served by the page's host. init reads
 * the applet parameters and derives a per-user install folder under the home directory and the
 * HTTPS address of the jar. start calls copyFiles, which downloads the jar when it is missing or
 * its manifest version differs from the jar_version parameter. It then calls TSACInitialize, which
 * extracts the jar into the same folder and runs the extracted executable with the launch code and
 * the session parameters. stop runs that executable with the disconnect code, and failures are
 * shown in dialogs and logged to standard error.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

public class XTSACInstaller extends JApplet {
    static final long serialVersionUID = 0;
	private String strURL = null;
	private String strHostIP = null;
	/**
	 * Mode codes placed right after the delimiter: launch here, disconnect in stop.
	 */
	private final String LAUNCH_XTSAC = "1";
	private final String DISCONNECT_XTSAC = "2";
	/**
	 * Second element of every command, between the executable path and its arguments.
	 */
	private final String FILE_ARG_DELIMITER = ";";
	/**
	 * Placed between paired values in the launch arguments, such as the session and the terminal
	 * server address.
	 */
	private final String SPECIAL_ARG_DELIMITER = "@";
	/**
	 * Used in both the download URL and the launch arguments; the server_port parameter replaces
	 * it when given.
	 */
	private String strServerPort = "443";
	private final String strXTSACJavaInstall = "XTSACJavaInstall.exe";
	private String strFileSeparator = System.getProperty("file.separator");

	private final String strUserHome = System.getProperty("user.home");
	/**
	 * Ends with a file separator so file names are appended directly; copyFiles sets it to null
	 * when the folder cannot be created.
	 */
	private String strInstallDir = null;
	private String strCompanyName = null;
	private String strDisplayName = null;
	private String strProductName = null;
	private String strFolderName = null;
	private String strFileName = null;
	private File objInstallDir = null;
	private boolean blnIsFileCorrupted = false;
	private boolean  blnIsUpdatePending = false;

	/*
	 * Called by the browser to initialize the applet values
	 */
	public void init() {

		XTSACDebug.logMessage("OS : " + System.getProperty("os.name"));
		XTSACDebug.logMessage("Arch : " + System.getProperty("os.arch"));
		XTSACDebug.logMessage("Home : " + strUserHome);

		strDisplayName = getParameter("display_name");
		strCompanyName = getParameter("company_name");
		strProductName = getParameter("product_name");

		XTSACDebug.logMessage("Display Name is:" + strDisplayName);
		XTSACDebug.logMessage("Company Name is:" + strCompanyName);
		XTSACDebug.logMessage("Product Name is:" + strProductName);
		// Example: home /home/u, company A and display name B give /home/u/AB/, since the two
		// names are joined with no separator.
		strInstallDir = strUserHome + strFileSeparator + strCompanyName + strDisplayName + strFileSeparator;
		XTSACDebug.logMessage(strInstallDir);
		strHostIP = getDocumentBase().getHost();

		XTSACDebug.logMessage("getDocumentBase().getHost() : " + strHostIP);

		if (strHostIP == null || 0 == strHostIP.trim().length()) {
			strHostIP = getParameter("host");
			XTSACDebug.logMessage("getParameter : " + strHostIP);
		}
		XTSACDebug.logMessage("server_port : " + getParameter("server_port"));
		XTSACDebug.logMessage("getDocumentBase().getPort() : " + getDocumentBase().getPort());
		if (getParameter("server_port") != null) {
			strServerPort = getParameter("server_port");
		}
		if (getParameter("host") != null) {
			strURL = "https://" + strHostIP + ":" + strServerPort + "/";
		} else {
			strURL = "https://" + getDocumentBase().getHost() + ":" + strServerPort + "/";
		}
		XTSACDebug.logMessage("Source URL : " + strURL);
		// Name of the jar to download and extract; a missing or blank parameter falls back to the
		// fixed default.
		strFileName = getParameter("connect_jar");
		if(strFileName == null || 0 == strFileName.trim().length())
			strFileName = "XTSACJavaConnect.jar";
		objInstallDir = new File(strInstallDir); 
	}
	/*
	 *  Utility method which returns the nth space-separated token of a given string
	 */
	private String getToken(String strValue, int intNthToken) {
		int intTokenCount = 1;
		StringTokenizer objTokenizer = new StringTokenizer(strValue, " ", false);
		String strToken = "";

		if (intNthToken > 0 && intNthToken <= objTokenizer.countTokens()) {
			while (intTokenCount < intNthToken) {
				objTokenizer.nextToken();
				intTokenCount++; 
			}
			strToken = objTokenizer.nextToken();
		}
		return strToken;
	}
	/*
	 *  Launches the TSAC executable using the applet parameter values
	 */
	private void invokeTSAC() {
		String[] strarrArgs = null;
		// Built in a fixed order: executable path, delimiter, launch code, the names, host and
		// session, then display, certificate, program and cipher settings, with @ between paired
		// values.
		ArrayList objArrayList = new ArrayList();

			objArrayList.add(strInstallDir + strXTSACJavaInstall);
			objArrayList.add(FILE_ARG_DELIMITER);
			objArrayList.add(LAUNCH_XTSAC);
			objArrayList.add(strDisplayName);
			objArrayList.add(strCompanyName);
			objArrayList.add(strProductName);
			objArrayList.add(strHostIP);
			objArrayList.add(getParameter("session"));
			objArrayList.add(SPECIAL_ARG_DELIMITER);
			objArrayList.add(getParameter("TermSrvIP"));
			String strSOSEnable = getParameter("IsSOSEnable");			
			objArrayList.add(strSOSEnable);
			// The user name and password, joined by @, are added only when the flag is exactly
			// "1", which shifts the position of every later argument.
			if (strSOSEnable.equals("1")) {
				objArrayList.add(getParameter("TSACUserName"));
				objArrayList.add(SPECIAL_ARG_DELIMITER);
				objArrayList.add(getParameter("TSACPasswd"));
			}
			objArrayList.add(getParameter("IsFullScreen"));
			objArrayList.add(getParameter("TSACClientHt"));
			objArrayList.add(getParameter("TSACClientWd"));
			objArrayList.add(getParameter("TSACColorDepth"));

			objArrayList.add(getParameter("isCertRootValidate"));
			objArrayList.add(getParameter("TSACStartProgram"));
			objArrayList.add(SPECIAL_ARG_DELIMITER);
			objArrayList.add(getParameter("TSACCwd"));
			objArrayList.add(SPECIAL_ARG_DELIMITER);
			objArrayList.add(getParameter("Cipher"));
			objArrayList.add(strServerPort);
			String strDomain = getParameter("domain_name");
			// Only a missing domain_name falls back to the default; an empty value is passed
			// unchanged.
			if(strDomain == null)
				strDomain = "EasyAccess";
			System.out.println(strDomain);
			objArrayList.add(strDomain);
		strarrArgs = (String[]) objArrayList.toArray(new String[objArrayList.size()]);
		// Without waiting, execSystem returns 0 as soon as the process starts, so this reports
		// whether the launch started, not how the program ended.
		int intProcExitValue = execSystem(strarrArgs, false);
		if (0 == intProcExitValue) {
			XTSACDebug.logMessage(strarrArgs[0] + " successfully invoked");
		} else {
			XTSACDebug.logMessage(strarrArgs[0] + " execution failed...!");
			reportXTSACExeError();
		}
	}

	/*
	 * Displays an error dialog
	 */
	private void reportInstallError() {
		JOptionPane.showMessageDialog(null, "Error : Check if..\n\n\t1. you have administrative privileges on your system \n\t2. there is sufficient disk space", "Installation Failed", JOptionPane.ERROR_MESSAGE);
	}

	/*
	 * Displays an error dialog
	 */
	private void reportXTSACExeError() {
		JOptionPane.showMessageDialog(null, "Error : Remote Desktop/Application Execution Failed", "Installation Failed", JOptionPane.ERROR_MESSAGE);
	}

	/*
	 * Displays an error dialog.
	 */
	private void reportDownloadError() {
		JOptionPane.showMessageDialog(null, "An error occured while downloading TSAC.\nUninstall and then try installing again.", "Error downloading files", JOptionPane.ERROR_MESSAGE);
	}
	
	/*
	 * Displays an info dialog.
	 */
	
	private void updateAvailable() {
		JOptionPane.showMessageDialog(null, "An updated version of TSAC is available.To update, just click on the\n \"Launch\" icon after logging in with administrative privilege.", "Update Available...!", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/*
	 * Displays an error dialog.
	 */
	private void reportFileCorrupted() {
		JOptionPane.showMessageDialog(null,"TSAC has been found to be corrupted and needs to be reinstalled", "Error extracting installation files", JOptionPane.ERROR_MESSAGE);
	}

	/*
	 * Unzip the jar file to the target folder
	 */
	private boolean unzipSuccess() {
		XTSACExtracter objExtracter = new XTSACExtracter();
		return(objExtracter.extractFiles(strInstallDir + strFileName, strInstallDir));
	}
	
	public void start(){
		/*
		 * If files are not copied successfully, display an error.
		 * A pending update is reported and the installed copy is still launched.
		 */
		switch(copyFiles()){			
			// The jar is outdated but the folder is not writable; the user is told and the
			// installed copy is still extracted and run.
			case -3:
				updateAvailable();
				TSACInitialize();
				break;

			case -2:
				reportDownloadError();
				break;
				
			case -1:
				reportInstallError();
				break;
				
			// 0 (jar present and current) and 1 (jar just downloaded) both go on to extract and
			// launch.
			default:
				TSACInitialize();
				break;
		}
	}
		
	/**
	 * Extraction runs on every start, so the folder's files are rewritten from the jar before each
	 * launch.
	 */
	private void TSACInitialize(){

		/*
		 * Launch TSAC only if the jar file is extracted successfully,
		 * otherwise display an error.
		 */
			if (unzipSuccess())
				invokeTSAC();
			else
				reportFileCorrupted();
	}
	
	/*
	 * Reads a stream containing output from the executed command  
	 */
	private String readStream(Process objProc, boolean flag) {
		StringBuffer objStrBuffer = new StringBuffer();
		BufferedReader objBufferedReader = null;
		String strReadLine = null;
		try {
			/*
			 * 2 sets of output streams are retrieved
			 * @param flag = true retrieves system error stream
			 * @param flag = false retrieves system output stream
			 */
			objBufferedReader = new BufferedReader(new InputStreamReader(flag ? objProc.getErrorStream() : objProc.getInputStream()));
			// Reads until the stream ends, so it blocks until the process closes it; blank lines
			// are dropped and each kept line ends with a newline.
			while ((strReadLine = objBufferedReader.readLine()) != null) {
				if (strReadLine.length() > 0) {
					objStrBuffer.append(strReadLine);
					objStrBuffer.append("\n");
				}
				strReadLine = null;
			}
			objBufferedReader.close();
		} catch (Exception oException) {
			XTSACDebug.logMessage(oException.toString());
		}
		return objStrBuffer.toString();
	}

	/*
	 * Logs the arguments passed to the executed command
	 */
	private void logParameters(String strarrCmd[]) {
		StringBuffer objStrBuffer = new StringBuffer();
		String strPassword = getParameter("TSACPasswd");
		for (int intIndex = 0; intIndex < strarrCmd.length; intIndex++) {
			// Keep the password out of the log
			if (strPassword != null && strPassword.length() > 0 && strPassword.equals(strarrCmd[intIndex]))
				objStrBuffer.append("********");
			else
				objStrBuffer.append(strarrCmd[intIndex]);
			objStrBuffer.append(" ");
		}
		XTSACDebug.logMessage("About to execute : " + objStrBuffer.toString());
	}

	/*
	 * Execute a given command and return an exit value
	 */
	private int execSystem(String strarrCmd[], boolean blnWaitForOutput) {
		StringBuffer objStrBuffer = new StringBuffer();
		int intExitValue = 0;
		Runtime objRun = null;
		Process objProc = null;

		try {
			objRun = Runtime.getRuntime();
			logParameters(strarrCmd);
			objProc = objRun.exec(strarrCmd);
			// When waiting, standard output is read to its end before waitFor, and standard error
			// is read only after a non-zero exit.
			if (blnWaitForOutput) {
				objStrBuffer.append(readStream(objProc, false));
				XTSACDebug.logMessage("Waiting for " + strarrCmd[0] + " to finish...");
				objProc.waitFor();
				intExitValue = objProc.exitValue();
				if (0 != intExitValue) {
					objStrBuffer.append("Error : \n");
					objStrBuffer.append(readStream(objProc, true));
				}
			}
			XTSACDebug.logMessage(objStrBuffer.toString());
		} catch (Exception oException) {
			// A failure to start or wait gives -1; without waiting, any started process yields 0.
			intExitValue = -1;
			XTSACDebug.logMessage(oException.toString());
		}
		return intExitValue;
	}

	/*
	 * Compares the version of the client jar file with the
	 * version given by the server in the applet parameters.
	 */
	private boolean isUpdateAvailable(String strServerSource, String strClientSource) {

		// Assume no update pending
		boolean blnIsClientUpToDate = true;
		String strClientEntryValue = null;
		
		Manifest objClientManifest = null;
				
		// try-with-resources closes the jar on every return path. A missing manifest, XTSAC
		// section or Version attribute each counts as an available update, so the jar is
		// downloaded again.
		try (JarFile objJarFile = new JarFile(strClientSource)) {

			if (objJarFile.getManifest() != null) 
					objClientManifest = objJarFile.getManifest();
			else{
				XTSACDebug.logMessage("Could not find Manifest file");
				return !blnIsClientUpToDate;
			}
				
			// getAttributes reads the named XTSAC section of the manifest, not its main
			// attributes.
			if( objClientManifest.getAttributes("XTSAC") != null )
				strClientEntryValue = objClientManifest.getAttributes("XTSAC").getValue("Version");
			else{
				XTSACDebug.logMessage("Could not read Entry");
				return !blnIsClientUpToDate;
			}
						
			if( strClientEntryValue == null ){
				XTSACDebug.logMessage("Could not read Version");
				return !blnIsClientUpToDate;
			}
			
			// Exact string match: client 2.1 against server 2.1 means no update, 2.1 against 2.10
			// means an update, and a missing jar_version parameter never matches.
			blnIsClientUpToDate = strClientEntryValue.equals(getParameter("jar_version"));		

		} catch (Exception oException) {
			XTSACDebug.logMessage(oException.toString());
		}
		XTSACDebug.logMessage("Server Jar Version : " +  getParameter("jar_version"));
		XTSACDebug.logMessage("Client Jar Version : " +  strClientEntryValue);
		XTSACDebug.logMessage("Update Available : " +  !blnIsClientUpToDate);
		return !blnIsClientUpToDate;
	}

	/*
     * Downloads the connect jar into the install folder if it is missing or outdated.
     * Returns the number of files copied, -1 on an install error, -2 on a download
     * error and -3 when an update is available but the folder is not writable.
     */
	private int copyFiles() {
		int intCopyCount = 0;

		XTSACDebug.logMessage(strInstallDir + " exists : " + objInstallDir.exists());
		/*
		 * Install folder does not exist. Try creating now
		 */
		if (!objInstallDir.exists() && !objInstallDir.mkdir()) {
			strInstallDir = null;
			intCopyCount = -1;
		}
		XTSACDebug.logMessage("Created Directory : " + strInstallDir);
		/*
		 * At this point, intCopyCount = 0 and strInstallDir != null
		 */
		if (null != strInstallDir) {
			/*
			 * Download the jar file if it is missing
			 */
			if(!(new File(strInstallDir + strFileName)).exists()){
				// A missing jar is downloaded only into a writable folder; otherwise the result is
				// -1.
				if (objInstallDir.canWrite()) {
						if (0 == copyURL(strURL + strFileName, strInstallDir + strFileName))
							intCopyCount++;
						else{
							intCopyCount = -2;
							// A failed download returns -2 at once.
							return intCopyCount;
						}
				} else {
						intCopyCount = -1;
				}
			}
			else{
				/*
				 * Check if update is available if files already exist
				 */
				if(isUpdateAvailable(strURL + strFileName, strInstallDir + strFileName)){
					if(objInstallDir.canWrite()){
						if (0 == copyURL(strURL + strFileName, strInstallDir + strFileName))
							intCopyCount++;
						else{
							intCopyCount = -2;
							return intCopyCount;
						}	
					}
					else
						intCopyCount = -3;
				}
			}	
		}
		return intCopyCount;
	}

	/*
	 * Copy a file from its source location to the target directory
	 */
	private int copyURL(String strSource, String strTarget) {
		int intErrCode = 0;
		try {
			URL objSrcURL = new URL(strSource);
			URLConnection objURLConn = null;
			InputStream objInStream = null;
			FileOutputStream objFileOutStream = null;
			int intByte;
			int intByteCount = 0;
			/*
			 * Retrieves some additional info about the URL
			 */
			XTSACDebug.logMessage("Opening connection to " + strSource + "...");
			// This connection is used only for the logged details; openStream opens its own
			// connection for the bytes.
			objURLConn = objSrcURL.openConnection();

			XTSACDebug.logMessage("URL.openStream . . .");
			objInStream = objSrcURL.openStream();
			XTSACDebug.logMessage("Resource type : " + objURLConn.getContentType());
			// getLastModified gives 0 when the server sends no date, which logs the epoch date;
			// the length is -1 when unknown.
			Date objLastModifiedDate = new Date(objURLConn.getLastModified());
			XTSACDebug.logMessage("Last modified on : " + DateFormat.getDateInstance().format(objLastModifiedDate));
			XTSACDebug.logMessage("File size : " + objURLConn.getContentLength());
			System.out.flush();
			objFileOutStream = new FileOutputStream(new File(strTarget));
			XTSACDebug.logMessage("Copying " + strSource + " to " + strTarget);
			/*
			 * The actual copying loop
			 */
			while ((intByte = objInStream.read()) != -1) {
				objFileOutStream.write(intByte);
				intByteCount++;

			}
			objInStream.close();
			objFileOutStream.close();
			XTSACDebug.logMessage(intByteCount + " byte(s) copied");
		} catch (Exception oException) {
			// Any failure returns -1, which copyFiles turns into -2.
			intErrCode = -1;
			XTSACDebug.logMessage(oException.toString());
		}
		return intErrCode;
	}

	/*
	 * Disconnects the TSAC application when the applet is stopped
	 */
	public void stop() {
		System.err.println("TSAC disconnect invoked");
		ArrayList objArrayList = new ArrayList();
		String[] strarrArgs = null;
		// Runs the same executable with only the delimiter and the disconnect code, without
		// waiting; a failure is only logged.
		objArrayList.add(strInstallDir + strXTSACJavaInstall);
		objArrayList.add(FILE_ARG_DELIMITER);
		objArrayList.add(DISCONNECT_XTSAC);
		strarrArgs = (String[]) objArrayList.toArray(new String[objArrayList.size()]);
		int intProcExitValue = execSystem(strarrArgs, false);
		if (intProcExitValue == 0) {
			XTSACDebug.logMessage(strarrArgs[0] + " successfully invoked");
		} else {
			XTSACDebug.logMessage(strarrArgs[0] + " execution failed...!");
		}
	}
}
