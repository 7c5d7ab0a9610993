/*
 * Exercises XTSACInstaller end to end. A class-wide HTTPS server on a free localhost port serves
 * whatever jar bytes the static served field holds and counts each request. Each test gets a fresh
 * user.home and parameter map, builds the applet through a stub, and calls start or stop. Results
 * are read from the modal dialog that a watcher thread captures and closes, from files in the
 * install folder, and from the log the launcher writes there. startGateway must run before setUp,
 * which reads the server port and resets served and the request count.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/*
 * Drives the applet as its host does, against an HTTPS gateway inside the test that
 * serves the client package built from the launcher stand-in stubs/XTSACJavaInstall.exe.
 */
public class XTSACInstallerTest {
	@ClassRule
	public static final TemporaryFolder TEMP = new TemporaryFolder();
	private static HttpsServer server;
	private static final AtomicInteger requests = new AtomicInteger();
	/**
	 * Handler threads read this field, hence volatile. When it is null the handler answers 404.
	 */
	private static volatile byte[] served;

	private final Map<String, String> parameters = new HashMap<>();
	private File installDir;

	@BeforeClass
	public static void startGateway() throws Exception {
		File keyStoreFile = new File(TEMP.getRoot(), "gateway.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-keystore", keyStoreFile.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		// A nonzero keytool exit stops the whole class here, before any server exists.
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		// Connections that use the default factory in this JVM now accept the gateway's
		// self-signed certificate.
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

		// Port 0 picks a free port. The tests and launchLine read it back through getAddress.
		server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/XTSACJavaConnect.jar", exchange -> {
			requests.incrementAndGet();
			byte[] body = served;
			if (body == null) {
				// A length of -1 sends no body, which reportsMissingJar expects to surface as a
				// download error.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopGateway() {
		server.stop(0);
	}

	@Before
	public void setUp() throws Exception {
		File home = TEMP.newFolder();
		// A fresh home per test means the install folder under it starts absent. The tests expect
		// it at home/AcmeDesk.
		System.setProperty("user.home", home.getPath());
		installDir = new File(home, "AcmeDesk");
		served = connectJar("2.0");
		// Reset after served is replaced, so each test counts only its own downloads.
		requests.set(0);
		// jar_version 2.0 matches the manifest Version of the jar served by default, and
		// server_port points the applet at the gateway.
		String[] pairs = { "display_name", "Desk", "company_name", "Acme", "product_name", "TSAC",
				"server_port", "" + server.getAddress().getPort(), "jar_version", "2.0", "connect_jar", "",
				"session", "s1", "TermSrvIP", "127.0.0.1", "IsSOSEnable", "1", "TSACUserName", "alice",
				"TSACPasswd", "s3cret", "IsFullScreen", "0", "TSACClientHt", "768", "TSACClientWd", "1024",
				"TSACColorDepth", "16", "isCertRootValidate", "0", "TSACStartProgram", "notepad",
				"TSACCwd", "work", "Cipher", "RC4" };
		for (int i = 0; i < pairs.length; i += 2)
			parameters.put(pairs[i], pairs[i + 1]);
	}

	/**
	 * Builds a jar whose manifest has a per-entry XTSAC section holding the given Version. It
	 * contains the bytes of stubs/XTSACJavaInstall.exe, a help/ directory entry and an empty
	 * help/readme.txt, and JarOutputStream writes the manifest first as META-INF/MANIFEST.MF.
	 */
	private static byte[] connectJar(String version) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getEntries().put("XTSAC", new Attributes());
		manifest.getAttributes("XTSAC").putValue("Version", version);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
			jar.putNextEntry(new JarEntry("XTSACJavaInstall.exe"));
			jar.write(Files.readAllBytes(new File("stubs/XTSACJavaInstall.exe").toPath()));
			jar.putNextEntry(new JarEntry("help/"));
			jar.putNextEntry(new JarEntry("help/readme.txt"));
		}
		return bytes.toByteArray();
	}

	/* A jar entry carries no Unix mode: an executable file already there keeps its run bit. */
	private void prepareInstallDir() throws Exception {
		assertTrue(installDir.mkdir());
		File launcher = new File(installDir, "XTSACJavaInstall.exe");
		assertTrue(launcher.createNewFile() && launcher.setExecutable(true));
	}

	private XTSACInstaller applet() throws Exception {
		// The document base and code base are both this page, so the host the applet sees is
		// localhost.
		final URL page = new URL("https://localhost:" + server.getAddress().getPort() + "/xtsac.html");
		XTSACInstaller applet = new XTSACInstaller();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return page; }
			public URL getCodeBase() { return page; }
			public String getParameter(String name) { return parameters.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		// Only init runs here; each test decides whether and when to call start.
		applet.init();
		return applet;
	}

