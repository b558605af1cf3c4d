/*
 * Shares the made album through the share window of a running main window, then checks the share
 * server's HTTP answers directly with HttpURLConnection. setUp finds one free port that the tests
 * share, and all tests work on the same shareBean, each setting the port and mapping it needs.
 * tearDown stops the server and removes every share, including those serverRules adds.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;
import static se.dradedex.milenix.PublishHarness.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.sbbi.upnp.impls.InternetGatewayDevice;
import net.sbbi.upnp.messages.UPNPResponseException;
import se.dradedex.net.Share;

/**
 * Sharing the made album from the built-in web server, set up through the share window, its
 * settings dialog (port, router port mapping through the UPnP stand-in) and the password dialog;
 * then the server's rules for paths, ranges and inactive shares.
 */
class ShareTest {
	static MileNixFrame frame;
	static JShareWindow win;
	static int port;

	@BeforeAll
	static void setUp() throws Exception {
		// Set before the window starts; the address check in the first test expects the shared
		// address to use this external address.
		System.setProperty("upnp.externalAddress", "203.0.113.7");
		frame = start("a.jpg");
		makeAlbum(frame);
		win = frame.shareWindow;
		// The socket binds port 0 to get a free port and is closed at once so the share server can
		// bind that port later.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
	}

	@AfterAll
	static void tearDown() throws Exception {
		win.shareBean.stop();
		for (Share s : win.shareBean.getShares().toArray(new Share[0]))
			win.shareBean.removeShare(s);
	}

	/** The status and body of a GET, with basic authentication when user is given */
	static String get(String path, String user, String password, String range) throws IOException {
		// Redirects are not followed so a 301 can be asserted; the body is read only below 400
		// because getInputStream throws for error codes, giving results such as "206 345" or "401
		// ".
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setInstanceFollowRedirects(false);
		if (user != null)
			c.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8)));
		if (range != null)
			c.setRequestProperty("Range", range);
		int code = c.getResponseCode();
		String body = code < 400 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
		return code + " " + body;
	}

	@Test
	void shareTheAlbumBehindAPassword() throws Exception {
		SwingUtilities.invokeLater(() -> frame.actions.showShareWindowAction.actionPerformed(null));
		waitFor(() -> win.isShowing(), 20);

		SwingUtilities.invokeLater(() -> win.settingsAction.actionPerformed(null));
		JWebServerSettingsDialog settings = window(JWebServerSettingsDialog.class, 20);
		edt(() -> {
			// The port is typed and router mapping switched on in the dialog; the wait below holds
			// until the bean reports the new port.
			settings.port.setText(Integer.toString(port));
			settings.doPortMapping.setSelected(true);
			settings.okButton.doClick();
			return null;
		});
		waitFor(() -> win.shareBean.getPort() == port, 10);

		edt(() -> {
			win.shareCurrentAction.actionPerformed(null);
			return null;
		});
		// Sharing the current album is expected to add a share under the URI "images" pointing at
		// the output folder; get() throws if there is none.
		Share share = win.shareBean.getShares().stream().filter(s -> s.uri.equals("images")).findFirst().get();
		assertEquals(frame.engine.getInterpretedOutputDirectory().getAbsolutePath(), share.localPath);

		SwingUtilities.invokeLater(() -> win.securityAction.actionPerformed(null));
		JShareSecuritySettingsDialog security = window(JShareSecuritySettingsDialog.class, 20);
		edt(() -> {
			security.passwordProtect.doClick();
			security.userName.setText("guest");
			security.password.setText("pw");
			security.okButton.doClick();
			return null;
		});
		waitFor(() -> share.passwordProtect, 10);

		edt(() -> {
			win.startAction.actionPerformed(null);
			return null;
		});
		assertTrue(win.shareBean.isRunning());
		// With mapping on, the address uses the external address and the mapped port, and the copy
		// action puts that address plus images/ on the clipboard.
		assertEquals("http://203.0.113.7:" + port + "/", win.shareBean.getAddress(), "external address of the mapped port");
		edt(() -> {
			win.copyAction.actionPerformed(null);
			return null;
		});
		assertEquals("http://203.0.113.7:" + port + "/images/",
				Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

		// The root listing needs no password, while images gives 401 without credentials or with a
		// wrong password and returns index.html unchanged with 200 for the right ones.
		assertTrue(get("/", null, null, null).contains("href=\"images/\""));
		assertTrue(get("/images/", null, null, null).startsWith("401"));
		assertTrue(get("/images/", "guest", "wrong", null).startsWith("401"));
		String index = Files.readString(new File(frame.engine.getInterpretedOutputDirectory(), "index.html").toPath());
		assertEquals("200 " + index, get("/images/", "guest", "pw", null));

		edt(() -> {
			win.stopAction.actionPerformed(null);
			return null;
		});
		// Once stopped, nothing listens on the port, so the connection itself fails with an
		// IOException.
		assertThrows(IOException.class, () -> get("/", null, null, null));
	}

	@Test
	void serverRules() throws Exception {
		File dir = Files.createTempDirectory("share").toFile();
		Files.writeString(new File(dir, "a.txt").toPath(), "0123456789");
		new File(dir, "sub").mkdir();
		Files.writeString(new File(dir.getParentFile(), "secret.txt").toPath(), "secret");
		// The third argument says whether a share is active; the inactive one must answer 404.
		Share open = new Share(dir.getPath(), "open", true), off = new Share(dir.getPath() + "x", "off", false);
		win.shareBean.addShare(open);
		win.shareBean.addShare(off);
		win.shareBean.setPort(port);
		win.shareBean.setDoPortMapping(false);
		win.shareBean.start();
		try {
			// a.txt holds the ten bytes 0 to 9: bytes=3-5 is inclusive and gives 345, bytes=-3
			// gives the last three, 789, and a start at 20, past the end, gives 416.
			assertEquals("206 345", get("/open/a.txt", null, null, "bytes=3-5"));
			assertEquals("206 789", get("/open/a.txt", null, null, "bytes=-3"));
			assertTrue(get("/open/a.txt", null, null, "bytes=20-").startsWith("416"));
			// A path climbing out of the share toward secret.txt in the parent folder must get 403
			// or 404 with no body.
			assertTrue(get("/open/../secret.txt", null, null, null).matches("40[34] "));
			// Folder paths without a trailing slash, the share root or a subfolder, get a 301
			// redirect.
			assertTrue(get("/open", null, null, null).startsWith("301"));
			assertTrue(get("/open/sub", null, null, null).startsWith("301"));
			assertTrue(get("/open/", null, null, null).contains("href=\"a.txt\""));
			assertTrue(get("/off/", null, null, null).startsWith("404"));
			assertTrue(get("/open/none.txt", null, null, null).startsWith("404"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails, so the other tests
			// can use it.
			win.shareBean.stop();
		}
	}

	@Test
	void aPortInUseLeavesNoMappingOnTheRouter() throws Exception {
		// The held socket makes start fail; deletePortMapping then throwing shows that no mapping
		// for that port was left on the router.
		try (ServerSocket busy = new ServerSocket(0)) {
			win.shareBean.setPort(busy.getLocalPort());
			win.shareBean.setDoPortMapping(true);
			assertThrows(IOException.class, () -> win.shareBean.start());
			assertThrows(UPNPResponseException.class,
					() -> InternetGatewayDevice.getDevices(0)[0].deletePortMapping(null, busy.getLocalPort(), "TCP"));
		} finally {
			win.shareBean.setDoPortMapping(false);
		}
	}
}
