/*
 * Both steps are cards in one panel, and showStep switches between them and sets which button
 * Enter presses. Every remote call goes through runRemote onto the single worker thread, so
 * connecting, listing, folder changes and transfers run one at a time in the order they were
 * queued, and their results reach Swing through invokeLater. The two steps share uploadBean, which
 * holds the connection, and currentAccount, which is set only when a connect task succeeds and
 * which enables or disables the publish actions. An upload asked for while a connect is still
 * running is held in accountsStep.afterConnect and runs once the connection is made. When the
 * window is not showing, the end of that upload disposes it, and windowClosed then breaks off any
 * connect, queues a disconnect and shuts the worker down.
 */
package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFile;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.NamedThreadFactory;

import edu.stanford.ejalbert.BrowserLauncher;

/**
 * The publish window in two steps. The accounts step edits the accounts and connects with the
 * chosen one; the publish step shows the server's folders, where the album goes and at which
 * address, and uploads it (changes only or all), or uploads dropped files, makes and deletes
 * folders. The main window also drives it unseen: connect, then smart upload, for a quick
 * upload with only the progress dialog showing. Remote work runs in order on one thread of the
 * window's own.
 */
public class JPublishWizard extends JDialog {
	/**
	 * Card names, also compared in showStep to pick the default button.
	 */
	private static final String ACCOUNTS = "accounts", PUBLISH = "publish";

	final MileNixContext context;
	/**
	 * Shared by both steps, the tree's transfer handler and every remote task, so its connection
	 * is used from the worker thread.
	 */
	final UploadBean uploadBean = new UploadBean();
	/** The account connected with, null while not connected */
	AccountProfile currentAccount;
	public final AccountsStep accountsStep;
	public final PublishStep publishStep;

	private final CardLayout cards = new CardLayout();
	private final JPanel cardPanel = new JPanel(cards);
	/**
	 * A single thread runs tasks strictly in submission order: newFolder queues the create before
	 * the listing, so the listing runs after the folder exists.
	 */
	private final ExecutorService remoteThread = Executors.newSingleThreadExecutor(new NamedThreadFactory("Publish window"));

