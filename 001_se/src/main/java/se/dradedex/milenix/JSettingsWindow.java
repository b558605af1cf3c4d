/*
 * Builds and runs the settings dialog: a button-bar pane of setting pages whose controls are
 * package-visible fields, so code in the same package can read and fill them. The constructor runs
 * init, which lays out every page, wires listeners between controls and attaches OK and Apply
 * actions that hand off to the owning frame's applySettings. populateWithDefaultTabs then adds the
 * fixed pages, and setTexts fills in localised labels and combo items; it renames only tabs
 * already added, so it should run after them. One optional skin page is installed or removed by
 * the setSkinUI overloads, which accept a Swing panel, a JavaFX scene root or an embedded browser
 * and share one lock. Nested helpers check integer and date-pattern fields and turn a "..." combo
 * choice into an empty editable value.
 */
package se.dradedex.milenix;

import digfx.util.FXBinder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Parent;
import javafx.scene.Scene;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

import net.milenix.browser.WebViewBrowser;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.DimensionFormatter;
import se.dradedex.component.JBackgroundTextField;
import se.dradedex.component.JColorSelector;
import se.dradedex.component.JMapTable;
import se.dradedex.component.JSilentLabel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.StateMonitor;
import se.dradedex.component.buttonbar.JButtonBarPane;
import se.dradedex.component.buttonbar.PercentLayout;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.milenix.scaling.ImageScaler;
import se.dradedex.milenix.structure.JStructurePanel;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.Item;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.WebBinder;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * A JSmartDialog whose preferred size is capped to the screen, and which also acts as a
 * JComponentHolder.
 */
public class JSettingsWindow extends JSmartDialog implements JComponentHolder {

