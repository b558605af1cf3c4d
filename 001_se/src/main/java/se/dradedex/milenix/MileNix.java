/*
 * Starts the application. main sets up per-user preferences, system properties, configuration and
 * the look and feel, and then takes one of three paths: it runs a console job, installs a skin or
 * plugin file, or builds the GUI through the constructor. The constructor holds
 * initializedOkMonitor while plugins and the main frame are created, then passes showing the frame
 * to the event thread, which sets the volatile initialized flag. secondaryMain handles later
 * launches that pass files: it polls that flag and then takes the same monitor, so it waits for
 * startup and for any start script to finish.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Color;
import java.awt.Font;
import java.beans.Beans;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.IconUIResource;

import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.Timer;

public class MileNix {

	public static Logger logger = Logger.getLogger("milenix");
	public static MileNixFrame mainFrame = null;
	/**
	 * Held by the constructor during startup and by the start-script thread; secondaryMain takes
	 * it as well, so its work waits until both have released it.
	 */
	public static final Object initializedOkMonitor = new Object();
	/**
	 * Volatile because the event thread sets it while ensureGuiStarted polls it from another
	 * thread.
	 */
	static volatile boolean initialized = false;
	private static Map globals = new HashMap();
	private static PrintStream err = System.err;
	private static SplashScreen splash = null;
	private MileNixAdapter dummyAdapter;
	private Timer dummyTimer;

	/**
	 * Used as the preferences key under which getTSD stores its first recorded value.
	 */
	static final String baseline = "v14";

	public static void dumpThreads() {
		try {
			// ensureUnique picks a fresh file name in the config directory for each dump. Each
			// thread is written as its toString line, then one line per stack frame, then a blank
			// line, and the file is opened in the system file browser. An IOException ends the
			// dump silently.
			final File logFile = IO.ensureUnique(MiniConfig.getMiniConfig().configDir, "thread-dump.txt");
			final PrintWriter log = new PrintWriter(new BufferedWriter(new FileWriter(logFile)));
			final Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
			for (Map.Entry<Thread, StackTraceElement[]> threadEntry : threads.entrySet()) {
				final StackTraceElement[] elements = threadEntry.getValue();
				log.println(threadEntry.getKey());
				for (StackTraceElement el : elements) {
					log.println(el);
				}
				log.println("");
			}
			log.close();
			BrowserLauncher.showInFileSystem(logFile);
		} catch (IOException ignore) {
		}
	}

	private static void setFontSize(int fontSize) {
		// 11 is the base size: every font in the UI defaults is shifted by fontSize - 11, so 13
		// turns a 12-point font into 14 and 9 turns it into 10. At 11 nothing changes.
		if (fontSize == 11) {
			return;
		}
		UIManager.getLookAndFeelDefaults().put("defaultFont", new Font("SansSerif", Font.PLAIN, fontSize));
		Set<Map.Entry<Object, Object>> entries = UIManager.getDefaults().entrySet();
		for (Map.Entry<Object, Object> entry : entries) {
			Object key = entry.getKey();
			// Only FontUIResource values are rescaled and written back; plain Font values in the
			// defaults keep their size.
			Object value = UIManager.get(key);
			if (value != null && value instanceof FontUIResource) {
				FontUIResource fr = (FontUIResource) value;
				FontUIResource f = new FontUIResource(fr.deriveFont(fr.getSize2D() - 11 + fontSize));
				UIManager.put(key, f);
			}
		}
	}

	public MileNix(String[] args) {
		splash = new SplashScreen();
		splash.setVisible(true);
		splash.toFront();
		// The monitor is held through plugin loading and frame creation only. The event-thread
		// task below runs after it has been released and does not hold it.
		synchronized (MileNix.initializedOkMonitor) {
			File projectFile = null;
			if (args.length > 0) {
				projectFile = new File(args[0]);
			}
			PluginManager.loadPlugins();
			try {
				// Catching Throwable lets startup continue when the JavaFX classes cannot be
				// loaded; only a message is printed.
				new JavaFXInit();
			} catch (Throwable t) {
				System.err.println("No JavaFX support");
			}
			if (Config.getConfig().isUseWatchdog()) {
				Watchdog.getInstance().run();
			}
			mainFrame = new MileNixFrame(projectFile);
			// Plugins are loaded before the main frame is built but initialised only after it
			// exists.
			PluginManager.initPlugins();
			final File onStart = new File(Config.getConfig().progDir, "system/onstart.bsh");
			splash.setVisible(false);

			SwingUtilities.invokeLater(() -> {
				mainFrame.setResizable(true);
				mainFrame.packThis();
				// A frame saved as iconified is packed but not shown here. initialized is still
				// set, so secondary launches go ahead, and they restore the frame to NORMAL.
				if (Config.getConfig().getWindowState() != JFrame.ICONIFIED) {
					mainFrame.setVisible(true);
					mainFrame.setFullscreenForMac();
					mainFrame.toFront();
				}
				initialized = true;
				if (onStart.exists()) {
					// Like the skin's onload script, which runs holding this monitor, the start
					// script works on the engine: the two must not run at the same time.
					new Thread(() -> {
						synchronized (MileNix.initializedOkMonitor) {
							try {
								SwingUtilities.invokeAndWait(() -> mainFrame.executeScript(onStart, null));
							} catch (Exception ex) {
								ex.printStackTrace(err);
							}
						}
					}, "Start script").start();
				}
				launchOnStartCode();
			});
		}
	}

	public static Object getGlobal(Object key) {
		return globals.get(key);
	}

	public static Object setGlobal(Object key, Object value) {
		return globals.put(key, value);
	}

	public static long getGUID() {
		try {
			Preferences prefs = Preferences.userNodeForPackage(MileNix.class);
			// Reads the id that main stores on first run as the current time in milliseconds; if
			// it is absent, unreadable or not a number, 0 is returned.
			return Long.valueOf(prefs.get("guid", "0"));
		} catch (Throwable e) {
			return 0;
		}
	}

	public static long getTSD(long now) {
		try {
			Preferences prefs = Preferences.userNodeForPackage(MileNix.class);
			// The first call stores now, and later calls return the stored value: a first run at
			// now = 5000 saves "5000", and later calls with any now return 5000. Any failure gives
			// 0.
			long sd = Long.valueOf(prefs.get(baseline, "-1"));
			if (sd == -1) {
				sd = now;
				prefs.put(baseline, String.valueOf(sd));
			}
			return sd;
		} catch (Throwable e) {
			return 0;
		}
	}

	public static long getTSD() {
		// If nothing has been stored yet, 0 itself is stored and returned.
		return getTSD(0);
	}

	public static boolean isUsingAlloyLAF() {
		return UIManager.getLookAndFeel().getClass().getName().indexOf("Alloy") >= 0;
	}

	public static boolean isUsingSystemLAF() {
		return UIManager.getLookAndFeel().getClass().getName().equals(UIManager.getSystemLookAndFeelClassName());
	}

	public static void main(String[] args) {
		File defaultProjectFile = Config.getConfigFile("defaults.jap", ".milenix-defaults.jap");
		try {
			logger.setUseParentHandlers(false);
			try {
				Preferences prefs = Preferences.userNodeForPackage(MileNix.class);
				long now = System.currentTimeMillis();
				// The id is created once, from the time of the first run, and reused afterwards;
				// the session property gets the current time on each start.
				String guid = prefs.get("guid", null);
				if (guid == null) {
					guid = String.valueOf(now);
					prefs.put("guid", guid);
				}
				System.setProperty("milenix.session", String.valueOf(now));
				// Called with the real time so that the first run fixes the stored value. Failures
				// in this block are ignored and startup continues.
				getTSD(now);
			} catch (Throwable e) {
			}
			// Only that exact os.name with a version starting with 6 is rewritten, so later code
			// reading os.name sees "Windows 8".
			if ("Windows NT (unknown)".equals(System.getProperty("os.name")) && System.getProperty("os.version").startsWith("6")) {
				System.setProperty("os.name", "Windows 8");
			}
			Config config = Config.getConfig();
			// Saved defaults are applied to Config first; the command-line options are applied to
			// the same Config afterwards.
			if (defaultProjectFile.exists()) {
				Properties props = IO.readPropertyFile(defaultProjectFile);
				try {
					BeanBinder.setProperties(config, props);
				} catch (BeanBinderException ex) {
					ex.printStackTrace(System.err);
				}
			}
			try {
				File signupFile = new File(config.progDir, "system/signup.properties");
				if (signupFile.exists()) {
					Properties extra = IO.readPropertyFile(signupFile);
					// Entries from signup.properties become system properties, replacing any
					// existing ones with the same name.
					System.getProperties().putAll(extra);
				}
			} catch (IOException ex) {
				ex.printStackTrace(System.err);
			}

			if (Platform.isMac() || Platform.isLinux()) {
				File userHomeDir = new File(System.getProperty("user.home"));
				File myPicturesDir = new File(userHomeDir, "Pictures");
				if (myPicturesDir.exists()) {
					System.setProperty("my.pictures.path", myPicturesDir.getAbsolutePath());
				}
				File desktopDir = new File(userHomeDir, "Desktop");
				if (desktopDir.exists()) {
					System.setProperty("desktop.path", desktopDir.getAbsolutePath());
				}
			}
			if (Platform.isMac()) {
				try {
					// Loaded by name through Beans.instantiate, so a missing class only prints an
					// error and startup goes on.
					Beans.instantiate(MileNix.class.getClassLoader(), "se.dradedex.milenix.SpecialMacHandler");
				} catch (ClassNotFoundException e) {
					MileNix.err.println("Error: Failed to load extended Mac support...");
					e.printStackTrace(MileNix.err);
				}

			} else if (Platform.isWindows()) {
				try {
					System.setProperty("my.pictures.path", Shell32Util.getMyPicturesPath());
					System.setProperty("desktop.path", Shell32Util.getDesktopPath());
				} catch (Exception ex) {
					ex.printStackTrace(MileNix.err);
				}
			} else if (Platform.isLinux()) {
			}
			if (!isAtleastJava9()) {
				UIManager.installLookAndFeel("Darcula", "com.bulenkov.darcula.DarculaLaf");

			}
			final Properties commandLineProperties = BeanBinder.parseArgsOptions(args);
			BeanBinder.setProperties(Config.getConfig(), commandLineProperties);
			// A missing texts bundle throws MissingResourceException, which the outer catch
			// reports with a hint about the program directory.
			SmartResourceBundle.getBundle(config.progDir, "texts/texts");

			// Any command-line option other than ui switches to console mode: the job runs, the
			// elapsed time is printed and the process exits without building the GUI. Including ui
			// keeps the GUI.
			if (commandLineProperties.size() > 0 && !commandLineProperties.containsKey("ui")) {
				Stopwatch timer = new Stopwatch();
				timer.start();
				new MileNixConsole(commandLineProperties);
				System.out.println("Elapsed time: " + timer);
				System.exit(0);
				return;
			}
			try {
				UIManager.setLookAndFeel(config.getLook());
				javax.swing.UIDefaults defaults = UIManager.getDefaults();
				// These two keys are filled only when the look and feel lacks them, while the dark
				// branch overwrites them. MileNixColor and MileNixBorders read such keys from
				// UIManager, so this must happen before they are first used.
				if (defaults.getColor("textSublimeText") == null) {
					defaults.put("textSublimeText", new javax.swing.plaf.ColorUIResource(64, 64, 64));
				}
				if (defaults.getColor("imageBorder") == null) {
					defaults.put("imageBorder", new javax.swing.plaf.ColorUIResource(220, 220, 220));
				}
				if (Platform.isDarkLookAndFeel()) {
					defaults.put("textHighlight", new ColorUIResource(164, 205, 255));
					defaults.put("text", new ColorUIResource(Color.decode("#2c2f31")));
					defaults.put("textSublimeText", new ColorUIResource(Color.decode("#dddddd")));
					defaults.put("imageBorder", new ColorUIResource(Color.decode("#505050")));
					defaults.put("Tree.closedIcon", new IconUIResource(Icons.small("folder-closed-1")));
					defaults.put("Tree.openIcon", new IconUIResource(Icons.small("folder-open-1")));
					defaults.put("Tree.collapsedIcon", new IconUIResource(Icons.small("collapsed")));
					defaults.put("Tree.rightToLeftCollapsedIcon", new IconUIResource(Icons.small("collapsed-left")));
					defaults.put("Tree.expandedIcon", new IconUIResource(Icons.small("expanded")));
					defaults.put("OptionPane.questionIcon", new IconUIResource(Icons.get("help-24", 48)));
					defaults.put("OptionPane.informationIcon", new IconUIResource(Icons.get("info-24", 48)));
					defaults.put("OptionPane.warningIcon", new IconUIResource(Icons.get("warning-24", 48)));
					defaults.put("OptionPane.errorIcon", new IconUIResource(Icons.get("error-24", 48)));
				}

				// Runs after the look and feel is set, because the shifted sizes are taken from
				// its fonts.
				setFontSize(config.getFontSize());
			} catch (ClassNotFoundException ex) {
				ex.printStackTrace(MileNix.err);
			} catch (UnsupportedLookAndFeelException ex) {
				ex.printStackTrace(MileNix.err);
			}
			// A first argument ending in .jaskin or .jaext installs that file instead of opening
			// the main window; for a skin, closing the manager exits the process.
			if (args.length > 0 && args[0].endsWith(".jaskin")) {
				SkinManager sm = new SkinManager();
				sm.setExitOnClose(true);
				sm.installSkin(new File(args[0]));
			} else if (args.length > 0 && args[0].endsWith(".jaext")) {
				PluginManager.installPlugin(new File(args[0]));
			} else {
				new MileNix(args);
			}
		} catch (MissingResourceException ex) {
			ex.printStackTrace(System.out);
			MileNix.err.println("MileNix: Cannot locate resources. Either set -programDirectory to MileNix install directory or run MileNix from its install directory.");
		} catch (Throwable e) {
			e.printStackTrace(MileNix.err);
			if (splash != null) {
				splash.onError(e);
			}
			// The exit status is the length of the exception's class name, so a
			// java.lang.NullPointerException exits with 30.
			System.exit(e.getClass().getName().length());
		}
	}

	public static void secondaryMain(final String[] args) {
		// Blocks the caller until the event thread has set initialized, then waits for the
		// monitor, which the start script may still hold.
		ensureGuiStarted();
		synchronized (MileNix.initializedOkMonitor) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					MileNix.mainFrame.setExtendedState(JFrame.NORMAL);
					MileNix.mainFrame.toFront();
					// An empty first argument only restores and raises the window. Whether to
					// install a skin or plugin is decided by the first argument alone; otherwise
					// every argument is opened as a file in the frame.
					if (args[0].length() > 0) {
						if (args[0].endsWith(".jaskin")) {
							new SkinManager().installSkin(new File(args[0]));
						} else if (args[0].endsWith(".jaext")) {
							PluginManager.installPlugin(new File(args[0]));
						} else {
							List<File> files = new ArrayList<File>();
							for (String s : args) {
								files.add(new File(s));
							}
							MileNixContext.getInstance().getFrame().addFiles(files);
						}
					}
				}
			});
		}
	}

	private static void ensureGuiStarted() {
		// Checks every 100 ms; an interrupt is printed and the wait goes on, so this returns only
		// once initialized is true.
		while (!initialized) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	private void launchOnStartCode() {
		final String onStartCodeUrl = MileNixSite.getInstance().getOnStartCodeUrl();
		final String onStartCodeClass = MileNixSite.getInstance().getOnStartCodeClassName();
		// Both the URL and the class name are needed; if either is null, nothing is started.
		if (onStartCodeUrl != null && onStartCodeClass != null) {
			// We can't be sure that site controlled code will ever return, so start it up
			// in its own thread!
			new Thread("onStartCodeThread") {
				@Override
				public void run() {
					try {
						// The class is loaded from the given URL with the application's class
						// loader as parent. It needs a no-argument constructor and must implement
						// MileNixPlugin, and it is then initialised and registered like other
						// plugins. Failures are printed only in debug mode.
						URLClassLoader cl = new URLClassLoader(new URL[] { new URL(onStartCodeUrl) }, this.getClass().getClassLoader());
						Class clazz = cl.loadClass(onStartCodeClass);
						MileNixPlugin onStartPlugin = (MileNixPlugin) clazz.newInstance();
						onStartPlugin.init(MileNixContext.getInstance().getPluginContext());
						PluginManager.registerPlugin(onStartPlugin);
					} catch (Exception ex) {
						if (Config.getConfig().isDebugMode()) {
							ex.printStackTrace(MileNix.err);
						}
					}

				}
			}.start();
		}
	}

	private static boolean isAtleastJava9() {
		// "1.8" parses to 1.8 and "11" to 11.0, so only 1.x runtimes count as below 9.
		return Double.parseDouble(System.getProperty("java.specification.version")) >= 9.0;
	}

}