	public JPublishWizard(MileNixContext context) {
		// Not modal and owned by the main window, so the main window stays usable while this one
		// is open.
		super(context.getFrame(), false);
		this.context = context;
		setTitle(Msg.get(isDownload() ? "ui.importPublishedAlbum" : "publish.publishAlbumTitle"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// The steps are built after context is set because their constructors read it:
		// AccountsStep looks up the engine's account, and PublishStep calls selectionChanged.
		accountsStep = new AccountsStep();
		publishStep = new PublishStep();
		cardPanel.add(accountsStep, ACCOUNTS);
		cardPanel.add(publishStep, PUBLISH);
		getContentPane().add(cardPanel);
		showStep(ACCOUNTS);
		// Runs after any dispose, whether the user closed the window or an unseen upload disposed
		// it, so the worker is always shut down.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				close();
			}
		});
		// Set on the card panel before pack so both steps get the same 640 by 440 area, whatever
		// their contents.
		cardPanel.setPreferredSize(new Dimension(640, 440));
		pack();
		setLocationRelativeTo(getOwner());
	}

	/**
	 * Shows a step, with Enter pressing its main button
	 */
	private void showStep(String step) {
		cards.show(cardPanel, step);
		getRootPane().setDefaultButton(step.equals(ACCOUNTS) ? accountsStep.connectButton : publishStep.mainButton);
	}

	/**
	 * True for the window that fetches a published album instead of publishing one
	 */
	protected boolean isDownload() {
		// Decides the title and whether the publish step gets the download button or the folder,
		// address and upload controls.
		return false;
	}

	/**
	 * Breaks off a connect under way and disconnects, off the event thread.
	 */
	private void close() {
		try {
			// Called on the calling thread, not queued, because the worker may be blocked inside a
			// connect; any exception, such as having nothing to abort, is ignored.
			uploadBean.getRemoteFS().abortConnect();
		} catch (Exception ignore) {
		}
		// Queued behind any pending tasks, so the disconnect runs after them.
		remoteThread.execute(new Runnable() {
			public void run() {
				uploadBean.disconnect();
			}
		});
		// Tasks already queued still run, but new ones are refused; runRemote checks isShutdown so
		// that a late request is dropped instead of being rejected.
		remoteThread.shutdown();
	}

	/**
	 * Runs remote work on the window's thread; a failure is shown in a dialog while the window is
	 * open. Work queued while the window is closing is dropped.
	 */
	private void runRemote(final RemoteTask task) {
		if (remoteThread.isShutdown())
			return;
		remoteThread.execute(new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (OperationAbortedException ex) {
					// The user stopped it: the task ends as a failure does, without a message
					SwingUtilities.invokeLater(task::failed);
				} catch (final Exception ex) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Closing the window breaks its connection off: what fails then ends as
							// an abort does
							boolean closed = remoteThread.isShutdown();
							// failed runs before the closed check, so a task can undo its own
							// state even when no message is shown.
							task.failed();
							if (closed)
								return;
							// Remote file system errors get UploadBean's own dialog; any other
							// exception gets the general error dialog.
							if (ex instanceof RemoteFSException)
								UploadBean.showErrorDialog(dialogOwner(), (RemoteFSException) ex, null, getTitle());
							else
								Debug.showErrorDialog(dialogOwner(), ex);
						}
					});
				}
			}
		});
	}

	/**
	 * run executes on the worker and posts its own success work to the event thread; failed is
	 * called only after run throws, never after success.
	 */
	private abstract static class RemoteTask {
		abstract void run() throws Exception;

		/** Called on the event thread after run failed */
		void failed() {
		}
	}

	/**
	 * The window for messages and progress: this one when showing, else the main window
	 */
	private Window dialogOwner() {
		// While the wizard is hidden, as in the quick upload, messages and progress are parented
		// to the main window so that they can be seen.
		return isShowing() ? this : context.getFrame();
	}

	private JTransferProgressDialog createProgressDialog(String title) {
		Window owner = dialogOwner();
		// JTransferProgressDialog takes either a dialog or a frame as its owner, so the owner's
		// type picks the constructor.
		return owner instanceof JDialog ? new JTransferProgressDialog((JDialog) owner, title, true)
				: new JTransferProgressDialog(context.getFrame(), title, true);
	}

	private static void closeProgressDialog(final JTransferProgressDialog dlg) {
		// Called from the worker in a finally block, so the dialog is hidden and disposed on the
		// event thread instead.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dlg.setVisible(false);
				dlg.dispose();
			}
		});
	}

	/**
	 * The accounts, the fields of the selected one, and connect.
	 */
	public class AccountsStep extends JPanel {
		final JList<AccountProfile> accountList = new JList<AccountProfile>(AccountManager.getInstance().getAccounts());
		final JTextField name = new JTextField(20);
		final JComboBox<TransferProtocol> protocol = new JComboBox<TransferProtocol>(new DefaultComboBoxModel<TransferProtocol>(TransferProtocol.values()));
		final JTextField ftpServer = new JTextField(20);
		public final JTextField ftpUser = new JTextField(20);
		final JPasswordField ftpPassword = new JPasswordField(20);
		final JTextField ftpWebRootDirectory = new JTextField(20);
		final JTextField webRootURL = new JTextField(20);
		final JAdvancedAccountSettingsDialog advancedDialog = new JAdvancedAccountSettingsDialog(JPublishWizard.this, true);
		final JLabel status = new JLabel(" ");
		final JButton connectButton;
		/**
		 * The account whose values the fields show; storeShown writes back into it, so it can lag
		 * behind the list selection until the selection listener runs.
		 */
		private AccountProfile shown;
		/** Set while connecting */
		private boolean connecting;
		/** Work asked for while connecting, run once connected */
		private Runnable afterConnect;

		public final Action connectAction = new AbstractAction(Msg.get("publish.connect")) {
			public void actionPerformed(ActionEvent e) {
				connect();
			}
		};

		final Action newAction = new AbstractAction(Msg.get("publish.new")) {
			public void actionPerformed(ActionEvent e) {
				// addAccount saves the shown fields first; focusing and selecting the name lets
				// the user type over the placeholder name at once.
				addAccount(new AccountProfile(Msg.get("publish.NewAccount")));
				name.requestFocusInWindow();
				name.selectAll();
			}
		};

		final Action removeAction = new AbstractAction(Msg.get("publish.remove")) {
			public void actionPerformed(ActionEvent e) {
				AccountProfile ap = accountList.getSelectedValue();
				if (ap != null && JOptionPane.showConfirmDialog(JPublishWizard.this, Msg.get("publish.removeAccountQuestion", ap.getName()),
						getTitle(), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
					// Cleared before the removal so that the selection change it causes does not
					// store the fields into the removed account.
					shown = null;
					AccountManager.getInstance().removeAccount(ap);
					// After a removal the first account is selected; with none left, show(null)
					// blanks and disables the fields.
					if (accountList.getModel().getSize() > 0)
						accountList.setSelectedIndex(0);
					else
						show(null);
				}
			}
		};

		final Action advancedAction = new AbstractAction(Msg.get("ui.advancedPanel") + "...") {
			public void actionPerformed(ActionEvent e) {
				AccountProfile ap = accountList.getSelectedValue();
				if (ap == null)
					return;
				// The account's values are copied into the dialog and read back as soon as
				// setVisible returns, which for a modal dialog is after it closes; the accounts
				// are then saved.
				BeanBinder.getProperties(ap, advancedDialog);
				advancedDialog.setVisible(true);
				BeanBinder.setProperties(ap, advancedDialog);
				AccountManager.getInstance().save();
			}
		};

		AccountsStep() {
			// The list column is a fixed 200 pixels wide; the field column grows.
			super(new MigLayout("fill, insets dialog", "[200!][grow][]", "[grow][]"));
			connectButton = new JButton(connectAction);
			accountList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// When the selection moves, shown still holds the old account, so its edited fields
			// are stored before show loads the new one.
			accountList.addListSelectionListener(e -> {
				if (!e.getValueIsAdjusting()) {
					storeShown();
					show(accountList.getSelectedValue());
				}
			});
			// show selects the account's own protocol after setting shown, so its action event
			// finds them equal and changes nothing; with no account shown it does nothing either.
			protocol.addActionListener(e -> {
				// A port left at the other protocol's default follows the protocol
				AccountProfile ap = shown;
				TransferProtocol p = (TransferProtocol) protocol.getSelectedItem();
				if (ap != null && p != null && ap.getProtocol() != p) {
					// If the port equals the default port of any protocol, it becomes the new
					// protocol's default; any other port, which the user set, is kept.
					for (TransferProtocol other : TransferProtocol.values())
						if (ap.getFtpPort() == other.getDefaultPort())
							ap.setFtpPort(p.getDefaultPort());
					ap.setProtocol(p);
				}
			});
			JPanel fields = new JPanel(new MigLayout("insets 0, wrap 2", "[][grow,fill]"));
			fields.add(new JLabel(Msg.get("publish.accountName")));
			fields.add(name);
			fields.add(new JLabel(Msg.get("publish.protocol")));
			fields.add(protocol, "growx 0");
			fields.add(new JLabel(Msg.get("ui.server")));
			fields.add(ftpServer);
			fields.add(new JLabel(Msg.get("ui.userName")));
			fields.add(ftpUser);
			fields.add(new JLabel(Msg.get("ui.password")));
			fields.add(ftpPassword);
			fields.add(new JLabel(Msg.get("publish.webRootDirectory")));
			fields.add(ftpWebRootDirectory);
			fields.add(new JLabel(Msg.get("publish.webRootURL")));
			fields.add(webRootURL);
			fields.add(new JButton(advancedAction), "skip, growx 0");
			fields.add(status, "span 2, growx");
			add(new JScrollPane(accountList), "grow");
			add(fields, "span 2, grow, wrap");
			add(new JButton(newAction), "split 2, sg b");
			add(new JButton(removeAction), "sg b");
			add(connectButton, "skip, tag ok");

			// Selecting the account the engine remembers fires the selection listener, which shows
			// it; with none, the fields are shown empty and disabled.
			AccountProfile current = AccountManager.getInstance().findCurrentAccount(context.getEngine());
			if (current != null)
				accountList.setSelectedValue(current, true);
			else
				show(null);
		}

		private void show(AccountProfile ap) {
			shown = ap;
			boolean on = ap != null;
			for (Component c : new Component[] { name, protocol, ftpServer, ftpUser, ftpPassword, ftpWebRootDirectory, webRootURL })
				c.setEnabled(on);
			advancedAction.setEnabled(on);
			removeAction.setEnabled(on);
			connectAction.setEnabled(on);
			name.setText(on ? ap.getName() : "");
			// With no account, ftp is shown; the protocol listener ignores it because shown is
			// null.
			protocol.setSelectedItem(on ? ap.getProtocol() : TransferProtocol.ftp);
			ftpServer.setText(on ? ap.getFtpServer() : "");
			ftpUser.setText(on ? ap.getFtpUser() : "");
			ftpPassword.setText(on ? ap.getFtpPassword() : "");
			String webRoot = on ? ap.getFtpWebRootDirectory() : "";
			// The VALUE_UNSET marker appears as an empty field, and storeShown turns an empty
			// field back into VALUE_UNSET.
			ftpWebRootDirectory.setText(AccountProfile.VALUE_UNSET.equals(webRoot) ? "" : webRoot);
			webRootURL.setText(on ? ap.getWebRootURL() : "");
		}

		/**
		 * Writes the fields into the account they show and saves the accounts
		 */
		private void storeShown() {
			AccountProfile ap = shown;
			if (ap == null)
				return;
			// Only the name and the web root directory are trimmed; the other fields are stored as
			// typed.
			ap.setName(name.getText().trim());
			ap.setProtocol((TransferProtocol) protocol.getSelectedItem());
			ap.setFtpServer(ftpServer.getText());
			ap.setFtpUser(ftpUser.getText());
			ap.setFtpPassword(new String(ftpPassword.getPassword()));
			String webRoot = ftpWebRootDirectory.getText().trim();
			ap.setFtpWebRootDirectory(webRoot.length() == 0 ? AccountProfile.VALUE_UNSET : webRoot);
			ap.setWebRootURL(webRootURL.getText());
			AccountManager.getInstance().save();
			// Repainted so that the list shows a changed account name at once.
			accountList.repaint();
		}

		/**
		 * Adds the account to the saved ones and selects it
		 */
		public void addAccount(AccountProfile ap) {
			storeShown();
			AccountManager.getInstance().addAccount(ap);
			accountList.setSelectedValue(ap, true);
		}

		/**
		 * Connects with the selected account on the window's thread; on success the publish step
		 * shows the server. The engine remembers the account for the project.
		 */
		void connect() {
			// The fields are stored first so that the connect uses what is on screen, not the last
			// saved values.
			storeShown();
			final AccountProfile ap = accountList.getSelectedValue();
			if (ap == null)
				return;
			// Disabled until the task succeeds or fails, so a second connect cannot be queued on
			// top of the first.
			connectAction.setEnabled(false);
			connecting = true;
			status.setText(Msg.get("publish.connectingInfo", ap.getFtpServer()));
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			runRemote(new RemoteTask() {
				void run() throws Exception {
					// Any earlier connection is dropped first, so changing accounts never keeps
					// the old server open.
					uploadBean.disconnect();
					uploadBean.setAccountProperties(ap);
					uploadBean.connect();
					final UploadBean.PathFinder finder = uploadBean.getPathFinder(ap, context.getEngine());
					// The path finder and the first listing are fetched on the worker, so the
					// event thread only has to build the tree from them.
					final RemoteFile[] listing = uploadBean.getRemoteFS().getFiles(rootPath(ap));
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// currentAccount is set only here, on the event thread after a
							// successful connect, so the publish actions are enabled only with a
							// working connection.
							currentAccount = ap;
							if (context.getEngine() != null)
								context.getEngine().setAccountProfileName(ap.getName());
							connectAction.setEnabled(true);
							status.setText(" ");
							setCursor(null);
							publishStep.connected(finder, listing);
							showStep(PUBLISH);
							connecting = false;
							// afterConnect is taken and cleared before it runs, so held work runs
							// once; connecting is already false, and currentAccount is already
							// set, so uploadAlbum goes ahead instead of holding itself again.
							Runnable r = afterConnect;
							afterConnect = null;
							if (r != null)
								r.run();
						}
					});
				}

				@Override
				void failed() {
					connectAction.setEnabled(true);
					status.setText(" ");
					setCursor(null);
					connecting = false;
					// Work that waited for the connection is dropped; unseen, the window goes
					if (afterConnect != null && !isShowing())
						dispose();
					afterConnect = null;
				}
			});
		}

		private String rootPath(AccountProfile ap) {
			// Uses the same choice as the root node built in PublishStep.connected, so the first
			// listing fills that root.
			return ap.isShowServerRootDirectory() ? "/" : uploadBean.getBaseDirectory();
		}
	}

	/**
	 * The server's folders, where the album goes, and the transfers.
	 */
	public class PublishStep extends JPanel {
		/**
		 * Placeholder root until a connection replaces it, so selectedNode always has a node to
		 * return.
		 */
		final RemoteFSNode emptyRoot = new RemoteFSNode("/");
		/**
		 * With asksAllowsChildren on, the model shows a folder as expandable before its children
		 * are listed, which lets the expand listener fetch them.
		 */
		final DefaultTreeModel treeModel = new DefaultTreeModel(emptyRoot, true);
		final JTree remoteTree = new JTree(treeModel);
		final JLabel accountLabel = new JLabel(" ");
		final JTextField remoteDirectory = new JTextField(30);
		final JLabel albumURL = new JLabel(" ");
		/** Told of albums moved on the own album site; null for other accounts */
		Notifier notifier;
		final JButton mainButton;
		/**
		 * The web root as the path finder resolved it, or empty; getUrl measures folders against
		 * it.
		 */
		private String webRootDirectory = "";

		public final Action smartUploadAction = new AbstractAction(Msg.get("publish.uploadChanges")) {
			public void actionPerformed(ActionEvent e) {
				uploadAlbum(false);
			}
		};

		final Action fullUploadAction = new AbstractAction(Msg.get("publish.uploadAll")) {
			public void actionPerformed(ActionEvent e) {
				uploadAlbum(true);
			}
		};

		final Action downloadAction = new AbstractAction(Msg.get("publish.download") + "...") {
			public void actionPerformed(ActionEvent e) {
				download();
			}
		};

		final Action newFolderAction = new AbstractAction(Msg.get("publish.newFolder") + "...") {
			public void actionPerformed(ActionEvent e) {
				newFolder();
			}
		};

		final Action deleteAction = new AbstractAction(Msg.get("publish.delete") + "...") {
			public void actionPerformed(ActionEvent e) {
				delete();
			}
		};

		final Action refreshAction = new AbstractAction(Msg.get("publish.refresh")) {
			public void actionPerformed(ActionEvent e) {
				RemoteFSNode node = selectedNode();
				// A selected file refreshes its parent folder; a selected folder refreshes itself.
				list(node.isLeaf() ? (RemoteFSNode) node.getParent() : node);
			}
		};

		final Action disconnectAction = new AbstractAction(Msg.get("publish.changeAccount")) {
			public void actionPerformed(ActionEvent e) {
				// Cleared at once so that selectionChanged and uploadAlbum treat the window as
				// disconnected; the disconnect waits behind any queued task.
				currentAccount = null;
				runRemote(new RemoteTask() {
					void run() {
						uploadBean.disconnect();
					}
				});
				showStep(ACCOUNTS);
			}
		};

		PublishStep() {
			super(new MigLayout("fill, insets dialog", "[][grow][]", "[][grow][][][]"));
			remoteTree.setShowsRootHandles(true);
			remoteTree.getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);
			remoteTree.addTreeWillExpandListener(new TreeWillExpandListener() {
				public void treeWillExpand(TreeExpansionEvent e) {
					RemoteFSNode node = (RemoteFSNode) e.getPath().getLastPathComponent();
					// A folder is listed only on its first expansion; because the listing runs on
					// the worker, the folder opens empty and fills when nodeStructureChanged is
					// called.
					if (!node.areChildrenDefined())
						list(node);
				}

				public void treeWillCollapse(TreeExpansionEvent e) {
				}
			});
			remoteTree.addTreeSelectionListener(e -> selectionChanged());
			new RemoteFSTreeTransferHandler(remoteTree, JPublishWizard.this, uploadBean, DnDConstants.ACTION_COPY_OR_MOVE);
			// Every change to the folder field, whether typed or set by selectionChanged or
			// connected, updates the address label.
			remoteDirectory.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
				public void insertUpdate(javax.swing.event.DocumentEvent e) {
					updateURL();
				}

				public void removeUpdate(javax.swing.event.DocumentEvent e) {
					updateURL();
				}

				public void changedUpdate(javax.swing.event.DocumentEvent e) {
					updateURL();
				}
			});
			add(accountLabel, "span 2, growx");
			add(new JButton(disconnectAction), "wrap");
			add(new JScrollPane(remoteTree), "span 3, grow, wrap");
			add(new JButton(newFolderAction), "span 3, split 3");
			add(new JButton(deleteAction));
			add(new JButton(refreshAction), "wrap");
			mainButton = new JButton(isDownload() ? downloadAction : smartUploadAction);
			// The download window has no folder field or address label, and its main button is
			// download.
			if (isDownload()) {
				add(mainButton, "span 3, tag ok");
			} else {
				add(new JLabel(Msg.get("publish.remoteDirectory")));
				add(remoteDirectory, "span 2, growx, wrap");
				add(new JLabel(Msg.get("publish.albumURL")));
				add(albumURL, "span 2, growx, wrap");
				add(new JButton(fullUploadAction), "span 3, split 2, tag other");
				add(mainButton, "tag ok");
			}
			// Sets the starting state: with no account connected, every server action is disabled.
			selectionChanged();
		}

		/**
		 * Shows the server after connecting: the root folder listed, the album's folder proposed
		 * (where it was published before with this account, else as the path finder resolves it).
		 */
		void connected(UploadBean.PathFinder finder, RemoteFile[] listing) {
			// Called after connect has set currentAccount, so it is not null here.
			AccountProfile ap = currentAccount;
			notifier = ap.isMyjalbum() ? new Notifier(context) : null;
			webRootDirectory = finder.resolvedWebRootDirectory != null ? finder.resolvedWebRootDirectory : "";
			accountLabel.setText(ap.getName() + " (" + ap.getProtocol() + "://" + ap.getFtpServer() + ")");
			RemoteFSNode root = new RemoteFSNode(ap.isShowServerRootDirectory() ? "/" : uploadBean.getBaseDirectory());
			root.defineChildren(listing);
			treeModel.setRoot(root);
			// The path finder's folder is the default; a folder recorded in the project wins only
			// if it was published with the same account name, so another account gets the finder's
			// folder.
			String dir = finder.getResolvedRemoteDirectory();
			AlbumObject albumRoot = rootFolder();
			if (albumRoot != null) {
				AlbumObjectProperties props = albumRoot.getProperties();
				if (ap.getName().equals(props.get(AlbumObjectProperties.ACCOUNT_PROFILE_NAME)) && props.get(AlbumObjectProperties.REMOTE_PATH) != null)
					dir = (String) props.get(AlbumObjectProperties.REMOTE_PATH);
			}
			remoteDirectory.setText(dir != null ? dir : "");
			selectionChanged();
		}

		private AlbumObject rootFolder() {
			return context.getExplorer() != null ? context.getExplorer().getRootFolder() : null;
		}

		RemoteFSNode selectedNode() {
			TreePath path = remoteTree.getSelectionPath();
			// With nothing selected, the root stands in, so actions apply to the root folder.
			return path != null ? (RemoteFSNode) path.getLastPathComponent() : (RemoteFSNode) treeModel.getRoot();
		}

		/**
		 * A folder chosen in the tree becomes the album's place: an album itself, or a folder named
		 * after the project inside any other folder.
		 */
		private void selectionChanged() {
			boolean connected = currentAccount != null;
			RemoteFSNode node = selectedNode();
			deleteAction.setEnabled(connected && node.getParent() != null);
			newFolderAction.setEnabled(connected);
			refreshAction.setEnabled(connected);
			downloadAction.setEnabled(connected && node.getParent() != null);
			smartUploadAction.setEnabled(connected);
			fullUploadAction.setEnabled(connected);
			// Only a folder the user has selected, with a project open, rewrites the folder field;
			// a file, no selection or no project leave it as it is.
			if (!connected || remoteTree.getSelectionPath() == null || node.isLeaf() || context.getEngine() == null)
				return;
			String rel = uploadBean.toRelative(node.remotePath());
			// If the selected folder's path relative to the base is albums and the project's
			// folder is named Trip, the field becomes albums/Trip; on a folder that is an album,
			// it stays albums.
			if (!node.isAlbum())
				rel = IO.combinePaths(rel, new File(context.getEngine().getDirectory()).getName());
			remoteDirectory.setText(rel);
		}

		private void updateURL() {
			String url = currentAccount != null ? getUrl(remoteDirectory.getText().trim()) : null;
			albumURL.setText(url != null ? url : " ");
		}

		/**
		 * The web address of a folder on the server, given absolute or relative to the base
		 * directory, or null when it lies outside the web root.
		 */
		public String getUrl(String remotePath) {
			// A path equal to the web root gives "." and so the web root URL with "/"; a path such
			// as trip below it gives the web root URL combined with "trip/"; a result starting
			// with ".." lies outside the web root and gives null.
			String rel = IO.relativePath(uploadBean.toRelative(remotePath), webRootDirectory);
			if (rel.startsWith("..") || currentAccount == null)
				return null;
			return IO.combinePaths(currentAccount.getWebRootURL(), rel.equals(".") ? "/" : rel + "/");
		}

		/**
		 * Lists a folder's children from the server into the tree
		 */
		void list(final RemoteFSNode node) {
			// The path is read on the event thread before the task is queued; the node's children
			// are replaced on the event thread when the listing arrives.
			final String path = node.remotePath();
			runRemote(new RemoteTask() {
				void run() throws Exception {
					final RemoteFile[] files = uploadBean.getRemoteFS().getFiles(path);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							node.defineChildren(files);
							treeModel.nodeStructureChanged(node);
						}
					});
				}
			});
		}

		private void newFolder() {
			// A selected file puts the new folder in its parent folder.
			final RemoteFSNode parent = selectedNode().isLeaf() ? (RemoteFSNode) selectedNode().getParent() : selectedNode();
			final String folderName = JOptionPane.showInputDialog(JPublishWizard.this, Msg.get("publish.newFolderName"), getTitle(), JOptionPane.QUESTION_MESSAGE);
			// A canceled or blank name does nothing.
			if (folderName == null || folderName.trim().length() == 0)
				return;
			runRemote(new RemoteTask() {
				void run() throws Exception {
					uploadBean.getRemoteFS().createDirectory(IO.combinePaths(parent.remotePath(), folderName.trim()));
				}
			});
			// Queued after the create, so the listing shows the new folder; it is queued even if
			// the create fails.
			list(parent);
		}

		/**
		 * Deletes the chosen folder with all it holds, or the chosen file
		 */
		private void delete() {
			final RemoteFSNode node = selectedNode();
			// The root has no parent and cannot be deleted.
			if (node.getParent() == null || JOptionPane.showConfirmDialog(JPublishWizard.this, Msg.get("publish.deleteQuestion", node.remotePath()),
					getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
				return;
			// The parent is captured now, so it can be listed again after its child is gone.
			final RemoteFSNode parent = (RemoteFSNode) node.getParent();
			runRemote(new RemoteTask() {
				void run() throws Exception {
					if (node.isLeaf()) {
						uploadBean.getRemoteFS().removeFile(node.remotePath());
					} else {
						// With a project open, the folder is deleted through deleteAlbum with the
						// project's root album; without one, as a plain directory.
						AlbumObject root = rootFolder();
						if (root != null)
							uploadBean.deleteAlbum(root, node.remotePath());
						else
							uploadBean.deleteDirectory(node.remotePath());
					}
				}
			});
			list(parent);
		}

		/**
		 * Uploads the made album to the folder given, changed files only or all, with progress.
		 * The project then records where and with which account it was published. Unseen, the
		 * window closes itself when done.
		 */
		private void uploadAlbum(final boolean full) {
			// Connecting has not finished, so the upload is held and runs when the connect task
			// succeeds, or is dropped if it fails.
			if (currentAccount == null && accountsStep.connecting) {
				// Asked for right after connect, as the main window's quick upload does
				accountsStep.afterConnect = () -> uploadAlbum(full);
				return;
			}
			final AlbumBean engine = context.getEngine();
			final AlbumObject root = rootFolder();
			final AccountProfile ap = currentAccount;
			// Decided once, before the upload runs; it chooses whether the end of the upload
			// disposes the window or shows a message.
			final boolean quick = !JPublishWizard.this.isShowing();
			// With no project, album or account there is nothing to publish; an unseen window
			// disposes itself instead of staying hidden.
			if (engine == null || root == null || ap == null) {
				if (quick)
					dispose();
				return;
			}
			try {
				// The main window's state is copied into the engine first; if that fails, the
				// upload does not start.
				if (context.getFrame() != null)
					context.getFrame().ui2Engine();
			} catch (Exception ex) {
				Debug.showErrorDialog(dialogOwner(), ex);
				if (quick)
					dispose();
				return;
			}
			String dir = remoteDirectory.getText().trim();
			// An empty field leaves the engine's remote directory as it was.
			if (dir.length() > 0)
				engine.setRemoteDirectory(dir);
			final String remoteDir = engine.getRemoteDirectory();
			// The address is taken on the event thread from the folder the engine will use, before
			// the task is queued.
			final String url = getUrl(remoteDir);
			final JTransferProgressDialog progress = createProgressDialog(Msg.get("publish.publishAlbumTitle"));
			// Upload and change account stay disabled until the task ends, so a second upload or a
			// disconnect cannot start mid-transfer.
			setActionsEnabled(false);
			runRemote(new RemoteTask() {
				void run() throws Exception {
					uploadBean.addTransferListener(progress);
					try {
						uploadBean.setAbsoluteURL(url);
						uploadBean.uploadAlbum(context, full);
						uploadBean.uploadLifeboat(context, root);
					} finally {
						// In finally, so the listener is removed and the progress dialog closes
						// even when the upload fails or is aborted.
						uploadBean.removeTransferListener(progress);
						closeProgressDialog(progress);
					}
					// Reached only after a successful upload, so the project records a publish
					// only when one happened; the first publish date is kept once it is set.
					AlbumObjectProperties props = root.getProperties();
					// Local time without a time zone.
					String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
					props.put(AlbumObjectProperties.ACCOUNT_PROFILE_NAME, ap.getName());
					props.put(AlbumObjectProperties.REMOTE_PATH, remoteDir);
					if (url != null)
						props.put(AlbumObjectProperties.ALBUM_URL, url);
					if (props.get(AlbumObjectProperties.FIRST_PUBLISHED_DATE) == null)
						props.put(AlbumObjectProperties.FIRST_PUBLISHED_DATE, now);
					props.put(AlbumObjectProperties.LAST_PUBLISHED_DATE, now);
					props.save();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							setActionsEnabled(true);
							published(url, quick);
						}
					});
				}

				@Override
				void failed() {
					setActionsEnabled(true);
					if (quick)
						dispose();
				}
			});
		}

		private void published(String url, boolean quick) {
			// The album opens in the browser only when its address is known and the settings ask
			// for it; otherwise a visible window reports the finished upload.
			if (url != null && Config.getConfig().getAfterPublishAction() == Config.AfterPublishAction.openPublishedAlbum) {
				try {
					BrowserLauncher.openURL(url);
				} catch (Exception ex) {
					Debug.showErrorDialog(dialogOwner(), ex);
				}
			} else if (!quick) {
				JOptionPane.showMessageDialog(JPublishWizard.this, Msg.get("publish.doneInfo", url != null ? url : remoteDirectory.getText()),
						getTitle(), JOptionPane.INFORMATION_MESSAGE);
			}
			if (quick)
				dispose();
			else
				list((RemoteFSNode) treeModel.getRoot());
		}

		private void setActionsEnabled(boolean enabled) {
			smartUploadAction.setEnabled(enabled);
			fullUploadAction.setEnabled(enabled);
			disconnectAction.setEnabled(enabled);
		}

		/**
		 * Uploads files dropped on the tree into the chosen folder, with progress
		 */
		public void doUploadFiles(final List<File> files) {
			RemoteFSNode selected = selectedNode();
			// Files dropped on a file go into that file's folder.
			final RemoteFSNode target = selected.isLeaf() ? (RemoteFSNode) selected.getParent() : selected;
			final JTransferProgressDialog progress = createProgressDialog(Msg.get("ui.upload"));
			runRemote(new RemoteTask() {
				void run() throws Exception {
					uploadBean.addTransferListener(progress);
					try {
						uploadBean.uploadFiles(files.toArray(new File[files.size()]), target.remotePath());
					} finally {
						uploadBean.removeTransferListener(progress);
						closeProgressDialog(progress);
					}
				}
			});
			// Queued after the upload, so the listing shows the new files.
			list(target);
		}

		/**
		 * Downloads the chosen folder, or file, into a local folder picked by the user
		 */
		private void download() {
			final RemoteFSNode node = selectedNode();
			JFileChooser chooser = new JFileChooser(Config.getConfig().getMyAlbumsLocation());
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setDialogTitle(Msg.get("publish.downloadTo"));
			if (chooser.showSaveDialog(JPublishWizard.this) != JFileChooser.APPROVE_OPTION)
				return;
			// The download lands in a folder or file named like the remote one, inside the chosen
			// folder.
			final File dest = new File(chooser.getSelectedFile(), node.getRemoteName());
			final JTransferProgressDialog progress = createProgressDialog(Msg.get("publish.download"));
			runRemote(new RemoteTask() {
				void run() throws Exception {
					uploadBean.addTransferListener(progress);
					try {
						if (node.isLeaf())
							uploadBean.downloadFile(node, dest);
						else
							uploadBean.downloadFiles(node.remotePath(), dest);
					} finally {
						uploadBean.removeTransferListener(progress);
						closeProgressDialog(progress);
					}
					// Reached only if the download did not throw, so the message appears only on
					// success.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(JPublishWizard.this, Msg.get("publish.downloadedInfo", dest.getPath()), getTitle(),
									JOptionPane.INFORMATION_MESSAGE);
						}
					});
				}
			});
		}
	}
}