	/**
	 * Accepts text only when Integer.parseInt succeeds: "4" and "-3" pass, while "4.5", "" and
	 * "99999999999" (past the int range) fail. Under Swing's default InputVerifier behaviour, a
	 * false result keeps focus in the field.
	 */
	static class NumericVerifier extends InputVerifier {
		public boolean verify(JComponent input) {
			JTextField tf = (JTextField)input;
			try {
				Integer.parseInt(tf.getText());
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
	}
	
	/**
	 * Clips the dialog's natural size to the screen. Both rectangles start at (0,0), so their
	 * intersection takes the smaller width and the smaller height. A 1400x900 preferred size on a
	 * 1280x800 screen gives 1280x800, and 800x600 stays 800x600.
	 */
	@Override
	public Dimension getPreferredSize() {
	    Rectangle win = new Rectangle(super.getPreferredSize());
	    Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
	    return win.intersection(screen).getSize();
	}

	/**
	 * Custom combo box editor with formatted text field
	 */
	private static class DimensionComboBoxEditor extends BasicComboBoxEditor {
		/**
		 * The editor is a formatted field driven by DimensionFormatter instead of a plain text
		 * field, so typed sizes pass through that formatter.
		 */
		@Override
		protected JTextField createEditorComponent() {
			JTextField editor = new JFormattedTextField(new DimensionFormatter());
			// Nine columns fit the longest listed entry, "1024x1024", which is nine characters.
			editor.setColumns(9);
            if (!Platform.isMac()) {
                editor.setBorder(null);
            }
			return editor;
		}
		@Override
		public Object getItem() {
			try {
				JFormattedTextField f = (JFormattedTextField) editor;
				return f.getFormatter().valueToString(
								f.getFormatter().stringToValue(editor.getText()));
			} catch (ParseException ex) {
				// Unparseable text falls back to the base editor's raw item, so an invalid entry
				// still reaches the combo unchanged rather than being dropped.
				return super.getItem();
			} catch (ClassCastException ex) {
				// Covers an editor that is not a JFormattedTextField, which also falls back to the
				// base item.
				return super.getItem();
			}
		}
	};


    /**
     * The field initializer runs before the constructor body, so the context's frame is used only
     * until the constructor replaces it with the frame passed in.
     */
    public MileNixFrame parent = MileNixContext.getInstance().getFrame();

	/**
	 * Created lazily by getSkinSettingsBrowser; null until the first call.
	 */
	private JWebBrowser skinSettingsBrowser = null;
	JMapTable userVariablesTable = new JMapTable();
	JButtonBarPane buttonBarPane = new JButtonBarPane();
	public JGeneralSettingsPanel generalPanel = new JGeneralSettingsPanel(this);
	/**
	 * This alias is taken when the field is initialised, so it refers to the text field
	 * generalPanel held at that moment.
	 */
	public JTextField directory = generalPanel.directory;
	private JStructurePanel structurePanel = new JStructurePanel(this);
	private ControlPanel pagesPanel = new ControlPanel();
	JTabbedPane imagesPanel = new JTabbedPane();
    private ControlPanel imagesGeneralPanel = new ControlPanel();
	public JImageEffectsPanel imageEffectsPanel = new JImageEffectsPanel(this);
	JVideoSettingsPanel videosPanel = new JVideoSettingsPanel(MileNixContext.getInstance());
	private ControlPanel widgetsPanel = new JWidgetSettingsPanel(MileNixContext.getInstance());
	/**
	 * These three fields are shortcuts to controls owned by videosPanel, so code in the package
	 * can reach them without going through that panel.
	 */
	JSlider videoQuality = videosPanel.videoQuality;
	JComboBox videoResolution = videosPanel.videoResolution;
	JCheckBox useCustomVideoSettings = videosPanel.useCustomVideoSettings;
	private JTabbedPane advancedPanel = new JTabbedPane();
    private ControlPanel advGeneralPanel = new ControlPanel();
    private ControlPanel advMetadataPanel = new ControlPanel();
    private ControlPanel advNamingPanel = new ControlPanel();
    private ControlPanel advUserVariablesPanel = new ControlPanel();
    JPanel skinSettingsPanel = new JPanel();

    /**
     * The seven thumbnail icons are the pictures updateLinkingGuide chooses between, depending on
     * the slides checkbox and the linking radio buttons.
     */
    private Icon thumbnailsSlideIcon = Icons.get("thns");
	private Icon thumbnailsSlideOriginalIcon = Icons.get("thsdor");
	private Icon thumbnailsSlideHiResIcon = Icons.get("thsdhi");
	private Icon thumbnailsOriginalIcon = Icons.get("thor");
	private Icon thumbnailsHiResIcon = Icons.get("thhi");
	private Icon thumbnailsOriginalsNoSlidesIcon = Icons.get("thorns");
	private Icon thumbnailsScaledNoSlidesIcon = Icons.get("thsdns");
	private Icon bboxIcon = Icons.get("crop-demo");
	/**
	 * The page selected in buttonBarPane, recorded by its change listener so it can compare the
	 * old and new pages. It is null until the first selection change.
	 */
	private Component currentPanel;
	/**
	 * The component now sitting inside skinSettingsPanel, or null when there is no skin page. Each
	 * setSkinUI overload reads and replaces it while holding skinUIMonitor.
	 */
	JComponent skinUI = null;
	JLabel creditTextLabel = new JLabel();
	JComboBox creditText=new JComboBox(AlbumBean.CreditText.values());
	JCheckBox copyOriginals=new JCheckBox();
	JCheckBox chainDirectories=new JCheckBox();
	JCheckBox subdirs=new JCheckBox();
	JCheckBox slides=new JCheckBox();
	JCheckBox excludeBacklinks=new JCheckBox();
	JLabel homepageAddressLabel = new JLabel();
	JBackgroundTextField homepageAddress = new JBackgroundTextField(27);
	JLabel homepageLinkTextLabel = new JLabel();
	JTextField homepageLinkText = new JSmartTextField(27);
	ControlPanel imageLinkingPanel = new ControlPanel();
	/**
	 * Starts with the slides-plus-originals picture, matching no particular radio state;
	 * updateLinkingGuide replaces it once a listener or a page show fires.
	 */
	JLabel linkingGuide = new JLabel(thumbnailsSlideOriginalIcon);
	ButtonGroup imageLinking = new ButtonGroup();
	JRadioButton linkOriginals = new JRadioButton();
	JRadioButton linkOriginalsViaScaled = new JRadioButton();
	JRadioButton linkHiResViaScaled = new JRadioButton();
	JRadioButton linkScaled = new JRadioButton();
	ControlPanel imageBoundsPanel = new ControlPanel();
	JLabel thumbSizeLabel = new JLabel();
	/**
	 * The trailing "..." lets the user enter a custom size. SmartComboBoxModel turns that choice
	 * into an empty selection, which the editable field then shows.
	 */
	JComboBox thumbSize = new JComboBox(new String[] {"240x240", "180x180", "160x160", "124x124", "90x90", "..." });
	JLabel imageSizeLabel = new JLabel();
	JComboBox imageSize = new JComboBox(new String[] {"1024x1024", "800x800", "720x720", "640x640", "512x512", "400x400", "..." });
	JCheckBox hiDPIThumbs = new JCheckBox();
	JCheckBox hiDPIImages = new JCheckBox();
	@Text("ui.copyrightEmbeddingPanel")
	ControlPanel copyrightEmbeddingPanel = new ControlPanel();
	@Text("edit.creator")
	@ToolTipText("edit.creatorToolTip")
	private JLabel creatorLabel = new JLabel();
	@ToolTipText("edit.creatorToolTip")
	JTextField creator = new JSmartTextField(20);
	@Text("edit.rights")
	@ToolTipText("edit.rightsToolTip")
	private JLabel rightsLabel = new JLabel();
	@ToolTipText("edit.rightsToolTip")
	JTextField rights = new JSmartTextField(20);
	@Text("edit.rightsURL")
	private JLabel rightsURLLabel = new JLabel();
	JTextField rightsURL = new JSmartTextField(20);
	@Text("ui.overrideExisting")
	JCheckBox overrideExistingCopyright = new JCheckBox();
	ControlPanel thumbnailLayoutPanel = new ControlPanel();
	ControlPanel imagesAdvancedPanel = new ControlPanel();
	JLabel imageBackgroundColorLabel = new JLabel();
	/**
	 * The selector wraps a six-column text field that has to be placed in a container separately,
	 * as init does.
	 */
	JColorSelector imageBackgroundColor = new JColorSelector(new JTextField(6));
	JCheckBox superimposeFilmIcon = new JCheckBox();
	JLabel colsLabel = new JLabel();
	JTextField cols=new JSmartTextField(4);
	JLabel rowsLabel = new JLabel();
	JTextField rows=new JSmartTextField(4);
	ControlPanel imageOrderingPanel = new ControlPanel();
	ControlPanel homepageLinkingPanel = new ControlPanel();
	ControlPanel creditLinksPanel = new ControlPanel();
	JComboBox imageOrdering = new JComboBox();
	JCheckBox reverseOrder=new JCheckBox();
	JCheckBox directoriesFirst=new JCheckBox();
	JLabel qualityPercentLabel = new JLabel();
	/**
	 * Ranges from 0 to 100 and starts at 75. init shows qualityPercentWarning only above 90.
	 */
	JSlider qualityPercent = new JSlider(JSlider.HORIZONTAL, 0, 100, 75);
    private JLabel qualityPercentWarning = new JSilentLabel(Icons.small("warning-1"));
	JLabel sharpenPercentLabel = new JLabel();
	JSlider sharpenPercent = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
	JLabel scalingMethodLabel = new JLabel();
	JCheckBox forceJPEGWriting = new JCheckBox();
	JCheckBox highThumbnailCompressionQuality = new JCheckBox();
	JComboBox scalingMethod = new JComboBox();
	JCheckBox acceleratedScaling = new JCheckBox();
	JCheckBox progressiveMode = new JCheckBox();
	JCheckBox keepMetaData = new JCheckBox();
	JCheckBox keepXmpData = new JCheckBox();
    JCheckBox mediaRSS = new JCheckBox();
	ControlPanel commentSourcesPanel = new ControlPanel();
	JCheckBox readXmp = new JCheckBox();
	JCheckBox textFileComment = new JCheckBox();
	JCheckBox jpegComment = new JCheckBox();
	JCheckBox iptcCaption = new JCheckBox();
	JCheckBox exifUserComment = new JCheckBox();
	JCheckBox exifImageDescription = new JCheckBox();
	JTextField dateFormat = new JSmartTextField(16);
	JLabel dateFormatLabel = new JLabel();
	JCheckBox urlEncode = new JCheckBox();
	JCheckBox webSafeNames = new JCheckBox();
	JTextField indexPageName = new JTextField(20);
	JLabel indexPageNameLabel = new JLabel();
	JLabel titleSourceLabel = new JLabel();
	JComboBox titleSource = new JComboBox(TitleSource.values());
	JCheckBox metaData = new JCheckBox();
	JCheckBox updatedDirsOnly = new JCheckBox();
    JCheckBox excludeByDefault = new JCheckBox();
    JCheckBox useThumbForFolderIcon = new JCheckBox();
	JLabel dateFormatTemplateLabel = new JLabel();
    JTextField pageExtension = new JTextField(20);
    JLabel pageExtensionLabel = new JLabel();
    JTextField thumbnailDirectory = new JTextField(20);
    JLabel thumbnailDirectoryLabel = new JLabel();
    JTextField closeupDirectory = new JTextField(20);
    JLabel closeupDirectoryLabel = new JLabel();
    JTextField slideDirectory = new JTextField(20);
    JLabel slideDirectoryLabel = new JLabel();
    JTextField thumbnailPrefix = new JTextField(20);
    JLabel thumbnailPrefixLabel = new JLabel();
    JTextField closeupPrefix = new JTextField(20);
    JLabel closeupPrefixLabel = new JLabel();
	JCheckBox includeDirectories = new JCheckBox();
    JLabel encodingLabel = new JLabel();
    /**
     * The list starts with the names from Msg.getCharsetNames(); init makes the combo editable, so
     * other names can be typed.
     */
    JComboBox textEncoding = new JComboBox(Msg.getCharsetNames());
    JCheckBox writeUTF8 = new JCheckBox();
	JScrollPane userVariablesScrollPane = new JScrollPane();
	JLabel ignorePatternLabel = new JLabel();
	JTextField ignorePattern = new JSmartTextField(16);
	JCheckBox widgetInjection = new JCheckBox();
	private PropertyChangeListener changeListener;

	/**
	 * Assigning parent before anything else makes every later use in this object go to the frame
	 * passed in.
	 */
	JSettingsWindow(MileNixFrame frame) {
		super(frame);
		this.parent = frame;
		init();
        JComponent d = (JComponent)this.getContentPane();
        // Menu-shortcut+R (Ctrl or Cmd, depending on the platform) triggers reloadSkinAction
        // whenever focus is anywhere in this window.
        d.registerKeyboardAction(parent.actions.reloadSkinAction,
			KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Build the dialog UI hierachy
	 */
	private void init() {
		Msg.maintainTranslated(this);
		colsLabel.setLabelFor(cols);
		thumbSizeLabel.setLabelFor(thumbSize);
		imageSizeLabel.setLabelFor(imageSize);
		// Only cols gets the integer check; rows has no verifier.
		cols.setInputVerifier(new NumericVerifier());
		// The verifier installs itself on dateFormat in its constructor, so no reference needs to
		// be kept here.
		new DatePatternVerifier(dateFormat);
		// The "..." entry is mapped to an empty value by SmartComboBoxModel
		imageSize.setEditable(true);
		// SmartComboBoxModel captures the combo's current model before setModel replaces it, so
		// the listed sizes remain as the wrapped items.
		imageSize.setModel(new SmartComboBoxModel(imageSize));
		imageSize.setEditor(new DimensionComboBoxEditor());
		thumbSize.setEditable(true);
		thumbSize.setModel(new SmartComboBoxModel(thumbSize));
		thumbSize.setEditor(new DimensionComboBoxEditor());
		rowsLabel.setLabelFor(rows);
		
		// Action commands let code that reads the ButtonGroup's selected model tell the four
		// linking options apart by string.
		linkOriginals.setActionCommand("LinkOriginals");
		// Choosing originals switches copyOriginals on. Choosing another option later does not
		// switch it back off.
		linkOriginals.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				copyOriginals.setSelected(true);
			}
		});

		linkOriginalsViaScaled.setActionCommand("LinkOriginalsViaScaled");
		linkHiResViaScaled.setActionCommand("LinkHiResViaScaled");
		linkScaled.setActionCommand("LinkScaled");

		// linkScaled is the starting choice until saved settings are loaded into the group.
		linkScaled.setSelected(true);
		
		// One shared listener refreshes the guide picture whenever any linking radio button or the
		// slides checkbox is clicked.
		ActionListener linkingGuideListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateLinkingGuide();
			}
		};

