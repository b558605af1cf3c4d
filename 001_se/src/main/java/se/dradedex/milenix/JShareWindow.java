/*
 * A non-modal window for publishing local folders over HTTP, backed by the nested ShareBean, which
 * runs a JDK HttpServer and stores its settings and share list in one properties file. The
 * window's table reads ShareBean's live share list, and every add, edit or removal goes back
 * through ShareBean, which saves the file and, while serving, rebuilds the per-share contexts.
 * Starting and stopping fire a "running" property change. The window reacts on the Swing thread by
 * swapping the start/stop button, updating the status line and putting up or taking down the tray
 * icon. ShareBean's synchronized methods guard the server fields against the server's worker
 * threads.
 */
package se.dradedex.milenix;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import edu.stanford.ejalbert.BrowserLauncher;
import net.miginfocom.swing.MigLayout;
import se.dradedex.net.NetUtil;
import se.dradedex.net.PortMapping;
import se.dradedex.net.Share;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;

/**
 * Sharing albums from this computer: the list of shares (a local folder served at an address),
 * their passwords, the web server's settings, and start/stop. While the server runs, a tray icon
 * keeps the program reachable when its window is closed.
 */
public class JShareWindow extends JDialog {
	/**
	 * Owner window, used for the tray icon's image, for bringing the program back to front and for
	 * exiting from the tray menu.
	 */
	private final MileNixFrame frame;
	/**
	 * Its constructor reads the saved settings and shares, so the table is filled from the first
	 * paint.
	 */
	final ShareBean shareBean = new ShareBean();
	/** The tray icon while the server runs, where the system has a tray; null otherwise */
	TrayIcon trayIcon;

	/**
	 * Starts as a space rather than empty so the label takes a line's height in the layout before
	 * serverChanged sets real text.
	 */
	private final JLabel status = new JLabel(" ");
	/**
	 * Reads shareBean's list directly, so each change to the list must be followed by a fire...
	 * call for the table to repaint.
	 */
	private final SharesModel sharesModel = new SharesModel();
	private final JTable sharesTable = new JTable(sharesModel);
	/**
	 * Both dialogs are modal and built once, then reused for every edit.
	 */
	private final JWebServerSettingsDialog settingsDialog;
	private final JShareSecuritySettingsDialog securityDialog;

