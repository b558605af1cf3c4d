/*
 * Runs end-to-end publishing against a live main window. setUp makes a three-picture album once,
 * then starts FTP and SFTP servers on loopback whose home folders lie in the project folder. The
 * tests share the frame, the output folder and the accounts they register, and the Order
 * annotations fix their sequence: the second and fourth tests reuse the loop-ftp account and the
 * upload made by the first. An upload counts as done when the root folder's LAST_PUBLISHED_DATE is
 * set, and as correct when the server's file tree matches the output folder's.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;
import static se.dradedex.milenix.PublishHarness.*;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import info.cqs.remotefs.LoopbackServers;

/**
 * Publishing a made album with the main window's quick upload (publish window unseen) over FTP
 * and SFTP, and a smart re-upload; downloading the published album with the download window.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PublishTest {
	static MileNixFrame frame;
	static File out, ftpHome, sftpHome;
	static FtpServer ftp;
	static SshServer sftp;

	@BeforeAll
	static void setUp() throws Exception {
		// The second name has a space and a non-ASCII letter, so uploads and downloads must carry
		// such a name through.
		frame = start("a.jpg", "bö b.jpg");
		// A picture of noise, whose slide takes the rate-limited FTP server over a second
		java.awt.image.BufferedImage noise = new java.awt.image.BufferedImage(900, 600, java.awt.image.BufferedImage.TYPE_INT_RGB);
		// The fixed seed 1 makes the noise, and so the JPEG size, the same on every run.
		java.util.Random random = new java.util.Random(1);
		for (int y = 0; y < 600; y++)
			for (int x = 0; x < 900; x++)
				noise.setRGB(x, y, random.nextInt());
		javax.imageio.ImageIO.write(noise, "jpg", new File(images, "noise.jpg"));
		// The refresh runs on the event thread so the explorer picks up noise.jpg, written after
		// start; the wait then expects three pictures.
		edt(() -> { frame.albumExplorer.refreshAction.actionPerformed(null); return null; });
		waitFor(() -> frame.getRoot().getChildren().size() == 3, 20);
		out = makeAlbum(frame);
		ftpHome = new File(dir, "ftp");
		sftpHome = new File(dir, "sftp");
		// Each server home gets a public_html folder, which assertPublished expects as the parent
		// of the published images folder.
		new File(ftpHome, "public_html").mkdirs();
		new File(sftpHome, "public_html").mkdirs();
		ftp = LoopbackServers.ftp(ftpHome, 300, 100_000);
		sftp = LoopbackServers.sftp(sftpHome);
	}

	@AfterAll
	static void tearDown() throws Exception {
		// Only accounts named with the "loop-" prefix, which account() creates, are removed;
		// toArray gives an array to loop over while the account list itself changes.
		for (Object ap : AccountManager.getInstance().getAccounts().toArray())
			if (ap.toString().startsWith("loop-"))
				AccountManager.getInstance().removeAccount((AccountProfile) ap);
		ftp.stop();
		sftp.stop();
	}

	/** Relative path to size of every file below dir */
	static Map<String, Long> tree(File dir) throws IOException {
		// A TreeMap keeps keys sorted so a failed assertEquals shows both trees in the same order;
		// backslashes become slashes so keys match on every platform.
		Map<String, Long> m = new TreeMap<String, Long>();
		try (var s = Files.walk(dir.toPath())) {
			s.filter(Files::isRegularFile).forEach(p -> m.put(dir.toPath().relativize(p).toString().replace('\\', '/'), p.toFile().length()));
		}
		return m;
	}

	/** Presses Alt+Upload as the user does for a quick upload, and waits for the publishing data */
	static void quickUpload() throws Exception {
		AlbumObjectProperties props = frame.albumExplorer.getRootFolder().getProperties();
		// Removing the date first means the wait below can only be ended by this upload's mark,
		// not an earlier one.
		props.remove(AlbumObjectProperties.LAST_PUBLISHED_DATE);
		// The ALT_MASK modifier is what makes the publish action do a quick upload; invokeLater
		// leaves the test thread free to poll.
		SwingUtilities.invokeLater(() -> frame.actions.publishAction
				.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "upload", ActionEvent.ALT_MASK)));
		// The wait also ends when a dialog holding an option pane shows, so a failed upload stops
		// at the assertion below instead of running out the 120 seconds.
		waitFor(() -> props.get(AlbumObjectProperties.LAST_PUBLISHED_DATE) != null || errorShown(), 120);
		assertNotNull(props.get(AlbumObjectProperties.LAST_PUBLISHED_DATE), "upload failed");
	}

	static boolean errorShown() {
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (w.isShowing() && w instanceof javax.swing.JDialog && find((java.awt.Container) w, JOptionPane.class) != null)
				return true;
		return false;
	}

	static void assertPublished(File serverHome) throws IOException {
		AlbumObjectProperties props = frame.albumExplorer.getRootFolder().getProperties();
		assertEquals("public_html/images", props.get(AlbumObjectProperties.REMOTE_PATH));
		assertEquals("http://albums.example/images/", props.get(AlbumObjectProperties.ALBUM_URL));
		File remote = new File(serverHome, "public_html/images");
		// album.rss is left out and the server tree is cut down to the local names, so server-only
		// files such as the manifest and lifeboat, checked on their own, do not fail the
		// comparison; each file's size must match.
		Map<String, Long> local = tree(out), server = tree(remote);
		local.remove("album.rss");
		server.keySet().retainAll(local.keySet());
		assertEquals(local, server);
		assertTrue(local.containsKey("index.html"), local.toString());
		assertTrue(new File(remote, AlbumManifest.MANIFEST_NAME).isFile());
		assertTrue(new File(remote, UploadBean.LIFEBOAT_NAME).length() > 0);
	}

	@Test
	@Order(1)
	void quickUploadOverFtpThenOnlyChanges() throws Exception {
		// account() also makes this profile the current one, so the quick upload below goes to the
		// FTP server.
		AccountProfile ap = account(frame, TransferProtocol.ftp, LoopbackServers.port(ftp));
		// Advanced settings of the account, in the publish window: active mode, UTF-8 names
		SwingUtilities.invokeLater(() -> frame.actions.showPublishWindowAction.actionPerformed(null));
		JPublishWizard w = window(JPublishWizard.class, 20);
		SwingUtilities.invokeLater(() -> w.accountsStep.advancedAction.actionPerformed(null));
		JAdvancedAccountSettingsDialog adv = window(JAdvancedAccountSettingsDialog.class, 20);
		edt(() -> {
			// Passive mode is expected on by default before the test switches the account to
			// active mode with UTF-8 names.
			assertTrue(adv.passiveMode.isSelected());
			adv.passiveMode.setSelected(false);
			adv.ftpForceUTF8.setSelected(true);
			adv.okButton.doClick();
			return null;
		});
		// Polls until the profile shows the dialog's choices before the wizard is closed.
		waitFor(() -> !ap.isPassiveMode() && ap.isFtpForceUTF8(), 10);
		edt(() -> {
			w.dispose();
			return null;
		});
		quickUpload();
		assertPublished(ftpHome);

		File index = new File(out, "index.html");
		Files.writeString(index.toPath(), Files.readString(index.toPath()) + "<!-- changed -->");
		// Changed content and a modification time five seconds ahead make index.html differ from
		// the uploaded copy, while slides/a.html is deleted only locally.
		index.setLastModified(System.currentTimeMillis() + 5000);
		File gone = new File(out, "slides/a.html");
		assertTrue(gone.delete());
		// Clearing the server's record of stored paths leaves in it only what the second upload
		// sends.
		LoopbackServers.stored.clear();
		quickUpload();
		assertFalse(new File(ftpHome, "public_html/images/slides/a.html").exists(), "removed from the album, removed on the server");
		List<String> sent = new ArrayList<String>();
		// Files the upload writes on every run (manifest, lifeboat, RSS, stream and time-test
		// files) are filtered out, so exactly the changed index.html must remain.
		for (String s : LoopbackServers.stored)
			if (!s.matches(".*(manifest\\.jmf|lifeboat\\.zip|album\\.rss|\\.zipstream|timedifftester)$"))
				sent.add(s);
		assertEquals(List.of("/public_html/images/index.html"), sent);
		assertTrue(Files.readString(new File(ftpHome, "public_html/images/index.html").toPath()).endsWith("<!-- changed -->"));
	}

	@Test
	@Order(2)
	void abortedUploadLeavesThePublishWindowUsable() throws Exception {
		AlbumObjectProperties props = frame.albumExplorer.getRootFolder().getProperties();
		props.remove(AlbumObjectProperties.LAST_PUBLISHED_DATE);
		SwingUtilities.invokeLater(() -> frame.actions.showPublishWindowAction.actionPerformed(null));
		JPublishWizard w = window(JPublishWizard.class, 20);
		edt(() -> {
			// Clearing the selection before picking loop-ftp by name means the list always changes
			// to that account before connecting.
			w.accountsStep.accountList.setSelectedIndex(-1);
			for (int i = 0; i < w.accountsStep.accountList.getModel().getSize(); i++)
				if (w.accountsStep.accountList.getModel().getElementAt(i).getName().equals("loop-ftp"))
					w.accountsStep.accountList.setSelectedIndex(i);
			w.accountsStep.connectAction.actionPerformed(null);
			return null;
		});
		waitFor(() -> w.currentAccount != null, 30);
		javax.swing.Action upload = w.publishStep.fullUploadAction;
		SwingUtilities.invokeLater(() -> upload.actionPerformed(null));
		JTransferProgressDialog progress = window(JTransferProgressDialog.class, 20);
		// The abort is clicked as soon as the progress dialog shows; the slow slide of the noise
		// picture keeps the transfer running until then.
		edt(() -> { progress.abortButton.doClick(); return null; });
		// After an abort the upload action is enabled again, with no error dialog and no publish
		// date set.
		waitFor(() -> upload.isEnabled() || errorShown(), 60);
		assertFalse(errorShown(), "an abort is no error");
		assertNull(props.get(AlbumObjectProperties.LAST_PUBLISHED_DATE));

		SwingUtilities.invokeLater(() -> upload.actionPerformed(null));
		// The second full upload ends with a message naming the album's web address, answered with
		// the first option.
		assertTrue(answer(0).contains("http://albums.example/images/"), "told where it went");
		assertPublished(ftpHome);
		edt(() -> { w.dispose(); return null; });
	}

	@Test
	@Order(3)
	void quickUploadOverSftp() throws Exception {
		// The SFTP account becomes the current one; loop-ftp stays registered for the download
		// test.
		account(frame, TransferProtocol.sftp, sftp.getPort());
		quickUpload();
		assertPublished(sftpHome);
	}

	@Test
	@Order(4)
	void downloadPublishedAlbum() throws Exception {
		// Selecting loop-ftp makes the download window connect to the FTP server, whose
		// public_html/images holds the album uploaded by the first two tests.
		frame.engine.setAccountProfileName("loop-ftp");
		SwingUtilities.invokeLater(() -> frame.actions.importPublishedAlbum.actionPerformed(null));
		JDownloadWizard w = window(JDownloadWizard.class, 20);
		waitFor(() -> w.currentAccount != null, 30);
		RemoteFSNode webRoot = edt(() -> {
			RemoteFSNode root = (RemoteFSNode) w.publishStep.treeModel.getRoot();
			for (int i = 0; i < root.getChildCount(); i++)
				if (((RemoteFSNode) root.getChildAt(i)).getRemoteName().equals("public_html"))
					return (RemoteFSNode) root.getChildAt(i);
			return null;
		});
		assertNotNull(webRoot);
		edt(() -> {
			w.publishStep.remoteTree.expandPath(new TreePath(webRoot.getPath()));
			return null;
		});
		// Children of public_html are only loaded once the node is expanded, so the test waits for
		// them.
		waitFor(() -> webRoot.getChildCount() > 0, 30);
		edt(() -> {
			RemoteFSNode album = (RemoteFSNode) webRoot.getChildAt(0);
			assertEquals("images", album.getRemoteName());
			w.publishStep.remoteTree.setSelectionPath(new TreePath(album.getPath()));
			return null;
		});
		SwingUtilities.invokeLater(() -> w.publishStep.downloadAction.actionPerformed(null));
		JFileChooser chooser = inDialog(JFileChooser.class, 20);
		File target = new File(dir, "downloaded"); // a new folder, made by the download
		edt(() -> {
			chooser.setSelectedFile(target);
			chooser.approveSelection();
			return null;
		});
		// The message names target/images, so the album folder is made inside the chosen folder;
		// its tree must then match the output folder's, RSS aside.
		assertTrue(answer(0).contains(new File(target, "images").getPath()));
		Map<String, Long> local = tree(out), got = tree(new File(target, "images"));
		local.remove("album.rss");
		got.keySet().retainAll(local.keySet());
		assertEquals(local, got);
		edt(() -> {
			w.dispose();
			return null;
		});
	}
}