	/* Runs the action while a watcher closes the message dialog it opens; returns "title: message" or null. */
	private static String dialogDuring(Runnable action) throws Exception {
		// The watcher writes seen[0] and the caller reads it only after join, which makes the
		// write visible.
		final String[] seen = new String[1];
		Thread watcher = new Thread(() -> {
			while (seen[0] == null) {
				for (Window window : Window.getWindows())
					if (window instanceof JDialog && window.isShowing()) {
						// Assumes the dialog's first content component is a JOptionPane, as in
						// dialogs JOptionPane builds. Disposing the dialog releases an action
						// waiting on it.
						JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
						seen[0] = ((JDialog) window).getTitle() + ": " + pane.getMessage();
						window.dispose();
					}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		watcher.start();
		action.run();
		// The interrupt ends the watcher's sleep when no dialog appeared, and seen then stays
		// null.
		watcher.interrupt();
		watcher.join();
		return seen[0];
	}

	private List<String> launcherLog(int lines) throws Exception {
		File log = new File(installDir, "XTSACJavaInstall.log");
		// Polls every 100 ms for about 10 s at most, until the log exists with at least the given
		// number of lines. It returns whatever is there, or an empty list if the log never
		// appeared.
		for (int wait = 0; wait < 100 && (!log.exists() || Files.readAllLines(log.toPath()).size() < lines); wait++)
			Thread.sleep(100);
		return log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList();
	}

	private String launchLine() {
		// Parameter values appear in a fixed order with localhost as the document host. The @
		// separators stand as written, and the gateway port comes just before EasyAccess.
		return "; 1 Desk Acme TSAC localhost s1 @ 127.0.0.1 1 alice @ s3cret 0 768 1024 16 0 notepad @ work @ RC4 "
				+ server.getAddress().getPort() + " EasyAccess";
	}

	@Test
	public void installsAndLaunches() throws Exception {
		prepareInstallDir();
		XTSACInstaller applet = applet();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// stderr is captured to check that the password is masked in whatever the applet prints.
		System.setErr(new PrintStream(err, true));
		try {
			assertNull(dialogDuring(applet::start));
		} finally {
			System.setErr(stderr);
		}
		// Exactly one launch line means the launcher ran once.
		assertEquals(Collections.singletonList(launchLine()), launcherLog(1));
		assertArrayEquals(served, Files.readAllBytes(new File(installDir, "XTSACJavaConnect.jar").toPath()));
		// The manifest is not copied into the install folder, while ordinary entries such as
		// help/readme.txt are.
		assertFalse(new File(installDir, "MANIFEST.MF").exists() || new File(installDir, "META-INF").exists());
		assertTrue(new File(installDir, "help/readme.txt").isFile());
		assertTrue(err.toString().contains("********"));
		// The password appears only as asterisks.
		assertFalse(err.toString().contains("s3cret"));
	}

	@Test
	public void downloadsOnlyAnotherVersion() throws Exception {
		prepareInstallDir();
		File installed = new File(installDir, "XTSACJavaConnect.jar");
		// An older version is installed so that jar_version 2.0 forces a download.
		Files.write(installed.toPath(), connectJar("1.0"));
		assertNull(dialogDuring(applet()::start));
		assertTrue(requests.get() > 0);
		assertArrayEquals(served, Files.readAllBytes(installed.toPath()));
		launcherLog(1);

		requests.set(0);
		assertNull(dialogDuring(applet()::start));
		// The first run left version 2.0 installed, which matches jar_version, so the second run
		// downloads nothing yet still launches.
		assertEquals(0, requests.get());
		assertEquals(2, launcherLog(2).size());
		// This check relies on /proc and so runs on Linux only. It confirms the JVM keeps no
		// descriptor open on the installed jar after reading it.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(installed.getCanonicalPath(), fd.getCanonicalPath());
	}

	@Test
	public void stopDisconnects() throws Exception {
		prepareInstallDir();
		XTSACInstaller applet = applet();
		assertNull(dialogDuring(applet::start));
		launcherLog(1);
		applet.stop();
		// stop is expected to append the line "; 2" after the launch line.
		assertEquals("; 2", launcherLog(2).get(1));
	}

	@Test
	public void reportsMissingJar() throws Exception {
		served = null;
		// With served null the gateway returns 404.
		assertTrue(dialogDuring(applet()::start).startsWith("Error downloading files: "));
	}

	@Test
	public void reportsFileThatIsNotAJar() throws Exception {
		served = "not a jar".getBytes("UTF-8");
		assertTrue(dialogDuring(applet()::start).startsWith("Error extracting installation files: "));
	}

	@Test
	public void reportsInstallFolderThatCannotBeMade() throws Exception {
		// With the company name set to missing/, the test expects a failure that mentions
		// administrative privileges and no request to the gateway.
		parameters.put("company_name", "missing/");
		String dialog = dialogDuring(applet()::start);
		assertTrue(dialog, dialog.startsWith("Installation Failed: ") && dialog.contains("administrative privileges"));
		assertEquals(0, requests.get());
	}

	@Test
	public void reportsLauncherThatCannotRun() throws Exception {
		// Without prepareInstallDir the extracted launcher has no run bit, so the launch is
		// expected to fail with exactly this dialog.
		assertEquals("Installation Failed: Error : Remote Desktop/Application Execution Failed", dialogDuring(applet()::start));
	}
}
