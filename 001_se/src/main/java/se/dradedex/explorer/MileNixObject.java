/*
 * Displays one album object as a selectable tile in an explorer panel: a thumbnail label with a
 * status strip overlaid at the top, and a label editor below it. Loading is driven by painting. On
 * first call, paintChildren's render installs the NorthPanel and sends thumbnail loading to a
 * shared four-thread pool. It then swaps the placeholder NullEditor for an editor chosen by the
 * configured label type, and sends metadata loading to a cached pool. The NorthPanel listens to
 * the album object's property changes and refreshes the editor, tooltips and status icons.
 * Selection passes through setSelected, which updates the border and editor and reports real
 * changes to the panel's selection model.
 */
package se.dradedex.explorer;

import com.adobe.xmp.XMPException;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.JFadePanel;
import se.dradedex.component.JSilentLabel;
import se.dradedex.component.WordList;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixBorders;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.milenix.XmpManager;
import se.dradedex.util.DataSizeFormatter;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.Platform;
import se.dradedex.util.StringUtil;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Class displaying a selectable MileNix AlbumObject in an explorer view.
 */
public class MileNixObject extends JComponent {

	static boolean tabCycling;

	private static Icon warningIcon = Icons.small("warning-1");
	private static Icon isFolderThumbnailIcon = Icons.small("folderthumb-status");
	private static Icon isMediaFileIcon = Icons.small("film");
	private static Icon hasImageFiltersIcon = Icons.small("edited");
	private static Icon excludedEffectsIcon = Icons.small("no-filter");
	private static Icon hasOriginalIcon = Icons.small("original");
	private static Icon infoIcon = Icons.small("status-info");
	private static Icon collaborativeIcon = Icons.small("collaborative");

	/**
	 * Subclasses supply refresh, editing and selection behaviour. The owning component calls them
	 * from render, setEditing, setSelected, invalidate and property changes, and each subclass can
	 * reach the owner through jao.
	 */
	abstract static class LabelEditor extends JPanel {

		protected final MileNixObject jao;

		LabelEditor(MileNixObject jao) {
			this.jao = jao;
		}

		abstract void refresh();

		abstract void setEditing(boolean edit);

		abstract boolean isEditing();

		abstract void setSelected(boolean selected);

	}

	/**
	 * Transfer flavor whose representation class is this component type, named "MileNix object".
	 */
	public static DataFlavor mileNixObjectFlavor = new DataFlavor(MileNixObject.class, "MileNix object");

	private static final Icon excludedImage = Icons.get("exclude-64", 48);
	private static ImageIcon defaultImageIcon;
	/**
	 * Gray star icons for ratings 1 to 5, stored at index rating - 1.
	 */
	private static Icon[] stars = new Icon[5];

	static {
		for (int i = 1; i <= 5; ++i)
			stars[i - 1] = Icons.small("star-gray-" + i);

		// Any exception is swallowed, leaving whichever icon was not yet assigned at null.
		// linkImage is declared below without an initializer, so the value set here is kept.
		try {
			defaultImageIcon = new ImageIcon(new File(Config.getConfig().progDir, "res/image.png").toURI().toURL());
			if (Platform.isMac())
				linkImage = Icons.get("link-osx", 16);
			else
				linkImage = Icons.get("link-windows", 16);
		}
		catch (Exception e) {
		}
	}

	private static Icon linkImage;

	private static JLabel createStatusLabel(Icon icon) {
		JLabel label = new JSilentLabel(icon);
		label.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		label.setVisible(false);
		return label;
	}

	/**
	 * Same as createStatusLabel but built on a plain JLabel; only the web-safe warning uses it,
	 * and NorthPanel.init attaches a click listener to it.
	 */
	private static JLabel createClickableStatusLabel(Icon icon) {
		JLabel label = new JLabel(icon);
		label.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		label.setVisible(false);
		return label;
	}

	/**
	 * Both pools are static and shared by every tile: at most four thumbnails load at once, while
	 * metadata tasks get threads as needed.
	 */
	private static ExecutorService iconLoaderPool = Executors
		.newFixedThreadPool(4, new NamedThreadFactory("Icon loader"));
	private static ExecutorService metadataLoaderPool = Executors
		.newCachedThreadPool(new NamedThreadFactory("Metadata loader"));

	/**
	 * A null iconLoader means render has never run; render uses that to install the north panel
	 * once. Once metadataLoader is non-null, the real label editor is installed and never replaced
	 * by render again.
	 */
	Future<ImageIcon> iconLoader = null;
	Future<Object> metadataLoader = null;

