/*
 * Builds the main window's explorer: a project list and folder tree on the left, and on the right
 * a card panel that switches between the thumbnails of the current folder, the welcome panel, edit
 * mode, the album preview and the share panel. Choosing a folder in the tree or opening one among
 * the thumbnails goes through viewFolder, which rebuilds the thumbnails, hooks property listeners
 * on the folder and its objects and points the watcher thread at the folder. Those listeners and
 * the watcher come back on the event thread through scheduleRedraw, redraw or viewFolder. The
 * toolbar, popups, key bindings and the main window's menus share the actions defined here, so
 * their state is kept in one place.
 */
package se.dradedex.explorer;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.milenix.browser.BrowserPanel;

import se.dradedex.component.JMenuButton;
import se.dradedex.component.ToggleAction;
import se.dradedex.component.WordList;
import se.dradedex.explorer.event.SelectionListener;
import se.dradedex.explorer.event.StructureEvent;
import se.dradedex.explorer.event.StructureListener;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.CategoryCounters;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.JWebLocationEditPanel;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;
import se.dradedex.milenix.structure.JAlphabeticalGroupingDialog;
import se.dradedex.milenix.structure.JDateGroupingDialog;
import se.dradedex.milenix.structure.JFlattenDialog;
import se.dradedex.milenix.structure.JKeywordGroupingDialog;
import se.dradedex.milenix.structure.JOrganizeDialog;
import se.dradedex.milenix.structure.JPlaceGroupingDialog;
import se.dradedex.util.Debug;
import se.dradedex.util.NamedThreadFactory;

/**
 * The explorer of the main window: the projects and the folder tree on the left, and on the
 * right the view of the current folder (thumbnails), the edit mode, the album preview and the
 * share panel, with the actions that work on them.
 */
public class MileNixExplorer extends JPanel {

	private static final String BROWSER_CARD = "browserPanel";
	/**
	 * Thumbnail sizes in percent for the zoom slider: the large-thumbnails preference and the
	 * reset action pick LARGE_SCALE when it is on and SMALL_SCALE when it is off.
	 */
	private static final int SMALL_SCALE = 60, LARGE_SCALE = 100;

	/**
	 * The main window, used as the parent of dialogs and for the title, the status bar, the
	 * project chooser and project loading and renaming.
	 */
	public final MileNixFrame parent;
	/** The image folder of the project, the root of the tree */
	public AlbumObject rootFolder;
	/** The folder shown in the explorer view */
	public AlbumObject currentFolder;
	/** Keywords seen on objects, offered for completion */
	public final WordList knownKeywords = new WordList();
	/**
	 * Keyed by file and cleared whenever another root folder is set, because cached images belong
	 * to one project.
	 */
	public final ImageCache imageCache = new ImageCache();
	/**
	 * Started at the end of init and re-pointed by every viewFolder call; it polls the current
	 * folder on disk.
	 */
	public final RenderThread renderThread = new RenderThread();
	/** Thumbnail size in percent of the full thumbnail size */
	public final JSlider thumbZoomSlider = new JSlider(20, 200, LARGE_SCALE);
	/**
	 * Holds the view toolbar built in init and sits at the top of this panel.
	 */
	public final JPanel topPanel = new JPanel(new BorderLayout());
	/**
	 * CardLayout panel whose cards are named by the NAME constants of each view and by
	 * BROWSER_CARD; showCard is the only place that switches them.
	 */
	public final JPanel viewPanel = new JPanel(new CardLayout());
	public final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	public final JComboBox<Config.ProjectOrdering> projectOrdering = new JComboBox<>(Config.ProjectOrdering.values());

	/**
	 * Created in init before anything reads it; holds exactly one MileNixObject child per object
	 * of the current folder, which many methods here rely on when they cast its components.
	 */
	public JExplorerPanel explorer;
	/** Set by the edit panel itself as it is made */
	public JEditPanel editor;
	/**
	 * Updated with the album's address, title and thumbnail each time share mode is opened.
	 */
	public JSharePanel sharePanel;
	public BrowserPanel browserPanel;
	/**
	 * Must exist before setTexts runs in init, because setTexts ends by calling its setTexts.
	 */
	public AlbumManager albumManager;
	JFilterBar filterBar;
	JAddressBar addressBar;
	private JWelcomePanel welcomePanel;
	/**
	 * Starts with an empty model; init replaces it with a FolderTreeModel, which the casts in this
	 * class depend on.
	 */
	private final JTree tree = new JTree(new DefaultTreeModel(null));
	private final JScrollPane explorerScroller = new JScrollPane();
	/**
	 * Shows the thumbnail slider value with a percent sign, kept current by the slider's change
	 * listener.
	 */
	private final JLabel zoomLabel = new JLabel();
	/**
	 * A single button shared by all thumbnails; a thumbnail attaches it while the mouse is over
	 * it, so its listener finds the thumbnail through its ancestors.
	 */
	private final JButton editButton = new JButton(Icons.small("edit"));
	/**
	 * Filled once in init; setTopBarActionsEnabled turns exactly these actions off and on.
	 */
	private final List<Action> topBarActions = new ArrayList<>();
	/**
	 * Actions that setTopBarActionsEnabled(false) turned off, so that enabling restores only those
	 * and leaves actions that were already off unchanged.
	 */
	private final List<Action> disabledTopBarActions = new ArrayList<>();
	/** Set while the tree selection follows the view, so the view isn't opened again */
	private boolean syncingTree;
	/**
	 * Coalesces redraws: while a redraw is queued, further structure events add no more, and
	 * redraw clears the flag when it runs.
	 */
	private boolean redrawPending;

