/*
 * Drives sign-in, sign-out and sign-up through the main window, then the collaborative inbox
 * against a loopback FTP server, then the share panel's clipboard and browser hand-offs. The three
 * tests run in a fixed order. They share one frame and the SignInManager singleton, so each test
 * depends on the state the one before it leaves. The first test signs out at its end so that the
 * second starts signed out. The second removes the inbox folder property it set, so that the third
 * works on a root folder without an inbox.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;
import static se.dradedex.milenix.PublishHarness.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import info.cqs.remotefs.LoopbackServers;

/**
 * Sign in, out and up from the main window; the collaborative inbox on a loopback FTP
 * server (attach, fetch new, invite, detach); the share panel's address and community button.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignInTest {
	/**
	 * Opened once in setUp and used by every test, so window state carries from one ordered test
	 * to the next.
	 */
	static MileNixFrame frame;
	/**
	 * A singleton, so the signed-in state seen here is the same one the frame's actions change.
	 */
	static SignInManager sm = SignInManager.getInstance();

	@BeforeAll
	static void setUp() throws Exception {
		frame = start("a.jpg");
	}

	@AfterAll
	static void tearDown() {
		// Walks an array copy of the accounts, so removing entries does not disturb the collection
		// being iterated; only names beginning with "loop-" are removed.
		for (Object ap : AccountManager.getInstance().getAccounts().toArray())
			if (ap.toString().startsWith("loop-"))
				AccountManager.getInstance().removeAccount((AccountProfile) ap);
	}

	static void signIn(String user) throws Exception {
		// Posted with invokeLater because the action opens a modal dialog, which would block this
		// thread until the dialog is answered; the test thread instead waits for the dialog to
		// appear and fills it in.
		SwingUtilities.invokeLater(() -> frame.actions.signInAction.actionPerformed(null));
		inDialog(javax.swing.JOptionPane.class, 20);
		edt(() -> {
			sm.userName.setText(user);
			sm.password.setText("secret");
			return null;
		});
		// Chooses option 0 of the open dialog, then polls until the manager reports a signed-in
		// user; any user name is accepted with the password "secret".
		answer(0);
		waitFor(() -> sm.isSignedIn(), 10);
	}

	@Test
	@Order(1)
	void signInOutAndUp() throws Exception {
		// The community sharing action is disabled while nobody is signed in, enabled after
		// sign-in and disabled again after sign-out.
		Action community = frame.albumExplorer.sharePanel.milenixSharingAction;
		assertFalse(community.isEnabled());
		signIn("someone");
		assertEquals("someone", sm.getUserName());
		waitFor(() -> frame.accountStatusPanel.isVisible(), 10);
		assertTrue(community.isEnabled(), "community sharing follows sign-in");
		assertEquals("Sign out someone", edt(() -> frame.toolBars.signInOutButton.getText()));

		// While someone is signed in, the toolbar button's text reads "Sign out <name>" and a
		// click signs out.
		edt(() -> {
			frame.toolBars.signInOutButton.doClick();
			return null;
		});
		assertFalse(sm.isSignedIn());
		assertNull(sm.getUserName());
		waitFor(() -> !frame.accountStatusPanel.isVisible(), 10);
		assertFalse(community.isEnabled());

		// ran records that the follow-up action given to ensureSignedIn runs only after the
		// sign-up finally succeeds, and not after the rejected attempt.
		AtomicBoolean ran = new AtomicBoolean();
		Action then = new AbstractAction() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				ran.set(true);
			}
		};
		// ensureSignedIn shows a modal prompt, so it is posted to the event queue; answer(1) then
		// takes the option for having no account, which leads to the sign-up dialog.
		SwingUtilities.invokeLater(() -> frame.ensureSignedIn("Upload", then));
		answer(1); // no account yet
		JSignUpDialog su = window(JSignUpDialog.class, 20);
		edt(() -> {
			// The padded user name checks trimming: " new-user " ends up as "new-user" at the
			// assertion below.
			su.userName.setText(" new-user ");
			su.email.setText("new@example.org");
			su.password.setText("abc");
			su.confirm.setText("abc");
			// The sign-up action is posted rather than run here, because the three-character
			// password makes it show a modal message; answer(0) dismisses that message and returns
			// its text for the comparison.
			SwingUtilities.invokeLater(() -> su.signUpAction.actionPerformed(null));
			return null;
		});
		assertEquals(Msg.get("ui.passwordTooShort"), answer(0));
		assertFalse(sm.isSignedIn());
		edt(() -> {
			// With six characters the same sign-up goes through, signs the new user in and then
			// runs the follow-up action.
			su.password.setText("abcdef");
			su.confirm.setText("abcdef");
			su.signUpAction.actionPerformed(null);
			return null;
		});
		waitFor(() -> ran.get(), 10);
		assertEquals("new-user", sm.getUserName());
		// Signs out so the inbox test starts with nobody signed in.
		edt(() -> {
			frame.actions.signOutAction.actionPerformed(null);
			return null;
		});
	}

	@Test
	@Order(2)
	void collaborativeInbox() throws Exception {
		File home = new File(dir, "ftp");
		home.mkdirs();
		// Serves the directory home over FTP on a loopback port; ftp.stop in the finally block
		// shuts the server down even when an assertion fails.
		FtpServer ftp = LoopbackServers.ftp(home, 300);
		try {
			AccountProfile ap = account(frame, TransferProtocol.ftp, LoopbackServers.port(ftp));
			ap.setMyjalbum(true);
			AlbumObject root = frame.albumExplorer.getRootFolder();
			// Attaching creates inbox/images under the server's home directory and records the FTP
			// user in the root folder's properties.
			new CollaborationBean().attachInbox(root, ap);
			File inbox = new File(home, "inbox/images");
			assertTrue(inbox.isDirectory());
			assertEquals(LoopbackServers.USER, root.getProperties().get(CollaborationBean.INBOX_USER_NAME));

			// Once the inbox user is signed in, the fetch-new and invite actions become enabled.
			signIn(LoopbackServers.USER);
			waitFor(() -> frame.actions.fetchNewObjectsAction.isEnabled(), 10);
			assertTrue(frame.actions.inviteAction.isEnabled());
			// Putting a file straight into the server's inbox plays the part of a picture someone
			// has sent.
			Files.copy(new File(images, "a.jpg").toPath(), new File(inbox, "sent.jpg").toPath());
			edt(() -> {
				frame.actions.fetchNewObjectsAction.actionPerformed(null);
				return null;
			});
			// The fetch is done when the file has left the inbox and the action is enabled again;
			// the fetched copy must then match the source in length.
			waitFor(() -> !new File(inbox, "sent.jpg").exists() && frame.actions.fetchNewObjectsAction.isEnabled(), 30);
			assertEquals(new File(images, "a.jpg").length(), new File(images, "sent.jpg").length());

			// With an inbox attached, this action detaches it: the INBOX_FOLDER property is
			// cleared and the inbox directory is removed from the server.
			edt(() -> {
				frame.actions.attachDetachAction.actionPerformed(null);
				return null;
			});
			waitFor(() -> root.getProperties().get(CollaborationBean.INBOX_FOLDER) == null, 30);
			waitFor(() -> !inbox.exists(), 10);

			// An inbox folder that is gone on the server (550) holds nothing new
			root.getProperties().put(CollaborationBean.INBOX_FOLDER, "inbox/gone");
			// A fresh bean is asked about the folder that is gone on the server; it must return an
			// empty list rather than fail. It is then disconnected, and the property is removed so
			// that the next test sees no inbox.
			CollaborationBean cb = new CollaborationBean();
			assertTrue(cb.listNewObjects(ap, root).isEmpty());
			cb.disconnect();
			root.getProperties().remove(CollaborationBean.INBOX_FOLDER);
		} finally {
			ftp.stop();
		}
	}

	@Test
	@Order(3)
	void sharePanelCopiesTheAlbumAddress() throws Exception {
		AlbumObject root = frame.albumExplorer.getRootFolder();
		// The address contains a space, so the copied text must be the percent-encoded form
		// "my%20album".
		root.getProperties().put(AlbumObjectProperties.ALBUM_URL, "http://albums.example/my album/");
		root.getProperties().put("title", "My album");
		edt(() -> {
			frame.albumExplorer.shareModeAction.actionPerformed(null);
			return null;
		});
		waitFor(() -> frame.albumExplorer.sharePanel.isShowing(), 10);
		edt(() -> {
			// Finds the copy button by its label among all buttons nested in the address panel.
			JButton copy = null;
			for (JButton b : buttons(find(frame.albumExplorer.sharePanel, se.dradedex.explorer.JSharePanel.JAddressPanel.class)))
				if (Msg.get("ui.copyToClipboard").equals(b.getText()))
					copy = b;
			copy.doClick();
			return null;
		});
		assertEquals("http://albums.example/my%20album/",
				Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

		// Tumblr, Reddit and mail hand their addresses, the title encoded, to the browser
		File log = new File(System.getenv("XDG_OPEN_LOG"));
		// Deleted first so that only the three lines written by the actions below are counted.
		log.delete();
		se.dradedex.explorer.JSharePanel share = frame.albumExplorer.sharePanel;
		edt(() -> {
			for (Action a : new Action[] { share.tumblrAction, share.redditAction, share.emailAction })
				a.actionPerformed(null);
			return null;
		});
		// Polls until the log holds exactly three lines, one per action in the order called; only
		// Tumblr (index 0) and mail (index 2) are checked further.
		waitFor(() -> log.exists() && log.length() > 0 && lines(log).size() == 3, 10);
		java.util.List<String> opened = lines(log);
		assertTrue(opened.get(0).startsWith("http://www.tumblr.com/") && opened.get(0).endsWith("&name=My%20album"), opened.get(0));
		assertTrue(opened.get(2).startsWith("mailto:?to=&subject=My%20album&body="), opened.get(2));
	}

	/**
	 * Wraps the checked IOException so that the reader can be used inside the waitFor condition
	 * lambda.
	 */
	static java.util.List<String> lines(File f) {
		try {
			return Files.readAllLines(f.toPath());
		} catch (java.io.IOException ex) {
			throw new java.io.UncheckedIOException(ex);
		}
	}

	/**
	 * Depth-first search of the component tree. Every JButton is also a Container, so buttons
	 * nested inside buttons are collected too.
	 */
	static java.util.List<JButton> buttons(java.awt.Container c) {
		java.util.List<JButton> list = new java.util.ArrayList<JButton>();
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JButton)
				list.add((JButton) child);
			if (child instanceof java.awt.Container)
				list.addAll(buttons((java.awt.Container) child));
		}
		return list;
	}
}