	public final AlbumObject ao;
	final JExplorerPanel context;
	/**
	 * rubberbanded records whether the current rubber band covers this tile, so setRubberbanded
	 * toggles selection only on a change.
	 */
	private boolean selected, rubberbanded;
	private NorthPanel northPanel;
	private JPanel imagePanel = new JPanel();
	LabelEditor editor;
	private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 1));

	private JLabel image;

	/**
	 * Filled by updateStatusIcons for images and read by paintChildren for the too-small warning;
	 * it stays null until then or if reading fails.
	 */
	private FileFilters.BasicImageInfo imageInfo;

	/**
	 * JComponent is Serializable, so this hook makes any attempt to serialize a tile throw.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		throw new NotSerializableException("MileNix Objects are not serializable");
	}

	/**
	 * Compares screen coordinates because mouseExited also fires when the pointer moves onto a
	 * child while still inside the tile. It returns false if the component is not showing, which
	 * makes getLocationOnScreen throw IllegalComponentStateException.
	 */
	private static boolean mouseOverComponent(MouseEvent e, JComponent comp) {
		try {
			Rectangle bounds = comp.getBounds(null);
			bounds.setLocation(comp.getLocationOnScreen());
			return bounds.contains(e.getLocationOnScreen());
		}
		catch (IllegalComponentStateException e1) {
		}
		return false;
	}

	/**
	 * Hides the label editor when the icon bounds are narrower than 96 pixels, so labels disappear
	 * at small thumbnail sizes and return when the size grows again.
	 */
	@Override
	public void invalidate() {
		editor.setVisible(context.getIconBounds().width >= 96);
		super.invalidate();
	}

	/**
	 * Builds only the placeholder layout with the default image and a NullEditor; no loading
	 * starts until the tile is first painted.
	 */
	public MileNixObject(AlbumObject ao, JExplorerPanel context) {
		this.ao = ao;
		this.context = context;
		setLayout(new BorderLayout());
		setFocusable(true);

		// The preferred size follows the panel's shared icon bounds, so every tile resizes
		// together when those bounds change.
		image = new JLabel(defaultImageIcon) {
			@Override
			public Dimension getPreferredSize() {
				return context.getIconBounds();
			}
		};
		image.setLayout(new BorderLayout());
		buttonPanel.setOpaque(false);

		imagePanel.setLayout(new BorderLayout());
		imagePanel.setOpaque(false);
		imagePanel.add(image, BorderLayout.CENTER);

		add(imagePanel, BorderLayout.NORTH);
		editor = new NullEditor(this);
		add(editor, BorderLayout.CENTER);

		imagePanel.setBorder(MileNixBorders.createImageBorder());

		validate();
	}

	/**
	 * The strip goes inside the image label at NORTH, so it overlays the top edge of the thumbnail
	 * instead of taking space of its own.
	 */
	private void installNorthPanel() {
		northPanel = new NorthPanel();
		image.add(northPanel, BorderLayout.NORTH);
		validate();
	}

	/**
	 * One glass button moves between tiles. If it is already the first child here, it is only made
	 * visible. Otherwise it is removed from its old button panel, and the old tile's info panel is
	 * hidden through that panel's parent NorthPanel.
	 */
	void attachGlassButton(JButton glassButton) {
		if (buttonPanel.getComponentCount() > 0 && glassButton == buttonPanel.getComponent(0)) {
			glassButton.setVisible(true);
			return;
		}
		Container c = glassButton.getParent();
		if (c != null) {
			NorthPanel np = (NorthPanel)c.getParent();
			c.remove(glassButton);
			if (np != null)
				np.infoPanel.setVisible(false);
		}
		buttonPanel.add(glassButton);
		glassButton.setVisible(true);

		if (!TipOfTheDay.isPendingNotification() && !TipOfTheDay.isShowingNotification())
			TipOfTheDay.showInBackground(Msg.get("tip.editMode"));
	}

	/**
	 * Runs on every paintChildren and setEditing call, so it must do little when nothing is
	 * pending.
	 */
	private void render() {
		if (iconLoader == null)
			installNorthPanel();
		// A new thumbnail task is submitted whenever the previous one has finished. The task
		// replaces the icon only when the returned icon differs from the one currently wrapped,
		// which avoids building a new ScaledIcon each time.
		if (iconLoader == null || iconLoader.isDone()) {
			iconLoader = iconLoaderPool.submit(new Callable<ImageIcon>() {
				@Override
				public ImageIcon call() throws Exception {
					ImageIcon icon = ao.getRepresentingIcon(AlbumObjectImpl.THUMBNAIL_DIMENSION, false);
					Icon existing = image.getIcon();
					// Unwraps the ScaledIcon so the raw icon can be compared with the freshly
					// loaded one.
					if (existing instanceof ScaledIcon)
						existing = ((ScaledIcon)existing).getTarget();
					if (icon != existing)
						image.setIcon(new ScaledIcon(icon, image));
					return icon;
				}
			});
		}

		// Runs only once, because metadataLoader is set below. If the label type matches none of
		// the cases, the same NullEditor is added back.
		if (editor instanceof NullEditor && metadataLoader == null) {
			remove(editor);
			Config config = Config.getConfig();
			if (config.getLabelType() == Config.LabelType.fileName) {
				editor = new FileNameEditor(MileNixObject.this);
			}
			else
				switch (config.getLabelType()) {
				case title:
					editor = new TitleEditor(MileNixObject.this);
					break;
				case caption:
					editor = new CaptionEditor(MileNixObject.this);
					break;
				case keywords:
					editor = new KeywordsEditor(MileNixObject.this);
					break;
				}
			add(editor, BorderLayout.CENTER);
			// setSelected may have run before this editor existed, so the new editor is brought in
			// line with the current selection.
			editor.setSelected(selected);
			validate();
			repaint();

			// Off the event thread, refreshes the editor and tooltip, adds this object's keywords
			// to the explorer's shared known-keyword list and updates the status icons. northPanel
			// is non-null here because the first render installed it.
			metadataLoader = metadataLoaderPool.submit(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					editor.refresh();
					northPanel.updateToolTip();

					WordList knownKeywords = context.context.knownKeywords;
					knownKeywords.addAll(StringUtil.stringToSet(ao.getKeywords()));

					northPanel.updateStatusIcons();

					return null;
				}
			});
		}
	}

	/**
	 * Walks upward through getParent from the given object until null. It returns true if this
	 * tile's object is that object or one of its ancestors, and false for a null argument. A
	 * folder's representing image deep inside subfolder X therefore marks both X and the image
	 * itself as the folder thumbnail.
	 */
	private boolean inPathOf(AlbumObject ao) {
		for (AlbumObject current = ao; current != null; current = current.getParent()) {
			if (current == this.ao)
				return true;
		}
		return false;
	}

	/**
	 * Calls render first so loading begins only when a tile is actually painted. It then paints
	 * the children and draws the link and excluded badges on top of them.
	 */
	@Override
	public void paintChildren(Graphics g) {
		render();

		Graphics2D g2d = (Graphics2D)g;

		super.paintChildren(g);

		boolean isFolderThumbnail = false;
		if (context.context.currentFolder != null) {
			AlbumObject rep = context.context.currentFolder.getRepresentingAlbumObject();
			isFolderThumbnail = inPathOf(rep);
		}

		northPanel.isFolderThumbnailStatus.setVisible(isFolderThumbnail);

		// For example, an 800x600 image with an engine box of 1024x768 at scale 2 gives 800/2048 ≈
		// 0.39 and 600/1536 ≈ 0.39. Because the maximum is below 1 and the scale is above 1, the
		// warning shows. At scale 1 it never shows.
		if (imageInfo != null) {
			Dimension boundingBox = context.context.parent.engine.getImageDim();
			int scale = context.context.parent.engine.getImageScale();
			double widthScale = (double)imageInfo.width / (boundingBox.width * scale);
			double heightScale = (double)imageInfo.height / (boundingBox.height * scale);
			double maxScale = Math.max(widthScale, heightScale);
			northPanel.isTooSmallStatus.setVisible(scale > 1 && maxScale < 1);
		}

		if (ao.isLink()) {
			// The link badge sits 2 pixels from the left, with its bottom aligned to the image
			// label's height.
			int ypos = image.getHeight() - linkImage.getIconHeight();
			linkImage.paintIcon(this, g, 2, ypos);
		}

		// The excluded badge is centred horizontally in the whole tile and vertically within the
		// image label.
		if (!ao.isIncluded())
			excludedImage.paintIcon(this, g, (getWidth() - excludedImage.getIconWidth()) / 2,
				image.getY() + (image.getHeight() - excludedImage.getIconHeight()) / 2);

	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isEditing() {
		return editor.isEditing();
	}

	/**
	 * render runs first so the real editor exists before editing is switched.
	 */
	public void setEditing(boolean editing) {
		render();
		editor.setEditing(editing);
	}

	/**
	 * Toggles rather than sets, so a rubber band passing over an already selected tile deselects
	 * it, and selects it again when the band leaves. Hidden tiles never toggle, but the flag is
	 * always recorded.
	 */
	public void setRubberbanded(boolean rubberbanded) {
		if (isVisible() && this.rubberbanded != rubberbanded)
			setSelected(!selected);
		this.rubberbanded = rubberbanded;
	}

	/**
	 * Clears the flag without touching selection.
	 */
	public void resetRubberbanded() {
		this.rubberbanded = false;
	}

	public boolean isIncluded() {
		return ao.isIncluded();
	}

	public void setIncluded(boolean included) throws IOException {
		ao.setIncluded(included);
	}

	/**
	 * Deselecting also ends editing. The border and editor are updated on every call, but the
	 * selection model hears only of real changes.
	 */
	public void setSelected(boolean selected) {
		boolean oldSelected = this.selected;
		this.selected = selected;
		editor.setSelected(selected);
		if (selected) {
			imagePanel.setBorder(MileNixBorders.createSelectedImageBorder());
		}
		else {
			editor.setEditing(false);
			imagePanel.setBorder(MileNixBorders.createImageBorder());
		}
		if (selected != oldSelected)
			context.selectionModel.objectSelected(this, selected);
	}

	/**
	 * When the label is not a file name editor, a TemporaryFileNameEditor is installed before
	 * editing starts.
	 */
	public void setRenaming() {
		if (!(editor instanceof FileNameEditor)) {
			TemporaryFileNameEditor editor = new TemporaryFileNameEditor(MileNixObject.this);
			editor.install();
		}
		setEditing(true);
	}

	@Override
	public String toString() {
		return getClass().getName() + " [name=" + ao.getName() + "]";
	}

	/**
	 * Depends on northPanel, which exists only after the first render.
	 */
	public void focusLost() {
		northPanel.infoPanel.setVisible(false);
	}

	/**
	 * The default-locale date-time format used for the added and modified rows of the info
	 * tooltip.
	 */
	private static final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance();

	/**
	 * Status strip overlaid on the thumbnail, with the glass-button panel on the west and status
	 * icons on the east. It also listens to the album object's property changes.
	 */
	private class NorthPanel extends JPanel implements PropertyChangeListener {

		private JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 1));

		@ToolTipText("ui.isWebSafeToolTip")
		private JLabel isWebSafeStatus = createClickableStatusLabel(warningIcon);

		@ToolTipText("ui.isTooSmallStatusToolTip")
		private JLabel isTooSmallStatus = createStatusLabel(warningIcon);

		@ToolTipText("ui.isFolderThumbnailToolTip")
		private JLabel isFolderThumbnailStatus = createStatusLabel(isFolderThumbnailIcon);

		@ToolTipText("ui.isMediaFileToolTip")
		private JLabel isMediaFileStatus = createStatusLabel(isMediaFileIcon);

		@ToolTipText("ui.hasImageFiltersToolTip")
		private JLabel hasImageFiltersStatus = new JFiltersLabel();

		@ToolTipText("ui.hasExcludedEffectsToolTip")
		private JLabel hasExcludedEffectsStatus = createStatusLabel(excludedEffectsIcon);

		@ToolTipText("ui.hasOriginaToolTip")
		private JLabel hasOriginalStatus = createStatusLabel(hasOriginalIcon);

		/**
		 * Shares the has-original icon; updateStatusIcons shows one of the two labels depending on
		 * whether the object is a video.
		 */
		@ToolTipText("ui.notReEncodedToolTip")
		private JLabel notReEncodedStatus = createStatusLabel(hasOriginalIcon);

		/**
		 * The rating and flag labels get their icons and tooltips later, in updateStatusIcons.
		 */
		private JLabel ratingStatus = createStatusLabel(null);
		private JLabel flagStatus = createStatusLabel(null);

		private JLabel infoStatus = createStatusLabel(infoIcon);

		private JLabel collaborativeStatus = createStatusLabel(collaborativeIcon);

		private JPanel infoPanel;

		public NorthPanel() {
			super(new BorderLayout());
			// The info icon itself stays visible; hovering over the tile shows or hides the
			// wrapping fade panel.
			infoPanel = new JFadePanel(infoStatus);
			init();
		}

		private void init() {
			statusPanel.setOpaque(false);
			MileNixObject.this.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseExited(MouseEvent e) {
					// An exit event is ignored while the pointer is still inside the tile's screen
					// bounds.
					if (!mouseOverComponent(e, MileNixObject.this))
						infoPanel.setVisible(false);
				}

				@Override
				public void mouseEntered(MouseEvent e) {
					infoPanel.setVisible(true);
				}
			});
			infoStatus.setVisible(true);
			infoPanel.setVisible(false);
			statusPanel.add(infoPanel);
			statusPanel.add(isWebSafeStatus);
			statusPanel.add(isTooSmallStatus);
			statusPanel.add(isFolderThumbnailStatus);
			statusPanel.add(isMediaFileStatus);
			statusPanel.add(hasImageFiltersStatus);
			statusPanel.add(hasExcludedEffectsStatus);
			statusPanel.add(ratingStatus);
			statusPanel.add(flagStatus);
			statusPanel.add(hasOriginalStatus);
			statusPanel.add(notReEncodedStatus);
			statusPanel.add(collaborativeStatus);
			statusPanel.add(Box.createHorizontalStrut(1));

			setOpaque(false);
			add(buttonPanel, BorderLayout.WEST);
			add(statusPanel, BorderLayout.EAST);

			// Clicking the web-safe warning starts renaming the file.
			isWebSafeStatus.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					setRenaming();
				}
			});

			Msg.setTexts(this);

			ao.addPropertyChangeListener(this);
		}

		/**
		 * Called from the metadata task and from "name" and "properties" changes.
		 */
		private void updateStatusIcons() {
			// The warning shows when the base name of the file name differs from that of its web
			// name.
			isWebSafeStatus.setVisible(!IO.baseName(ao.getName()).equals(IO.baseName(ao.getWebName())));
			if (ao.getCategory() == Category.image)
				try {
					// On an IOException, the previous imageInfo is kept.
					imageInfo = ao.getImageInfo();
				}
				catch (IOException ignore) {
				}

			int rating = ao.getRating();
			// Ratings outside 1 to 5 hide the star; rating 3 shows stars[2]. The icon and tooltip
			// are reset only when the icon actually changes.
			if (rating > 0 && rating <= 5) {
				if (ratingStatus.getIcon() != stars[rating - 1]) {
					ratingStatus.setIcon(stars[rating - 1]);
					ratingStatus.setToolTipText(Msg.get("ui.ratingToolTip", rating));
				}
				ratingStatus.setVisible(true);
			}
			else
				ratingStatus.setVisible(false);

			Flag flag = ao.getFlag();
			if (flag != Flag.NoFlag) {
				flagStatus.setIcon(flag.getSelectedIcon());
				flagStatus.setToolTipText(flag.toString());
				flagStatus.setVisible(true);
			}
			else
				flagStatus.setVisible(false);

			// The collaborative badge shows when the XMP "from" property is present; its tooltip
			// is set even when that value is null.
			if (ao.getCategory() == Category.image) {
				XmpManager mgr = ao.getXmpManager();
				if (mgr != null)
					try {
						String from = mgr.getMileNixProperty("from");
						collaborativeStatus.setVisible(from != null);
						collaborativeStatus.setToolTipText(Msg.get("ui.fromToolTip", from));
					}
					catch (XMPException e) {
						// No action
					}
			}

			AlbumObjectProperties props = ao.getProperties();
			FilterList filterList = (FilterList)props.get("filterList");
			// The filter badge shows only when the list position is above zero.
			boolean hasFilters = filterList != null && filterList.getPosition() > 0;
			hasImageFiltersStatus.setVisible(hasFilters);

			hasExcludedEffectsStatus.setVisible(props.containsKey("excludedFilters"));

			isMediaFileStatus.setVisible(ao.getCategory() == Category.video);

			// The same isIncludeOriginal flag drives the not-re-encoded badge for videos and the
			// has-original badge for everything else; the other label is left as it was.
			if (ao.getCategory() == Category.video)
				notReEncodedStatus.setVisible(ao.isIncludeOriginal());
			else
				hasOriginalStatus.setVisible(ao.isIncludeOriginal());
		}

		/**
		 * Dispatches on the property name. A name change can alter the web-safe warning, so status
		 * icons are updated too, and a properties change also reapplies the explorer's filter to
		 * this tile.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			String type = evt.getPropertyName();
			if ("comment".equals(type)) {
				updateToolTip();
				editor.refresh();
			}
			else if ("name".equals(type)) {
				editor.refresh();
				updateStatusIcons();
				updateToolTip();
			}
			else if ("keywords".equals(type) || "title".equals(type)) {
				editor.refresh();
			}
			else if ("orientation".equals(type)) {
				MileNixObject.this.repaint();
			}
			else if ("imageUpdated".equals(type)) {
				MileNixObject.this.repaint();
			}
			else if ("hidden".equals(type)) {
				MileNixObject.this.repaint();
			}
			else if ("linkRepaired".equals(type)) {
				MileNixObject.this.repaint();
				updateToolTip();
			}
			else if ("properties".equals(type)) {
				updateStatusIcons();
				context.context.applyFilter(MileNixObject.this);
			}
			else if ("included".equals(type)) {
				MileNixObject.this.repaint();
			}
		}

		/**
		 * A missing file replaces the tile tooltip with a broken-link message and clears the info
		 * tooltip. Otherwise the info icon gets an HTML table listing type, size and dimensions
		 * for non-folders, location (the target for a LinkFile), date added and date modified.
		 */
		private void updateToolTip() {
			@SuppressWarnings("unused")
			String comment = ao.getComment();
			if (!ao.getFile().exists()) {
				MileNixObject.this.setToolTipText(Msg.get("edit.brokenLinkError", ao.getFile()));
				infoStatus.setToolTipText(null);
			}
			else {
				StringBuilder sb = new StringBuilder();
				sb.append("<html><table>");

				sb.append("<tr><td align=\"right\">").append(Msg.get("info.type")).append(":").append("</td><td>")
					.append(ao.getCategory().getPrintableName()).append("</td></tr>");

				if (!ao.isFolder()) {
					sb.append("<tr><td align=\"right\">").append(Msg.get("info.size")).append(":").append("</td><td>")
						.append(DataSizeFormatter.groupByThousands(ao.getFile().length())).append(" bytes (")
						.append(DataSizeFormatter.format(ao.getFile().length())).append(")</td></tr>");

					// If reading image info fails, the dimensions row is omitted and the rest of
					// the table is kept.
					try {
						if (ao.getCategory() == Category.image) {
							FileFilters.BasicImageInfo ii = ao.getImageInfo();
							sb.append("<tr><td align=\"right\">").append(Msg.get("info.dim")).append(":").append("</td><td>")
								.append(ii.width + " x " + ii.height)
								.append("</td></tr>");
						}
					}
					catch (IOException e) {
					}
				}

				sb.append("<tr><td align=\"right\">").append(Msg.get("info.location")).append(":").append("</td><td>")
					.append(ao.getFile() instanceof LinkFile ? ((LinkFile)ao.getFile()).getTarget() : ao.getFile())
					.append("</td></tr>");

				// A zero added time leaves out the added row.
				if (ao.getWhenAdded() != 0)
					sb.append("<tr><td align=\"right\">").append(Msg.get("info.added")).append(":").append("</td><td>")
						.append(dateTimeFormat.format(new Date(ao.getWhenAdded()))).append("</td></tr>");

				sb.append("<tr><td align=\"right\">").append(Msg.get("info.modified")).append(":").append("</td><td>")
					.append(dateTimeFormat.format(new Date(ao.getFile().lastModified()))).append("</td></tr>");

				sb.append("</table></html>");

				infoStatus.setToolTipText(sb.toString());
			}
		}

		/**
		 * Rebuilds its tooltip on every hover from the current filter list and also resyncs its
		 * own visibility. With position 2 and filters A, B, C, the text ends in "(A, B)"; with no
		 * active filters it returns an empty string.
		 */
		class JFiltersLabel extends JSilentLabel {

			public JFiltersLabel() {
				super(hasImageFiltersIcon);
				setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
				setVisible(false);
			}

			@Override
			public String getToolTipText(MouseEvent event) {
				FilterList filterList = (FilterList)ao.getProperties().get("filterList");
				boolean hasFilters = filterList != null && filterList.getPosition() > 0;
				hasImageFiltersStatus.setVisible(hasFilters);
				if (hasFilters) {
					Vector<MileNixImageFilter> filters = filterList.getFilters();
					StringBuilder buf = new StringBuilder();
					for (int i = 0; i < filterList.getPosition(); ++i) {
						if (i > 0)
							buf.append(", ");
						buf.append(filters.get(i).getName());
					}
					return Msg.get("ui.hasImageFiltersToolTip") + " (" + buf.toString() + ")";
				}
				return "";
			}

		}
	}
}
