/*
 * Shows one album object for editing and lets the user step between objects, adjust video
 * thumbnails and clips, and apply image filters. Depending on the object, it shows an image, a
 * web-location editor, a script-built custom UI or the object's representing icon, with a comment
 * panel below and a property panel on the right. setAO switches the object, notifies edit
 * listeners and calls refreshUI, which calls updateImage to pick the pane and set up the video
 * sliders. Reloads at a higher resolution and fallback video frames run as delayed jobs on one
 * single-threaded executor. useFilter and filterMenuClosed must be paired: the first sends
 * image-space mouse events to the active filter and locks browsing, and the second undoes this.
 */
package se.dradedex.explorer;

import bsh.Interpreter;
import bsh.NameSpace;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterManager;
import net.milenix.filterManager.FilterManagerFriend;
import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JBackgroundPanel;
import se.dradedex.component.JCleanToolBar;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JFadePanel;
import se.dradedex.component.JGlassButton;
import se.dradedex.component.JLineSplitPane;
import se.dradedex.component.JMenuButton;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.slider.RangeSlider;
import se.dradedex.component.slider.SliderInfo;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumImage;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.EditListener;
import se.dradedex.milenix.EditListener2;
import se.dradedex.milenix.EditPanel;
import se.dradedex.milenix.EvaluationException;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixPlugin;
import se.dradedex.milenix.JRawSettingsPanel;
import se.dradedex.milenix.JWebLocationEditPanel;
import se.dradedex.milenix.MediaPlayerProcessor;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.TimeCode;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.milenix.VideoProcessor;
import se.dradedex.milenix.WebLocation;
import se.dradedex.milenix.event.ImageListener;
import se.dradedex.tags.Element;
import se.dradedex.tags.Elements;
import se.dradedex.util.AliasAction;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.Orientation;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class JEditPanel extends JPanel implements EditPanel, FilterManagerFriend, PropertyChangeListener {
  public static final String NAME = "editPanel";

  /**
   * Pending or running delayed reload job; reload cancels it with interruption if it is not done,
   * so a burst of zoom changes within 300 ms leaves only the last request to run.
   */
  private ScheduledFuture imageLoader;
  /**
   * Owning explorer; the constructor also stores this panel in context.editor.
   */
  private final MileNixExplorer context;

  /**
   * Fills the toolbar in this order: the explore, exclude and rotate group, a separator, the tool
   * actions, the effects menu button holding the effect actions, then undo and redo. It is called
   * from init.
   */
  private void initToolBar() {
    toolBar.addGroup(new AliasAction(context.explorerAction, Icons.small("explore")),
                     context.excludeSelectedAction, context.rotateLeftAction, context.rotateRightAction);
    toolBar.addSeparator();
    toolBar.addGroup(toolActions.toolActions);
    effectsButton.addActions(toolActions.effectActions);
    toolBar.add(effectsButton);
    toolBar.addGroup(toolActions.undoAction, toolActions.redoAction);
  }
  
  /**
   * Reacts to two events. "included" comes from the current album object and triggers a repaint,
   * so the exclude icon appears or disappears. "zoomstatus" comes from imageScrollPane and carries
   * the wanted size. A reload starts only if that size and the original image size both exceed the
   * loaded image in width or height. For example, with 1024x768 loaded, a 2048x1536 request and a
   * 4000x3000 original, the panel stretches and then reloads; with a 1024x768 original it does
   * nothing.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    if ("included".equals(evt.getPropertyName()))
      imagePanel.repaint();
    if ("zoomstatus".equals(evt.getPropertyName())) {
      // With no image shown there is no loaded size to compare with.
      if (imageScrollPane.getImage() == null)
        return;
      try {
        Dimension newDim = (Dimension) evt.getNewValue();
        // The filter manager holds the last base image handed to it by updateImage or reload, so
        // this is the resolution currently loaded.
        Dimension loadedDim = new Dimension(filterManager.getImage().getWidth(), filterManager.getImage().getHeight());
        if (ao != null && largerThan(newDim, loadedDim) && largerThan(ao.getImageInfo().getSize(), loadedDim)) {
          Logger.getLogger(JEditPanel.class.getName()).log(Level.FINEST, "Using size " + newDim);
          // The present image is first stretched to the new size, so the view matches the zoom
          // while the sharper image loads in the background.
          imageScrollPane.stretchImage(newDim);
          reload(newDim);
        }
      } catch (IOException ex) {
        Logger.getLogger(JEditPanel.class.getName()).log(Level.SEVERE, null, ex);
      } catch (NullPointerException ex) {
        System.out.println("Nullpointer. ao is " + ao);
        ex.printStackTrace(System.err);
      }
    }
  }
  
  /**
   * Either dimension is enough: 800x1200 against 1000x1000 is true because of the height.
   */
  private static boolean largerThan(Dimension d1, Dimension d2) {
    return d1.width > d2.width || d1.height > d2.height;
  }
  
  /**
   * Label whose background is its default background at alpha 128 of 255; used for the end labels
   * of both video sliders.
   */
  private static class JGlassLabel extends JLabel {
    public JGlassLabel(String string) {
      super(string);
      setOpaque(true);
      Color bg = getBackground();
      setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 128));
    }
  }
  // Actions and keybindings
  final KeyStroke pgUp = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);
  final KeyStroke pgDown = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);
  final KeyStroke up = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
  final KeyStroke down = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
  final KeyStroke left = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
  final KeyStroke right = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
  final KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
  // Components
  AlbumObject ao; // Currently displayed album object
  ControlPanel metaPanel = new ControlPanel();
  JCleanToolBar toolBar = new JCleanToolBar();
  JPanel centerPanel = new JPanel();

  //  Progress spinner
  private BooleanProperty imageLoading = new SimpleBooleanProperty();
  public BooleanExpression imageLoadingProperty() { return imageLoading; } 

  //  Image viewer
  private final static Icon excludeIcon = Icons.get("exclude-64", 64);
  /**
   * The icon is painted after the children so it lies on top of the image. For example, in an
   * 800x600 pane a 64x64 icon is drawn at (368, 268).
   */
  JZoomScrollPane imageScrollPane = new JZoomScrollPane() {
    @Override
    protected void paintChildren(Graphics g) {
      super.paintChildren(g);
      if (ao != null && !ao.isIncluded()) {
        Dimension dim = new Dimension(excludeIcon.getIconWidth(), excludeIcon.getIconHeight());
        excludeIcon.paintIcon(this, g, (getWidth() - dim.width)/2, (getHeight() - dim.height)/2);
      }
    }
  };
  /**
   * Obtained from imageScrollPane in init; null before init runs.
   */
  JZoomBackgroundPanel imagePanel;

  /**
   * Pane for objects without a displayable image; updateImage swaps it with imageScrollPane in the
   * overlay's default layer.
   */
  JScrollPane basicScrollPane = new JScrollPane();
  JBackgroundPanel basicPanel = new JBackgroundPanel();
  /**
   * Web-location editor or component built by a script, placed in basicPanel; updateImage clears
   * it and the panels' children before showing the next object.
   */
  JComponent customUI;

  /**
   * Overlay holding the browse buttons, the video sliders and the zoom controls; it is shown on
   * mouse entry only while no filter UI is installed.
   */
  JFadePanel glassPanel = new JFadePanel();  
  JProgressSpinner progressSpinner = new JProgressSpinner(36);

  ImageToolActions toolActions = new ImageToolActions(this);

  FilterManager filterManager = new FilterManager(this);
  /**
   * Non-null only between useFilter and filterMenuClosed; MouseConverter forwards events only
   * then, and the double-click video player is suppressed.
   */
  MileNixImageFilter currentFilter;
  JPanel filterUIContainer = new JPanel(new BorderLayout());
  JCollapsiblePanel filterUITab = new JCollapsiblePanel();
  /**
   * Panels currently placed in filterUIContainer: the filter's controls in the centre and the
   * manager's controls in the south.
   */
  JPanel filterUI;
  JPanel filterManagerControls;

  JCommentPanel commentPanel = new JCommentPanel(this);
  JPanel rightPanel = new JPanel(new BorderLayout());
  JPropertyPanel propertyPanel = new JPropertyPanel(this);
  JSplitPane hSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
  /**
   * Makes video snapshots for both sliders; when it throws IOException, each listener falls back
   * to a delayed job.
   */
  MediaPlayerProcessor mediaPlayerProcessor = new MediaPlayerProcessor();

  /**
   * Guarded by this object's monitor through the synchronized add, remove and fire methods.
   */
  private List<ImageListener> imageListeners = new ArrayList<ImageListener>();

  @Text("ui.effectsPanel")
  JMenuButton effectsButton = new JMenuButton();

  @ToolTipText("edit.previousImageToolTip")
  public Action previousImageAction = new AbstractAction() {

    {
      putValue(ACCELERATOR_KEY, pgUp);
      putValue(SMALL_ICON, Icons.get("previous-30", 30));
    }

    public void actionPerformed(ActionEvent evt) {
      commentPanel.save();
      propertyPanel.save();
      MileNixObject dest = getPreviousComponent();
      if (dest != null) {
        moveTo(dest.ao);
        MileNixObject previous = getPreviousComponent(dest.ao);
        context.imageCache.preload(previous != null ? previous.ao : null);
      }
    }
  };

  @ToolTipText("edit.nextImageToolTip")
  public Action nextImageAction = new AbstractAction() {

    {
      putValue(ACCELERATOR_KEY, pgDown);
      putValue(SMALL_ICON, Icons.get("next-30", 30));
    }

    public void actionPerformed(ActionEvent evt) {
      commentPanel.save();
      propertyPanel.save();
      MileNixObject dest = getNextComponent();
      if (dest != null) {
        moveTo(dest.ao);
        MileNixObject next = getNextComponent(dest.ao);
        context.imageCache.preload(next != null ? next.ao : null);
      }
    }
  };

  @ToolTipText("edit.leaveTooltip")
  Action cancelAction = new AbstractAction() {

    {
      putValue(SMALL_ICON, Icons.get("index-30", 30));
    }

    public void actionPerformed(ActionEvent evt) {
      context.setExplorerView();
      TipOfTheDay.showInBackground(Msg.get("tip.updateChanges", Msg.get("ui.makeAlbum")));
    }
  };
  JGlassButton previousButton = new JGlassButton(previousImageAction);
  JGlassButton nextButton = new JGlassButton(nextImageAction);
  JGlassButton returnButton = new JGlassButton(cancelAction);
  @ToolTipText("edit.chooseThumbnailToolTip")
  JSlider timeSlider = new JSlider();
  @ToolTipText("edit.trimVideoToolTip")
  RangeSlider clipSlider = new RangeSlider();
  /**
   * Set by setAO only for objects with a displayable image; otherwise it keeps the previous
   * object's value.
   */
  FileFilters.BasicImageInfo imageInfo;

  /**
   * The constructor registers this panel as context.editor before init. An exception from init is
   * only printed, which leaves the panel partly built.
   */
  public JEditPanel(final MileNixExplorer context) {
    this.context = context;
    context.editor = this;
    try {
      init();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Runs 300 ms later on delayedService, off the event thread. The job loads the object at newDim,
   * stores it in the image cache, gives it to the filter manager with the current filter list,
   * renders any filters, shows it with the zoom kept, and notifies image listeners. The spinner
   * and imageLoading are reset in finally, so they also reset after an IOException.
   */
  public void reload(final Dimension newDim) {
    if (imageLoader != null && !imageLoader.isDone())
      imageLoader.cancel(true);
    imageLoader = delayedService.schedule(new Runnable() {
      public void run() {
        try {
          context.parent.progressSpinner.workStarted();
          imageLoading.set(true);
          // The ao field is read when the job runs, not when it was scheduled, so a job that
          // starts after setAO loads the newer object.
          imageScrollPane.setImageKeepZoom(loadAndPrepareImage(ao));
          BufferedImage loaded = filterManager.getImage();
          Dimension dim = new Dimension(loaded.getWidth(), loaded.getHeight());
          Logger.getLogger(JEditPanel.class.getName()).log(Level.FINEST, "Size before filtering: " + dim +
                  ", Size after filtering: " + filterManager.getPrescaleFilteredSize(dim));
          fireImageUpdated();
        } catch (IOException ex) {
          Debug.showErrorDialog(JEditPanel.this, ex);
        } finally {
          context.parent.progressSpinner.workDone();
          imageLoading.set(false);
        }
      }

      private Image loadAndPrepareImage(AlbumObject ao) throws IOException {
        Logger.getLogger(JEditPanel.class.getName()).log(Level.FINEST, "Loading dim " + newDim);
        BufferedImage img = (BufferedImage) ao.loadImage(true, newDim);
        context.imageCache.setImage(ao, img);
        Logger.getLogger(JEditPanel.class.getName()).log(Level.FINEST, "Loaded: " + img.getWidth());
        // The list is re-applied to the new base image before the check, so rendering uses the
        // sharper image.
        filterManager.setImage(img, filterManager.getFilterList());
        if (filterManager.hasFiltersInList())
          img = filterManager.renderImage(img);
        return img;
      }
    }, 300, TimeUnit.MILLISECONDS);
  }

  /**
   * Uses the image cache's default dimension.
   */
  public void reload() {
    reload(context.imageCache.imageDim);
  }

  /**
   * The order matters. The property listener moves from the old object to the new one, any running
   * video job is cancelled, the panels receive the object, and the custom UI is detached with null
   * because updateImage replaces it. Edit listeners are then notified and refreshUI rebuilds the
   * view. A null object only clears the image. The wait cursor is balanced in finally.
   */
  public void setAO(AlbumObject ao) {
    if (this.ao != null)
      this.ao.removePropertyChangeListener(this);
    if (ao != null)
      ao.addPropertyChangeListener(this);
    if (videoBrowser != null && !videoBrowser.isDone())
      videoBrowser.cancel(true);
    this.ao = ao;
    commentPanel.setAlbumObject(ao);
    propertyPanel.setAlbumObject(ao);
    if (customUI != null && customUI instanceof EditListener)
      ((EditListener) customUI).setAlbumObject(null);
    try {
      context.parent.waitCursor.workStarted();
      fireEditingAlbumObject(ao);
      if (ao != null) {
        if (ao.hasDisplayableImage()) {
          imageInfo = ao.getImageInfo();
        }
        refreshUI();
      } else {
        imageScrollPane.setImage(null);
      }
    } catch (IOException e) {   // If we got an IOException just leave the selected albumobject alone
      Debug.showErrorDialog(JEditPanel.this, e);
    } finally {
      context.parent.waitCursor.workDone();
    }
  }

  /**
   * Gives the custom UI and edit listeners a chance to persist their state.
   */
  public void saveState() {
    if (customUI instanceof EditListener2)
      ((EditListener2) customUI).saveState();
    fireSaveState();
  }

  /**
   * Return the current AlbumObject or null if no AO is currently loaded
   */
  public AlbumObject getAO() {
    return ao;
  }
  /**
   * Counts moveTo calls. The post-increment compares the old value, so the tip appears only on the
   * third move.
   */
  private int moveCounter = 1;

  /**
   * Null means there is no neighbour, and the panel stays put.
   */
  void moveTo(AlbumObject dest) {
    if (dest == null)
      return;
    if (moveCounter++ == 3)
      TipOfTheDay.showInBackground(Msg.get("tip.editModeMoveBetweenImages"));
    setAO(dest);
  }

  /**
   * Takes the filter tab out of the property panel.
   */
  void setFiltersViewMode() {
    propertyPanel.remove(filterUITab);
    rightPanel.validate();
  }

  /**
   * Neighbours come from the explorer's component order through the MileNixObject wrapping the
   * object; the result is null at either end.
   */
  private MileNixObject getPreviousComponent(AlbumObject ao) {
    return context.explorer.getPreviousComponent(context.getMileNixObject(ao));
  }

  private MileNixObject getPreviousComponent() {
    return getPreviousComponent(ao);
  }

  private MileNixObject getNextComponent(AlbumObject ao) {
    return context.explorer.getNextComponent(context.getMileNixObject(ao));
  }

  private MileNixObject getNextComponent() {
    return getNextComponent(ao);
  }
  JLayeredPane overlayPanel = new JLayeredPane();

  /**
   * Builds the layout: the toolbar at the top, and below it a horizontal split. Its left side
   * holds centerPanel, a vertical split of the overlay above the comment panel. Its right side
   * holds a scroller around the property panel. In the overlay, glassPanel sits on the palette
   * layer above imageScrollPane on the default layer.
   */
  private void init() throws Exception {
    basicPanel.setBorder(BorderFactory.createEmptyBorder(80, 10, 8, 8));
    setLayout(new BorderLayout());
    setBackground(MileNixColor.text);
    setFocusable(true);
    initToolBar();
    centerPanel.setLayout(new BorderLayout());
    centerPanel.setBackground(MileNixColor.text);
    setToolTipText(Msg.get("edit.tipLabel"));
    setPreferredSize(new Dimension(760, 600));
    filterUITab.setContentPanel(filterUIContainer);

    previousButton.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
    previousButton.setBorderRadius(8);
    previousButton.setBorderOpacity(0.35f);
    nextButton.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
    nextButton.setBorderRadius(8);
    nextButton.setBorderOpacity(0.35f);
    returnButton.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 12));
    returnButton.setBorderRadius(8);
    returnButton.setBorderOpacity(0.35f);

    ContextHelp.getInstance().add(timeSlider, "Edit#Video");
    timeSlider.setVisible(false);
    timeSlider.setOpaque(false);
    timeSlider.setPaintLabels(true);
    timeSlider.setSnapToTicks(false);
    // While in use, the slider shows its value formatted as a timecode.
    new SliderInfo(timeSlider) {

      @Override
      protected String getInfoText() {
        return TimeCode.fromMillis(slider.getValue()).toString();
      }
    };
    clipSlider.setVisible(false);
    clipSlider.setOpaque(false);
    clipSlider.setPaintLabels(true);
    clipSlider.setSnapToTicks(false);
    // A press calls the clip listener with a null event, which it ignores; since no thumb is
    // dragging yet, this takes the updateImage branch.
    clipSlider.addMouseListener(new MouseAdapter() {

      @Override
      public void mousePressed(MouseEvent e) {
        clipSliderChangeListener.stateChanged(null);
      }
    });
    new SliderInfo(clipSlider) {

      @Override
      protected String getInfoText() {
        // Shows the time of whichever thumb is being dragged.
        return TimeCode.fromMillis(clipSlider.isUpperDragging() ?
                (long) clipSlider.getUpperValue() : clipSlider.getValue()).toString();
      }
    };

    // Escape acts anywhere in the window, while the page and arrow keys act only while focus is
    // inside this panel. Up and left share the previous action's key name, and down and right
    // share the next action's.
    registerKeyboardAction(cancelAction, "cancel-dialog", escape, WHEN_IN_FOCUSED_WINDOW);
    registerKeyboardAction(previousImageAction, "pgUpAction", pgUp, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    registerKeyboardAction(nextImageAction, "pgDownAction", pgDown, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    registerKeyboardAction(previousImageAction, "pgUpAction", up, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    registerKeyboardAction(nextImageAction, "pgDownAction", down, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    registerKeyboardAction(previousImageAction, "pgUpAction", left, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    registerKeyboardAction(nextImageAction, "pgDownAction", right, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    hSplitPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, MileNixColor.border));
    hSplitPane.setBackground(MileNixColor.text);

    basicPanel.setLayout(new BorderLayout());
    basicPanel.setImageBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    basicPanel.setBackground(Color.decode("#222222"));
    basicScrollPane.setViewportView(basicPanel);
    basicScrollPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
    basicScrollPane.setBorder(null);

    imagePanel = imageScrollPane.getImagePanel();
    imagePanel.setLayout(new BorderLayout());
    // A double click on a video opens the video player, whose button makes the shown frame the
    // thumbnail.
    imagePanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Only when no filter is active, because a filter needs the mouse events on the image.
        if (e.getClickCount() == 2 && ao != null && ao.getCategory() == Category.video && currentFilter == null)
          try { new se.dradedex.milenix.videoplayer.VideoPlayer(ao); } catch (IOException ex) { Debug.showErrorDialog(JEditPanel.this, ex); }
      }
    });
    imageScrollPane.setImageBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    imageScrollPane.setBackgroundColor(Color.decode("#222222"));
    imageScrollPane.addPropertyChangeListener(this);
    imageScrollPane.setBorder(null);

    centerPanel.setOpaque(true);
    // Shows the glass panel on entry unless filter controls are installed. On exit it hides the
    // panel only if the event point lies outside the glass panel's bounds.
    MouseListener ml = new MouseAdapter() {

      @Override
      public void mouseEntered(MouseEvent e) {
        glassPanel.setVisible(filterUI == null);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        if (!glassPanel.getBounds().contains(e.getPoint()))
          glassPanel.setVisible(false);
      }
    };
    addMouseListener(ml);
    basicPanel.addMouseListener(ml);
    centerPanel.addMouseListener(ml);
    imageScrollPane.getViewport().addMouseListener(ml);

    overlayPanel.setLayout(new OverlayLayout(overlayPanel));

    Dimension hScrollSize = imageScrollPane.getHorizontalScrollBar().getPreferredSize();
    Dimension vScrollSize = imageScrollPane.getVerticalScrollBar().getPreferredSize();
    // The side and bottom insets equal the scrollbar sizes, keeping the overlay's contents off the
    // scrollbars.
    glassPanel.setBorder(BorderFactory.createEmptyBorder(14, vScrollSize.width, hScrollSize.height, vScrollSize.width));
    glassPanel.setOpaque(false);
    Box top = Box.createVerticalBox();
    Box north = Box.createHorizontalBox();
    north.add(previousButton);
    north.add(Box.createHorizontalStrut(8));
    north.add(returnButton);
    north.add(Box.createHorizontalStrut(8));
    north.add(nextButton);
    north.setAlignmentX(0.5f);
    top.add(north);
    glassPanel.add(top, BorderLayout.NORTH);
    Box sliderBox = Box.createVerticalBox();
    sliderBox.add(clipSlider);
    sliderBox.add(timeSlider);
    JPanel southPanel = new JPanel(new BorderLayout());
    southPanel.setOpaque(false);
    southPanel.add(sliderBox, BorderLayout.SOUTH);
    southPanel.add(imageScrollPane.getControlPanel(), BorderLayout.EAST);
    glassPanel.add(southPanel, BorderLayout.SOUTH);

    // The palette layer lies above the default layer, so the buttons and sliders paint over the
    // image.
    overlayPanel.add(glassPanel, JLayeredPane.PALETTE_LAYER);
    overlayPanel.add(imageScrollPane, JLayeredPane.DEFAULT_LAYER);

    JLineSplitPane split = new JLineSplitPane(JSplitPane.VERTICAL_SPLIT);
    split.setTopComponent(overlayPanel);
    split.setBottomComponent(commentPanel);
    split.setResizeWeight(1.0);
    split.setBorder(null);
    centerPanel.add(split, BorderLayout.CENTER);
    hSplitPane.setLeftComponent(centerPanel);

    rightPanel.setBackground(MileNixColor.control.darker());
    rightPanel.add(propertyPanel, BorderLayout.NORTH);
    JScrollPane scroller = new JScrollPane(rightPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scroller.getVerticalScrollBar().setUnitIncrement(30);
    scroller.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, MileNixColor.border));
    hSplitPane.setRightComponent(scroller);
    hSplitPane.setDividerSize(3);
    hSplitPane.setResizeWeight(1.0);
    add(toolBar, BorderLayout.NORTH);
    add(hSplitPane, BorderLayout.CENTER);

    addFocusListener(new FocusListener() {

      public void focusGained(FocusEvent e) {
        // Passes focus down into the panel's own focus cycle, so the key bindings that need focus
        // inside the panel take effect.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().downFocusCycle(JEditPanel.this);
      }

      public void focusLost(FocusEvent e) {
      }
    });
    Msg.maintainTranslated(this);
    ContextHelp.getInstance().add(this, "Edit");

    // Building the panel loads the RAW classes; if they are absent, the NoClassDefFoundError is
    // only logged.
    try {
      // Try to init RAW support if present
      new JRawSettingsPanel(context.parent.context.getPluginContext());
    } catch (NoClassDefFoundError err) {
      System.err.println("RAW support missing");
    }
  }
  // Stuff related to loading of video
  private ScheduledExecutorService delayedService = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Delayed service"));
  /**
   * Latest video fallback job; setAO cancels it, and each new fallback cancels it without
   * interruption before replacing it.
   */
  private ScheduledFuture videoBrowser;
  /**
   * On every change, the listener stores the new position, empties the image cache and shows a
   * media-player snapshot at that time. Only when the drag ends does it save the properties and
   * write the snapshot as the representing JPEG. If the snapshot fails, a job 200 ms later deletes
   * the representing file, asks the object for it again, refreshes the icon and redraws, unless
   * the job was cancelled.
   */
  private ChangeListener timeSliderChangeListener = new ChangeListener() {

    public void stateChanged(ChangeEvent e) {
      final AlbumObjectProperties props = ao.getProperties();
      final TimeCode videoPos = TimeCode.fromMillis(timeSlider.getValue());
      props.put("videoPosition", videoPos);
      try {
        props.store(false);
      } catch (FileNotFoundException ex) {
        Debug.showFriendlyErrorDialog(JEditPanel.this, ex);
      }
      context.imageCache.clear();
      try {
        mediaPlayerProcessor.setMedia(ao.getFile());
        BufferedImage bi = mediaPlayerProcessor.createSnapshot(videoPos);
        imageScrollPane.setImage(bi);

        // During a drag only the view changes; the file and icon are written once, on release.
        if (!timeSlider.getValueIsAdjusting()) {
          props.save(false);
          File repFile = ao.getRepresentingImageFile();
          FileFilters.saveJPEG(bi, repFile, context.parent.engine);
          ao.updateRepresentingIcon();
        }
      } catch (IOException ex) {
        if (videoBrowser != null)
          videoBrowser.cancel(false);
        videoBrowser = delayedService.schedule(new Runnable() {

          public void run() {
            try {
              context.parent.progressSpinner.workStarted();
              AlbumObject currentAO = ao;
              File repFile = currentAO.getRepresentingImageFile();
              repFile.delete();
              currentAO.getRepresentingImageFile();
              currentAO.updateRepresentingIcon();
              // Checked after the file work, so a cancelled job still replaces the representing
              // file but skips the redraw.
              if (videoBrowser.isCancelled())
                return;
              try {
                // false keeps the filter list already in the filter manager instead of rereading
                // it from the properties.
                updateImage(false);
              } catch (IOException ex) {
                ex.printStackTrace(System.err);
              }
            } finally {
              context.parent.progressSpinner.workDone();
            }
          }
        }, 200, TimeUnit.MILLISECONDS);
      }
    }
  };
  /**
   * When neither thumb is dragging, including the press callback, the image is redrawn with the
   * stored filter list. During a drag the listener shows the frame at the dragged thumb and saves
   * the clip start as the lower value and the length as upper minus lower. For example, 2000 and
   * 9000 give a start of 2000 ms and a length of 7000 ms. It also sets the video file's modified
   * time to now.
   */
  private ChangeListener clipSliderChangeListener = new ChangeListener() {

    public void stateChanged(ChangeEvent e) {
      try {
        if (!clipSlider.isLowerDragging() && !clipSlider.isUpperDragging())
          updateImage(true);
        else {
          final AlbumObjectProperties props = ao.getProperties();
          int value = clipSlider.isUpperDragging() ? clipSlider.getUpperValue() : clipSlider.getValue();
          // A value at the maximum is pulled back 10 ms: with a 60000 ms maximum the snapshot is
          // taken at 59990.
          if (value >= clipSlider.getMaximum())
            value -= 10;
          final TimeCode currentPos = TimeCode.fromMillis(value);
          try {
            mediaPlayerProcessor.setMedia(ao.getFile());
            BufferedImage bi = mediaPlayerProcessor.createSnapshot(currentPos);
            imageScrollPane.setImage(bi);
            props.put("videoClipStart", TimeCode.fromMillis(clipSlider.getValue()));
            props.put("videoClipLength", TimeCode.fromMillis(clipSlider.getUpperValue() - clipSlider.getValue()));
            props.save(false);
            ao.getFile().setLastModified(new Date().getTime());
          } catch (IOException ex) {
            if (videoBrowser != null)
              videoBrowser.cancel(false);
            // Fallback: the video processor writes a thumbnail at that time to a temp file, which
            // is deleted both before and after. The image is rotated to the object's orientation.
            // A cancelled job neither displays nor saves anything.
            videoBrowser = delayedService.schedule(new Runnable() {

              public void run() {
                try {
                  context.parent.progressSpinner.workStarted();
                  VideoProcessor vp = context.parent.engine.getVideoProcessor();
                  File tmp = File.createTempFile("clip", ".jpg");
                  BufferedImage bi;
                  try {
                    tmp.delete();
                    vp.createThumbnailFile(ao.getFile(), tmp, currentPos);
                    bi = FileFilters.loadImage(tmp);
                  } finally {
                    tmp.delete();
                  }
                  bi = RotationSupport.adjustOrientation(bi, ao.getOrientation());
                  if (videoBrowser.isCancelled())
                    return;
                  imageScrollPane.setImage(bi);
                  props.put("videoClipStart", TimeCode.fromMillis(clipSlider.getValue()));
                  props.put("videoClipLength", TimeCode.fromMillis(clipSlider.getUpperValue() - clipSlider.getValue()));
                  props.save(false);
                  ao.getFile().setLastModified(new Date().getTime());
                } catch (IOException ex) {
                  ex.printStackTrace(System.err);
                } finally {
                  context.parent.progressSpinner.workDone();
                }
              }
            }, 200, TimeUnit.MILLISECONDS);
          }
        }
      } catch (IOException ex) {
        Logger.getLogger(JEditPanel.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
  };

  /**
   * Only called with a non-null ao, which the property lookup below relies on. The sliders are
   * hidden and their listeners removed before being set up again, so setting the range and values
   * does not run the listeners' snapshot and save code. The sliders reappear only for videos with
   * a known duration.
   */
  private void refreshUI() throws IOException {
    AlbumObject ao = this.ao;
    context.updateRotateActions(this.ao);
    updateImage(true);
    enableImageBrowseActions();
    toolActions.setEnabled(ao != null && !ao.isFolder() && ao.hasDisplayableImage());
    effectsButton.setEnabled(ao != null && !ao.isFolder() && ao.hasDisplayableImage());
    if (ao != null)
      context.parent.statusBar.setText(Msg.get("ui.editModeStatusText", ao.getFile().getName()));
    context.parent.setTitle();
    timeSlider.setVisible(false);
    timeSlider.removeChangeListener(timeSliderChangeListener);
    clipSlider.setVisible(false);
    clipSlider.removeChangeListener(clipSliderChangeListener);
    AlbumObjectProperties props = ao.getProperties();
    if (ao.getCategory() == Category.video) {
      TimeCode videoDuration = (TimeCode) props.get("videoDuration");
      TimeCode videoPosition = props.get("videoPosition", new TimeCode(0));
      // If the video duration is missing we assume something is wrong with the album and try to rebuild 
      if (videoDuration == null) {
        File repFile = ao.getRepresentingImageFile();
        videoDuration = (TimeCode) props.get("videoDuration");
        // The panel rebuilds only when there is a representing file, the duration is still missing
        // and no thumb file exists for the video. It deletes the representing file, asks for it
        // again and then rereads the duration.
        if (repFile != null && videoDuration == null && !IO.thumbFile(ao.getFile()).exists()) {
          repFile.delete();
          ao.getRepresentingImageFile();
          videoDuration = (TimeCode) props.get("videoDuration");
        }
      }
      if (videoDuration != null) {
        timeSlider.setMinimum(0);
        // For example, a duration of 60000 ms gives a maximum of 59990.
        timeSlider.setMaximum((int) videoDuration.asMillis() - 10 /* Won't work if we hit the end */);
        timeSlider.setMinorTickSpacing(1000);
        timeSlider.setPaintTicks(true);
        timeSlider.setValue((int) videoPosition.asMillis());

        // The table keys are 0 and the full duration. For timeSlider the duration key lies 10 ms
        // past its maximum.
        Dictionary table = new Hashtable();
        table.put(0, new JGlassLabel(new TimeCode(0).toString() + "s"));
        table.put((int) videoDuration.asMillis(), new JGlassLabel(videoDuration.toString() + "s"));
        timeSlider.setLabelTable(table);
        timeSlider.setVisible(true);
        timeSlider.addChangeListener(timeSliderChangeListener);

        clipSlider.setMinimum(0);
        clipSlider.setMaximum((int) videoDuration.asMillis());
        clipSlider.setMinorTickSpacing(1000);
        clipSlider.setPaintTicks(true);
        TimeCode clipStart = props.get("videoClipStart", new TimeCode(0));
        // Without stored values, the clip covers the whole video from 0.
        TimeCode clipLength = props.get("videoClipLength", videoDuration);
        // For example, a start of 5000 and a length of 10000 set the lower value to 0, then the
        // upper value to 15000, then the lower value to 5000.
        clipSlider.setValue(0);
        int cs;
        clipSlider.setUpperValue((cs = (int) clipStart.asMillis()) + (int) clipLength.asMillis());
        clipSlider.setValue(cs);

        table = new Hashtable();
        table.put(0, new JGlassLabel(new TimeCode(0).toString() + "s"));
        table.put((int) videoDuration.asMillis(), new JGlassLabel(videoDuration.toString() + "s"));
        clipSlider.setLabelTable(table);
        clipSlider.setVisible(true);
        clipSlider.addChangeListener(clipSliderChangeListener);
      }
    }
  }
  /**
   * Size of the original image, swapped for left or right orientation; for example, 4000x3000
   * turned left becomes 3000x4000. It raises the zoom limit when the cached image is smaller.
   */
  private int origWidth = 0;
  private int origHeight = 0;

  BufferedImage bufferedImage;

  /**
   * Clears the current image, zoom controls, background and any custom UI, then shows the object
   * according to its kind. A displayable image that is not a web location goes in imageScrollPane,
   * rendered with filters. Everything else goes in basicScrollPane. Web locations get an editor
   * panel and also reach the switch's default case, which sets the representing icon as
   * background. Web pages may build a scripted UI. Image listeners are notified at the end.
   */
  void updateImage(boolean loadStack) throws IOException {
    // The default layer holds exactly the pane currently shown; init placed imageScrollPane there
    // first.
    Component displayedPane = overlayPanel.getComponentsInLayer(JLayeredPane.DEFAULT_LAYER)[0];
    imageScrollPane.setImage(null);
    imageScrollPane.setControlPanelVisible(false);
    basicPanel.setBackgroundImage(null);
    if (customUI != null) {
      imagePanel.removeAll();
      imagePanel.validate();
      basicPanel.removeAll();
      basicPanel.validate();
      customUI = null;
    }
    if (ao == null)
      return;
    if (ao.getCategory() == Category.webLocation) {
      final JWebLocationEditPanel panel = new JWebLocationEditPanel(ao.getParent());
      customUI = panel;
      WebLocation wl = new WebLocation(ao.getFile());
      panel.setTargetURL(wl.getUrl().toExternalForm());
      panel.setImageURI(ao.getProperties().get("imageURI", ""));
      final File repFile = ao.getRepresentingImageFile();
      if (repFile != null)
        panel.setImage(ImageIO.read(repFile));
      basicPanel.add(panel, BorderLayout.CENTER);
      basicPanel.validate();
      basicPanel.repaint();
      // The callback reads the ao field when it fires, which can be a later object, so the
      // category is checked again before writing. An empty image URI deletes the representing
      // file.
      panel.onChange(evt -> {
                           AlbumObjectProperties props = ao.getProperties();
                           if (panel.getImageURI().length() == 0 && repFile != null)
                             repFile.delete();
                           props.putHidden("imageURI", panel.getImageURI());
                           props.save();
                           try {
                             WebLocation webLoc = new WebLocation(panel.getTargetURL());
                             if (ao.getCategory() == Category.webLocation) {
                               webLoc.writeToFile(ao.getFile());
                               if (panel.getImage() != null)
                                 ao.setRepresentingIcon(panel.getImage(), true);
                             }
                           } catch (IOException ex) {
                             Logger.getLogger(JEditPanel.class.getName()).log(Level.SEVERE, null, ex);
                           }
                         });
    }
    if (ao.hasDisplayableImage() && ao.getCategory() != Category.webLocation) {
      if (!displayedPane.equals(imageScrollPane)) {
        overlayPanel.remove(displayedPane);
        overlayPanel.add(imageScrollPane, JLayeredPane.DEFAULT_LAYER);
        overlayPanel.revalidate();
      }
      // true rereads "filterList" from the properties; a missing entry clears the list.
      if (loadStack) {
        AlbumObjectProperties props = ao.getProperties();
        Object stack = props.get("filterList");
        if (stack != null)
          filterManager.setFilterList((FilterList) stack);
        else
          filterManager.setFilterList(null);
      }
      Image closeup = context.imageCache.getImage(ao);
      if (Category.image == ao.getCategory()) {
        FileFilters.BasicImageInfo info = ao.getImageInfo();
        origWidth = info.width;
        origHeight = info.height;
        if (ao.getOrientation() == Orientation.left || ao.getOrientation() == Orientation.right) {
          int tmp = origWidth;
          origWidth = origHeight;
          origHeight = tmp;
        }
      }
      filterManager.setImage((BufferedImage) closeup, filterManager.getFilterList());
      if (filterManager.hasFiltersInList())
        closeup = filterManager.renderImage((BufferedImage) closeup, true);
      imageScrollPane.setImage((BufferedImage) closeup);
      imageScrollPane.getControlPanel().setImage((BufferedImage) closeup);
      // The zoom limit is raised only when the original is wider than the cached image.
      if (Category.image == ao.getCategory() && origWidth > closeup.getWidth(null))
        imageScrollPane.setMaxDimension(new Dimension(origWidth, origHeight));
      // Places the zoom controls at the overlay's bottom-right corner in screen coordinates;
      // getLocationOnScreen requires the overlay to be showing.
      Point p = overlayPanel.getLocationOnScreen();
      p.x = p.x + overlayPanel.getWidth() - imageScrollPane.getControlPanelSize().width;
      p.y = p.y + overlayPanel.getHeight() - imageScrollPane.getControlPanelSize().height;
      imageScrollPane.setControlPanelLocation(p);
    } else {
      if (!displayedPane.equals(basicScrollPane)) {
        overlayPanel.remove(displayedPane);
        overlayPanel.add(basicScrollPane, JLayeredPane.DEFAULT_LAYER);
        overlayPanel.revalidate();
      }
      switch (ao.getCategory()) {
        case webPage:
          // The page text is searched for a ja:ui element. Its content is evaluated by BeanShell
          // with three packages imported and with the engine globals, the root and current folders
          // and the user variables as variables. The result must be a Class, which is created with
          // its no-argument constructor and cast to JComponent. Any other result raises
          // EvaluationException, which is shown as a copyable error.
          String doc = IO.readTextFile(ao.getFile());
          try {
            Element elem = Elements.getElementByName("ja:ui", doc, false);
            if (elem != null && "ja:ui".equals(elem.getName())) {
              Interpreter interpreter = new Interpreter();
              NameSpace ns = interpreter.getNameSpace();
              ns.importPackage("se.dradedex.milenix");
              ns.importPackage("se.dradedex.util");
              ns.importPackage("se.dradedex.component");
              Map vars = new PrintSafeHashMap();
              MileNixFrame ui = context.parent;
              ui.engine.init();
              ui.engine.addGlobals(vars);
              vars.put("rootFolder", ui.albumExplorer.getRootFolder());
              vars.put("currentFolder", ui.albumExplorer.getCurrentFolder());
              Map userVariables = ui.engine.getUserVariables();
              if (userVariables != null)
                vars.putAll(userVariables);
              AlbumBean engine = ui.engine;
              AlbumBean.setVars(vars, interpreter);
              Object ret = interpreter.eval(elem.getContent().toString());
              if (ret instanceof Class) {
                customUI = (JComponent) ((Class) ret).newInstance();
                ContextHelp.getInstance().addTree(customUI);
              } else
                throw new EvaluationException("Content of ja:ui element not evaluating to a class declaration");
              JPanel opaquePanel = new JPanel(new BorderLayout());
              opaquePanel.add(customUI, BorderLayout.CENTER);
              basicPanel.add(opaquePanel, BorderLayout.CENTER);
              basicPanel.validate();
              basicPanel.repaint();
              if (customUI instanceof MileNixPlugin)
                ((MileNixPlugin) customUI).init(context.parent.context.getPluginContext());
              if (customUI instanceof EditListener)
                ((EditListener) customUI).setAlbumObject(ao);
              // Also leaves the switch when no ja:ui element is found, so such pages show an empty
              // basic panel with no icon.
              break;
            }
            break;
          } catch (Exception ex) {
            Debug.showCopyableError(context, ex, "Custum UI scripting error");
            break;
          }
        // Also reached by web locations, whose editor then lies over the representing icon.
        default:
          // Get icon with correct dimensions for preview
          Image closeup = ao.getRepresentingIcon(imagePanel.getDisplayableImageSize(), false).getImage();
          basicPanel.setBackgroundImage(closeup);
      }
    }
    fireImageUpdated();
  }

  /**
   * Stores the filter list as a hidden property and refreshes the representing icon; a missing
   * file is reported instead of thrown.
   */
  void saveFilters() {
    AlbumObjectProperties props = ao.getProperties();
    props.putHidden("filterList", filterManager.getFilterList());
    try {
      props.store(false);
    } catch (FileNotFoundException ex) {
      Debug.showFriendlyErrorDialog(JEditPanel.this, ex);
    }
    ao.updateRepresentingIcon();
  }

  @Override
  public synchronized void addImageListener(ImageListener listener) {
    imageListeners.add(listener);
  }

  @Override
  public synchronized void removeImageListener(ImageListener listener) {
    imageListeners.remove(listener);
  }

  /**
   * Fires only when the panel's image is a BufferedImage. It runs on the caller's thread, which is
   * the executor thread for reloads. Being synchronized, it cannot overlap with adding or removing
   * listeners.
   */
  public synchronized void fireImageUpdated() {
    if (imagePanel.getImage() instanceof BufferedImage) {
      BufferedImage bi = (BufferedImage) imagePanel.getImage();
      for (ImageListener listener : imageListeners)
        listener.imageUpdated(bi);
    }
  }

  /**
   * Forwards every mouse event to the active filter with its coordinates converted by
   * getImageCoordinates; events are dropped when no filter is active.
   */
  class MouseConverter implements MouseListener, MouseMotionListener, MouseWheelListener {

    private MouseEvent convertMouseEvent(MouseEvent e) {
      Point p = getImageCoordinates(e);
      // The copy keeps the source, id, time, modifiers, click count, popup flag and button; only
      // the position changes.
      MouseEvent correctedEvent = new MouseEvent((Component) e.getSource(),
              e.getID(), e.getWhen(), e.getModifiers(), (int) p.getX(), (int) p.getY(),
              e.getClickCount(), e.isPopupTrigger(), e.getButton());
      return correctedEvent;
    }

    public void mouseClicked(MouseEvent e) {
      if (currentFilter != null)
        currentFilter.mouseClicked(convertMouseEvent(e));
    }

    public void mouseEntered(MouseEvent e) {
      if (currentFilter != null)
        currentFilter.mouseEntered(convertMouseEvent(e));
    }

    public void mouseExited(MouseEvent e) {
      if (currentFilter != null)
        currentFilter.mouseExited(convertMouseEvent(e));
    }

    public void mousePressed(MouseEvent e) {
      if (currentFilter != null)
        currentFilter.mousePressed(convertMouseEvent(e));
    }

    public void mouseReleased(MouseEvent e) {
      if (currentFilter != null)
        currentFilter.mouseReleased(convertMouseEvent(e));
    }

    public void mouseDragged(MouseEvent e) {
      if (currentFilter != null)
        currentFilter.mouseDragged(convertMouseEvent(e));
    }

    public void mouseMoved(MouseEvent e) {
      if (currentFilter != null)
        currentFilter.mouseMoved(convertMouseEvent(e));
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
      if (currentFilter != null) {
        Point p = getImageCoordinates(e);
        MouseWheelEvent correctedEvent = new MouseWheelEvent((Component) e.getSource(),
                e.getID(), e.getWhen(), e.getModifiers(), (int) p.getX(), (int) p.getY(),
                e.getClickCount(), e.isPopupTrigger(), e.getScrollType(),
                e.getScrollAmount(), e.getWheelRotation());
        currentFilter.mouseWheelMoved(correctedEvent);
      }
    }
  }
  MouseConverter mouseConverter = new MouseConverter();

  /**
   * Enters filter editing. It calls reset on the zoom pane, cancels the filter manager's work,
   * adds the filter, and attaches the mouse converter and the filter's key listener. It disables
   * leaving, browsing, undo, redo and the top bar, hides the overlay, installs the filter
   * controls, and inserts the filter tab first in the property panel, expanded. filterMenuClosed
   * must follow to restore all of this.
   */
  void useFilter(MileNixImageFilter filter) throws IOException {
    imageScrollPane.reset();
    filterManager.cancel();
    // The instance returned by the manager is the one used from here on.
    filter = filterManager.addFilter(filter);
    currentFilter = filter;
    imagePanel.addMouseListener(mouseConverter);
    imagePanel.addMouseMotionListener(mouseConverter);
    imagePanel.addMouseWheelListener(mouseConverter);
    imagePanel.addKeyListener(filter);
    cancelAction.setEnabled(false);
    glassPanel.setVisible(false);
    filterUITab.setTitle(filter.getProperties().getShortName());
    switchFilterUI(filterManager.getFilterControls());
    disableImageBrowseActions();
    switchFilterManagerControls(filterManager.getFilterManagerControls());
    toolActions.setUndoRedoEnabled(false);
    context.setTopBarActionsEnabled(false);
    commentPanel.setFocusable(false);
    propertyPanel.setFocusable(false);
    propertyPanel.add(filterUITab, 0);
    filterUITab.setExpanded(true);
    commentPanel.setFocusable(true);
    propertyPanel.setFocusable(true);
    rightPanel.validate();
    rightPanel.repaint();
  }

  /**
   * Keeps the cached image in bufferedImage and makes it the filter manager's base with the
   * current list.
   */
  void setImageInFilter() {
    try {
      bufferedImage = (BufferedImage) context.imageCache.getImage(ao);
      filterManager.setImage(bufferedImage, filterManager.getFilterList());
    } catch (IOException ex) {
      Debug.showErrorDialog(JEditPanel.this, ex);
    }
  }

  /**
   * Replaces the centre panel of filterUIContainer; null only removes the old one. The next method
   * does the same for the south slot.
   */
  private void switchFilterUI(JPanel filterControls) {
    if (filterUI != null)
      filterUIContainer.remove(filterUI);
    filterUI = filterControls;
    if (filterUI != null)
      filterUIContainer.add(filterUI, BorderLayout.CENTER);
  }

  private void switchFilterManagerControls(JPanel managerControls) {
    if (filterManagerControls != null)
      filterUIContainer.remove(filterManagerControls);
    filterManagerControls = managerControls;
    if (filterManagerControls != null)
      filterUIContainer.add(filterManagerControls, BorderLayout.SOUTH);
  }

  private void disableImageBrowseActions() {
    nextImageAction.setEnabled(false);
    propertyPanel.nextImage.setEnabled(false);
    previousImageAction.setEnabled(false);
    propertyPanel.previousImage.setEnabled(false);
  }

  /**
   * Enables the keyboard actions and the property panel's buttons according to whether neighbours
   * exist.
   */
  private void enableImageBrowseActions() {
    final boolean hasNext = getNextComponent() != null;
    final boolean hasPrevious = getPreviousComponent() != null;
    nextImageAction.setEnabled(hasNext);
    propertyPanel.nextImage.setEnabled(hasNext);
    previousImageAction.setEnabled(hasPrevious);
    propertyPanel.previousImage.setEnabled(hasPrevious);
  }

  /**
   * Scales the image to fit the image panel's displayable size, through the engine's AlbumImage.
   */
  public BufferedImage scaleImage(BufferedImage bi) {
    AlbumImage ai = new AlbumImage(bi, context.parent.engine);
    ai = ai.scaleToFit(imagePanel.getDisplayableImageSize());
    return ai.getBufferedImage();
  }

  /**
   * Leaves filter editing, undoing useFilter. cleanFilterListeners must run before currentFilter
   * is set to null, because it removes listeners only while a filter is set. The final
   * updateImage(true) rereads the stored filter list, so without saveBeforeClose the view returns
   * to the stored filters.
   */
  public void filterMenuClosed(BufferedImage bi, boolean saveBeforeClose) {
    setImage(bi);

    if (filterUI != null) {
      filterUIContainer.remove(filterUI);
      filterUI = null;
    }
    if (filterManagerControls != null) {
      filterUIContainer.remove(filterManagerControls);
      filterManagerControls = null;
    }

    propertyPanel.remove(filterUITab);
    propertyPanel.validate();
    enableImageBrowseActions();
    if (saveBeforeClose)
      saveFilters();
    toolActions.setUndoRedoEnabled(true);
    context.setTopBarActionsEnabled(true);
    cancelAction.setEnabled(true);
    glassPanel.setVisible(true);
    cleanFilterListeners();
    currentFilter = null;
    validate();
    requestFocusInWindow();
    try {
      updateImage(true);
    } catch (IOException ex) {
      Debug.showErrorDialog(this, ex);
    }
  }

  protected void cleanFilterListeners() {
    if (currentFilter != null) {
      imagePanel.removeMouseListener(mouseConverter);
      imagePanel.removeMouseMotionListener(mouseConverter);
      imagePanel.removeMouseWheelListener(mouseConverter);
      imagePanel.removeKeyListener(currentFilter);
    }
  }

  public void setImage(BufferedImage bi) {
    imageScrollPane.setImage(bi);
    fireImageUpdated();
  }

  public JComponent getImageComponent() {
    return imagePanel;
  }

  /**
   * Subtracts the image's top-left offset and multiplies by the scale factor, truncating to int.
   * For example, (150,120) with corner (50,20) and factor 2.0 gives (200,200).
   */
  public Point getImageCoordinates(MouseEvent e) {
    Point p = e.getPoint();
    Point p2 = new Point(p);
    p2.translate(-imagePanel.getImageTopCornerXCoordinate(), -imagePanel.getImageTopCornerYCoordinate());
    p2.x *= imagePanel.getScaleFactor();
    p2.y *= imagePanel.getScaleFactor();
    MileNix.logger.finest("Before: " + p + " After: " + p2);
    return p2;
  }
  /**
   * Copy-on-write: add and remove replace the field with a changed clone, so the fire loops run
   * over a snapshot.
   */
  private transient java.util.Vector<EditListener> editListeners;

  /**
   * Add a listener that will be notified whenever the edit panel switches
   * to another AlbumObject
   */
  public synchronized void addEditListener(EditListener l) {
    // Duplicates are ignored; a new listener at once receives the current object, if there is one.
    java.util.Vector v = editListeners == null ? new java.util.Vector<EditListener>(2) : (java.util.Vector) editListeners.clone();
    if (!v.contains(l)) {
      v.addElement(l);
      if (ao != null)
        l.setAlbumObject(ao);
      editListeners = v;
    }
  }

  public void removeEditListener(EditListener l) {
    if (editListeners != null && editListeners.contains(l)) {
      java.util.Vector v = (java.util.Vector) editListeners.clone();
      v.removeElement(l);
      editListeners = v;
    }
  }

  protected void fireEditingAlbumObject(AlbumObject ao) {
    if (editListeners != null) {
      for (EditListener listener : editListeners)
        listener.setAlbumObject(ao);
    }
  }

  /**
   * Only listeners that also implement EditListener2 are asked to save.
   */
  protected void fireSaveState() {
    if (editListeners != null) {
      for (EditListener listener : editListeners)
        if (listener instanceof EditListener2)
          ((EditListener2) listener).saveState();
    }
  }

  /**
   * Adds the tab and registers context help for the panel's component tree; the other overload
   * registers its content panel.
   */
  public void addCustomTab(String title, JComponent panel) {
    propertyPanel.addTab(title, panel);
    ContextHelp.getInstance().addTree(panel);
  }

  public void addCustomTab(JCollapsiblePanel panel) {
    propertyPanel.addTab(panel);
    ContextHelp.getInstance().addTree(panel.getContentPanel());
  }

  public void removeCustomTab(JComponent panel) {
    propertyPanel.removeTab(panel);
  }

  /**
   * Sets the property panel's rating to the fixed value given at construction.
   */
  private class RatingAction extends AbstractAction {

    private int rating;

    public RatingAction(int rating) {
      this.rating = rating;
    }

    public void actionPerformed(ActionEvent e) {
      propertyPanel.rating.changeValue(rating);
    }
  }
}