	/**
	 * Errors from start are shown rather than thrown. serverChanged runs after the event, which
	 * also covers a failed start, when no property change fires.
	 */
	final Action startAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			try {
				shareBean.start();
			} catch (Exception ex) {
				Debug.showErrorDialog(JShareWindow.this, ex);
			}
			SwingUtilities.invokeLater(JShareWindow.this::serverChanged);
		}
	};

	/**
	 * Also called with a null event from the tray menu; the state refresh is direct because it
	 * already runs on the Swing thread.
	 */
	final Action stopAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			shareBean.stop();
			serverChanged();
		}
	};

	final Action shareCurrentAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			// Shares the current album's output folder, addressed by the name of the album's own
			// folder and active from the start.
			AlbumBean engine = MileNixContext.getInstance().getEngine();
			File dir = engine.getInterpretedOutputDirectory();
			String name = new File(engine.getDirectory()).getName();
			addShare(new Share(dir.getAbsolutePath(), IO.webSafe(name), true));
		}
	};

	final Action addFolderAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			// Opens at the configured albums location and accepts only folders.
			JFileChooser chooser = new JFileChooser(Config.getConfig().getMyAlbumsLocation());
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (chooser.showOpenDialog(JShareWindow.this) == JFileChooser.APPROVE_OPTION) {
				File dir = chooser.getSelectedFile();
				addShare(new Share(dir.getAbsolutePath(), IO.webSafe(dir.getName()), true));
			}
		}
	};

	final Action removeAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			// Removal goes by Share equality; the table is told afterwards because it reads the
			// list directly.
			Share share = selectedShare();
			if (share != null) {
				shareBean.removeShare(share);
				sharesModel.fireTableDataChanged();
			}
		}
	};

	final Action securityAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			Share share = selectedShare();
			if (share == null)
				return;
			// Loads the share's fields into the dialog, then runs the dialog's own
			// passwordProtectAction with a null event so it reacts to the checkbox state just set.
			securityDialog.passwordProtect.setSelected(share.passwordProtect);
			securityDialog.userName.setText(share.userName != null ? share.userName : "");
			securityDialog.password.setText(share.password != null ? share.password : "");
			securityDialog.passwordProtectAction.actionPerformed(null);
			// Blocks until the dialog closes, because the dialog is modal.
			securityDialog.setVisible(true);
			share.passwordProtect = securityDialog.passwordProtect.isSelected();
			// The user name is trimmed but the password is kept as typed. sharesChanged then saves
			// and, while serving, rebuilds the contexts so the new credentials apply at once.
			share.userName = securityDialog.userName.getText().trim();
			share.password = securityDialog.password.getText();
			shareBean.sharesChanged();
		}
	};

	final Action settingsAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			// BeanBinder runs before the dialog shows and again only after OK, so cancelling
			// leaves the bean unchanged.
			BeanBinder.getProperties(shareBean, settingsDialog);
			settingsDialog.setVisible(true);
			if (settingsDialog.isOkPressed()) {
				try {
					BeanBinder.setProperties(shareBean, settingsDialog);
					shareBean.save();
					// A running server is bound to the old port and mapping, so it is restarted
					// for new settings to take effect.
					if (shareBean.isRunning()) {
						shareBean.stop();
						shareBean.start();
					}
				} catch (Exception ex) {
					Debug.showErrorDialog(JShareWindow.this, ex);
				}
				serverChanged();
			}
		}
	};

	final Action openAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			Share share = selectedShare();
			try {
				// Opens the selected share's address, or the root listing of all shares when
				// nothing is selected; the action is enabled only while running.
				BrowserLauncher.openURL(share != null ? shareBean.getAddress(share) : shareBean.getAddress());
			} catch (IOException ex) {
				Debug.showErrorDialog(JShareWindow.this, ex);
			}
		}
	};

	final Action copyAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			Share share = selectedShare();
			String address = share != null ? shareBean.getAddress(share) : shareBean.getAddress();
			// Same address choice as openAction; no clipboard owner is needed for a plain string.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(address), null);
		}
	};

	public JShareWindow(MileNixFrame frame) {
		// Not modal, and hidden rather than disposed on close, so serving goes on while the window
		// is closed.
		super(frame, false);
		this.frame = frame;
		settingsDialog = new JWebServerSettingsDialog(frame, true);
		securityDialog = new JShareSecuritySettingsDialog(frame, true);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		sharesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Column 0 holds the active checkbox, so it is kept narrow.
		sharesTable.getColumnModel().getColumn(0).setMaxWidth(60);
		sharesTable.getSelectionModel().addListSelectionListener(e -> selectionChanged());
		// Two columns, status and settings button on top, and a middle row for the table that
		// takes the extra space.
		getContentPane().setLayout(new MigLayout("fill, insets dialog", "[grow][]", "[][grow][]"));
		getContentPane().add(status, "growx");
		getContentPane().add(new JButton(settingsAction), "wrap");
		getContentPane().add(new JScrollPane(sharesTable), "span 2, grow, w 520, h 200, wrap");
		// This cell spans both columns and is split into seven parts for the seven buttons;
		// "gapright push" after the copy button pushes start/stop to the right edge.
		getContentPane().add(new JButton(shareCurrentAction), "span 2, split 7");
		getContentPane().add(new JButton(addFolderAction));
		getContentPane().add(new JButton(removeAction));
		getContentPane().add(new JButton(securityAction));
		getContentPane().add(new JButton(openAction));
		getContentPane().add(new JButton(copyAction), "gapright push");
		// One button whose action is swapped between start and stop as the server's state changes.
		final JButton startStop = new JButton(startAction);
		getContentPane().add(startStop);
		// The change may be fired from whatever thread called start or stop, so the Swing updates
		// are moved to the event thread.
		shareBean.addPropertyChangeListener(evt -> SwingUtilities.invokeLater(() -> {
			startStop.setAction(shareBean.isRunning() ? stopAction : startAction);
			serverChanged();
		}));
		// Texts are set before pack so the sizes fit the localized labels.
		setTexts();
		pack();
	}

	void setTexts() {
		setTitle(Msg.get("share.title"));
		startAction.putValue(Action.NAME, Msg.get("share.start"));
		stopAction.putValue(Action.NAME, Msg.get("share.stop"));
		shareCurrentAction.putValue(Action.NAME, Msg.get("share.shareCurrent"));
		addFolderAction.putValue(Action.NAME, Msg.get("share.addFolder") + "...");
		removeAction.putValue(Action.NAME, Msg.get("share.remove"));
		securityAction.putValue(Action.NAME, Msg.get("share.securitySettingsTitle") + "...");
		settingsAction.putValue(Action.NAME, Msg.get("share.settingsTitle") + "...");
		openAction.putValue(Action.NAME, Msg.get("share.open"));
		copyAction.putValue(Action.NAME, Msg.get("share.copyAddress"));
		// A structure change makes the table reread the column headers but also rebuilds its
		// columns, so the checkbox column's width limit is set again.
		sharesModel.fireTableStructureChanged();
		sharesTable.getColumnModel().getColumn(0).setMaxWidth(60);
		serverChanged();
	}

	/**
	 * Sharing the current album needs a made album, as the main window tells.
	 */
	void setShareCurrentEnabled(boolean enabled) {
		shareCurrentAction.setEnabled(enabled);
	}

	private void addShare(Share share) {
		// Uses Share's equals; on a match the existing share is selected instead of adding a
		// second one.
		if (shareBean.getShares().contains(share)) {
			// Same folder or address: take the existing one
			share = shareBean.getShares().get(shareBean.getShares().indexOf(share));
		} else {
			shareBean.addShare(share);
		}
		sharesModel.fireTableDataChanged();
		// The row is looked up after the table refresh so the selection lands on the current row
		// of that share.
		int row = shareBean.getShares().indexOf(share);
		sharesTable.getSelectionModel().setSelectionInterval(row, row);
	}

	private Share selectedShare() {
		int row = sharesTable.getSelectedRow();
		// The bounds check guards against a selection left over after the list changed.
		return row >= 0 && row < shareBean.getShares().size() ? shareBean.getShares().get(row) : null;
	}

	private void selectionChanged() {
		boolean selected = selectedShare() != null;
		// Remove and security need a selected share; open and copy fall back to the root address
		// and are only tied to the running state, in serverChanged.
		removeAction.setEnabled(selected);
		securityAction.setEnabled(selected);
	}

	/**
	 * Shows the server's state and puts up or takes down the tray icon.
	 */
	private void serverChanged() {
		boolean running = shareBean.isRunning();
		status.setText(running ? Msg.get("share.runningInfo", shareBean.getAddress()) : Msg.get("share.stoppedInfo"));
		openAction.setEnabled(running);
		copyAction.setEnabled(running);
		selectionChanged();
		// addTrayIcon may fail and leave trayIcon null, so the next state change tries again;
		// where there is no tray, none is made.
		if (running && trayIcon == null && SystemTray.isSupported()) {
			addTrayIcon();
		} else if (!running && trayIcon != null) {
			SystemTray.getSystemTray().remove(trayIcon);
			trayIcon = null;
		}
	}

	private void addTrayIcon() {
		// Stop and exit both stop serving and bring the main window back, and exit then quits
		// through the frame.
		PopupMenu menu = new PopupMenu();
		MenuItem show = new MenuItem(Msg.get("share.showWindow"));
		show.addActionListener(e -> showFrame());
		MenuItem stop = new MenuItem(Msg.get("share.stop"));
		stop.addActionListener(e -> {
			stopAction.actionPerformed(null);
			showFrame();
		});
		MenuItem exit = new MenuItem(Msg.get("ui.exitMenu"));
		exit.addActionListener(e -> {
			stopAction.actionPerformed(null);
			showFrame();
			frame.doExit();
		});
		menu.add(show);
		menu.add(stop);
		menu.addSeparator();
		menu.add(exit);
		Image image;
		// Uses the frame's first icon. Otherwise the 16-pixel share icon is painted into a
		// transparent image, because TrayIcon needs an Image rather than an Icon.
		if (!frame.getIconImages().isEmpty()) {
			image = frame.getIconImages().get(0);
		} else {
			Icon icon = Icons.get("share", 16);
			BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			icon.paintIcon(null, g, 0, 0);
			g.dispose();
			image = bi;
		}
		// The tooltip shows the address, read once when the icon is made.
		TrayIcon icon = new TrayIcon(image, Msg.get("share.runningInfo", shareBean.getAddress()), menu);
		icon.setImageAutoSize(true);
		// Fires when the tray icon itself is activated, which depends on the platform (often a
		// double click).
		icon.addActionListener(e -> showFrame());
		try {
			// add can throw where the tray is unavailable; trayIcon is set only after success, so
			// it stays null on failure.
			SystemTray.getSystemTray().add(icon);
			trayIcon = icon;
		} catch (Exception ex) {
			MileNix.logger.info("No tray icon: " + ex);
		}
	}

	private void showFrame() {
		frame.setVisible(true);
		frame.toFront();
	}

	/**
	 * Three columns: active, address and folder.
	 */
	private class SharesModel extends AbstractTableModel {
		public int getRowCount() {
			return shareBean.getShares().size();
		}

		public int getColumnCount() {
			return 3;
		}

		@Override
		public String getColumnName(int column) {
			return Msg.get(new String[] { "share.active", "share.address", "share.folder" }[column]);
		}

		@Override
		public Class<?> getColumnClass(int column) {
			// Boolean makes the table use a checkbox renderer and editor for column 0.
			return column == 0 ? Boolean.class : String.class;
		}

		public Object getValueAt(int row, int column) {
			Share share = shareBean.getShares().get(row);
			switch (column) {
			case 0:
				return share.active;
			case 1:
				return share.uri;
			default:
				return share.localPath;
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Only active and address can be edited; the folder stays fixed.
			return column < 2;
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			Share share = shareBean.getShares().get(row);
			if (column == 0) {
				share.active = (Boolean) value;
			} else {
				// The typed address is trimmed and passed through IO.webSafe; if nothing is left,
				// the old address stays. Each edit saves and, while serving, rebuilds the
				// contexts.
				String uri = IO.webSafe(value.toString().trim());
				if (uri.length() > 0)
					share.uri = uri;
			}
			shareBean.sharesChanged();
		}
	}

	/**
	 * The built-in web server. Each active share's folder is served at "/uri/", behind a password
	 * when the share asks for one; "/" lists the shares. Settings and shares are kept in the
	 * configuration folder. Port mapping on the router is asked for when the settings say so.
	 */
	public static class ShareBean {
		/**
		 * Matches one range only: "bytes=100-199", "bytes=100-" or "bytes=-500". A multi-range
		 * header such as "bytes=0-1,5-6" fails to match and gets the whole file.
		 */
		private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

		private final File settingsFile = Config.getConfigFile("sharing.properties", ".milenix-sharing.properties");
		/**
		 * Shared by the Swing thread and the server's worker threads; loops over it either lock it
		 * or copy it first.
		 */
		private final List<Share> shares = Collections.synchronizedList(new ArrayList<Share>());
		private final java.beans.PropertyChangeSupport pcs = new java.beans.PropertyChangeSupport(this);
		/**
		 * A free port is chosen only as a default; load replaces it with the saved one.
		 */
		private int port = NetUtil.getFreeServerPort();
		private String hostName = "";
		private boolean autoStart = false;
		private boolean doPortMapping = false;
		private String logType = "no";
		private String logDateFormat = "yyyy-MM-dd HH:mm:ss";
		private String logFileName = "milenix-share.log";

		/**
		 * Null exactly while stopped; isRunning tests this.
		 */
		private HttpServer server;
		private ExecutorService executor;
		private PortMapping portMapping;
		/**
		 * The share contexts now registered, kept so a rebuild can remove them.
		 */
		private final List<HttpContext> contexts = new ArrayList<HttpContext>();

		ShareBean() {
			load();
		}

		/**
		 * The live list, not a copy; changes should go through addShare and removeShare so they
		 * are saved.
		 */
		public List<Share> getShares() {
			return shares;
		}

		public synchronized boolean isRunning() {
			return server != null;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		/**
		 * The host name others reach this computer at; empty for the router's or this computer's
		 * address
		 */
		public String getHostName() {
			return hostName;
		}

		public void setHostName(String hostName) {
			this.hostName = hostName.trim();
		}

		public boolean isAutoStart() {
			return autoStart;
		}

		public void setAutoStart(boolean autoStart) {
			this.autoStart = autoStart;
		}

		public boolean isDoPortMapping() {
			return doPortMapping;
		}

		public void setDoPortMapping(boolean doPortMapping) {
			this.doPortMapping = doPortMapping;
		}

		/**
		 * "no", "console" or "file"
		 */
		public String getLogType() {
			return logType;
		}

		public void setLogType(String logType) {
			this.logType = logType;
		}

		public String getLogDateFormat() {
			return logDateFormat;
		}

		public void setLogDateFormat(String logDateFormat) {
			this.logDateFormat = logDateFormat;
		}

		public String getLogFileName() {
			return logFileName;
		}

		public void setLogFileName(String logFileName) {
			this.logFileName = logFileName.trim();
		}

		void addPropertyChangeListener(java.beans.PropertyChangeListener l) {
			pcs.addPropertyChangeListener(l);
		}

		/**
		 * Adds a share unless one has the same folder or address
		 */
		void addShare(Share share) {
			if (!shares.contains(share)) {
				shares.add(share);
				sharesChanged();
			}
		}

		void removeShare(Share share) {
			shares.remove(share);
			sharesChanged();
		}

		/**
		 * Saves the shares and serves them as they now are
		 */
		synchronized void sharesChanged() {
			save();
			if (server != null)
				createContexts();
		}

		/**
		 * Starts serving, mapping the port on the router first when asked to
		 */
		public synchronized void start() throws IOException {
			// A second start while running does nothing.
			if (server != null)
				return;
			if (doPortMapping) {
				try {
					portMapping = new PortMapping("MileNix", port);
				} catch (Exception ex) {
					// A failed mapping is only logged, so the server still starts and is reachable
					// on the local network.
					MileNix.logger.warning("Port mapping failed: " + ex);
				}
			}
			HttpServer s;
			try {
				// Backlog 0 asks for the system default. If binding fails, a mapping already made
				// is removed before rethrowing, so no half-started state is left.
				s = HttpServer.create(new InetSocketAddress(port), 0);
			} catch (IOException ex) {
				if (portMapping != null) {
					portMapping.deletePortMapping();
					portMapping = null;
				}
				throw ex;
			}
			// Four daemon worker threads, so open requests do not keep the program from exiting.
			executor = Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "Web server");
				t.setDaemon(true);
				return t;
			});
			s.setExecutor(executor);
			// Paths that no share context claims fall through to this root handler.
			s.createContext("/", this::listShares);
			// Assigned before createContexts, which uses the field, and all contexts exist before
			// s.start so the first requests find them.
			server = s;
			createContexts();
			s.start();
			MileNix.logger.info("Web server started at " + getAddress());
			pcs.firePropertyChange("running", false, true);
		}

		public synchronized void stop() {
			if (server == null)
				return;
			// Stops with no grace period for open exchanges, then interrupts the workers.
			server.stop(0);
			executor.shutdownNow();
			server = null;
			// Cleared without removeContext because the whole server is dropped.
			contexts.clear();
			if (portMapping != null) {
				portMapping.deletePortMapping();
				portMapping = null;
			}
			pcs.firePropertyChange("running", true, false);
		}

		/**
		 * The server's address, e.g. "http://192.168.0.2:5002/"
		 */
		public String getAddress() {
			// Host choice in order: the configured host name, then the router's external address
			// when mapped, then this computer's address, then "localhost". Port 80 is left out of
			// the address.
			String host = hostName;
			if (host.length() == 0 && portMapping != null) {
				try {
					host = portMapping.getExternalAddress();
				} catch (Exception ex) {
					host = "";
				}
			}
			if (host.length() == 0) {
				try {
					host = InetAddress.getLocalHost().getHostAddress();
				} catch (IOException ex) {
					host = "localhost";
				}
			}
			return "http://" + host + (port == 80 ? "" : ":" + port) + "/";
		}

		public String getAddress(Share share) {
			// With uri "summer" this gives the server address followed by "summer/", the context
			// path createContexts registers.
			return getAddress() + share.uri + "/";
		}

		/**
		 * Callers hold this object's lock and have a non-null server. Old contexts are removed
		 * first, then one is made for each active share; inactive shares get none, so their paths
		 * reach listShares and get 404.
		 */
		private void createContexts() {
			for (HttpContext c : contexts)
				server.removeContext(c);
			contexts.clear();
			synchronized (shares) {
				for (final Share share : shares) {
					if (!share.active)
						continue;
					HttpContext c;
					try {
						c = server.createContext("/" + share.uri + "/", ex -> serve(share, ex));
					} catch (IllegalArgumentException e) {
						MileNix.logger.warning("Can't serve " + share.uri + ": " + e);
						continue;
					}
					if (share.passwordProtect) {
						// The realm shown in the browser's login prompt is the share's address.
						// The credentials are compared with the share's fields when each request
						// arrives.
						c.setAuthenticator(new BasicAuthenticator(share.uri) {
							@Override
							public boolean checkCredentials(String user, String password) {
								return user.equals(share.userName) && password.equals(share.password);
							}
						});
					}
					contexts.add(c);
				}
			}
		}

		/**
		 * "/" lists the active shares; "/uri" goes on to "/uri/"; anything else is not found
		 */
		private void listShares(HttpExchange ex) throws IOException {
			// A path such as "/summer" has no trailing slash, so it misses the "/summer/" context
			// and lands here; it is redirected so relative links in the share resolve.
			String path = ex.getRequestURI().getPath();
			// A copy is walked so the list's lock is not held while answering.
			for (Share share : new ArrayList<Share>(shares)) {
				if (share.active && path.equals("/" + share.uri)) {
					ex.getResponseHeaders().set("Location", path + "/");
					respond(ex, 301, null);
					return;
				}
			}
			if (!path.equals("/")) {
				respond(ex, 404, "Not found");
				return;
			}
			StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>MileNix</title></head><body><ul>");
			for (Share share : new ArrayList<Share>(shares)) {
				if (share.active)
					html.append("<li><a href=\"").append(share.uri).append("/\">").append(escape(share.uri)).append("</a></li>");
			}
			html.append("</ul></body></html>");
			respond(ex, 200, html.toString());
		}

		/**
		 * Serves a file of the share's folder, index.html for a folder, or a listing of a folder
		 * without one. Paths leading out of the folder are refused. Single byte ranges are
		 * honoured, so videos can be played from any point.
		 */
		private void serve(Share share, HttpExchange ex) throws IOException {
			try {
				String method = ex.getRequestMethod();
				// Only reading methods are served; others get 405.
				if (!method.equals("GET") && !method.equals("HEAD")) {
					respond(ex, 405, "Method not allowed");
					return;
				}
				String path = ex.getRequestURI().getPath();
				// Strips the "/uri/" prefix: "/summer/a/b.jpg" with uri "summer" skips 6 + 2
				// characters and leaves "a/b.jpg". Math.min keeps a shorter path from throwing.
				String rel = path.substring(Math.min(path.length(), share.uri.length() + 2));
				File base = new File(share.localPath).getCanonicalFile();
				File f = new File(base, rel).getCanonicalFile();
				// Both paths are canonical, so ".." and links are resolved first. Path.startsWith
				// compares whole name elements, so a sibling folder whose name merely begins with
				// the base's name is not inside it.
				if (!f.toPath().startsWith(base.toPath())) {
					respond(ex, 403, "Forbidden");
					return;
				}
				if (f.isDirectory()) {
					// A folder without a trailing slash is redirected so relative links inside it
					// resolve.
					if (!path.endsWith("/")) {
						ex.getResponseHeaders().set("Location", path + "/");
						respond(ex, 301, null);
						return;
					}
					File index = new File(f, "index.html");
					if (!index.isFile()) {
						respond(ex, 200, listing(f));
						return;
					}
					f = index;
				}
				if (!f.isFile()) {
					respond(ex, 404, "Not found");
					return;
				}
				// Any exception before this still reaches the finally, so the exchange is always
				// closed.
				sendFile(ex, f, method.equals("HEAD"));
			} finally {
				ex.close();
			}
		}

		private void sendFile(HttpExchange ex, File f, boolean head) throws IOException {
			// Whole file by default: from 0 to length - 1. An empty file gives to = -1 and count
			// 0.
			long length = f.length(), from = 0, to = length - 1;
			int status = 200;
			String range = ex.getRequestHeaders().getFirst("Range");
			Matcher m = range != null ? RANGE.matcher(range) : null;
			// Applies only to a matching header on a non-empty file with at least one number;
			// "bytes=-" sends the whole file with status 200.
			if (m != null && m.matches() && length > 0 && (m.group(1).length() > 0 || m.group(2).length() > 0)) {
				if (m.group(1).length() == 0) {
					// A suffix range counts back from the end. With length 1000, "bytes=-300"
					// gives 700 to 999, and "bytes=-2000" is clamped to 0 to 999.
					from = Math.max(0, length - Long.parseLong(m.group(2)));
				} else {
					from = Long.parseLong(m.group(1));
					if (m.group(2).length() > 0)
						to = Math.min(to, Long.parseLong(m.group(2)));
				}
				if (from > to) {
					ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
					respond(ex, 416, null);
					return;
				}
				status = 206;
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
			}
			// Guessed from the file name. CSS and JavaScript are named by hand when the guess
			// finds nothing, since browsers may refuse styles or scripts served with the wrong
			// type.
			String type = URLConnection.guessContentTypeFromName(f.getName());
			if (type == null)
				type = f.getName().endsWith(".css") ? "text/css" : f.getName().endsWith(".js") ? "text/javascript" : "application/octet-stream";
			ex.getResponseHeaders().set("Content-Type", type);
			ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			// The HTTP date format, with English day and month names from Locale.US and the time
			// in UTC.
			ex.getResponseHeaders().set("Last-Modified", String.format(java.util.Locale.US, "%ta, %<td %<tb %<tY %<tT GMT",
					java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(f.lastModified()), java.time.ZoneOffset.UTC)));
			long count = to - from + 1;
			// For HttpServer, -1 means no body and 0 would mean chunked, so HEAD and empty files
			// send -1. Ranged responses give exactly the range's byte count.
			ex.sendResponseHeaders(status, head ? -1 : (count == 0 ? -1 : count));
			log(ex, status);
			if (head || count == 0)
				return;
			try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
				// Skips to the range's start, then copies at most count bytes in 64 KiB pieces,
				// stopping early if the file ends first.
				in.skipNBytes(from);
				byte[] buf = new byte[64 * 1024];
				while (count > 0) {
					int n = in.read(buf, 0, (int) Math.min(buf.length, count));
					if (n < 0)
						break;
					out.write(buf, 0, n);
					count -= n;
				}
			}
		}

		/**
		 * Entries are sorted by File's own ordering and hidden ones are skipped. Link targets are
		 * URL-encoded and the shown names HTML-escaped, with a "/" added for folders.
		 */
		private static String listing(File dir) {
			StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>")
					.append(escape(dir.getName())).append("</title></head><body><ul><li><a href=\"../\">..</a></li>");
			File[] files = dir.listFiles();
			if (files != null) {
				java.util.Arrays.sort(files);
				for (File f : files) {
					if (f.isHidden())
						continue;
					String name = f.getName() + (f.isDirectory() ? "/" : "");
					html.append("<li><a href=\"").append(IO.urlEncode(f.getName())).append(f.isDirectory() ? "/" : "").append("\">")
							.append(escape(name)).append("</a></li>");
				}
			}
			return html.append("</ul></body></html>").toString();
		}

		private static String escape(String s) {
			// "&" is replaced first so the entities added after it are not escaped a second time.
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}

		private void respond(HttpExchange ex, int status, String html) throws IOException {
			// A null html sends no body and no Content-Type, as for redirects and 416.
			byte[] body = html != null ? html.getBytes(StandardCharsets.UTF_8) : new byte[0];
			if (html != null)
				ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			boolean head = ex.getRequestMethod().equals("HEAD");
			// -1 marks an empty body, both for HEAD and for an empty html.
			ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
			log(ex, status);
			if (!head && body.length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
			ex.close();
		}

		/**
		 * One line a request, to the console or the log file as the settings say
		 */
		private void log(HttpExchange ex, int status) {
			// Any logType other than "console" or "file" writes nothing.
			if ("no".equals(logType))
				return;
			String date;
			try {
				// A new formatter for each line, since SimpleDateFormat is not thread-safe and
				// requests are logged from several worker threads. An invalid pattern from the
				// settings falls back to Date's default text.
				date = new SimpleDateFormat(logDateFormat).format(new Date());
			} catch (IllegalArgumentException e) {
				date = new Date().toString();
			}
			String line = date + " " + ex.getRemoteAddress().getAddress().getHostAddress() + " " + ex.getRequestMethod() + " "
					+ ex.getRequestURI() + " " + status;
			if ("console".equals(logType)) {
				System.out.println(line);
			} else if ("file".equals(logType)) {
				File logFile = new File(logFileName);
				if (!logFile.isAbsolute())
					logFile = new File(settingsFile.getParentFile(), logFileName);
				// Serializes appends so lines from the worker threads do not mix; the file is
				// opened in append mode for each line.
				synchronized (this) {
					try (PrintWriter w = new PrintWriter(new FileWriter(logFile, StandardCharsets.UTF_8, true))) {
						w.println(line);
					} catch (IOException e) {
						MileNix.logger.warning("Can't write to " + logFile + ": " + e);
					}
				}
			}
		}

		/**
		 * Writes the settings and the shares to the settings file
		 */
		synchronized void save() {
			// Shares are written as share.0.*, share.1.* and so on with no gaps, which load relies
			// on. A null user name or password is stored as empty. The file is rewritten in full;
			// a failed write is only logged.
			Properties props = new Properties();
			props.setProperty("port", Integer.toString(port));
			props.setProperty("hostName", hostName);
			props.setProperty("autoStart", Boolean.toString(autoStart));
			props.setProperty("doPortMapping", Boolean.toString(doPortMapping));
			props.setProperty("logType", logType);
			props.setProperty("logDateFormat", logDateFormat);
			props.setProperty("logFileName", logFileName);
			synchronized (shares) {
				for (int i = 0; i < shares.size(); i++) {
					Share s = shares.get(i);
					String p = "share." + i + '.';
					props.setProperty(p + "uri", s.uri);
					props.setProperty(p + "localPath", s.localPath);
					props.setProperty(p + "active", Boolean.toString(s.active));
					props.setProperty(p + "passwordProtect", Boolean.toString(s.passwordProtect));
					props.setProperty(p + "userName", s.userName != null ? s.userName : "");
					props.setProperty(p + "password", s.password != null ? s.password : "");
				}
			}
			try (OutputStream out = new FileOutputStream(settingsFile)) {
				props.store(out, "Sharing");
			} catch (IOException ex) {
				MileNix.logger.warning("Can't save sharing settings to " + settingsFile + ": " + ex);
			}
		}

		private void load() {
			// Without a file the defaults stay, including the free port picked at construction.
			if (!settingsFile.exists())
				return;
			Properties props = new Properties();
			try (InputStream in = new FileInputStream(settingsFile)) {
				props.load(in);
				// The settings keys are applied to this bean through BeanBinder. A read error is
				// logged, and the shares loop below still runs on whatever was read.
				BeanBinder.setProperties(this, props);
			} catch (Exception ex) {
				MileNix.logger.warning("Can't read sharing settings from " + settingsFile + ": " + ex);
			}
			// Reads shares in index order and stops at the first missing index, so any later ones
			// are never reached.
			for (int i = 0; props.containsKey("share." + i + ".uri"); i++) {
				String p = "share." + i + '.';
				Share s = new Share(props.getProperty(p + "localPath"), props.getProperty(p + "uri"),
						Boolean.parseBoolean(props.getProperty(p + "active")));
				s.passwordProtect = Boolean.parseBoolean(props.getProperty(p + "passwordProtect"));
				s.userName = props.getProperty(p + "userName", "");
				s.password = props.getProperty(p + "password", "");
				shares.add(s);
			}
		}
	}
}