		linkScaled.addActionListener(linkingGuideListener);
		linkHiResViaScaled.addActionListener(linkingGuideListener);
		linkOriginalsViaScaled.addActionListener(linkingGuideListener);
		linkOriginals.addActionListener(linkingGuideListener);
		slides.addActionListener(linkingGuideListener);
		// The warning appears each time the box becomes selected; clearing it shows nothing.
		keepMetaData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (keepMetaData.isSelected()) {
					JOptionPane.showMessageDialog(JSettingsWindow.this, Msg.get("ui.keepMetaDataWarning"),
												Msg.get("ui.keepMetaDataInfo"),
												JOptionPane.WARNING_MESSAGE);
				}
			}
		});
		// The information dialog appears only when the box becomes selected.
		excludeBacklinks.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (excludeBacklinks.isSelected()) {
					JOptionPane.showMessageDialog(JSettingsWindow.this, Msg.get("ui.excludeBacklinksInfo"),
												Msg.get("ui.excludeBacklinks"),
												JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});
		//////////// Pages tab ////////////
		if (Platform.isMac()) {
            // On the Mac, the page gets a 5-pixel empty margin on the left and right; other
            // platforms get none.
            pagesPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        }
		
		ComponentUtilities.whenSelectedDisable(linkOriginals, imageSizeLabel, imageSize);
		ComponentUtilities.whenSelectedDisable(excludeBacklinks, creditText);
		// The ButtonGroup makes the four linking options mutually exclusive, so at most one can be
		// selected.
		imageLinking.add(linkScaled);
		imageLinking.add(linkHiResViaScaled);
		imageLinking.add(linkOriginals);
		imageLinking.add(linkOriginalsViaScaled);
		imageLinkingPanel.add("br", linkingGuide);
		imageLinkingPanel.add("p hfill", linkScaled);
		imageLinkingPanel.add("br hfill", linkHiResViaScaled);
		imageLinkingPanel.add("br hfill", linkOriginals);
		imageLinkingPanel.add("br hfill", linkOriginalsViaScaled);
		imageLinkingPanel.add("p hfill", slides);
		imageLinkingPanel.add("br hfill", copyOriginals);
		pagesPanel.add("br", imageLinkingPanel);

		///////// Rows / Columns + Image Ordering ////////
		ControlPanel cp = new ControlPanel();
		cp.setLayout(new PercentLayout(1, 9));
		thumbnailLayoutPanel.add("br", colsLabel);
		thumbnailLayoutPanel.add("tab", cols);
		thumbnailLayoutPanel.add("br", rowsLabel);
		thumbnailLayoutPanel.add("tab", rows);
		cp.add(thumbnailLayoutPanel);

		imageOrderingPanel.add("hfill", imageOrdering);
		imageOrderingPanel.add("p hfill", reverseOrder);
		imageOrderingPanel.add("br hfill", directoriesFirst);
		cp.add(imageOrderingPanel);
		pagesPanel.add(cp);
		
		// Linking panel
		homepageLinkingPanel.add("label", homepageAddressLabel);
		homepageLinkingPanel.add("tab", homepageAddress);
		homepageLinkingPanel.add("br label", homepageLinkTextLabel);
		homepageLinkingPanel.add("tab", homepageLinkText);
		
		pagesPanel.add("br", homepageLinkingPanel);
		
		// Credit panel
		creditLinksPanel.add(excludeBacklinks);
		creditLinksPanel.add("br label", creditTextLabel);
		creditLinksPanel.add("tab hfill", creditText);
		pagesPanel.add("br", creditLinksPanel);
		
		// updateLinkingGuide also depends on whether slides is enabled, and no listener here
		// follows that state. Refreshing whenever the page is shown picks up any change made while
		// it was hidden.
		pagesPanel.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				updateLinkingGuide();
			}
		});

		//////////// Images tab ////////////
		
		if (Platform.isMac()) {
            imagesGeneralPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		}

		// The warning icon is tied to the slider value. For example, 95 shows it, while 90 or 75
		// hide it.
		StateMonitor.monitoring(qualityPercent).onChange(c -> qualityPercentWarning.setVisible(qualityPercent.getValue() > 90));
		ControlPanel imageGenerationGroup = new ControlPanel();

		imageGenerationGroup.add(scalingMethodLabel);
		imageGenerationGroup.add("", scalingMethod);
		imageGenerationGroup.add("br", sharpenPercentLabel);
		imageGenerationGroup.add("", sharpenPercent);
		imageGenerationGroup.add("", qualityPercentLabel);
		imageGenerationGroup.add("", qualityPercent);
        imageGenerationGroup.add(qualityPercentWarning);

		imagesGeneralPanel.add("br", imageGenerationGroup);
		
		// The sub-panel is transparent so the enclosing bounds panel's background shows through
		// behind the size fields.
		JPanel left = new JPanel();
		left.setOpaque(false);
		left.setLayout(new RiverLayout());
		left.add("label", thumbSizeLabel);
		left.add("tab", thumbSize);
		left.add("br label", imageSizeLabel);
		left.add("tab", imageSize);

		imageBoundsPanel.add(left);
			
		imageBoundsPanel.add("", new JLabel(bboxIcon));
		
		imagesGeneralPanel.add("br", imageBoundsPanel);

		imagesGeneralPanel.add("br", hiDPIThumbs);
		imagesGeneralPanel.add("br", hiDPIImages);

		// Copyright embedding panel
		copyrightEmbeddingPanel.add("label", creatorLabel);
		copyrightEmbeddingPanel.add("tab", creator);
		copyrightEmbeddingPanel.add("br label", rightsLabel);
		copyrightEmbeddingPanel.add("tab", rights);
		copyrightEmbeddingPanel.add("br label", rightsURLLabel);
		copyrightEmbeddingPanel.add("tab", rightsURL);
		copyrightEmbeddingPanel.add("br label", overrideExistingCopyright);
		imagesGeneralPanel.add("p", copyrightEmbeddingPanel);

		//////////////// Images -> Advanced ///////////////////
		imagesAdvancedPanel.add("br", forceJPEGWriting);
		imagesAdvancedPanel.add("br", highThumbnailCompressionQuality);
		imagesAdvancedPanel.add("br", acceleratedScaling);
		imagesAdvancedPanel.add("br", progressiveMode);
		imagesAdvancedPanel.add("br", superimposeFilmIcon);
		imagesAdvancedPanel.add("br", imageBackgroundColorLabel);
		imagesAdvancedPanel.add(imageBackgroundColor);
		imagesAdvancedPanel.add(imageBackgroundColor.getTextComponent()); // Must also be added to container

		// Major spacing 25 puts labels at 0, 25, 50, 75 and 100. Minor spacing 5 with snapping
		// moves a released slider to the nearest multiple of 5, so a drag to 93 settles at 95 and
		// shows the warning.
		qualityPercent.setMajorTickSpacing(25);
		qualityPercent.setMinorTickSpacing(5);
		qualityPercent.setSnapToTicks(true);
		qualityPercent.setPaintTicks(true);
		qualityPercent.setPaintLabels(true);
		qualityPercentLabel.setLabelFor(qualityPercent);
		sharpenPercent.setMajorTickSpacing(25);
		sharpenPercent.setMinorTickSpacing(5);
		sharpenPercent.setSnapToTicks(true);
		sharpenPercent.setPaintTicks(true);
		sharpenPercent.setPaintLabels(true);
		sharpenPercentLabel.setLabelFor(sharpenPercent);
		//////////////// Images -> Advanced end ///////////////
		
		imagesPanel.setBorder(BorderFactory.createEmptyBorder(12, 9, 6, 9));
		imagesPanel.addTab(Msg.get("ui.mainPanel"), Icons.small("general"), imagesGeneralPanel);
		imagesPanel.addTab(Msg.get("ui.advancedPanel"), Icons.small("wrench"), imagesAdvancedPanel);

		//////////// Advanced tab ////////////
		textEncoding.setEditable(true);
		dateFormatLabel.setLabelFor(dateFormat);
		indexPageNameLabel.setLabelFor(indexPageName);
		dateFormatTemplateLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
        pageExtensionLabel.setLabelFor(pageExtension);
        thumbnailDirectoryLabel.setLabelFor(thumbnailDirectory);
        // The naming labels and fields are built disabled in pairs; nothing in this class enables
        // them, so they display values without being editable here.
        thumbnailDirectoryLabel.setEnabled(false);
        thumbnailDirectory.setEnabled(false);
        closeupDirectoryLabel.setLabelFor(closeupDirectory);
        closeupDirectoryLabel.setEnabled(false);
        closeupDirectory.setEnabled(false);
        slideDirectoryLabel.setLabelFor(slideDirectory);
        slideDirectoryLabel.setEnabled(false);
        slideDirectory.setEnabled(false);
        thumbnailPrefixLabel.setLabelFor(thumbnailPrefix);
        thumbnailPrefixLabel.setEnabled(false);
        thumbnailPrefix.setEnabled(false);
        closeupPrefixLabel.setLabelFor(closeupPrefix);
        closeupPrefixLabel.setEnabled(false);
        closeupPrefix.setEnabled(false);

		// excludeBacklinks is available with a valid license or to old donors. widgetInjection is
		// editable only with a valid license and is forced on without one.
		LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();
        excludeBacklinks.setEnabled(mgr.isLicenseValid() || mgr.isOldDonor());
		widgetInjection.setEnabled(mgr.isLicenseValid());
		if (!mgr.isLicenseValid()) {
			widgetInjection.setSelected(true);
		}
		
		// Monitor license status change for updating this component
		mgr.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();
                excludeBacklinks.setEnabled(mgr.isLicenseValid() || mgr.isOldDonor());
				widgetInjection.setEnabled(mgr.isLicenseValid());
				if (!mgr.isLicenseValid()) {
					widgetInjection.setSelected(true);
				}
			}
		});
		
		advancedPanel.setBorder(BorderFactory.createEmptyBorder(12, 9, 6, 9));
		advGeneralPanel.add("p label", encodingLabel);
		advGeneralPanel.add("tab", textEncoding);
		advGeneralPanel.add("hfill", writeUTF8);
		advGeneralPanel.add("br label", dateFormatLabel);
		advGeneralPanel.add("tab", dateFormat);
		advGeneralPanel.add("hfill", dateFormatTemplateLabel);
		advGeneralPanel.add("br label", ignorePatternLabel);
		advGeneralPanel.add("tab", ignorePattern);
        advGeneralPanel.add("br", new JLabel()); // Extra vertical space
		advGeneralPanel.add("br hfill", chainDirectories);
		advGeneralPanel.add("br hfill", subdirs);
		advGeneralPanel.add("br hfill", updatedDirsOnly);
		advGeneralPanel.add("br hfill", includeDirectories);
		advGeneralPanel.add("br hfill", useThumbForFolderIcon);
        advGeneralPanel.add("br hfill", excludeByDefault);
		advancedPanel.addTab(Msg.get("ui.mainPanel"), advGeneralPanel);

		//////////// Advanced->Metadata tab ////////////
		advMetadataPanel.add("br", commentSourcesPanel);
		advMetadataPanel.add("p", titleSourceLabel);
		advMetadataPanel.add(titleSource);
		advMetadataPanel.add("p hfill", metaData);
		advMetadataPanel.add("br hfill", keepMetaData);
		advMetadataPanel.add("br hfill", keepXmpData);
		advMetadataPanel.add("br hfill", widgetInjection);
        advMetadataPanel.add("br hfill", mediaRSS);
		advancedPanel.addTab(Msg.get("ui.metadataPanel"), advMetadataPanel);

		//////////// Advanced->Naming tab ///////////////
		StateMonitor.monitoring(urlEncode).onChange(c -> webSafeNames.setEnabled(!urlEncode.isSelected()));
		advNamingPanel.add("p hfill label", indexPageNameLabel);
		advNamingPanel.add("tab", indexPageName);
        advNamingPanel.add("br hfill label", pageExtensionLabel);
        advNamingPanel.add("tab", pageExtension);
        advNamingPanel.add("br hfill label", thumbnailDirectoryLabel);
        advNamingPanel.add("tab", thumbnailDirectory);
        advNamingPanel.add("br hfill label", closeupDirectoryLabel);
        advNamingPanel.add("tab", closeupDirectory);
        advNamingPanel.add("br hfill label", slideDirectoryLabel);
        advNamingPanel.add("tab", slideDirectory);
        advNamingPanel.add("br hfill label", thumbnailPrefixLabel);
        advNamingPanel.add("tab", thumbnailPrefix);
        advNamingPanel.add("br hfill label", closeupPrefixLabel);
        advNamingPanel.add("tab", closeupPrefix);
		advNamingPanel.add("br hfill", urlEncode);
		advNamingPanel.add("br hfill", webSafeNames);
		advancedPanel.addTab(Msg.get("ui.namingPanel"), advNamingPanel);

		///////////// Comment sources panel ////////////
		commentSourcesPanel.add("hfill", readXmp);
		commentSourcesPanel.add("br hfill", textFileComment);
		commentSourcesPanel.add("br hfill", jpegComment);
		commentSourcesPanel.add("br hfill", iptcCaption);
		commentSourcesPanel.add("br hfill", exifUserComment);
		commentSourcesPanel.add("br hfill", exifImageDescription);

		//////////// Advanced->Variables tab ////////////
		userVariablesScrollPane.getViewport().add(userVariablesTable);
		// A 50x50 preferred size stops the table from inflating the dialog; BorderLayout's center
		// region stretches it to fill whatever space the tab has.
		userVariablesScrollPane.setPreferredSize(new Dimension(50, 50));
		if (Platform.isMac()) {
			// On the Mac, the vertical scrollbar is shown even when the table fits.
			userVariablesScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		}
		advUserVariablesPanel.setLayout(new BorderLayout());
		advUserVariablesPanel.add(userVariablesScrollPane, BorderLayout.CENTER);
		advUserVariablesPanel.setBorder(BorderFactory.createEmptyBorder(9, 9, 9, 9));
		advancedPanel.addTab(Msg.get("ui.varsPanel"), advUserVariablesPanel);

		skinSettingsPanel.setLayout(new BorderLayout());

		// Fires skin-UI events only when crossing the skin page boundary. Going from general to
		// skin fires displayed, skin to images fires hidden, and general to images fires neither.
		buttonBarPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Component previousPanel = currentPanel;
				currentPanel = buttonBarPane.getSelectedComponent();
				if (previousPanel == skinSettingsPanel) {
					parent.fireSkinUIHidden(new MileNixEvent(this));
				} else if (currentPanel == skinSettingsPanel) {
					parent.fireSkinUIDisplayed(new MileNixEvent(this));
				}
			}
		});
		
		Container c = getContentPane();
		c.add(buttonBarPane, BorderLayout.CENTER);

		// OK hides the dialog first, re-initialises the frame's view only if the directory text
		// differs from the engine's directory, and then applies settings.
		Action closeAction = new AbstractAction(Msg.get("ok")) {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				if (!generalPanel.directory.getText().equals(parent.engine.getDirectory())) {
					parent.initView();
				}
				parent.applySettings();
			}
		};
		// Apply does the same directory check and apply as OK but leaves the dialog open.
		Action applySettingsAction = new AbstractAction(Msg.get("filters.filterManager.apply")) {
			public void actionPerformed(ActionEvent e) {
				if (!generalPanel.directory.getText().equals(parent.engine.getDirectory())) {
					parent.initView();
				}
				parent.applySettings();
			}
		};

		// Each time the dialog is shown, the frame's current project settings are stored as the
		// previous ones. A failure is logged and does not stop the dialog from opening.
		this.addComponentListener(new ComponentAdapter() {
            @Override
		public void componentShown(ComponentEvent e) {
				try {
					parent.setPreviousProjectSettings(parent.getProjectSettings());
				} catch (Exception ex) {
					Logger.getLogger(JSettingsWindow.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
        });
		
        addAction(applySettingsAction);
		registerActions(closeAction);

		// The help button sits in the top-right corner, and each page or sub-panel is mapped to a
		// help topic so context help can resolve the focused area.
		ContextHelp help = ContextHelp.getInstance();
		help.installHelpButton(this, ContextHelp.Corner.TOP_RIGHT, 6);
		help.add(generalPanel, "Settings/General");
		help.add(structurePanel, "Settings/Structure");
		help.add(pagesPanel, "Settings/Pages");
		help.add(imagesPanel, "Settings/Images");
		help.add(imagesAdvancedPanel, "Settings/Images#Advanced");
		help.add(videosPanel, "Settings/Videos");
		help.add(imageEffectsPanel, "Settings/Effects");
		help.add(widgetsPanel, "Settings/Widgets");
		help.add(advancedPanel, "Settings/Advanced");
		help.add(advancedPanel, "Settings/Advanced#General");
		help.add(advMetadataPanel, "Settings/Advanced#Metadata");
		help.add(advNamingPanel, "Settings/Advanced#Naming");
		help.add(advancedPanel, "Settings/Advanced");
		help.add(advUserVariablesPanel, "Settings/Advanced#UserVariables");
		// CONTEXTHELP END
	}
	
	// Must be called when album object changes
	public void setAlbumObject(AlbumObject root) {
		// Both panels that hold per-album state receive the same root.
		generalPanel.setAlbumObject(root);
		imageEffectsPanel.setAlbumObject(root);
	}

	/**
	 * True only while the skin page is the selected button-bar page.
	 */
	boolean isSkinUISelected() {
		return buttonBarPane.getSelectedComponent() == skinSettingsPanel;
	}
	
    /**
     * The lock shared by the three setSkinUI overloads, so one skin page replacement finishes
     * before another starts.
     */
    private final Object skinUIMonitor = new Object();
    
	/**
	 * Swaps the skin page for a Swing panel. The old component is removed, the new one gets help
	 * registration and is filled from the user variables and then the skin variables. The tab is
	 * always removed and the action disabled; both come back, titled with the selected skin's
	 * name, only for a non-null panel. Passing null therefore removes the skin page.
	 */
	void setSkinUI(final ControlPanel ui) {
        synchronized(skinUIMonitor) {
            if (skinUI != null) {
                skinSettingsPanel.remove(skinUI);
            }
            skinUI = ui;
            if (ui != null) {
                skinSettingsPanel.add(ui);
                ContextHelp.getInstance().addTree(ui);
                PropertyBinder.syncUI(parent.engine.getUserVariables(), ui);
                PropertyBinder.syncUI(parent.engine.getSkinVariables(), ui);
            }
            buttonBarPane.remove(skinSettingsPanel);
            parent.actions.skinSettingsAction.setEnabled(false);
            if (ui != null) {
                buttonBarPane.addTab(parent.mainSettingsPanel.getSelectedSkin(),
				             Icons.get("skin-settings-1", 32),
							skinSettingsPanel);
                buttonBarPane.validate();
                parent.actions.skinSettingsAction.setEnabled(true);
            }
        }
	}

	/**
	 * Swaps the skin page for a JavaFX scene root hosted in a JFXPanel. The Scene must be built on
	 * the JavaFX thread, so the caller waits on the latch until that work finishes. The finally
	 * block counts the latch down even when scene building throws, so the wait ends after a
	 * failure too. A null root clears skinUI and leaves the skin tab removed.
	 */
	void setSkinUI(final Parent root) {
        synchronized(skinUIMonitor) {
            if (skinUI != null) {
                skinSettingsPanel.remove(skinUI);
            }
            if (root == null) {
                skinUI = null;
            }
            buttonBarPane.remove(skinSettingsPanel);
            parent.actions.skinSettingsAction.setEnabled(false);
            if (root != null) {
                JFXPanel fxPanel = new JFXPanel();
                skinUI = fxPanel;
                skinSettingsPanel.add(skinUI);
                CountDownLatch latch = new CountDownLatch(1);
                javafx.application.Platform.runLater(()->{
                    try {
                        Scene scene = new Scene(root);
                        fxPanel.setScene(scene);
                        FXBinder.syncUI(parent.engine.getUserVariables(), root);
                        FXBinder.syncUI(parent.engine.getSkinVariables(), root);
                    } catch (Throwable t) {
                        t.printStackTrace(System.err);
                    } finally {
                        latch.countDown();
                    }
                });
                // An interrupted wait is logged and the method carries on to add the tab, even
                // though the scene may not be set yet.
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                    Logger.getLogger(JSettingsWindow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (root != null) {
                buttonBarPane.addTab(parent.mainSettingsPanel.getSelectedSkin(),
                        Icons.get("skin-settings-1", 32),
                        skinSettingsPanel);
                buttonBarPane.validate();
                parent.actions.skinSettingsAction.setEnabled(true);
                // Unlike the other two overloads, this one also selects the newly added skin page.
                buttonBarPane.show(skinSettingsPanel);
            }
        }
	}

	/**
	 * Swaps the skin page for an embedded browser and binds both variable sets to its web engine.
	 * An IOException from binding is shown in an error dialog; the tab is still added afterwards.
	 */
	void setSkinUI(final JWebBrowser ui) {
        synchronized(skinUIMonitor) {
            if (skinUI != null) {
                skinSettingsPanel.remove(skinUI);
            }
            skinUI = ui;
            if (ui != null) {
                try {
                    skinSettingsPanel.add(ui);
                    ContextHelp.getInstance().addTree(ui);
                    WebBinder.syncUI(parent.engine.getUserVariables(), ui.getBrowser().getEngine());
                    WebBinder.syncUI(parent.engine.getSkinVariables(), ui.getBrowser().getEngine());
                } catch (IOException ex) {
                    Debug.showErrorDialog(currentPanel, ex);
                }
            }
            buttonBarPane.remove(skinSettingsPanel);
            parent.actions.skinSettingsAction.setEnabled(false);
            if (ui != null) {
                buttonBarPane.addTab(parent.mainSettingsPanel.getSelectedSkin(),
                        Icons.get("skin-settings-1", 32),
                        skinSettingsPanel);
                buttonBarPane.validate();
                parent.actions.skinSettingsAction.setEnabled(true);
            }
        }
    }

	/**
	 * Chooses the guide picture from the slides checkbox and the selected linking option. The
	 * no-slide set applies only when slides is both cleared and enabled; a disabled box counts as
	 * slides on. For example, hi-res linking gives thumbnailsHiResIcon when slides is cleared and
	 * enabled, and thumbnailsSlideHiResIcon otherwise. With no radio selected, the icon is null
	 * and the label shows no picture.
	 */
	private void updateLinkingGuide() {
		Icon icon = null;
		if (!slides.isSelected() && slides.isEnabled()) {
			if (linkScaled.isSelected()) {
				icon = thumbnailsScaledNoSlidesIcon;
			} else if (linkHiResViaScaled.isSelected()) {
				icon = thumbnailsHiResIcon;
			} else if (linkOriginalsViaScaled.isSelected()) {
				icon = thumbnailsScaledNoSlidesIcon;
			} else if (linkOriginals.isSelected()) {
				icon = thumbnailsOriginalsNoSlidesIcon;
			}
		} else {
			if (linkScaled.isSelected()) {
				icon = thumbnailsSlideIcon;
			} else if (linkOriginalsViaScaled.isSelected()) {
				icon = thumbnailsSlideOriginalIcon;
			} else if (linkHiResViaScaled.isSelected()) {
				icon = thumbnailsSlideHiResIcon;
			} else if (linkOriginals.isSelected()) {
				icon = thumbnailsOriginalIcon;
			}
		}
		
		linkingGuide.setIcon(icon);
	}
	
	/**
	 * Adds the eight fixed pages in display order; a skin page added later by setSkinUI goes after
	 * them.
	 */
	void populateWithDefaultTabs() {
		buttonBarPane.addTab(Msg.get("ui.mainPanel"), Icons.get("general-settings-1", 32), generalPanel);
		buttonBarPane.addTab(Msg.get("ui.structurePanel"), Icons.get("structure-settings-1", 32), structurePanel);
		buttonBarPane.addTab(Msg.get("ui.pagesPanel"), Icons.get("pages-settings-1", 32), pagesPanel);
		buttonBarPane.addTab(Msg.get("ui.imagesPanel"), Icons.get("images-settings-1", 32), imagesPanel);
		buttonBarPane.addTab(Msg.get("ui.effectsPanel"), Icons.get("filter-settings-1", 32), imageEffectsPanel);
		buttonBarPane.addTab(Msg.get("ui.videosPanel"), Icons.get("video-settings-1", 32), videosPanel);
		buttonBarPane.addTab(Msg.get("ui.widgetPanel"), Icons.get("widget-settings-1", 32), widgetsPanel);
		buttonBarPane.addTab(Msg.get("ui.advancedPanel"), Icons.get("advanced-settings-1", 32), advancedPanel);
   }

	/**
	 * Fills every localised label, tooltip and combo list, so it can be run again after a language
	 * change. Lists are cleared before refilling to avoid duplicates, which also drops their
	 * current selection.
	 */
	void setTexts() {

		// renameTab skips pages that are not yet in the button bar, so pages added after this call
		// keep the titles given when they were added.
		renameTab(generalPanel, Msg.get("ui.mainPanel"));
                renameTab(imagesPanel, Msg.get("ui.imagesPanel"));
		renameTab(pagesPanel, Msg.get("ui.pagesPanel"));
		renameTab(advancedPanel, Msg.get("ui.advancedPanel"));
		
		renameAdvancedTab(advGeneralPanel, Msg.get("ui.mainPanel"));
		renameAdvancedTab(advMetadataPanel, Msg.get("ui.metadataPanel"));
		renameAdvancedTab(advNamingPanel, Msg.get("ui.namingPanel"));
		renameAdvancedTab(advUserVariablesPanel, Msg.get("ui.varsPanel"));
		imageBoundsPanel.setTitle(Msg.get("ui.imageBoundsBorder"));
		imageOrderingPanel.setTitle(Msg.get("ui.imageOrderingBorder"));
		imageLinkingPanel.setTitle(Msg.get("ui.imageLinkingBorder"));
		thumbnailLayoutPanel.setTitle(Msg.get("ui.thumbnailLayoutBorder"));

		homepageLinkingPanel.setTitle(Msg.get("ui.homepageLinking"));
		creditLinksPanel.setTitle(Msg.get("ui.creditLinks"));

		chainDirectories.setText(Msg.get("ui.chainDirectories"));
		chainDirectories.setToolTipText(Msg.get("ui.chainDirectoriesToolTip"));
		subdirs.setText(Msg.get("ui.processSubdirectoriesCheckbox"));
		subdirs.setToolTipText(Msg.get("ui.processSubdirectoriesToolTip"));
		imageSizeLabel.setText(Msg.get("ui.imagesLabel"));
		colsLabel.setText(Msg.get("ui.columnsLabel"));
		thumbSizeLabel.setText(Msg.get("ui.thumbnailsLabel"));
		hiDPIThumbs.setText(Msg.get("ui.HiDPIThumbs"));
        hiDPIThumbs.setToolTipText(Msg.get("ui.HiDPIToolTip"));
		hiDPIImages.setText(Msg.get("ui.HiDPIImages"));
        hiDPIImages.setToolTipText(Msg.get("ui.HiDPIToolTip"));
		homepageAddressLabel.setText(Msg.get("ui.linkAddress"));
		homepageAddress.setBackgroundText(Msg.get("ui.linkAddressTemplate"));
		homepageLinkTextLabel.setText(Msg.get("ui.linkText"));
		imageBackgroundColorLabel.setText(Msg.get("ui.imageBackgroundColor"));
		imageBackgroundColor.setTitle(Msg.get("ui.imageBackgroundColor"));
		superimposeFilmIcon.setText(Msg.get("ui.superimposeFilmIcon"));
		imageSize.setToolTipText(Msg.get("ui.imageSizeToolTip"));
		thumbSize.setToolTipText(Msg.get("ui.thumbSizeToolTip"));
		slides.setText(Msg.get("ui.makeSlides"));
		slides.setToolTipText(Msg.get("ui.makeSlidesToolTip"));
		excludeBacklinks.setText(Msg.get("ui.excludeBacklinks"));
		excludeBacklinks.setToolTipText(Msg.get("ui.excludeBacklinksToolTip"));
		creditTextLabel.setText(Msg.get("ui.linkText"));
		rowsLabel.setText(Msg.get("ui.rows"));
		copyOriginals.setText(Msg.get("ui.copyOriginals"));
		copyOriginals.setToolTipText(Msg.get("ui.copyOriginalsToolTip"));
		linkOriginals.setText(Msg.get("ui.linkToOriginals"));
		linkOriginalsViaScaled.setText(Msg.get("ui.linkToOriginalsViaScaledImages"));
		linkHiResViaScaled.setText(Msg.get("ui.linkToHiResViaScaledImages"));
		linkHiResViaScaled.setToolTipText(Msg.get("ui.includeHiresImagesToolTip"));
		linkScaled.setText(Msg.get("ui.linkToScaledImagesOnly"));

		// scalingMethod
		scalingMethod.removeAllItems();
		// Known scaler names get translated labels; any other name from ImageScaler is used as its
		// own label. For example, "ScaleSmooth" gets the ui.scaleSmooth text and an unknown "X"
		// stays "X". Each Item keeps the scaler name alongside its label.
		Map<String, String> sm = new HashMap<String, String>();
		sm.put("ScaleFast", Msg.get("ui.scaleFast"));
		sm.put("ScaleMedium", Msg.get("ui.scaleMedium"));
		sm.put("ScaleSmooth", Msg.get("ui.scaleSmooth"));
		for (String methodName : ImageScaler.getScalerNames()) {
			String translated = sm.get(methodName);
			if (translated == null) {
				translated = methodName;
			}
			scalingMethod.addItem(new Item(methodName, translated));
		}

		// The five ordering choices are rebuilt from scratch; any selection must be restored by
		// the caller afterwards.
		imageOrdering.removeAllItems();
		imageOrdering.addItem(new Item("OrderByDate", Msg.get("ui.dateOrdering")));
		imageOrdering.addItem(new Item("OrderByAddedDate", Msg.get("edit.addedDateOrdering")));
		imageOrdering.addItem(new Item("OrderByCameraDate", Msg.get("edit.cameraDateOrdering")));
		imageOrdering.addItem(new Item("OrderByName", Msg.get("ui.nameOrdering")));
		imageOrdering.addItem(new Item("OrderBySimpleName", Msg.get("ui.simpleNameOrdering")));

		// The rows tooltip joins two message entries end to end.
		rows.setToolTipText(Msg.get("ui.rowsToolTip") + Msg.get("ui.rowsToolTip2"));
		reverseOrder.setText(Msg.get("ui.reverseOrder"));
		directoriesFirst.setText(Msg.get("ui.directoriesFirst"));
		directoriesFirst.setToolTipText(Msg.get("ui.directoriesFirstToolTip"));
		dateFormatLabel.setText(Msg.get("ui.dateFormat"));
		urlEncode.setText(Msg.get("ui.urlEncode"));
		urlEncode.setToolTipText(Msg.get("ui.urlEncodeToolTip"));
		webSafeNames.setText(Msg.get("ui.webSafeNames"));
		webSafeNames.setToolTipText(Msg.get("ui.webSafeNamesToolTip"));
		indexPageNameLabel.setText(Msg.get("ui.indexPageName"));
		titleSourceLabel.setText(Msg.get("ui.titleSource"));
		metaData.setText(Msg.get("ui.metaData"));
		metaData.setToolTipText(Msg.get("ui.metaDataToolTip"));
		updatedDirsOnly.setText(Msg.get("ui.updatedDirsOnly"));
		updatedDirsOnly.setToolTipText(Msg.get("ui.updatedDirsOnlyToolTip"));
        excludeByDefault.setText(Msg.get("ui.excludeByDefault"));
        excludeByDefault.setToolTipText(Msg.get("ui.excludeByDefaultToolTip"));
        useThumbForFolderIcon.setText(Msg.get("ui.useThumbForFolderIcon"));
        useThumbForFolderIcon.setToolTipText(Msg.get("ui.useThumbForFolderIconToolTip"));
		dateFormatTemplateLabel.setText(Msg.get("ui.dateFormatTemplate"));
		dateFormat.setToolTipText(Msg.get("ui.dateFormatTemplateToolTip"));
		ignorePatternLabel.setText(Msg.get("ui.ignorePattern"));
		commentSourcesPanel.setTitle(Msg.get("ui.commentSourcesBorder"));
		commentSourcesPanel.setToolTipText(Msg.get("ui.commentSourcesToolTip"));
		readXmp.setText(Msg.get("ui.readXmp"));
		readXmp.setToolTipText(Msg.get("ui.readXmpToolTip"));
		textFileComment.setText(Msg.get("ui.textFileComment"));
		jpegComment.setText(Msg.get("ui.jpegComment"));
		iptcCaption.setText(Msg.get("ui.iptcCaption"));
		exifUserComment.setText(Msg.get("ui.exifUserComment"));
		exifImageDescription.setText(Msg.get("ui.exifImageDescription"));
		ignorePattern.setToolTipText(Msg.get("ui.ignorePatternToolTip"));
                qualityPercentLabel.setText(Msg.get("ui.jpegQuality"));
        qualityPercentWarning.setToolTipText(Msg.get("ui.qualitySizeWarning"));
                sharpenPercentLabel.setText(Msg.get("ui.sharpenAmount"));
                scalingMethodLabel.setText(Msg.get("ui.scalingMethod"));
		forceJPEGWriting.setText(Msg.get("ui.forceJPEGWriting"));
		forceJPEGWriting.setToolTipText(Msg.get("ui.forceJPEGWritingToolTip"));
		highThumbnailCompressionQuality.setText(Msg.get("ui.highThumbnailCompressionQuality"));
		acceleratedScaling.setText(Msg.get("ui.hardwareScaling"));
		acceleratedScaling.setToolTipText(Msg.get("ui.hardwareScalingToolTip"));
		progressiveMode.setText(Msg.get("ui.progressiveMode"));
		progressiveMode.setToolTipText(Msg.get("ui.progressiveModeToolTip"));
		keepMetaData.setText(Msg.get("ui.keepMetaDataInfo"));
		keepMetaData.setToolTipText(Msg.get("ui.metaDataToolTip"));
		keepXmpData.setText(Msg.get("ui.keepXmpData"));
		keepXmpData.setToolTipText(Msg.get("ui.keepXmpDataToolTip"));
		widgetInjection.setText(Msg.get("ui.widgetSupport"));
        mediaRSS.setText(Msg.get("ui.mediaRSS"));
        mediaRSS.setToolTipText(Msg.get("ui.mediaRSSToolTip"));
		qualityPercent.setToolTipText(Msg.get("ui.qualityPercentToolTip"));
		pageExtensionLabel.setText(Msg.get("ui.pageExtension"));
        thumbnailDirectoryLabel.setText(Msg.get("ui.thumbnailDirectory"));
        closeupDirectoryLabel.setText(Msg.get("ui.closeupDirectory"));
        slideDirectoryLabel.setText(Msg.get("ui.slideDirectory"));
        thumbnailPrefixLabel.setText(Msg.get("ui.thumbnailPrefix"));
        closeupPrefixLabel.setText(Msg.get("ui.closeupPrefix"));
		includeDirectories.setText(Msg.get("ui.includeDirectories"));
		userVariablesTable.setToolTipText(Msg.get("ui.userVariablesToolTip"));
		encodingLabel.setText(Msg.get("ui.encoding"));
        writeUTF8.setText(Msg.get("ui.writeUTF8"));
        writeUTF8.setToolTipText(Msg.get("ui.writeUTF8ToolTip"));
        textEncoding.setToolTipText(Msg.get("ui.textEncodingToolTip"));
        userVariablesTable.setHeaderNames(Msg.get("ui.userVariablesNameColumn"), Msg.get("ui.userVariablesValueColumn"));
		
		TableColumnModel cm = userVariablesTable.getColumnModel();

		// The first (name) column is held between 60 and 100 pixels, so the value column gets the
		// remaining width.
		cm.getColumn(0).setMinWidth(60);
		cm.getColumn(0).setPreferredWidth(100);
		cm.getColumn(0).setMaxWidth(100);
	}

	private void renameTab(JComponent comp, String newName) {
		int index;
		
		// indexOfTab gives -1 when the component is not a page of the bar, and then nothing is
		// renamed.
		if ((index = buttonBarPane.indexOfTab(comp)) != -1) {
			buttonBarPane.setTitleAt(index, newName);
		}
	}
	
	private void renameAdvancedTab(Component comp, String newName) {
		// Scans the advanced tabs and renames only the first tab whose component is the same
		// object.
		for (int i = 0; i < advancedPanel.getTabCount(); i++) {
			Component c = advancedPanel.getComponentAt(i);
			if (c == comp) {
				advancedPanel.setTitleAt(i, newName);
				break;
			}
		}
	}
	
	String getImageSize() {
		// Returns whatever the editable combo holds, such as "800x800", a typed custom size, or ""
		// after "..." was chosen.
		return imageSize.getSelectedItem().toString();
	}

	void setImageSize(String size) {
		// The call goes through SmartComboBoxModel, so "..." becomes "". Any other string, listed
		// or not, becomes the selection.
		imageSize.setSelectedItem(size);
	}
	
	String getThumbsSize() {
		return thumbSize.getSelectedItem().toString();
	}

	void setThumbsSize(String size) {
		thumbSize.setSelectedItem(size);
	}
	
	boolean isLinkScaled() {
		return linkScaled.isSelected();
	}
	
	boolean isLinkOriginals() {
		return linkOriginals.isSelected();
	}
	
	boolean isLinkOriginalsViaScaled() {
		return linkOriginalsViaScaled.isSelected();
	}
	
	boolean isCopyOriginals() {
		return copyOriginals.isSelected();
	}

	String getDirectory() {
		// Read straight from the general page's field, so it reflects unsaved edits.
		return generalPanel.directory.getText();
	}

	String getOutputDirectory() {
		return generalPanel.outputDirectory.getText();
	}
	
	/**
	 * Delegates every call to the combo's original model; only setSelectedItem is changed, to turn
	 * the "..." choice into an empty selection.
	 */
	private static class SmartComboBoxModel implements ComboBoxModel {
		private ComboBoxModel theModel;
		
		public SmartComboBoxModel(JComboBox comp) {
			this.theModel = comp.getModel();
		}

		public void setSelectedItem(Object anItem) {
			// Selecting "..." stores "" instead, which clears the editable field so the user can
			// type a size; for example, choosing "..." in imageSize makes getImageSize return "".
			if ("...".equals(anItem.toString())) {
				anItem = "";
			}
			theModel.setSelectedItem(anItem);
		}

		public Object getSelectedItem() {
			return theModel.getSelectedItem();
		}

		public int getSize() {
			return theModel.getSize();
		}

		public Object getElementAt(int index) {
			return theModel.getElementAt(index);
		}

		public void addListDataListener(ListDataListener l) {
			theModel.addListDataListener(l);
		}

		public void removeListDataListener(ListDataListener l) {
			theModel.removeListDataListener(l);
		}
	}

	/**
	 * Checks the date pattern both when focus tries to leave and, through the StateMonitor, on
	 * each change to the text. An invalid pattern shows a red popup with the parse message and
	 * returns false; a valid one hides the popup.
	 */
	private class DatePatternVerifier extends InputVerifier {
		PopupFactory popupFactory = PopupFactory.getSharedInstance();
		Popup popup;
		
		public DatePatternVerifier(final JTextComponent comp) {
			comp.setInputVerifier(this);
			new StateMonitor() {
				public void onChange() {
					verify(comp);
				}
			}.add(comp);
		}
		
		@Override public boolean verify(JComponent input) {
			JTextComponent comp = (JTextComponent)input;
			try {
				// Constructing the formatter is the whole check: an unknown pattern letter, as in
				// "yyyy-MM-dd q", throws IllegalArgumentException, while "yyyy-MM-dd" and an empty
				// pattern both pass.
				SimpleDateFormat formatter = new SimpleDateFormat(comp.getText());
				resetPopup();
			} catch (IllegalArgumentException ex) {
				showToolTip(comp, ex.getMessage());
				return false;
			}
			return true;
		}

		private void showToolTip(JComponent component, String tip) {
			// Places the popup 20 pixels right of and 14 pixels above the field's top-left corner
			// on screen.
			Point p = component.getLocationOnScreen();
			showToolTip(component, tip, p.x + 20, p.y - 14);
		}

		private void showToolTip(JComponent component, String tip, int x, int y) {
			// Any earlier popup is hidden first, so at most one error popup from this verifier is
			// visible.
			resetPopup();
			JToolTip tooltip = component.createToolTip();
			tooltip.setTipText(tip);
			// The reddish background (255, 100, 100) marks the tooltip as an error rather than
			// ordinary help.
			tooltip.setBackground(new Color(255, 100, 100));
			popup = popupFactory.getPopup(component, tooltip, x, y);
			popup.show();
		}

		private void resetPopup() {
			if (popup != null) {
				popup.hide();
			}
		}
	}

    /**
     * Get a web browser used for setting skin settings. The instance is only
     * created the first time.
     */
    public JWebBrowser getSkinSettingsBrowser() {
        // Every later call returns this same JWebBrowser around the same WebViewBrowser, so all
        // callers share one browser.
        if (skinSettingsBrowser == null) {
            WebViewBrowser browser = new WebViewBrowser();
            skinSettingsBrowser = new JWebBrowser(browser);
        }
        return skinSettingsBrowser;
    }
}