	/**
	 * Attached only to the current folder; viewFolder and setRootFolder move it, so events from
	 * folders no longer shown are not received.
	 */
	private final PropertyChangeListener folderListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			String name = evt.getPropertyName();
			// A changed model or ordering can change both the tree and the thumbnails, so the full
			// redraw is queued rather than a view refresh.
			if ("modelChanged".equals(name) || "ordering".equals(name))
				scheduleRedraw();
		}
	};

	/**
	 * Attached to every object shown as a thumbnail and removed from them before viewFolder
	 * rebuilds the view.
	 */
	private final PropertyChangeListener objectListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			String name = evt.getPropertyName();
			// A moved object changes the folder structure, so the tree and view are rebuilt.
			if ("moved".equals(name)) {
				scheduleRedraw();
			} else if ("included".equals(name)) {
				// Handled later on the event thread; the lookup returns null when the object is no
				// longer among the thumbnails by then, and nothing is done.
				SwingUtilities.invokeLater(() -> {
					MileNixObject jao = getMileNixObject((AlbumObject)evt.getSource());
					if (jao != null) {
						applyFilter(jao);
						updateStatusBar();
					}
				});
			}
		}
	};

	// ---- Actions

	public final Action addFromDiskAction = new AbstractAction(null, Icons.small("add")) {
		public void actionPerformed(ActionEvent e) {
			// A null start folder makes the chooser open in its default directory when no folder
			// is shown.
			JFileChooser chooser = new JFileChooser(currentFolder != null ? currentFolder.getFile() : null);
			chooser.setMultiSelectionEnabled(true);
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			chooser.setDialogTitle(Msg.get("ui.addFromDisk"));
			if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
				Tracer.getInstance().trace("files added from disk");
				// The thumbnail view is shown before adding, so the added files appear where the
				// user looks, even if edit mode or the preview was open.
				setExplorerView();
				// The chosen files are copied into a new ArrayList, giving handleFileAdd a list it
				// can modify.
				explorer.handleFileAdd(new ArrayList<>(List.of(chooser.getSelectedFiles())));
			}
		}
	};

	/** Adds files; the plug-ins' import actions are offered beside it in menus */
	public final Action addAction = new AbstractAction(null, Icons.small("add")) {
		public void actionPerformed(ActionEvent e) {
			// Delegates straight to adding from disk; plug-in imports are reached only through the
			// menu button's menu.
			addFromDiskAction.actionPerformed(e);
		}
	};

	/** Adds a web location to the current folder; the dialog writes its file, the refresh shows it */
	public final Action addWebLocationAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			// The dialog gets the window holding this explorer as its owner and the current folder
			// to write into.
			JWebLocationEditPanel.openDialog(SwingUtilities.getWindowAncestor(MileNixExplorer.this), currentFolder);
			// Refreshes after the dialog returns, so a web location the dialog saved shows up as a
			// new object.
			refreshAction.actionPerformed(e);
		}
	};

	public final Action parentFolderAction = new AbstractAction(null, Icons.small("up")) {
		public void actionPerformed(ActionEvent e) {
			// The root's parent is null, so nothing happens there; otherwise the view moves up and
			// the tree follows without opening the folder a second time.
			if (currentFolder != null && currentFolder.getParent() != null) {
				AlbumObject folder = currentFolder.getParent();
				viewFolder(folder);
				selectNode(folder);
			}
		}
	};

	public final Action refreshAction = new AbstractAction(null, Icons.small("refresh")) {
		public void actionPerformed(ActionEvent e) {
			// Forwarded only when a view and a folder exist, since the explorer panel's refresh
			// works on the folder shown.
			if (explorer != null && currentFolder != null)
				explorer.refreshAction.actionPerformed(e);
		}
	};

	public final ToggleAction filterBarAction = new ToggleAction() {
		public void actionPerformed(ActionEvent e) {
			// Hiding the bar also turns its filtering off, because applyFilter only consults the
			// bar while it is visible; hence all thumbnails are filtered again.
			filterBar.setVisible(isSelected());
			applyFilters();
			updateStatusBar();
			revalidate();
		}
	};

	public final Action addressBarAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			// Follows the menu item's state, which is the preference window's button model set in
			// the constructor.
			addressBar.setVisible(addressBarMenuItem.isSelected());
			revalidate();
		}
	};

	public final Action largeThumbnailsAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			// Setting the slider fires its change listener, which rescales the thumbnails and
			// updates the percent label.
			thumbZoomSlider.setValue(largeThumbnailsMenuItem.isSelected() ? LARGE_SCALE : SMALL_SCALE);
		}
	};

	public final Action hideExcludedAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			applyFilters();
			updateStatusBar();
		}
	};

	/** Menu items whose models the main menu shares, so both stay in step */
	public final JCheckBoxMenuItem addressBarMenuItem = new JCheckBoxMenuItem(addressBarAction);
	public final JCheckBoxMenuItem largeThumbnailsMenuItem = new JCheckBoxMenuItem(largeThumbnailsAction);
	public final JCheckBoxMenuItem hideExcludedMenuItem = new JCheckBoxMenuItem(hideExcludedAction);

	public final Action zoomInAction = new AbstractAction() {
		{
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		public void actionPerformed(ActionEvent e) {
			// Steps by a quarter and rounds: 100 becomes 125, then 156; the slider clamps to its
			// 20 to 200 range, so 180 gives 200 rather than 225.
			thumbZoomSlider.setValue((int)Math.round(thumbZoomSlider.getValue() * 1.25));
		}
	};

	public final Action zoomOutAction = new AbstractAction() {
		{
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		public void actionPerformed(ActionEvent e) {
			// The inverse step: 100 becomes 80, then 64, and 20 divided gives 16, which the slider
			// raises back to its minimum of 20.
			thumbZoomSlider.setValue((int)Math.round(thumbZoomSlider.getValue() / 1.25));
		}
	};

	public final Action resetZoomAction = new AbstractAction() {
		{
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		public void actionPerformed(ActionEvent e) {
			// Returns to the size the large-thumbnails preference stands for, not to the last
			// manual setting.
			thumbZoomSlider.setValue(largeThumbnailsMenuItem.isSelected() ? LARGE_SCALE : SMALL_SCALE);
		}
	};

	/** Back to the thumbnails of the current folder */
	public final ToggleAction explorerAction = new ToggleAction() {
		public void actionPerformed(ActionEvent e) {
			// Also leaves edit mode, because setExplorerView saves and clears the edited object.
			setExplorerView();
		}
	};

	/** The album preview */
	public final ToggleAction browserPanelAction = new ToggleAction() {
		public void actionPerformed(ActionEvent e) {
			// The card is shown before the panel is told to show itself.
			showCard(BROWSER_CARD);
			browserPanel.showPanel();
		}
	};

	/** The share panel, enabled once the album is published */
	public final ToggleAction shareModeAction = new ToggleAction() {
		public void actionPerformed(ActionEvent e) {
			// Without a project the card is still shown, but its album information is not updated;
			// a missing title falls back to the root folder's name.
			if (rootFolder != null) {
				AlbumObjectProperties props = rootFolder.getProperties();
				String title = (String)props.get("title");
				sharePanel.updateAlbumInformation((String)props.get("albumURL"),
						title != null ? title : rootFolder.getName(), rootFolder.getThumbnailPath());
			}
			showCard(JSharePanel.NAME);
		}
	};

	public final Action rotateLeftAction = new AbstractAction(null, Icons.small("rotate-left")) {
		public void actionPerformed(ActionEvent e) {
			rotate(true);
		}
	};

	public final Action rotateRightAction = new AbstractAction(null, Icons.small("rotate-right")) {
		public void actionPerformed(ActionEvent e) {
			rotate(false);
		}
	};

	/** Switches the included state of the objects worked on */
	public final Action excludeSelectedAction = new AbstractAction(null, Icons.small("exclude")) {
		public void actionPerformed(ActionEvent e) {
			List<AlbumObject> objects = getTargetObjects();
			if (objects.isEmpty())
				return;
			// The new state is the opposite of the first object's, so a mixed selection all ends
			// up the same; for example, with the first included and the rest excluded, all become
			// excluded.
			boolean include = !objects.get(0).isIncluded();
			// An IOException stops the loop, so objects after the failing one keep their old
			// state; filters and the status bar are updated in either case.
			try {
				for (AlbumObject ao : objects)
					ao.setIncluded(include);
			} catch (IOException ex) {
				Debug.showFriendlyErrorDialog(MileNixExplorer.this, ex);
			}
			applyFilters();
			updateStatusBar();
		}
	};

	public final Action selectAllAction = new AbstractAction() {
		{
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		public void actionPerformed(ActionEvent e) {
			// Works on the explorer's selection model even when another card is showing.
			explorer.selectionModel.selectAll();
		}
	};

	public final Action invertSelectionAction = new AbstractAction() {
		{
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		public void actionPerformed(ActionEvent e) {
			explorer.selectionModel.invertSelection();
		}
	};

	/** Puts the selected objects on the clipboard, as files for other programs */
	public final Action copyAction = new AbstractAction(null, Icons.small("copy")) {
		{
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		public void actionPerformed(ActionEvent e) {
			// Nothing is put on the clipboard when the selection is empty, so the previous
			// clipboard contents stay.
			List<AlbumObject> selected = explorer.listSelectedAlbumObjects();
			if (!selected.isEmpty())
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new MileNixTransferable(selected), null);
		}
	};

	/** Adds the files on the clipboard to the current folder */
	public final Action pasteAction = new AbstractAction(null, Icons.small("paste")) {
		{
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		@SuppressWarnings("unchecked")
		public void actionPerformed(ActionEvent e) {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			try {
				// Only a file list is accepted; any other clipboard content only beeps.
				Transferable t = clipboard.getContents(this);
				if (t != null && t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					// The transfer data is copied into a new ArrayList before being handed on for
					// adding as copies.
					List<File> files = new ArrayList<>((List<File>)t.getTransferData(DataFlavor.javaFileListFlavor));
					explorer.handleFileAdd(files, DnDConstants.ACTION_COPY, true);
				} else {
					Toolkit.getDefaultToolkit().beep();
				}
			} catch (Exception ex) {
				// Any failure, including an unreadable clipboard or a failed add, is shown as an
				// error dialog.
				Debug.showErrorDialog(MileNixExplorer.this, ex);
			}
		}
	};

	public final Action printAction = new AbstractAction(null, Icons.small("print")) {
		{
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		public void actionPerformed(ActionEvent e) {
			// Prints the selected images, or every shown image when fewer than two are selected.
			print(getShownImages());
		}
	};

	public final Action slideShowAction = new AbstractAction(null, Icons.small("slideshow")) {
		public void actionPerformed(ActionEvent e) {
			// A slide show needs at least one displayable image; otherwise a message explains why
			// nothing happens.
			List<AlbumObject> images = getShownImages();
			if (images.isEmpty()) {
				JOptionPane.showMessageDialog(parent, Msg.get("ui.noImagesToShow"), Msg.get("ui.slideShow"), JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			Tracer.getInstance().trace("slideshow started");
			// The show is a modal dialog, so this call returns only when the show ends.
			new SlideShow(images).start();
		}
	};

	/**
	 * Brings back earlier notifications: those kept from showing again (shown or dismissed
	 * before) are allowed to show the next time they come.
	 */
	public final Action notificationButtonAction = new AbstractAction(null, Icons.small("notifications")) {
		public void actionPerformed(ActionEvent e) {
			// Reached through the application context's frame rather than the parent field.
			MileNixContext.getInstance().getFrame().getNotificationManager().showOldNotifications();
		}
	};

	/**
	 * EnumMaps iterate in the enum's declaration order, so the ordering menus and setTexts list
	 * the orders in that order.
	 */
	private final Map<AlbumObject.Ordering, ToggleAction> orderingActions = new EnumMap<>(AlbumObject.Ordering.class);
	private final Map<AlbumObject.Ordering, ToggleAction> folderOrderingActions = new EnumMap<>(AlbumObject.Ordering.class);

	{
		// Instance initializers run in textual order, so this block must stay above
		// customOrderingAction, which reads the map and would get null if the map were filled
		// later.
		for (AlbumObject.Ordering o : AlbumObject.Ordering.values()) {
			orderingActions.put(o, new ToggleAction() {
				public void actionPerformed(ActionEvent e) {
					// The loop variable is effectively final, so each action keeps its own
					// ordering value.
					setOrdering(o);
				}
			});
			// A folder order by custom or camera data has no meaning for folders.
			if (o != AlbumObject.Ordering.custom && o != AlbumObject.Ordering.cameraDate && o != AlbumObject.Ordering.rating)
				folderOrderingActions.put(o, new ToggleAction() {
					public void actionPerformed(ActionEvent e) {
						// Saves the folder's order for its subfolders; after a failure the menus
						// and view are still refreshed from the folder's actual state.
						try {
							currentFolder.setFolderOrdering(o);
						} catch (IOException ex) {
							Debug.showFriendlyErrorDialog(MileNixExplorer.this, ex);
						}
						// Menu states are taken from the folder again, so a failed write shows the
						// old choice.
						handleDisablingOfOrderingMenus();
						reorder();
					}
				});
		}
	}

	/** Selected when the user has arranged the current folder by hand */
	public final ToggleAction customOrderingAction = orderingActions.get(AlbumObject.Ordering.custom);

	/**
	 * Reversing, folders first and folder order each write the choice to the current folder and
	 * then rebuild the view through reorder.
	 */
	private final ToggleAction reverseOrderingAction = new ToggleAction() {
		public void actionPerformed(ActionEvent e) {
			try {
				currentFolder.setReverseOrdering(isSelected());
			} catch (IOException ex) {
				Debug.showFriendlyErrorDialog(MileNixExplorer.this, ex);
			}
			reorder();
		}
	};

	private final ToggleAction foldersFirstAction = new ToggleAction() {
		public void actionPerformed(ActionEvent e) {
			try {
				currentFolder.setFoldersFirst(isSelected());
			} catch (IOException ex) {
				Debug.showFriendlyErrorDialog(MileNixExplorer.this, ex);
			}
			handleDisablingOfOrderingMenus();
			reorder();
		}
	};

	private final ToggleAction reverseFolderOrderingAction = new ToggleAction() {
		public void actionPerformed(ActionEvent e) {
			try {
				currentFolder.setReverseFolderOrdering(isSelected());
			} catch (IOException ex) {
				Debug.showFriendlyErrorDialog(MileNixExplorer.this, ex);
			}
			reorder();
		}
	};

	/**
	 * One shared model per label type, created on demand by createLabelTypeItems, so menus built
	 * at different times stay in step.
	 */
	private final Map<Config.LabelType, JToggleButton.ToggleButtonModel> labelTypeModels = new EnumMap<>(Config.LabelType.class);

	public MileNixExplorer(MileNixFrame parent) {
		// The menu items take over the preference window's button models before init runs, because
		// init reads the address bar choice from them.
		this.parent = parent;
		// The address bar and thumbnail size are preferences, kept in the preference window's
		// buttons.
		addressBarMenuItem.setModel(parent.preferencesWindow.addressBar.getModel());
		largeThumbnailsMenuItem.setModel(parent.preferencesWindow.largeThumbnails.getModel());
		init();
	}

	/**
	 * The construction order matters: the edit panel stores itself in editor, which is read before
	 * it is added as a card, and setTexts needs albumManager and every action to exist.
	 */
	private void init() {
		setLayout(new BorderLayout());
		albumManager = new AlbumManager();
		explorer = new JExplorerPanel(this);
		// The result is not kept here, because the edit panel sets the editor field itself.
		new JEditPanel(this);
		sharePanel = new JSharePanel(MileNixContext.getInstance());
		browserPanel = new BrowserPanel(MileNixContext.getInstance());
		filterBar = new JFilterBar(this);
		addressBar = new JAddressBar(this);
		setTexts();

		// Left side: projects above the folder tree
		tree.setRootVisible(true);
		tree.setShowsRootHandles(false);
		tree.setEditable(true);
		tree.getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);
		// Ignored while selectNode moves the tree after the view, and when the selection is
		// cleared, which gives a null path.
		tree.addTreeSelectionListener((TreeSelectionEvent e) -> {
			if (syncingTree || e.getNewLeadSelectionPath() == null)
				return;
			FolderTreeNode node = (FolderTreeNode)e.getNewLeadSelectionPath().getLastPathComponent();
			setExplorerView();
			viewFolder(node.getAlbumObject());
		});
		// Replaces the empty model; renaming in the tree goes through this model's
		// valueForPathChanged.
		tree.setModel(new FolderTreeModel());
		// Installed on the tree, so folders there take part in drag and drop with the explorer.
		new ExplorerTreeTransferHandler(tree, this);
		JSplitPane leftSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, albumManager, new JScrollPane(tree));
		leftSplit.setBorder(null);
		// Three tenths of extra height go to the project list and the rest to the folder tree.
		leftSplit.setResizeWeight(0.3);

		// Right side: bars, views and the thumbnail size slider
		explorerScroller.setViewportView(explorer);
		explorerScroller.setBorder(null);
		explorerScroller.getVerticalScrollBar().setUnitIncrement(30);
		explorerScroller.getViewport().setBackground(explorer.getBackground());
		viewPanel.add(explorerScroller, JExplorerPanel.NAME);
		viewPanel.add(editor, JEditPanel.NAME);
		viewPanel.add(browserPanel, BROWSER_CARD);
		viewPanel.add(sharePanel, JSharePanel.NAME);

		JPanel bars = new JPanel();
		bars.setLayout(new javax.swing.BoxLayout(bars, javax.swing.BoxLayout.Y_AXIS));
		bars.add(addressBar);
		bars.add(filterBar);
		// Reads the model shared with the preferences window, so the bar starts in the saved
		// state; the filter bar always starts hidden and off.
		addressBar.setVisible(addressBarMenuItem.isSelected());
		filterBar.setVisible(false);
		filterBarAction.setSelected(false);

		thumbZoomSlider.addChangeListener(e -> {
			// Percent becomes a factor: a value of 60 gives 0.6 times the full thumbnail size.
			explorer.setIconScale(thumbZoomSlider.getValue() / 100.0);
			zoomLabel.setText(thumbZoomSlider.getValue() + "%");
		});
		zoomLabel.setText(thumbZoomSlider.getValue() + "%");
		thumbZoomSlider.setPreferredSize(new Dimension(140, thumbZoomSlider.getPreferredSize().height));
		JPanel south = new JPanel(new BorderLayout());
		JPanel zoomPanel = new JPanel();
		zoomPanel.add(new JLabel(Icons.small("zoom-out")));
		zoomPanel.add(thumbZoomSlider);
		zoomPanel.add(new JLabel(Icons.small("zoom-in")));
		zoomPanel.add(zoomLabel);
		south.add(zoomPanel, BorderLayout.EAST);

		JPanel right = new JPanel(new BorderLayout());
		right.add(bars, BorderLayout.NORTH);
		right.add(viewPanel, BorderLayout.CENTER);
		right.add(south, BorderLayout.SOUTH);

		splitPane.setLeftComponent(leftSplit);
		splitPane.setRightComponent(right);
		splitPane.setDividerLocation(220);
		splitPane.setBorder(null);

		// Top: the view switch and the add button
		JToolBar views = new JToolBar();
		views.setFloatable(false);
		ButtonGroup viewGroup = new ButtonGroup();
		// The three view buttons share a button group, so only one looks pressed; each action
		// keeps its button under "toggleButton".
		for (ToggleAction a : new ToggleAction[] { explorerAction, browserPanelAction, shareModeAction }) {
			JToggleButton tb = new JToggleButton(a);
			a.putValue("toggleButton", tb);
			viewGroup.add(tb);
			views.add(tb);
		}
		explorerAction.setSelected(true);
		// Sharing starts disabled and is enabled elsewhere once an album exists to share.
		shareModeAction.setEnabled(false);
		views.add(Box.createHorizontalStrut(16));
		views.add(new JMenuButton(addAction) {
			@Override
			protected void onShowMenu() {
				// Rebuilt on each opening, as the welcome panel's, so later plug-ins' actions show
				menu.removeAll();
				menu.add(addFromDiskAction);
				if (currentFolder != null)
					menu.add(addWebLocationAction);
				menu.addSeparator();
				for (Action a : MileNixContext.getInstance().getPluginContext().getImportActions())
					menu.add(a);
			}
		});
		topPanel.add(views, BorderLayout.CENTER);
		// These are the actions switched off together while another part, such as edit mode, needs
		// the top bar inactive.
		Collections.addAll(topBarActions, explorerAction, browserPanelAction, shareModeAction, addAction,
				addFromDiskAction, parentFolderAction, refreshAction, rotateLeftAction, rotateRightAction,
				excludeSelectedAction);

		add(topPanel, BorderLayout.NORTH);
		add(splitPane, BorderLayout.CENTER);

		editButton.setToolTipText(Msg.get("ui.editModeToolTip"));
		editButton.setMargin(new java.awt.Insets(1, 1, 1, 1));
		editButton.addActionListener(e -> {
			// The button sits inside the thumbnail the mouse last entered, so its ancestor of that
			// type is the object to edit.
			MileNixObject jao = (MileNixObject)SwingUtilities.getAncestorOfClass(MileNixObject.class, editButton);
			if (jao != null)
				setEditView(jao.ao);
		});

		explorer.selectionModel.addSelectionListener(new SelectionListener() {
			public void selectionChange(ExplorerSelectionModel model) {
				boolean any = model.getSelectionCount() > 0;
				copyAction.setEnabled(any);
				excludeSelectedAction.setEnabled(any);
				MileNixObject single = model.getSingleSelected();
				// Rotation follows the single selected object or, when several are selected, the
				// first of them; with no selection it is disabled.
				updateRotateActions(single != null ? single.ao : (any ? model.getSelectedObjects().get(0).ao : null));
				updateStatusBar();
			}
		});
		// Thumbnails dragged into a new order give the folder its custom order.
		explorer.addStructureListener(new StructureListener() {
			public void structureChanged(StructureEvent e) {
				// Events without objects are ignored; otherwise the thumbnails' current component
				// order becomes the folder's saved order of children.
				if (e.getObjects() == null || currentFolder == null)
					return;
				List<AlbumObject> order = new ArrayList<>();
				for (Component c : explorer.getComponents())
					order.add(((MileNixObject)c).ao);
				try {
					currentFolder.setChildren(order);
				} catch (IOException ex) {
					Debug.showFriendlyErrorDialog(MileNixExplorer.this, ex);
				}
			}
		});
		installExplorerMouseHandling();
		installKeyBindings();
		// With nothing selected at start, the actions that need a selection begin disabled.
		copyAction.setEnabled(false);
		excludeSelectedAction.setEnabled(false);
		updateRotateActions(null);
		handleDisablingOfOrderingMenus();
		// Started once here; the thread is a daemon and loops until interrupted.
		renderThread.start();
	}

	/**
	 * The first view is chosen once the explorer is in the window: the welcome panel needs the
	 * main window to hold this explorer.
	 */
	@Override
	public void addNotify() {
		// Deferred until the current event is done; only if no folder has been viewed by then is
		// the welcome or explorer card chosen.
		super.addNotify();
		SwingUtilities.invokeLater(() -> {
			if (currentFolder == null)
				setExplorerView();
		});
	}

	/** Names and tool tips in the user's language */
	public void setTexts() {
		// Called again when the language changes, so it sets every action name and the album
		// manager's texts.
		setText(addAction, "add", "ui.addToolTip");
		setText(addFromDiskAction, "ui.addFromDisk", "ui.addFromDiskToolTip");
		addWebLocationAction.putValue(Action.NAME, Msg.get("edit.webLocation") + "...");
		setText(parentFolderAction, "ui.parentFolder", "ui.parentFolderToolTip");
		setText(refreshAction, "ui.refresh", "ui.refreshToolTip");
		setText(filterBarAction, "ui.filterBar", null);
		setText(addressBarAction, "ui.addressBar", null);
		setText(largeThumbnailsAction, "ui.largeThumbnails", null);
		setText(hideExcludedAction, "ui.hideExcluded", null);
		setText(zoomInAction, "ui.zoomIn", null);
		setText(zoomOutAction, "ui.zoomOut", null);
		setText(resetZoomAction, "ui.resetZoom", null);
		setText(explorerAction, "ui.explore", "ui.exploreToolTip");
		setText(browserPanelAction, "ui.preview", "ui.previewToolTip");
		setText(shareModeAction, "ui.share", "ui.shareToolTip");
		setText(rotateLeftAction, "edit.rotateLeft", "edit.rotateLeftToolTip");
		setText(rotateRightAction, "edit.rotateRight", "edit.rotateRightToolTip");
		setText(excludeSelectedAction, "edit.exclude", "edit.excludeToolTip");
		setText(selectAllAction, "edit.selectAll", null);
		setText(invertSelectionAction, "edit.invertSelection", null);
		setText(copyAction, "edit.copy", null);
		setText(pasteAction, "edit.paste", null);
		setText(printAction, "ui.print", null);
		setText(slideShowAction, "ui.slideShow", null);
		setText(notificationButtonAction, null, "ui.notifications");
		setText(deleteAction, "edit.delete", null);
		for (Map.Entry<AlbumObject.Ordering, ToggleAction> e : orderingActions.entrySet())
			setText(e.getValue(), "ordering." + e.getKey().name(), null);
		for (Map.Entry<AlbumObject.Ordering, ToggleAction> e : folderOrderingActions.entrySet())
			setText(e.getValue(), "ordering." + e.getKey().name(), null);
		setText(reverseOrderingAction, "ordering.reverse", null);
		setText(reverseFolderOrderingAction, "ordering.reverse", null);
		setText(foldersFirstAction, "ordering.foldersFirst", null);
		albumManager.setTexts();
	}

	/**
	 * A null key leaves that property unchanged, so an action can get only a name or only a tool
	 * tip.
	 */
	private static void setText(Action a, String nameKey, String toolTipKey) {
		if (nameKey != null)
			a.putValue(Action.NAME, Msg.get(nameKey));
		if (toolTipKey != null)
			a.putValue(Action.SHORT_DESCRIPTION, Msg.get(toolTipKey));
	}

	// ---- Folders and views

	public AlbumObject getRootFolder() {
		return rootFolder;
	}

	public AlbumObject getCurrentFolder() {
		return currentFolder;
	}

	/**
	 * True once a project has been loaded or created, false while the explorer only serves e.g.
	 * a skin.
	 */
	public boolean isProjectLoaded() {
		// A root folder with an empty name counts as no project, so the welcome panel is shown
		// instead of thumbnails.
		return rootFolder != null && rootFolder.getName().length() > 0;
	}

	/**
	 * Show the folders of another image folder. The caches of the previous one are dropped.
	 */
	public void setRootFolder(AlbumObject root) {
		// The listener leaves the old current folder before currentFolder is cleared, after which
		// nothing could find it.
		if (currentFolder != null)
			currentFolder.removePropertyChangeListener(folderListener);
		rootFolder = root;
		currentFolder = null;
		imageCache.clear();
		knownKeywords.clear();
		((FolderTreeModel)tree.getModel()).setRoot(root != null ? new FolderTreeNode(root) : null);
		if (root != null)
			tree.expandRow(0);
		albumManager.refresh();
		// currentFolder is null here, so the thumbnails stay empty until a folder is viewed, for
		// example by selecting the tree's root.
		setExplorerView();
	}

	/**
	 * Show the objects of a folder as thumbnails.
	 */
	public void viewFolder(AlbumObject folder) {
		if (folder == null)
			return;
		// Listener bookkeeping happens only on a change of folder; viewing the same folder again
		// adds no second listener.
		if (currentFolder != null && currentFolder != folder)
			currentFolder.removePropertyChangeListener(folderListener);
		if (currentFolder != folder)
			folder.addPropertyChangeListener(folderListener);
		boolean sameFolder = currentFolder == folder;
		// On a refresh of the same folder the selected objects are remembered and selected again
		// after the thumbnails are rebuilt; another folder starts with none.
		List<AlbumObject> selected = sameFolder ? explorer.listSelectedAlbumObjects() : Collections.emptyList();
		currentFolder = folder;
		// Listeners leave the old objects before the thumbnails are removed, so objects no longer
		// shown send no more events.
		for (Component c : explorer.getComponents())
			((MileNixObject)c).ao.removePropertyChangeListener(objectListener);
		explorer.removeAll();
		List<AlbumObject> children = folder.getChildren();
		if (children != null) {
			// Iterates over a copy, because listeners or filters triggered while adding must not
			// disturb the folder's own list.
			for (AlbumObject ao : new ArrayList<>(children)) {
				MileNixObject jao = new MileNixObject(ao, explorer);
				installObjectHandling(jao);
				ao.addPropertyChangeListener(objectListener);
				explorer.add(jao);
				applyFilter(jao);
				if (selected.contains(ao))
					jao.setSelected(true);
			}
		}
		// The empty-folder text appears only within a loaded project, not on the welcome state.
		explorer.setBackgroundText(isProjectLoaded() && (children == null || children.isEmpty()) ? Msg.get("ui.emptyFolder") : null);
		addressBar.setFolder(folder);
		parentFolderAction.setEnabled(folder != rootFolder && folder.getParent() != null);
		// The watcher takes a snapshot of the folder now, so changes made before this moment do
		// not cause a refresh.
		renderThread.watch(folder);
		handleDisablingOfOrderingMenus();
		// Laid out at once, so the thumbnails have their places for clicks and drops that follow.
		explorer.revalidate();
		explorerScroller.validate();
		explorer.repaint();
		// Only another folder scrolls back to the top and takes focus; refreshing the same folder
		// keeps the scroll position.
		if (!sameFolder) {
			explorerScroller.getViewport().setViewPosition(new Point(0, 0));
			// Focus stays in the view for its keys, as the thumbnail that had it is gone.
			if (explorer.isShowing() && !tree.hasFocus())
				explorer.requestFocusInWindow();
		}
		// Called last, once the thumbnails and their visibility are final, so the counts are
		// right.
		updateStatusBar();
	}

	/**
	 * Read the children of the current folder's tree node again.
	 */
	public void refreshCurrentNode() {
		// Does nothing when the current folder has no node in the tree.
		FolderTreeNode node = findNode(currentFolder);
		if (node == null)
			return;
		TreePath path = new TreePath(node.getPath());
		// The expanded state is read before the structure change, which would otherwise collapse
		// the node, and is restored afterwards.
		boolean expanded = tree.isExpanded(path);
		node.invalidate();
		((FolderTreeModel)tree.getModel()).nodeStructureChanged(node);
		if (expanded)
			tree.expandPath(path);
	}

	/**
	 * Select a folder in the tree, opening the folders above it, without viewing it again.
	 */
	public void selectNode(AlbumObject folder) {
		FolderTreeNode node = findNode(folder);
		if (node == null)
			return;
		TreePath path = new TreePath(node.getPath());
		// The flag is cleared in finally, so an exception cannot leave tree selections ignored for
		// good.
		syncingTree = true;
		try {
			tree.setSelectionPath(path);
			tree.scrollPathToVisible(path);
		} finally {
			syncingTree = false;
		}
	}

	public void selectRootFolderInTreeView() {
		// The selection is cleared first so that selecting row 0 always fires a selection event,
		// even if the root was already selected, and the root gets viewed.
		if (tree.getRowCount() > 0) {
			tree.clearSelection();
			tree.setSelectionRow(0);
			tree.expandRow(0);
		}
	}

	/**
	 * Rebuild the tree and the view after the folder structure has changed (moves, organizing,
	 * undo). Open folders stay open; a current folder that has gone is replaced by the root.
	 */
	public void redraw() {
		// Callers on other threads are rerouted to the event thread, since all of this touches
		// Swing components.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::redraw);
			return;
		}
		redrawPending = false;
		if (rootFolder == null)
			return;
		// Expanded folders are gathered by object before the rebuild, because the rebuild replaces
		// the nodes and collapses them.
		List<AlbumObject> expanded = new ArrayList<>();
		for (int i = 0; i < tree.getRowCount(); i++) {
			TreePath p = tree.getPathForRow(i);
			if (tree.isExpanded(p))
				expanded.add(((FolderTreeNode)p.getLastPathComponent()).getAlbumObject());
		}
		FolderTreeNode root = (FolderTreeNode)tree.getModel().getRoot();
		invalidateTree(root);
		((FolderTreeModel)tree.getModel()).nodeStructureChanged(root);
		// Nodes are found again by folder, so folders that no longer exist are skipped silently.
		for (AlbumObject folder : expanded) {
			FolderTreeNode node = findNode(folder);
			if (node != null)
				tree.expandPath(new TreePath(node.getPath()));
		}
		FolderTreeNode node = findNode(currentFolder);
		// If the current folder is gone, for example after organizing moved it, the root folder is
		// shown instead.
		AlbumObject folder = node != null ? node.getAlbumObject() : rootFolder;
		selectNode(folder);
		viewFolder(folder);
	}

	/**
	 * Only nodes whose children were loaded are recursed into; children are invalidated before
	 * their parent.
	 */
	private static void invalidateTree(FolderTreeNode node) {
		if (node.initialized) {
			for (int i = 0; i < node.getChildCount(); i++)
				invalidateTree((FolderTreeNode)node.getChildAt(i));
		}
		node.invalidate();
	}

	private void scheduleRedraw() {
		// Several events arriving before the queued redraw runs lead to a single redraw.
		if (redrawPending)
			return;
		redrawPending = true;
		SwingUtilities.invokeLater(this::redraw);
	}

	/**
	 * The tree node of a folder, found along the folder's path from the root; null when the
	 * folder isn't in the tree.
	 */
	private FolderTreeNode findNode(AlbumObject folder) {
		FolderTreeNode root = (FolderTreeNode)tree.getModel().getRoot();
		if (folder == null || root == null)
			return null;
		List<AlbumObject> path = new ArrayList<>();
		// Walks up the parents and inserts each at the front, so for a folder B in A under root R
		// the path is R, A, B.
		for (AlbumObject ao = folder; ao != null; ao = ao.getParent())
			path.add(0, ao);
		// A folder from another tree, whose top is not this tree's root, has no node here.
		if (!path.get(0).equals(root.getAlbumObject()))
			return null;
		FolderTreeNode node = root;
		for (AlbumObject ao : path.subList(1, path.size())) {
			FolderTreeNode next = null;
			// Descends one level per path element, matching children by equals; a level without
			// the next folder ends the search with null.
			for (int i = 0; i < node.getChildCount() && next == null; i++) {
				FolderTreeNode child = (FolderTreeNode)node.getChildAt(i);
				if (child.getAlbumObject().equals(ao))
					next = child;
			}
			if (next == null)
				return null;
			node = next;
		}
		return node;
	}

	/**
	 * Show the thumbnails (or the welcome panel while no project is loaded) and leave edit mode.
	 */
	public void setExplorerView() {
		if (!isProjectLoaded()) {
			// The welcome panel is made on first need and kept as a card afterwards.
			if (welcomePanel == null) {
				welcomePanel = new JWelcomePanel(this);
				viewPanel.add(welcomePanel, JWelcomePanel.NAME);
			}
			showCard(JWelcomePanel.NAME);
		} else {
			showCard(JExplorerPanel.NAME);
		}
		explorerAction.setSelected(true);
		// Leaving edit mode saves the edited object's state before clearing it and restores the
		// actions to follow the thumbnail selection.
		if (editor.getAO() != null) {
			editor.saveState();
			editor.setAO(null);
			parent.setTitle();
			// Back to working on the selection
			MileNixObject single = explorer.selectionModel.getSingleSelected();
			updateRotateActions(single != null ? single.ao : null);
			excludeSelectedAction.setEnabled(explorer.selectionModel.getSelectionCount() > 0);
		}
		updateStatusBar();
	}

	/**
	 * Edit one object: its image large, with the property and comment panels.
	 */
	void setEditView(AlbumObject ao) {
		// Folders and a null object are ignored, as only objects can be edited.
		if (ao == null || ao.isFolder())
			return;
		Tracer.getInstance().trace("edit mode");
		showCard(JEditPanel.NAME);
		excludeSelectedAction.setEnabled(true);
		editor.setAO(ao);
		// The thumbnail after the edited one is found and its image loaded in the background, so
		// stepping forward shows it sooner.
		MileNixObject next = explorer.getNextComponent(getMileNixObject(ao));
		imageCache.preload(next != null ? next.ao : null);
		editor.requestFocusInWindow();
		parent.setTitle();
	}

	private void showCard(String name) {
		((CardLayout)viewPanel.getLayout()).show(viewPanel, name);
		// Every view toggle whose card is not shown is deselected, and the browser and share
		// toggles are selected when theirs is; the explorer toggle covers both the thumbnails and
		// the welcome card.
		if (!BROWSER_CARD.equals(name))
			browserPanelAction.setSelected(false);
		if (!JSharePanel.NAME.equals(name))
			shareModeAction.setSelected(false);
		if (!JExplorerPanel.NAME.equals(name) && !JWelcomePanel.NAME.equals(name))
			explorerAction.setSelected(false);
		if (BROWSER_CARD.equals(name))
			browserPanelAction.setSelected(true);
		if (JSharePanel.NAME.equals(name))
			shareModeAction.setSelected(true);
	}

	/**
	 * The thumbnail showing an object of the current folder, or null.
	 */
	public MileNixObject getMileNixObject(AlbumObject ao) {
		for (Component c : explorer.getComponents()) {
			MileNixObject jao = (MileNixObject)c;
			// Identity is checked before equals, finding the exact object quickly and still
			// matching an equal object read again from disk.
			if (jao.ao == ao || jao.ao.equals(ao))
				return jao;
		}
		return null;
	}

	// ---- Filtering and status

	/**
	 * Show or hide a thumbnail by the filter bar and the hide-excluded choice.
	 */
	public void applyFilter(MileNixObject jao) {
		// Property changes may come from worker threads.
		if (!SwingUtilities.isEventDispatchThread()) {
			// Re-queued on the event thread and returns, so visibility changes only happen there.
			SwingUtilities.invokeLater(() -> applyFilter(jao));
			return;
		}
		// Shown only if it passes both rules: included or not hiding excluded, and accepted by the
		// filter bar or the bar hidden.
		boolean visible = (!hideExcludedMenuItem.isSelected() || jao.ao.isIncluded())
				&& (!filterBar.isVisible() || filterBar.accept(jao.ao));
		if (jao.isVisible() != visible) {
			// A thumbnail is deselected before it is hidden, so hidden objects never count as
			// selected.
			if (!visible && jao.isSelected())
				jao.setSelected(false);
			jao.setVisible(visible);
			explorer.revalidate();
			explorer.repaint();
		}
	}

	public void applyFilters() {
		for (Component c : explorer.getComponents())
			applyFilter((MileNixObject)c);
	}

	/**
	 * Objects shown, hidden and selected in the current folder, on the main window's status bar.
	 */
	public void updateStatusBar() {
		// Only written while the thumbnail view is chosen and a folder is shown, so edit mode and
		// the other views keep their own status text.
		if (!explorerAction.isSelected() || currentFolder == null)
			return;
		int total = explorer.getComponentCount(), shown = 0;
		for (Component c : explorer.getComponents())
			if (c.isVisible())
				shown++;
		int selected = explorer.selectionModel.getSelectedObjects().size();
		// For example 10 thumbnails with 7 visible and 2 selected give the shown count 7, hidden 3
		// and selected 2.
		String text = Msg.get("ui.objectCount", shown);
		if (shown < total)
			text += " " + Msg.get("ui.hiddenCount", total - shown);
		if (selected > 0)
			text += " " + Msg.get("ui.selectedCount", selected);
		parent.statusBar.setText(text);
	}

	// ---- Edit support

	/**
	 * Enable or disable the top bar's actions, e.g. while an effect is being set up in edit mode.
	 */
	public void setTopBarActionsEnabled(boolean enabled) {
		if (!enabled) {
			// A second disable while actions are still recorded is ignored, so it cannot record as
			// enabled nothing and lose the first set.
			if (!disabledTopBarActions.isEmpty())
				return;
			for (Action a : topBarActions) {
				if (a.isEnabled()) {
					disabledTopBarActions.add(a);
					a.setEnabled(false);
				}
			}
		} else {
			// Only what was enabled before comes back, e.g. sharing stays off for an album
			// not published.
			for (Action a : disabledTopBarActions)
				a.setEnabled(true);
			disabledTopBarActions.clear();
		}
	}

	/**
	 * Rotation is offered for pictures and videos.
	 */
	public void updateRotateActions(AlbumObject ao) {
		// Anything other than a picture or a video, and no object, disables both rotate actions.
		boolean rotatable = ao != null && (ao.getCategory() == Category.image || ao.getCategory() == Category.video);
		rotateLeftAction.setEnabled(rotatable);
		rotateRightAction.setEnabled(rotatable);
	}

	/**
	 * The objects an action works on: the edited one in edit mode, otherwise the selection.
	 */
	private List<AlbumObject> getTargetObjects() {
		// In edit mode the edited object is the target even if thumbnails are selected; the list
		// is a new mutable ArrayList.
		if (editor.isShowing() && editor.getAO() != null)
			return new ArrayList<>(List.of(editor.getAO()));
		return explorer.listSelectedAlbumObjects();
	}

	private void rotate(boolean left) {
		try {
			for (AlbumObject ao : getTargetObjects()) {
				// Other categories in a mixed selection are skipped rather than failing the whole
				// rotation.
				if (ao.getCategory() != Category.image && ao.getCategory() != Category.video)
					continue;
				if (left)
					ao.rotateLeft();
				else
					ao.rotateRight();
				// The cached image is dropped so the next view loads the rotated image.
				imageCache.remove(ao);
			}
			// An open editor reloads to show the turned picture; an IOException stops the loop and
			// skips the reload.
			if (editor.isShowing() && editor.getAO() != null)
				editor.reload();
		} catch (IOException ex) {
			Debug.showFriendlyErrorDialog(this, ex);
		}
	}

	/**
	 * Objects of the current folder for print and slide show: the selected ones, or all shown when
	 * fewer than two are selected.
	 */
	private List<AlbumObject> getShownImages() {
		List<AlbumObject> images = new ArrayList<>();
		if (explorer == null)
			return images;
		List<MileNixObject> objects = explorer.selectionModel.getSelectedObjects();
		// Fewer than two selected means all visible thumbnails: one selected picture still gives a
		// show of the whole folder, three selected give those three.
		if (objects.size() < 2) {
			objects = new ArrayList<>();
			for (Component c : explorer.getComponents())
				if (c.isVisible())
					objects.add((MileNixObject)c);
		}
		// Folders and objects without a displayable image are left out, so the result may be
		// empty.
		for (MileNixObject jao : objects)
			if (!jao.ao.isFolder() && jao.ao.hasDisplayableImage())
				images.add(jao.ao);
		return images;
	}

	// ---- Ordering, label and organize menus

	private void setOrdering(AlbumObject.Ordering ordering) {
		if (currentFolder == null)
			return;
		try {
			// The view is reordered even if saving failed, and the menus then show the order the
			// folder reports.
			currentFolder.setOrdering(ordering);
		} catch (IOException ex) {
			Debug.showFriendlyErrorDialog(this, ex);
		}
		handleDisablingOfOrderingMenus();
		reorder();
	}

	/**
	 * Show the current folder in its new order: a folder sorts its objects as it reads them.
	 */
	private void reorder() {
		// The folder forgets its children so redraw reads and sorts them again.
		currentFolder.invalidate();
		redraw();
	}

	/**
	 * Bring the ordering menus in step with the current folder. Reversing has no meaning for the
	 * mileNix and custom orders.
	 */
	public void handleDisablingOfOrderingMenus() {
		// Without a folder shown, every ordering action is disabled and none selected.
		boolean folder = currentFolder != null && currentFolder.isFolder();
		AlbumObject.Ordering ordering = folder ? currentFolder.getOrdering() : null;
		for (Map.Entry<AlbumObject.Ordering, ToggleAction> e : orderingActions.entrySet()) {
			e.getValue().setEnabled(folder);
			e.getValue().setSelected(e.getKey() == ordering);
		}
		// Reversing applies only to the orders that are actual sorts.
		reverseOrderingAction.setEnabled(folder && ordering != AlbumObject.Ordering.milenix && ordering != AlbumObject.Ordering.custom);
		reverseOrderingAction.setSelected(folder && currentFolder.isReverseOrdering());
		AlbumObject.Ordering folderOrdering = folder ? currentFolder.getFolderOrdering() : null;
		boolean foldersFirst = folder && currentFolder.isFoldersFirst();
		for (Map.Entry<AlbumObject.Ordering, ToggleAction> e : folderOrderingActions.entrySet()) {
			// The folder orders matter only when folders are listed first, so they are enabled
			// only then.
			e.getValue().setEnabled(foldersFirst);
			e.getValue().setSelected(e.getKey() == folderOrdering);
		}
		foldersFirstAction.setEnabled(folder);
		foldersFirstAction.setSelected(foldersFirst);
		reverseFolderOrderingAction.setEnabled(foldersFirst && folderOrdering != AlbumObject.Ordering.milenix);
		reverseFolderOrderingAction.setSelected(folder && currentFolder.isReverseFolderOrdering());
	}

	public void populateOrderingSubMenu(JMenu menu) {
		// Menus share the actions, so choosing in one menu updates the selection in every other
		// menu built from them.
		ButtonGroup group = new ButtonGroup();
		for (ToggleAction a : orderingActions.values()) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(a);
			group.add(item);
			menu.add(item);
		}
		menu.addSeparator();
		menu.add(new JCheckBoxMenuItem(reverseOrderingAction));
	}

	public void populateFolderOrderingSubMenu(JMenu menu) {
		menu.add(new JCheckBoxMenuItem(foldersFirstAction));
		menu.addSeparator();
		ButtonGroup group = new ButtonGroup();
		for (ToggleAction a : folderOrderingActions.values()) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(a);
			group.add(item);
			menu.add(item);
		}
		menu.addSeparator();
		menu.add(new JCheckBoxMenuItem(reverseFolderOrderingAction));
	}

	/**
	 * Menu items choosing what the thumbnails' labels show. Items made by several calls share
	 * their state.
	 */
	public List<JMenuItem> createLabelTypeItems() {
		List<JMenuItem> items = new ArrayList<>();
		for (Config.LabelType type : Config.LabelType.values()) {
			// The same model is reused on later calls, so every menu made from these items shares
			// its state with this one.
			JToggleButton.ToggleButtonModel model = labelTypeModels.computeIfAbsent(type, t -> new JToggleButton.ToggleButtonModel());
			model.setSelected(Config.getConfig().getLabelType() == type);
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(type.toString());
			item.setModel(model);
			// The choice is saved in the configuration, then exactly one model is selected across
			// all menus, and the current folder is rebuilt.
			item.addActionListener(e -> {
				Config.getConfig().setLabelType(type);
				// One choice at a time, in every menu made from these models
				for (Map.Entry<Config.LabelType, JToggleButton.ToggleButtonModel> m : labelTypeModels.entrySet())
					m.getValue().setSelected(m.getKey() == type);
				// Thumbnails choose their label editor when made, so they are made again.
				if (currentFolder != null)
					viewFolder(currentFolder);
			});
			items.add(item);
		}
		return items;
	}

	/**
	 * The organize dialogs: group by date, keyword, place or letter, and flatten. They work on
	 * the selected objects, or all of the current folder when none is selected.
	 */
	public void populateOrganizeMenu(JMenu menu) {
		// Each entry holds a constructor reference matching the factory's signature, so one action
		// class serves every dialog.
		menu.add(new OrganizeAction("organize.byDate", JDateGroupingDialog::new));
		menu.add(new OrganizeAction("organize.byKeyword", JKeywordGroupingDialog::new));
		menu.add(new OrganizeAction("organize.byPlace", JPlaceGroupingDialog::new));
		menu.add(new OrganizeAction("organize.alphabetically", JAlphabeticalGroupingDialog::new));
		menu.addSeparator();
		menu.add(new OrganizeAction("organize.flatten", JFlattenDialog::new));
	}

	private interface OrganizeDialogFactory {
		/**
		 * Receives the window, the objects to organize, the folder they go into and the position
		 * of insertion.
		 */
		JOrganizeDialog create(MileNixFrame window, List<AlbumObject> objects, AlbumObject dest, int insertIndex);
	}

	private class OrganizeAction extends AbstractAction {
		private final OrganizeDialogFactory factory;

		OrganizeAction(String nameKey, OrganizeDialogFactory factory) {
			super(Msg.get(nameKey) + "...");
			this.factory = factory;
		}

		public void actionPerformed(ActionEvent e) {
			// Organizing needs a folder shown; the target is the selection, or a copy of all the
			// folder's children when nothing is selected.
			if (currentFolder == null || !currentFolder.isFolder())
				return;
			List<AlbumObject> objects = explorer.listSelectedAlbumObjects();
			if (objects.isEmpty())
				objects = new ArrayList<>(currentFolder.getChildren());
			setExplorerView();
			// The thumbnail view is shown first, then the dialog is opened through the main
			// window.
			parent.show(factory.create(parent, objects, currentFolder, explorer.findInsertIndex()));
		}
	}

	// ---- Mouse and keys on the thumbnails

	private void installObjectHandling(final MileNixObject jao) {
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Popups are checked on both press and release, since platforms differ on which of
				// the two is the popup trigger.
				if (e.isPopupTrigger()) {
					showPopup(jao, e);
					return;
				}
				if (!SwingUtilities.isLeftMouseButton(e))
					return;
				ExplorerSelectionModel model = explorer.selectionModel;
				int index = model.indexOf(jao);
				// Remembered before the selection changes, so release can tell whether this click
				// was on an object already selected.
				model.wasAlreadySelected = jao.isSelected();
				if (e.isShiftDown()) {
					// Shift alone replaces the selection with the range; shift with the menu
					// shortcut key adds the range to it.
					if ((e.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) == 0)
						model.deselectAll();
					// The anchor is clamped to the last index: an anchor of 12 in a folder of 8
					// thumbnails starts the range at 7.
					model.selectRange(Math.min(model.lastClickedIndex, explorer.getComponentCount() - 1), index);
				} else if ((e.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0) {
					jao.setSelected(!jao.isSelected());
					model.lastClickedIndex = index;
				} else {
					// Pressing an already selected object keeps the whole selection, so dragging
					// can carry several objects; release narrows it later.
					if (!jao.isSelected()) {
						model.deselectAll();
						jao.setSelected(true);
					}
					model.lastClickedIndex = index;
				}
				model.setFocusedObject(jao);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopup(jao, e);
					return;
				}
				// A plain click on one of several selected objects selects it alone; a click on
				// the label of an already selected object starts editing it.
				ExplorerSelectionModel model = explorer.selectionModel;
				// Only a plain left click that ends inside the object narrows or renames; modified
				// clicks and drags that left the object are ignored.
				if (SwingUtilities.isLeftMouseButton(e) && !e.isShiftDown()
						&& (e.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) == 0
						&& jao.contains(e.getPoint())) {
					if (model.getSelectionCount() > 1) {
						model.deselectAll();
						jao.setSelected(true);
					} else if (model.wasAlreadySelected && e.getClickCount() == 1 && jao.editor.getBounds().contains(e.getPoint())) {
						jao.setEditing(true);
					}
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// Double clicks open on left button only; right double clicks do nothing.
				if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
					open(jao);
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				// The edit button is offered on pictures and other editable objects, not on
				// folders or objects of the "other" category.
				if (!jao.ao.isFolder() && jao.ao.getCategory() != Category.other)
					jao.attachGlassButton(editButton);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// Moving onto the attached edit button fires an exit while the point is still
				// inside, so the button stays visible then.
				if (!jao.contains(e.getPoint()))
					editButton.setVisible(false);
			}
		};
		jao.addMouseListener(mouse);
		jao.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusLost(java.awt.event.FocusEvent e) {
				jao.focusLost();
			}
		});
		// The explorer panel receives drag gestures from every thumbnail and handles copy, move
		// and link.
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(jao,
				DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK, explorer);
	}

	/**
	 * A double click: folders open, other objects go to edit mode.
	 */
	private void open(MileNixObject jao) {
		// Opening a folder also moves the tree selection to it, without viewing it a second time.
		if (jao.ao.isFolder()) {
			viewFolder(jao.ao);
			selectNode(jao.ao);
		} else {
			setEditView(jao.ao);
		}
	}

	private void showPopup(MileNixObject jao, MouseEvent e) {
		// Right clicking an unselected object selects only it, so the menu's actions work on what
		// was clicked.
		if (!jao.isSelected()) {
			explorer.selectionModel.deselectAll();
			jao.setSelected(true);
		}
		JPopupMenu menu = new JPopupMenu();
		// The first entry reads "Open" for folders and "Edit" for other objects.
		menu.add(new AbstractAction(Msg.get(jao.ao.isFolder() ? "ui.open" : "ui.edit")) {
			public void actionPerformed(ActionEvent ev) {
				open(jao);
			}
		});
		menu.add(new AbstractAction(Msg.get("ui.rename")) {
			public void actionPerformed(ActionEvent ev) {
				jao.setRenaming();
			}
		});
		menu.addSeparator();
		menu.add(excludeSelectedAction);
		menu.add(rotateLeftAction);
		menu.add(rotateRightAction);
		menu.addSeparator();
		menu.add(copyAction);
		menu.add(pasteAction);
		menu.add(deleteAction);
		menu.addSeparator();
		JMenu organize = new JMenu(Msg.get("ui.organize"));
		populateOrganizeMenu(organize);
		menu.add(organize);
		menu.add(new AbstractAction(Msg.get("edit.showInFilesystem")) {
			public void actionPerformed(ActionEvent ev) {
				try {
					BrowserLauncher.showInFileSystem(jao.ao.getFile());
				} catch (Exception ex) {
					Debug.showErrorDialog(MileNixExplorer.this, ex);
				}
			}
		});
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Declared after the constructor, but every field initializer runs before the constructor
	 * body, so init and setTexts can use it.
	 */
	private final Action deleteAction = new AbstractAction(Msg.get("edit.delete")) {
		public void actionPerformed(ActionEvent e) {
			List<MileNixObject> selected = explorer.selectionModel.getSelectedObjects();
			if (selected.isEmpty())
				return;
			// The count of objects is part of the question, and anything but OK cancels.
			int answer = JOptionPane.showConfirmDialog(parent, Msg.get("edit.deleteQuestion", selected.size()),
					Msg.get("edit.delete"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (answer != JOptionPane.OK_OPTION)
				return;
			try {
				// Each object is deleted, uncached and removed from the view in turn; an exception
				// stops the loop, leaving later objects in place.
				for (MileNixObject jao : selected) {
					jao.ao.delete();
					imageCache.remove(jao.ao);
					explorer.remove(jao);
				}
			} catch (Exception ex) {
				Debug.showFriendlyErrorDialog(MileNixExplorer.this, ex);
			}
			// The tree node is re-read so deleted folders leave the tree, whether or not all
			// deletions succeeded.
			refreshCurrentNode();
			explorer.revalidate();
			explorer.repaint();
			updateStatusBar();
		}
	};

	/**
	 * Clicks on the background clear the selection; dragging there draws a rubber band that
	 * selects the objects it touches.
	 */
	private void installExplorerMouseHandling() {
		MouseAdapter rubber = new MouseAdapter() {
			private Point start;

			@Override
			public void mousePressed(MouseEvent e) {
				// Presses on a thumbnail are handled by that thumbnail; only presses on the bare
				// background start a band.
				if (explorer.getComponentAt(e.getPoint()) != explorer)
					return;
				// Without shift or the menu shortcut key the old selection is cleared; with
				// either, the band adds to it.
				if ((e.getModifiersEx() & (InputEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx())) == 0)
					explorer.selectionModel.deselectAll();
				start = e.getPoint();
				for (Component c : explorer.getComponents())
					((MileNixObject)c).resetRubberbanded();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (start == null)
					return;
				// The band starts as a point and grows to include the mouse: from (100, 50)
				// dragged to (40, 120) it is x 40, y 50, width 60, height 70.
				Rectangle r = new Rectangle(start);
				r.add(e.getPoint());
				explorer.rubberband = r;
				// Every thumbnail is marked by whether the band overlaps it, so it also unmarks
				// those left when the band shrinks.
				for (Component c : explorer.getComponents())
					((MileNixObject)c).setRubberbanded(r.intersects(c.getBounds()));
				// Scrolls to follow the mouse so the band can reach thumbnails outside the visible
				// area.
				explorer.scrollRectToVisible(new Rectangle(e.getX(), e.getY(), 1, 1));
				explorer.repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Ending the drag clears the start point, so later drags without a press draw
				// nothing.
				start = null;
				if (explorer.rubberband != null) {
					explorer.rubberband = null;
					explorer.repaint();
				}
			}
		};
		explorer.addMouseListener(rubber);
		explorer.addMouseMotionListener(rubber);
	}

	private void installKeyBindings() {
		bindKey(KeyEvent.VK_LEFT, ExplorerSelectionModel.WEST);
		bindKey(KeyEvent.VK_RIGHT, ExplorerSelectionModel.EAST);
		bindKey(KeyEvent.VK_UP, ExplorerSelectionModel.NORTH);
		bindKey(KeyEvent.VK_DOWN, ExplorerSelectionModel.SOUTH);
		// All bindings work while focus is anywhere inside the explorer, including on a thumbnail.
		int when = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
		explorer.registerKeyboardAction(e -> {
			MileNixObject jao = explorer.selectionModel.getFocusedObject();
			if (jao != null)
				open(jao);
		}, "open", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), when);
		explorer.registerKeyboardAction(e -> {
			MileNixObject jao = explorer.selectionModel.getSingleSelected();
			if (jao != null)
				jao.setRenaming();
		}, "rename", KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), when);
		// Delete asks before deleting, and Backspace goes to the parent folder.
		explorer.registerKeyboardAction(deleteAction, "delete", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), when);
		explorer.registerKeyboardAction(parentFolderAction, "parent", KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), when);
		// These four are bound to the accelerators their actions carry, so the keys shown in menus
		// also work in the view.
		for (Action a : new Action[] { selectAllAction, invertSelectionAction, copyAction, pasteAction })
			explorer.registerKeyboardAction(a, (KeyStroke)a.getValue(Action.ACCELERATOR_KEY), when);
	}

	private void bindKey(int key, int direction) {
		// Each arrow is bound plain and with shift; the shifted binding extends the selection.
		for (int modifiers : new int[] { 0, InputEvent.SHIFT_DOWN_MASK }) {
			explorer.registerKeyboardAction(e -> moveFocus(direction, modifiers != 0),
					KeyStroke.getKeyStroke(key, modifiers), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		}
	}

	private void moveFocus(int direction, boolean extend) {
		ExplorerSelectionModel model = explorer.selectionModel;
		MileNixObject focused = model.getFocusedObject();
		MileNixObject next;
		// With no focused object, or one no longer in this view after a folder change, focus goes
		// to the first visible thumbnail.
		if (focused == null || focused.getParent() != explorer) {
			next = null;
			for (Component c : explorer.getComponents())
				if (c.isVisible() && next == null)
					next = (MileNixObject)c;
		} else {
			next = model.getNeighbourObject(focused, direction);
		}
		if (next == null)
			return;
		// Extending rebuilds the selection from the anchor to the new object and leaves the anchor
		// in place, as shift clicks do.
		if (extend) {
			model.deselectAll();
			model.selectRange(Math.min(model.lastClickedIndex, explorer.getComponentCount() - 1), model.indexOf(next));
		} else {
			model.deselectAll();
			next.setSelected(true);
			// A plain move selects only the new object and makes it the anchor for later shift
			// moves.
			model.lastClickedIndex = model.indexOf(next);
		}
		model.setFocusedObject(next);
		explorer.scrollRectToVisible(next.getBounds());
	}

	// ---- Parts

	/**
	 * The folder tree's model. Renaming a folder renames it on disk; renaming the root renames
	 * the project's image folder through the main window.
	 */
	private class FolderTreeModel extends DefaultTreeModel {

		FolderTreeModel() {
			super(null);
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {
			// Names are trimmed; empty or unchanged names change nothing.
			FolderTreeNode node = (FolderTreeNode)path.getLastPathComponent();
			String newName = newValue.toString().trim();
			AlbumObject ao = node.getAlbumObject();
			if (newName.length() == 0 || newName.equals(ao.getName()))
				return;
			try {
				// The root is renamed through the project, other folders through their own object;
				// a refused rename only beeps.
				if (node.isRoot())
					renameImageFolder(newName);
				else if (ao.setName(newName))
					nodeChanged(node);
				else
					Toolkit.getDefaultToolkit().beep();
				// The address bar shows the new name when the renamed folder is the one viewed.
				if (ao == currentFolder)
					addressBar.setFolder(ao);
			} catch (IOException ex) {
				Debug.showFriendlyErrorDialog(MileNixExplorer.this, ex);
			}
		}
	}

	/**
	 * Rename the image folder on disk and let the main window follow. When the images lie in the
	 * project folder itself, the project folder is what gets renamed.
	 */
	private void renameImageFolder(String newName) throws IOException {
		// When the images lie in the folder holding the project file, the project folder itself is
		// renamed.
		File imageDir = rootFolder.getFile();
		File projectFile = parent.projectChooser.getSelectedFile();
		if (projectFile != null && imageDir.equals(projectFile.getParentFile())) {
			if (!parent.renameProjectDirectory(newName))
				throw new IOException(Msg.get("edit.renameError", imageDir.getName(), newName));
			return;
		}
		File renamed = new File(imageDir.getParentFile(), newName);
		// An existing target or a failed rename raises an IOException, so nothing is overwritten.
		if (renamed.exists() || !imageDir.renameTo(renamed))
			throw new IOException(Msg.get("edit.renameError", imageDir.getName(), newName));
		// After the rename on disk, the main window adopts the new folder, rebuilds its view and
		// selects the tree's root.
		parent.renameImageDirectory(newName);
		parent.initView();
		selectRootFolderInTreeView();
	}

	/**
	 * Images loaded at the size edit mode shows them, kept softly for the objects last shown.
	 */
	public class ImageCache {

		/**
		 * Holds at most this many images; with access order, the least recently used file is
		 * dropped when a seventh is added.
		 */
		private static final int SIZE = 6;
		/** The size images are loaded at, the screen's */
		public final Dimension imageDim = GraphicsEnvironment.isHeadless() ? new Dimension(1920, 1200)
				: Toolkit.getDefaultToolkit().getScreenSize();
		/** Keyed by file, as objects in different folders may share a name */
		private final Map<File, SoftReference<Image>> images = new LinkedHashMap<File, SoftReference<Image>>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<File, SoftReference<Image>> eldest) {
				return size() > SIZE;
			}
		};
		/**
		 * One background thread loads preloads one at a time, in the order requested.
		 */
		private final ExecutorService preloader = Executors.newSingleThreadExecutor(new NamedThreadFactory("Image preloader"));

		/**
		 * The image of an object, from the cache or loaded now.
		 */
		public Image getImage(AlbumObject ao) throws IOException {
			// The lock covers only the map; an image the garbage collector has cleared is loaded
			// again like one never cached.
			synchronized (images) {
				SoftReference<Image> ref = images.get(ao.getFile());
				Image image = ref != null ? ref.get() : null;
				if (image != null)
					return image;
			}
			// Loaded outside the lock so a slow file does not block other lookups; two callers may
			// both load the same file, and the later put replaces the earlier.
			Image image = ao.loadImage(false, imageDim);
			if (image == null)
				throw new IOException(Msg.get("ui.cantLoadImage", ao.getFile()));
			setImage(ao, image);
			return image;
		}

		public void setImage(AlbumObject ao, Image image) {
			synchronized (images) {
				images.put(ao.getFile(), new SoftReference<>(image));
			}
		}

		void remove(AlbumObject ao) {
			synchronized (images) {
				images.remove(ao.getFile());
			}
		}

		/**
		 * Load an object's image in the background, e.g. the next one in edit mode. Null does
		 * nothing.
		 */
		public void preload(final AlbumObject ao) {
			// Null, folders and objects without a displayable image are skipped, so the edit view
			// can pass the next object unchecked.
			if (ao == null || ao.isFolder() || !ao.hasDisplayableImage())
				return;
			preloader.submit(() -> {
				try {
					getImage(ao);
				} catch (IOException ex) {
					// A failed preload is only logged; the image is tried again when it is
					// actually needed.
					MileNix.logger.log(Level.FINE, "Preload failed", ex);
				}
			});
		}

		public void clear() {
			synchronized (images) {
				images.clear();
			}
		}
	}

	/**
	 * Watches the current folder on disk and shows files that appear or go while mileNix runs.
	 * Refreshing is switched off while mileNix copies files there itself.
	 */
	public class RenderThread extends Thread {

		/**
		 * Volatile because the event thread writes these and the watcher thread reads them.
		 */
		private volatile boolean enableRefresh = true;
		private volatile AlbumObject watched;
		private volatile long lastModified;
		/** The album files last seen in the watched folder */
		private volatile Set<String> names = Collections.emptySet();

		RenderThread() {
			super("Explorer refresher");
			setDaemon(true);
		}

		/**
		 * Re-enabling takes a fresh snapshot first, so files written while refresh was off are not
		 * reported as new.
		 */
		public void setEnableRefresh(boolean enableRefresh) {
			// Changes made while refreshing was off are taken as seen.
			if (enableRefresh && !this.enableRefresh && watched != null)
				take(watched);
			this.enableRefresh = enableRefresh;
		}

		/**
		 * Called from viewFolder; the first poll compares against this snapshot.
		 */
		void watch(AlbumObject folder) {
			watched = folder;
			take(folder);
		}

		private void take(AlbumObject folder) {
			// Both the folder's modification time and the set of file names are recorded.
			lastModified = folder.getFile().lastModified();
			names = listNames(folder);
		}

		/**
		 * The names of the files in a folder that make album objects. mileNix's own files
		 * (properties, caches) are not among them, so writing those refreshes nothing.
		 */
		private Set<String> listNames(AlbumObject folder) {
			Set<String> set = new HashSet<>();
			// The folder's own factory filter picks the files that become album objects; a null
			// listing gives an empty set.
			File[] files = folder.getFile().listFiles(folder.getFactory().getFilter());
			if (files != null)
				for (File f : files)
					set.add(f.getName());
			return set;
		}

		@Override
		public void run() {
			while (true) {
				try {
					// Polls every two seconds; an interrupt ends the thread.
					Thread.sleep(2000);
				} catch (InterruptedException ex) {
					return;
				}
				AlbumObject folder = watched;
				// Nothing is checked with no folder, with refresh off, or when the folder is a
				// link.
				if (folder == null || !enableRefresh || folder.isLink())
					continue;
				long modified = folder.getFile().lastModified();
				// An unchanged time is skipped, and so is zero, which File.lastModified returns
				// for a missing or unreadable folder.
				if (modified == lastModified || modified == 0)
					continue;
				lastModified = modified;
				Set<String> now = listNames(folder);
				// A changed time with the same names refreshes nothing: for example, a properties
				// file written in the folder leaves the name set unchanged.
				if (!now.equals(names)) {
					SwingUtilities.invokeLater(() -> {
						// Rechecked on the event thread, since the user may have moved to another
						// folder or disabled refresh meanwhile.
						if (folder != currentFolder || !enableRefresh)
							return;
						if (isEditingLabel()) {
							// Looked at again on the next round
							lastModified = -1;
							return;
						}
						folder.invalidate();
						refreshCurrentNode();
						// viewFolder calls watch, which records the new names, so the same change
						// is not reported twice.
						viewFolder(folder);
					});
				}
			}
		}
	}

	/**
	 * The projects the user has worked on, ordered by use or name; a double click opens one.
	 */
	public class AlbumManager extends JPanel {

		/**
		 * Holds the projects in the order they were added; listModel shows them sorted.
		 */
		private final List<AlbumProject> projects = new ArrayList<>();
		private final DefaultListModel<AlbumProject> listModel = new DefaultListModel<>();
		private final JList<AlbumProject> list = new JList<>(listModel);
		private final JLabel orderingLabel = new JLabel();

		/** Counts what the album holds */
		public final Action infoAction = new AbstractAction(null, Icons.small("info")) {
			public void actionPerformed(ActionEvent e) {
				showAlbumInfo();
			}
		};

		AlbumManager() {
			super(new BorderLayout());
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setCellRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
					super.getListCellRendererComponent(l, value, index, selected, focus);
					AlbumProject p = (AlbumProject)value;
					setText(p.getName());
					setToolTipText(p.getLongName());
					// The project whose file is open in the main window is shown in bold.
					if (p.getProjectFile() != null && p.getProjectFile().equals(parent.projectChooser.getSelectedFile()))
						setFont(getFont().deriveFont(Font.BOLD));
					return this;
				}
			});
			list.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					int index = list.locationToIndex(e.getPoint());
					if (e.getClickCount() == 2 && index >= 0) {
						AlbumProject p = listModel.get(index);
						// Double clicking the open project does nothing; another loads through the
						// main window.
						if (!p.equals(getCurrentProject()))
							parent.loadProject(p.getProjectFile());
					}
				}

				@Override
				public void mousePressed(MouseEvent e) {
					popup(e);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					popup(e);
				}
			});
			projectOrdering.addActionListener(e -> {
				// The chosen ordering is saved in the configuration, then the list is sorted
				// again.
				Config.getConfig().setProjectOrdering((Config.ProjectOrdering)projectOrdering.getSelectedItem());
				refresh();
			});
			JPanel north = new JPanel(new BorderLayout(4, 0));
			north.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 2));
			north.add(orderingLabel, BorderLayout.WEST);
			north.add(projectOrdering, BorderLayout.CENTER);
			add(north, BorderLayout.NORTH);
			add(new JScrollPane(list), BorderLayout.CENTER);
		}

		void setTexts() {
			orderingLabel.setText(Msg.get("ui.projects"));
			infoAction.putValue(Action.NAME, Msg.get("ui.albumInfo"));
			infoAction.putValue(Action.SHORT_DESCRIPTION, Msg.get("ui.albumInfoToolTip"));
			projectOrdering.repaint();
		}

		private void popup(MouseEvent e) {
			int index = list.locationToIndex(e.getPoint());
			// Only the current project has a popup, and only on the platform's popup trigger.
			if (!e.isPopupTrigger() || index < 0 || !listModel.get(index).equals(getCurrentProject()))
				return;
			JPopupMenu menu = new JPopupMenu();
			menu.add(new AbstractAction(Msg.get("ui.renameProject")) {
				public void actionPerformed(ActionEvent ev) {
					AlbumProject p = getCurrentProject();
					String name = (String)JOptionPane.showInputDialog(parent, Msg.get("ui.newProjectName"),
							Msg.get("ui.renameProject"), JOptionPane.QUESTION_MESSAGE, null, null, p.getName());
					// A cancelled, blank or unchanged name does nothing; the name is trimmed
					// before renaming.
					if (name == null || name.trim().isEmpty() || name.equals(p.getName()))
						return;
					try {
						if (parent.renameProjectDirectory(name.trim())) {
							// The project takes the file path the chooser holds after the rename.
							p.setProjectFile(parent.projectChooser.getSelectedFile());
							refresh();
						} else {
							JOptionPane.showMessageDialog(parent, Msg.get("edit.renameError", p.getName(), name),
									Msg.get("ui.renameProject"), JOptionPane.ERROR_MESSAGE);
						}
					} catch (IOException ex) {
						Debug.showFriendlyErrorDialog(MileNixExplorer.this, ex);
					}
				}
			});
			menu.add(infoAction);
			menu.show(list, e.getX(), e.getY());
		}

		/**
		 * Add a project to the list; one already listed is kept once.
		 */
		public void addAlbumProject(AlbumProject project) {
			// Relies on the project's equals, so an equal project added again is ignored.
			if (!projects.contains(project)) {
				projects.add(project);
				refresh();
			}
		}

		/**
		 * The project loaded in the main window, added to the list if new; null without one.
		 */
		public AlbumProject getCurrentProject() {
			File file = parent.projectChooser.getSelectedFile();
			if (file == null || rootFolder == null)
				return null;
			for (AlbumProject p : projects) {
				if (file.equals(p.getProjectFile())) {
					// A project found by its file gets the current root folder if it holds
					// another.
					if (p.getRootFolder() != rootFolder)
						p.setRootFolder(rootFolder);
					return p;
				}
			}
			AlbumProject p = new AlbumProject(file, rootFolder);
			projects.add(p);
			// A project not yet listed is added, and the list is refreshed later on the event
			// thread rather than at once.
			SwingUtilities.invokeLater(this::refresh);
			return p;
		}

		public List<AlbumProject> getProjects() {
			return Collections.unmodifiableList(projects);
		}

		void refresh() {
			// Sorts a copy; name orders ignore case, and any other ordering sorts by added count,
			// lowest first, so counts 5, 1, 3 list as 1, 3, 5.
			List<AlbumProject> sorted = new ArrayList<>(projects);
			Config.ProjectOrdering ordering = (Config.ProjectOrdering)projectOrdering.getSelectedItem();
			if (ordering == Config.ProjectOrdering.projectsByName)
				sorted.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
			else if (ordering == Config.ProjectOrdering.projectsByReverseName)
				sorted.sort((a, b) -> b.getName().compareToIgnoreCase(a.getName()));
			else
				sorted.sort((a, b) -> Integer.compare(a.getAddedCount(), b.getAddedCount()));
			listModel.clear();
			for (AlbumProject p : sorted)
				listModel.addElement(p);
			list.repaint();
		}

		private void showAlbumInfo() {
			// No project means no information; the root is captured so a project switched during
			// counting still gets its own name in the title.
			if (rootFolder == null)
				return;
			final AlbumObject root = rootFolder;
			// The wait cursor starts here and ends first thing in done, whatever the result.
			parent.waitCursor.workStarted();
			new SwingWorker<CategoryCounters, Void>() {
				@Override
				protected CategoryCounters doInBackground() throws Exception {
					// Counting walks the album on a worker thread, keeping the window responsive.
					return MileNixUtilities.countCategories(root);
				}

				@Override
				protected void done() {
					parent.waitCursor.workDone();
					try {
						CategoryCounters counters = get();
						StringBuilder sb = new StringBuilder("<html><table>");
						for (Category c : Category.values()) {
							// Only categories with at least one object get a row; the total row
							// uses the file count.
							if (counters.getCount(c) > 0)
								sb.append("<tr><td>").append(c.getPrintableName()).append(":</td><td align=\"right\">")
										.append(counters.getCount(c)).append("</td></tr>");
						}
						sb.append("<tr><td><b>").append(Msg.get("ui.total")).append(":</b></td><td align=\"right\"><b>")
								.append(counters.getFileCount()).append("</b></td></tr></table></html>");
						JOptionPane.showMessageDialog(parent, sb.toString(), Msg.get("ui.albumInfo") + " - " + root.getName(),
								JOptionPane.INFORMATION_MESSAGE);
					} catch (Exception ex) {
						Debug.showErrorDialog(MileNixExplorer.this, ex);
					}
				}
			}.execute();
		}
	}

	/** True while a thumbnail's label is being edited, which a refresh would end */
	private boolean isEditingLabel() {
		for (Component c : explorer.getComponents())
			if (((MileNixObject)c).isEditing())
				return true;
		return false;
	}

	/**
	 * Print pictures, one per page, scaled to the page with the name below.
	 */
	private void print(final List<AlbumObject> images) {
		if (images.isEmpty()) {
			// An empty list only beeps, so no print dialog appears.
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		final PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName(rootFolder != null ? rootFolder.getName() : "mileNix");
		job.setPrintable(new Printable() {
			public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
				// Pages beyond the list end the job, one page per image.
				if (page >= images.size())
					return NO_SUCH_PAGE;
				AlbumObject ao = images.get(page);
				Graphics2D g2d = (Graphics2D)g;
				g2d.translate(pf.getImageableX(), pf.getImageableY());
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				FontMetrics fm = g2d.getFontMetrics();
				// Two text lines are reserved below the image for its name.
				double w = pf.getImageableWidth(), h = pf.getImageableHeight() - fm.getHeight() * 2;
				Image image;
				try {
					// Images come from the edit cache, loaded at screen size; a load failure ends
					// the print job as a PrinterException.
					image = imageCache.getImage(ao);
				} catch (IOException ex) {
					throw new PrinterException(ex.getMessage());
				}
				// Fit to the smaller ratio: with a printable area of 468 by 648, a 12 point line
				// height (624 left) and a 1600 by 1200 image, scale is 0.2925, giving 468 by 351
				// with the name at 369.
				double scale = Math.min(w / image.getWidth(null), h / image.getHeight(null));
				int iw = (int)(image.getWidth(null) * scale), ih = (int)(image.getHeight(null) * scale);
				g2d.drawImage(image, (int)(w - iw) / 2, 0, iw, ih, null);
				g2d.setColor(Color.black);
				g2d.drawString(ao.getName(), (int)(w - fm.stringWidth(ao.getName())) / 2, ih + fm.getHeight() * 3 / 2);
				return PAGE_EXISTS;
			}
		});
		// A cancelled print dialog ends without printing.
		if (!job.printDialog())
			return;
		Tracer.getInstance().trace("print", "pages:" + images.size());
		// Printing runs on its own thread so the window stays responsive, and errors are shown
		// back on the event thread.
		new Thread(() -> {
			try {
				job.print();
			} catch (PrinterException ex) {
				SwingUtilities.invokeLater(() -> Debug.showErrorDialog(MileNixExplorer.this, ex));
			}
		}, "Print").start();
	}

	/**
	 * Pictures shown one by one on the whole screen. Arrow keys and clicks step, space pauses,
	 * Escape ends.
	 */
	private class SlideShow extends JDialog {

		/**
		 * Milliseconds each slide stays before the timer steps forward.
		 */
		private static final int DELAY = 4000;
		private final List<AlbumObject> images;
		private int index;
		private Image image;
		/**
		 * Swing timers fire on the event thread, so stepping needs no extra handoff.
		 */
		private final Timer timer = new Timer(DELAY, e -> step(1));
		/**
		 * One loader thread loads slides in request order, shut down when the show is disposed.
		 */
		private final ExecutorService loader = Executors.newSingleThreadExecutor(new NamedThreadFactory("Slide loader"));

		SlideShow(List<AlbumObject> images) {
			super(parent, true);
			this.images = images;
			setUndecorated(true);
			setBounds(parent.getGraphicsConfiguration().getBounds());
			JComponent canvas = new JComponent() {
				@Override
				protected void paintComponent(Graphics g) {
					g.setColor(Color.black);
					g.fillRect(0, 0, getWidth(), getHeight());
					Image shown = image;
					if (shown == null)
						return;
					((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					// Fits the slide to the screen but never enlarges it beyond its loaded size.
					double scale = Math.min((double)getWidth() / shown.getWidth(null), (double)getHeight() / shown.getHeight(null));
					scale = Math.min(scale, 1.0);
					int w = (int)(shown.getWidth(null) * scale), h = (int)(shown.getHeight(null) * scale);
					g.drawImage(shown, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
				}
			};
			setContentPane(canvas);
			canvas.registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
			canvas.registerKeyboardAction(e -> step(1), KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
			canvas.registerKeyboardAction(e -> step(-1), KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
			canvas.registerKeyboardAction(e -> {
				if (timer.isRunning())
					timer.stop();
				else
					timer.start();
			}, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
			canvas.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					step(SwingUtilities.isRightMouseButton(e) ? -1 : 1);
				}
			});
		}

		/**
		 * The timer is started before showing, because showing a modal dialog does not return
		 * until the show ends.
		 */
		void start() {
			showSlide(0);
			timer.start();
			setVisible(true);
		}

		private void step(int delta) {
			// Wraps around both ways: with 5 slides, stepping back from 0 gives 4, forward from 4
			// gives 0.
			showSlide((index + delta + images.size()) % images.size());
			// Restarting gives the new slide its full delay, even after a manual step.
			timer.restart();
		}

		private void showSlide(final int i) {
			// The index is set at once so late loads can be told apart.
			index = i;
			// The dialog size, read on the event thread, is the size slides are loaded at.
			final Dimension size = getSize();
			loader.submit(() -> {
				Image loaded;
				try {
					loaded = images.get(i).loadImage(true, size);
				} catch (IOException ex) {
					// A slide that fails to load is skipped silently, leaving the previous one
					// shown.
					MileNix.logger.log(Level.FINE, "Slide not loaded", ex);
					return;
				}
				SwingUtilities.invokeLater(() -> {
					// A load that finishes after the user moved on is discarded, so a slow slide
					// cannot replace a newer one.
					if (index == i) {
						image = loaded;
						repaint();
					}
				});
			});
		}

		@Override
		public void dispose() {
			timer.stop();
			// Stops the timer and interrupts any load in progress before the dialog closes.
			loader.shutdownNow();
			super.dispose();
		}
	}
}
