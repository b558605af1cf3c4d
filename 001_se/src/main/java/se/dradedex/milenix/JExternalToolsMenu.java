/*
 * Builds a menu with one entry per file that ToolFileFilter accepts in the chained tools
 * directory, in the directory's sorted order. Choosing an entry pushes the main window's UI to the
 * engine on the event thread. It then starts a daemon thread that initialises the engine and runs
 * the file as a script, reporting failures in dialogs or the status bar. rebuildMenu can be called
 * again to refresh the entries.
 */
package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.script.ScriptException;
import javax.swing.AbstractAction;
import javax.swing.JMenu;

import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;

/**
 * The menu list for external tools
 */
@SuppressWarnings("serial")
class JExternalToolsMenu extends JMenu {
	private MileNixFrame ui;
	ChainedDirectory toolsDir;

	public JExternalToolsMenu(MileNixFrame ui) {
		this.ui = ui;
		init();
	}

	private void init() {
		toolsDir = Config.getConfig().chainedToolsDir;
		toolsDir.setSortFileList(true);
		rebuildMenu();
	}

	protected void rebuildMenu() {
		// Clearing first keeps repeated rebuilds from duplicating entries.
		removeAll();
		File[] tools = toolsDir.listFiles(new ToolFileFilter());
		for (File f : tools) {
			add(new ToolAction(f));
		}
	}

	class ToolAction extends AbstractAction {
		protected final File toolFile;

		public ToolAction(File toolFile) {
			// The menu label is the file's base name, and the tooltip shows its absolute path.
			super(IO.baseName(toolFile));
			this.toolFile = toolFile;
			putValue(SHORT_DESCRIPTION, toolFile.getAbsolutePath());
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// A binding failure here is reported, and the script thread is still started
				// afterwards.
				ui.ui2Engine();
			} catch (BeanBinderException ex) {
				Debug.showStackTraceDialog(JExternalToolsMenu.this, ex);
			}
			new Thread("ScriptingThread") {
				{
					// A daemon thread does not keep the JVM alive if the application exits while a
					// script is running.
					setDaemon(true);
				}

				@Override
				public void run() {
					try {
						ui.engine.init();
						// Only run the script if the tool file still exists
						if (toolFile.exists())
							ui.engine.processScript(toolFile);
					} catch (ScriptException ex) {
						Debug.showCopyableError(ui, ex, Msg.get("ui.scriptingError"));
					} catch (OperationAbortedException ex) {
						ui.statusBar.setText(Msg.get("ui.operationAborted"));
					} catch (Exception ex) {
						Debug.showStackTraceDialog(ui, ex);
					}
				}
			}.start();
		}
	}
}
