/*
 * Runs a scripting console window: the top text area holds script text and the bottom area shows
 * output. The script language is chosen in a combo box, and the engine comes from a shared
 * ScriptEngineManager. On evaluation the selected text, or all of it, is run after the main
 * frame's UI state has been pushed to the album engine and fresh bindings have been built. The
 * result is printed to System.out. getPrintStream hands out an auto-flushing PrintStream built on
 * a ConsoleStream over the output area.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import se.dradedex.component.JPlainButton;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.RiverLayout;
import se.dradedex.io.ConsoleStream;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.WindowUtilities;
import se.dradedex.util.annotations.Text;

@SuppressWarnings("serial")
public class JConsoleFrame extends JFrame {
	JScrollPane topScrollPane = new JScrollPane();
	JPanel buttonPanel = new JPanel(new RiverLayout(4, 2));
	@Text("ui.scriptingLanguage")
	JLabel languageLabel = new JLabel();
	JComboBox languages = new JComboBox(ScriptLanguage.values());
	JTextArea console = new JSmartTextArea();
	JSplitPane jSplitPane = new JSplitPane();
	JScrollPane bottomScrollPane = new JScrollPane();
	JTextArea output = new JSmartTextArea();
	/**
	 * Autoflush is on, so each println reaches the ConsoleStream at once instead of waiting in the
	 * PrintStream buffer.
	 */
	PrintStream stream = new PrintStream(new ConsoleStream(output), true);
	MileNixFrame ui;
	ScriptEngine scriptEngine;
	/**
	 * Static and created once in the static block below, so every console window shares this
	 * loader and manager.
	 */
	private static ClassLoader loader;
	private static ScriptEngineManager manager;

	static {
		try {
			// The plugins directory is added as an extra search path, with this class's loader as
			// parent. Engines on the normal classpath stay visible, and the manager can also
			// discover engine jars placed in the plugins directory. A bad URL becomes a
			// RuntimeException, which fails class initialization.
			loader = new URLClassLoader(new URL[] { Config.getConfig().pluginsDir.toURL() }, JConsoleFrame.class.getClassLoader());
			manager = new ScriptEngineManager(loader);
		} catch (MalformedURLException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Text("ui.evaluate")
	Action evalExpression = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// A selection takes priority; getSelectedText returns null when nothing is
				// selected, and then the whole script text is evaluated.
				String expr = console.getSelectedText();
				if (expr == null)
					expr = console.getText();
				// Copies the main window's settings into the engine first, so scripts see current
				// values. If this throws BeanBinderException, evaluation is skipped and an error
				// dialog is shown.
				ui.ui2Engine();
				// For example, evaluating "4*(3+2);" prints "==> 20".
				System.out.println("==> " + processExpression(expr));
			} catch (ScriptException ex) {
				// Script errors get a copyable dialog, while OperationAbortedException only sets
				// the main window's status bar text.
				Debug.showCopyableError(JConsoleFrame.this, ex, Msg.get("ui.scriptingError"));
			} catch (OperationAbortedException ex) {
				ui.statusBar.setText(Msg.get("ui.operationAborted"));
			} catch (BeanBinderException ex) {
				Debug.showErrorDialog(JConsoleFrame.this, ex);
			}
		}
	};

	JButton evaluateButton = new JButton(evalExpression);

	@Text("ui.dumpThreads")
	Action dumpThreads = new AbstractAction(null, Icons.small("textdoc")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			MileNix.dumpThreads();
		}
	};

	JButton dumpThreadsButton = new JPlainButton(dumpThreads, false);

	/**
	 * Builds the window without a main frame, so ui stays null.
	 */
	public JConsoleFrame() {
		// Exceptions from jbInit are printed and swallowed, so the frame can end up only partly
		// built.
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public JConsoleFrame(MileNixFrame ui) {
		this.ui = ui;
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Component initialization
	void jbInit() throws Exception {
		WindowUtilities.setApplicationModalExclusion(this);
		Msg.maintainTranslated(this);
		ContextHelp.getInstance().add(buttonPanel, "SystemConsole");
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 4, 1, 4));
		buttonPanel.add(languageLabel);
		buttonPanel.add(languages);
		buttonPanel.add("hfill", Box.createHorizontalGlue());
		buttonPanel.add(evaluateButton);
		buttonPanel.add(dumpThreadsButton);
		buttonPanel.add(ContextHelp.getInstance().getContext(this).getHelpButton());

		// Keeps scriptEngine in step with the combo box selection; the explicit call below also
		// sets up the initial BeanShell engine and intro text.
		languages.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setScriptEngine((ScriptLanguage) languages.getSelectedItem());
			}
		});
		languages.setSelectedItem(ScriptLanguage.BEANSHELL);
		setScriptEngine(ScriptLanguage.BEANSHELL);

		console.setTabSize(3);
		jSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		jSplitPane.setLeftComponent(topScrollPane);
		jSplitPane.setRightComponent(bottomScrollPane);
		output.setColumns(100);
		output.setRows(20);
		Container content = getContentPane();
		content.add(buttonPanel, BorderLayout.NORTH);
		content.add(jSplitPane, BorderLayout.CENTER);
		bottomScrollPane.getViewport().add(output, null);
		topScrollPane.getViewport().add(console, null);

		// The menu shortcut mask is Ctrl on most platforms and Command on macOS. Both Ctrl+E and
		// Ctrl+Enter trigger the same action, and only while the script area has focus.
		KeyStroke ctrlE = KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		console.registerKeyboardAction(evalExpression, "evalExpression", ctrlE, JComponent.WHEN_FOCUSED);
		KeyStroke ctrlEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		console.registerKeyboardAction(evalExpression, "evalExpression", ctrlEnter, JComponent.WHEN_FOCUSED);

		// The divider is placed after pack so the top script area starts 100 pixels tall; setSize
		// then replaces the packed size with 640x500.
		pack();
		jSplitPane.setDividerLocation(100);
		setSize(new Dimension(640, 500));
	}

	private void importPackage(String packageName) throws ScriptException {
		// For example, "se.dradedex.util" becomes "import se.dradedex.util.*;". That syntax suits
		// BeanShell and Groovy, the only branches that call this.
		scriptEngine.eval("import " + packageName + ".*;");
	}

	private String getIntroText(ScriptLanguage language) {
		// Asks the manager for an engine of this language only to read its factory's engine name
		// for the banner.
		return "mileNix " + AlbumBean.getInternalVersion() + " system console running " + language + " (" + manager.getEngineByName(language.getLanguageName()).getFactory().getEngineName()
			+ ")\n" + "This section captures debug prints sent to System.out and System.err\n"
			+ "The top section evaluates expressions.\n" + "Press "
			+ KeyEvent.getKeyModifiersText(Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())
			+ "+E to evaluate an expression. (Evaluates selected text if selection is active)\n"
			+ "You have access to the basic mileNix implicit objects such as engine and window\n";
	}

	private void setScriptEngine(ScriptLanguage language) {
		try {
			scriptEngine = manager.getEngineByName(language.getLanguageName());

			// Groovy is recognised by its language name rather than by an enum constant.
			if (language == ScriptLanguage.BEANSHELL || language.getLanguageName().equals("Groovy")) {
				importPackage("se.dradedex.milenix");
				importPackage("se.dradedex.util");
				importPackage("se.dradedex.component");
				importPackage("net.miginfocom.swing");
				output.setText(getIntroText(language) + "\n" + "Sample expressions:\n" + "4*(3+2); // Basic calculations\n"
					+ "engine.getSkin(); // Use of implicit object\n"
					+ "for (AlbumObject ao : selectedObjects) System.out.println(ao); // Iterate over selected objects\n"
					+ "window.messageBox(\"You can interact with any Java object\");\n");
			} else if (language == ScriptLanguage.JAVASCRIPT) {
				// The JavaScript samples use albumEngine, which processExpression binds
				// explicitly, and print instead of System.out.println.
				output.setText(getIntroText(language) + "\n" + "Sample expressions:\n" + "4*(3+2); // Basic calculations\n"
					+ "albumEngine.getSkin(); // Use of implicit object\n"
					+ "for each (ao in selectedObjects) print(ao); // Iterate over selected objects\n"
					+ "window.messageBox(\"You can interact with any Java object\");\n");
			} else {
				output.setText(getIntroText(language));
			}
		} catch (ScriptException ex) {
			// If an import fails, the new engine stays selected, but the output area keeps its
			// previous text.
			Logger.getLogger(JConsoleFrame.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	public void setText(String text) {
		console.setText(text);
	}

	public String getText() {
		return console.getText();
	}

	public PrintStream getPrintStream() {
		return stream;
	}

	private Object processExpression(String expr) throws ScriptException {
		// A new Bindings object is built for each evaluation. Entries added later overwrite
		// earlier ones with the same key, so a user variable named currentFolder replaces the
		// explorer's value, and explicit puts override same-named globals.
		Bindings vars = scriptEngine.createBindings();
		ui.engine.addGlobals(vars);
		vars.put("rootFolder", ui.albumExplorer.getRootFolder());
		vars.put("currentFolder", ui.albumExplorer.getCurrentFolder());
		vars.put("selectedObjects", ui.albumExplorer.explorer.getSelectedAlbumObjects());
		vars.put("albumEngine", ui.engine);
		Map userVariables = ui.engine.getUserVariables();
		// A null map means there are no user variables to add.
		if (userVariables != null) {
			vars.putAll(userVariables);
		}
		AlbumBean.setVars(vars, scriptEngine);
		return scriptEngine.eval(expr);
	}
}
