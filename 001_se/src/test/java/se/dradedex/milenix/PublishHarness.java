package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import info.cqs.remotefs.LoopbackServers;

/**
 * Starts the real main window on a project of pictures the test writes, and drives it from the
 * test thread.
 */
class PublishHarness {
	static File dir, images;

	/** Starts MileNix on a new project with the given pictures in the image folder "images" */
	static MileNixFrame start(String... pictures) throws Exception {
		dir = Files.createTempDirectory("publish").toFile();
		images = new File(dir, "images");
		images.mkdirs();
		for (int i = 0; i < pictures.length; i++) {
			BufferedImage bi = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.setColor(new Color(60 * i % 255, 140, 200));
			g.fillRect(0, 0, 120, 90);
			g.dispose();
			ImageIO.write(bi, "jpg", new File(images, pictures[i]));
		}
		File jap = new File(dir, "p.jap");
		Files.writeString(jap.toPath(), "skin=Tiger\ndirectory=" + images.getAbsolutePath() + "\noutputDirectory="
				+ new File(dir, "out").getAbsolutePath() + "\n");
		Config.getConfig().setAfterPublishAction(Config.AfterPublishAction.doNothing);
		MileNix.main(new String[] { jap.getAbsolutePath() });
		waitFor(() -> MileNix.mainFrame != null && MileNix.mainFrame.isShowing()
				&& MileNix.mainFrame.albumExplorer.getRootFolder() != null, 90);
		return MileNix.mainFrame;
	}

	/** Makes the album with the main window's "make all", its progress dialog closing when done */
	static File makeAlbum(MileNixFrame frame) throws Exception {
		File out = frame.engine.getInterpretedOutputDirectory();
		SwingUtilities.invokeLater(() -> {
			frame.preferencesWindow.closeProgressDialog.setSelected(true);
			frame.makeAlbum(false);
		});
		waitFor(() -> new File(out, "index.html").isFile(), 120);
		waitFor(() -> !frame.engine.isMakingAlbum() && !frame.progressDialog.isShowing(), 120);
		return out;
	}

	/** A saved account for the loopback server of the protocol, made the current one */
	static AccountProfile account(MileNixFrame frame, TransferProtocol protocol, int port) {
		AccountProfile ap = new AccountProfile("loop-" + protocol);
		ap.setProtocol(protocol);
		ap.setFtpServer("127.0.0.1");
		ap.setFtpPort(port);
		ap.setFtpUser(LoopbackServers.USER);
		ap.setFtpPassword(LoopbackServers.PASSWORD);
		ap.setWebRootURL("http://albums.example/");
		AccountManager.getInstance().addAccount(ap);
		frame.engine.setAccountProfileName(ap.getName());
		return ap;
	}

	static <T> T edt(Callable<T> c) throws Exception {
		AtomicReference<T> r = new AtomicReference<T>();
		AtomicReference<Exception> e = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception ex) {
				e.set(ex);
			}
		});
		if (e.get() != null)
			throw e.get();
		return r.get();
	}

	static void waitFor(BooleanSupplier cond, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(100);
		}
	}

	/** The first showing window of the class */
	static <T extends Window> T window(Class<T> cls, int seconds) throws Exception {
		AtomicReference<T> found = new AtomicReference<T>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (cls.isInstance(w) && w.isShowing() && w != MileNix.mainFrame) {
					found.set(cls.cast(w));
					return true;
				}
			return false;
		}, seconds);
		return found.get();
	}

	/** The showing dialog holding a component of the class, and that component */
	static <T extends Component> T inDialog(Class<T> cls, int seconds) throws Exception {
		AtomicReference<T> found = new AtomicReference<T>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					T t = find((Container) w, cls);
					if (t != null) {
						found.set(t);
						return true;
					}
				}
			return false;
		}, seconds);
		return found.get();
	}

	/** Answers the showing option pane with the option at the index (0 = yes/ok) */
	static String answer(int option) throws Exception {
		JOptionPane pane = inDialog(JOptionPane.class, 20);
		return edt(() -> {
			Object[] options = pane.getOptions();
			pane.setValue(options != null ? options[option] : Integer.valueOf(option));
			SwingUtilities.getWindowAncestor(pane).setVisible(false);
			return String.valueOf(pane.getMessage());
		});
	}

	static <T extends Component> T find(Container c, Class<T> cls) {
		for (Component child : c.getComponents()) {
			if (cls.isInstance(child))
				return cls.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, cls);
				if (t != null)
					return t;
			}
		}
		return null;
	}
}
