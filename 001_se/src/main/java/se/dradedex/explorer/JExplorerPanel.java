package se.dradedex.explorer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import net.milenix.undo.UndoHandler;
import net.milenix.undo.UndoableGroupEdit;

import se.dradedex.component.tags.TagsTransferable;
import se.dradedex.explorer.event.StructureEvent;
import se.dradedex.explorer.event.StructureListener;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.FileCopier;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.JNewProjectDialog;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.PluginManager;
import se.dradedex.milenix.SkinManager;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.milenix.Tracer;
import se.dradedex.milenix.WebLocation;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;
import se.dradedex.util.StringUtil;

/**
 * Panel showing the album objects of the current folder.
 */
public class JExplorerPanel extends JPanel implements DragSourceListener,
		DragGestureListener, DropTargetListener {

	public static final String NAME = "explorerPanel"; //$NON-NLS-1$
	static final DataFlavor urlFlavor = new DataFlavor("application/x-java-url; class=java.net.URL","URL"); //$NON-NLS-1$ //$NON-NLS-2$

	SmartFlowLayout explorerThumbsLayout = new SmartFlowLayout();
	Rectangle rubberband;
	private Point caretLocation;
	public ExplorerSelectionModel selectionModel = new ExplorerSelectionModel(this);
	final MileNixExplorer context;
	MileNixObject closestComp;
	MileNixObject dropTargetObject;
	boolean insertBefore;
	private List<MileNixObject> draggedObjects;
	private transient Vector structureListeners;
	private Dimension iconBounds;
	static final int SMALL_OBJECT_SIZE = 96;
	static final int LARGE_OBJECT_SIZE = 160;
	private String backgroundText;

	public JExplorerPanel(MileNixExplorer context) {
		this.context = context;
		MileNixContext.getInstance().addPropertyChangeListener("engine", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				AlbumBean engine = (AlbumBean)evt.getNewValue();
				// Each new engine gets a listener so the thumbnails repaint when the image size or
				// scale changes.
				engine.addPropertyChangeListener(new PropertyChangeListener(){

					public void propertyChange(PropertyChangeEvent evt) {
						if (evt.getPropertyName().equals("imageDim")||evt.getPropertyName().equals("imageScale")) { //$NON-NLS-1$ //$NON-NLS-2$
							repaint();
						}
					}
				});
			}
			
		});
		
		setFocusable(true);
		addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e) {
				// closestComp is used when adding objects by drag'n'drop
				// this is updated by mouse clicks
				MileNixObject jao = closestComp = (MileNixObject)getNearestComponent(e.getPoint());
				if (jao!=null) {
					int center = jao.getX()+jao.getWidth()/2;
					// Clicking the left half of an object inserts before it, the right half after
					// it.
					insertBefore = (e.getPoint().x<center);
				}
				requestFocusInWindow();
			}
		});

		setBackground(UIManager.getColor("text")); //$NON-NLS-1$
		setBorder(new EmptyBorder(5,15,5,15));
		// Large thumbnails start at scale 1.0 with the slider at 100, otherwise at 0.6 with the
		// slider at 60.
		double scale = context.parent.preferencesWindow.largeThumbnails.isSelected()?1.0:.6;
		context.thumbZoomSlider.setValue((int)(100*scale));
		setIconScale(scale);
		explorerThumbsLayout.setAlignment(FlowLayout.LEFT);
		explorerThumbsLayout.setHgap(32);
		explorerThumbsLayout.setVgap(26);
		setLayout(explorerThumbsLayout);
		setDropTarget(new DropTarget(this, this));

		refreshAction = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				
				// If shift or alt is down, flush the thumb cache
				if (e!=null && (e.getModifiers()&(ActionEvent.SHIFT_MASK|ActionEvent.ALT_MASK))!=0) {
					// Only files directly in .milenix/cache of the current folder are deleted. With
					// a null event only the in-memory cache below is cleared.
					File dir = context.currentFolder.getFile();
					File milenixDir = new File(dir,".milenix"); //$NON-NLS-1$
					File thumbsDir = new File(milenixDir,"cache"); //$NON-NLS-1$
					if (thumbsDir.exists()) {
						System.out.println("Flushing thumbnail cache in " + thumbsDir); //$NON-NLS-1$
						for (File f : thumbsDir.listFiles()) {
							f.delete();
						}
					}
				}
				
				// Flush cache, this will make sure the files are reloaded, and thus act as check for valid image files
				context.imageCache.clear();
				// discard all undoable edits
				UndoHandler.getInstance().discardAllEdits();
				
				MileNix.logger.fine("Refreshing"); //$NON-NLS-1$
				context.currentFolder.invalidate();
				context.refreshCurrentNode();
				context.selectNode(context.currentFolder);
				context.viewFolder(context.currentFolder);
			}
		};
        
        registerKeyboardAction(refreshAction,"update", f5, JComponent.WHEN_IN_FOCUSED_WINDOW); //$NON-NLS-1$
        
        ContextHelp.getInstance().add(this,"Explore"); //$NON-NLS-1$
	}

	static final KeyStroke f5 = KeyStroke.getKeyStroke(KeyEvent.VK_F5,0);

	public Action refreshAction;

	/**
	 * Children are recursed into first, then the container itself is invalidated. The isValid
	 * checks skip parts already invalid. The tree lock keeps the hierarchy unchanged meanwhile.
	 */
	private static void invalidateTree(Container container) {
		synchronized(container.getTreeLock()) {
			Component[] children = container.getComponents();
			for(Component child : children) {
				if(child instanceof Container) {
					invalidateTree((Container) child);
				} else {
					if (child.isValid()) {
						child.invalidate();
					}
				}
			}
			if (container.isValid()) {
				container.invalidate();
			}
		}
	}

	public void setIconScale(double scale) {
		iconBounds = new Dimension((int)(AlbumObjectImpl.THUMBNAIL_DIMENSION.width*scale),
				(int)(AlbumObjectImpl.THUMBNAIL_DIMENSION.height*scale));
		// Gaps shrink with the scale but never exceed 32 and 26. At 0.6 they become 19 and 15.
		explorerThumbsLayout.setHgap(Math.min(32,(int)(scale*32)));
		explorerThumbsLayout.setVgap(Math.min(26,(int)(scale*26)));
		// All descendants are invalidated so the thumbnails lay out at the new size before the
		// scroll below.
		invalidateTree(this);
		validate();
		List<MileNixObject> selected = selectionModel.getSelectedObjects();
		if (selected.size()>0) {
			// For a selection of 5 the third object is used. Its top-left corner is brought to the
			// centre of the view.
			MileNixObject center = selected.get(selected.size()/2);
			Rectangle visible = getVisibleRect();
			scrollRectToVisible(new Rectangle(center.getX()-visible.width/2, center.getY()-visible.height/2,visible.width,visible.height));
		}
	}

	@Override
    public Dimension getPreferredSize() {
        Dimension p = super.getPreferredSize();
        int preferredWidth;
		// Width follows the parent so the flow layout wraps to the visible area; only the height
		// comes from the layout. A parent is required.
		preferredWidth = getParent().getWidth();
		return new Dimension(preferredWidth,p.height);
    }
    
	private boolean isFolder(MileNixObject jao) {
		return jao!=null && jao.ao.isFolder();
	}
	
	/**
	 * Returns <code>true</code> if the project has been loaded or created.
	 * Returns <code>false</code> if the explorer only has been initalised in order to create a skin,
	 * or similar. 
	 * 
	 * @return true if the current context has a root folder assigned
	 */
	private boolean isProjectLoaded() {
		// A root folder with an empty name counts as no project.
		return context.rootFolder!=null && context.rootFolder.getName().length()>0;
	}

	public String getBackgroundText() {
		return backgroundText;
	}

	public void setBackgroundText(String backgroundText) {
		this.backgroundText = backgroundText;
		repaint();
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (rubberband!=null) {
			paintRubberband(g);
		}
		if (caretLocation!=null) {
			paintCaret(g);
		}
		if (isFolder(dropTargetObject)) {
			paintDropTargetFolder(g);
		}
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);		
		if (backgroundText!=null) {
			g.setColor(Color.darkGray);
			Font originalFont = g.getFont();
			g.setFont(originalFont.deriveFont(20.0f));
			FontMetrics fm = g.getFontMetrics();
			String s = backgroundText;
			Rectangle2D rect = fm.getStringBounds(s, g);
			LineMetrics lm = fm.getLineMetrics(s, g);
			// x centres the text width, and the baseline is the ascent plus half the free height.
			// Example: width 400 and text 200 wide give x=100.
			g.drawString(s, (int)(getWidth()-rect.getWidth())/2, (int)(lm.getAscent()+(getHeight()-rect.getHeight())/2));
			g.setFont(originalFont);
		}
	}

	// Draw the rubberband selection
	private void paintRubberband(Graphics g) {
		g.setColor(MileNixColor.rubberBand);
		g.fillRect(rubberband.x,rubberband.y,rubberband.width,rubberband.height);
		g.setColor(MileNixColor.textHighlight);
		g.drawRect(rubberband.x,rubberband.y,rubberband.width,rubberband.height);
	}

	// Render the insertion caret
	private void paintCaret(Graphics g) {
		g.setColor(MileNixColor.textText);
		Point cl = caretLocation;
		int h = getIconBounds().height;
		// A 2 px bar of icon height with small serifs at top and bottom.
		g.fillRect(cl.x, cl.y, 2, h);
		g.drawLine(cl.x-2, cl.y, cl.x+3, cl.y);
		g.drawLine(cl.x-1, cl.y+1, cl.x+2, cl.y+1);
		g.drawLine(cl.x-2, cl.y+h, cl.x+3, cl.y+h);
		g.drawLine(cl.x-1, cl.y+h-1, cl.x+2, cl.y+h-1);
	}

	// Draw the selection shadow when dropping into a folder, instead of the insertion caret
	private void paintDropTargetFolder(Graphics g) {
		Rectangle r = dropTargetObject.getBounds();
		g.setColor(MileNixColor.rubberBand);
		g.fillRect(r.x,r.y,r.width,r.height);
	}

	/**
	 * Returns the visible album component before the component <code>rel</code>
	 * or <code>null</code> if not found.
	 * 
	 * @param rel the relevant album object
	 * @return the album object before <code>rel</code>
	 */
	MileNixObject getPreviousComponent(MileNixObject rel) {
		Component[] comps = getComponents();
		for(int i=comps.length-1;i>=0;i--) {
			if (comps[i]==rel) {
				while(i>=1) {
					i--;
					if (comps[i].isVisible())
						return (MileNixObject)comps[i];
				}
			}
		}
		return null;
	}

	/**
	 * Returns the visible album component after the component <code>rel</code>
	 * or <code>null</code> if not found.
	 * 
	 * @param rel the relevant album object
	 * @return the album object after <code>rel</code>
	 */
	MileNixObject getNextComponent(MileNixObject rel) {
		Component[] comps = getComponents();
		for(int i=0;i<comps.length-1;i++) {
			if (comps[i]==rel) {
				while(i<comps.length-1) {
					i++;
					if (comps[i].isVisible())
						return (MileNixObject)comps[i];
				}
			}
		}
		return null;
	}

	/**
	 * Returns the visible album component that is nearest the point <code>p</code>
	 * or <code>null</code> if none could be found.
	 * 
	 * @param p the location to test
	 * @return the album object at <code>p</code>
	 */
	Component getNearestComponent(Point p) {
		Component nearestComp = null;
		Rectangle smallest = null;
		Component[] comps = getComponents();
		for(int i=0;i<comps.length;i++) {
			if (comps[i].isVisible()) {
				Rectangle bounds = comps[i].getBounds();
				// fast check if inside component
				if (bounds.contains(p))
					return comps[i];
				// Compute smallest containing rectangle
				bounds.add(p);
				// Picks the component whose bounds, enlarged to include p, have the smallest area.
				// Example: p 10 px right of a 100x100 box gives 110x100=11000, which beats a box
				// that grows to 100x130=13000.
				if (smallest==null || bounds.width*bounds.height<smallest.width*smallest.height) {
					smallest = bounds;
					nearestComp = comps[i];
				}
			}
		}
		return nearestComp;
	}

	private static  String dndActionsToString(int sa) {
		return (((sa&DnDConstants.ACTION_COPY)!=0)?"ACTION_COPY ":"")+  //$NON-NLS-1$//$NON-NLS-2$
			(((sa&DnDConstants.ACTION_MOVE)!=0)?"ACTION_MOVE ":"")+ //$NON-NLS-1$ //$NON-NLS-2$
			(((sa&DnDConstants.ACTION_LINK)!=0)?"ACTION_LINK ":""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Only drag and drop events are expected here. Any other DropTargetEvent would fail the cast.
	 */
	private static int getSourceActions(DropTargetEvent dtde) {
		if (dtde instanceof DropTargetDragEvent) {
			return ((DropTargetDragEvent)dtde).getSourceActions();
		} else {
			return ((DropTargetDropEvent)dtde).getSourceActions();
		}
	}

	/**
	 * The action the user chose when ending the drag operation
	 * @param dtde the drop target event
	 * @return the action chosen
	 */
	private static int getDropAction(DropTargetEvent dtde) {
		if (dtde instanceof DropTargetDragEvent) {
			return ((DropTargetDragEvent)dtde).getDropAction();
		} else {
			return ((DropTargetDropEvent)dtde).getDropAction();
		}
	}

	// Source actions of the current drag, updated while dragging over the panel
	private int sourceActions;

	/**
	 * Returns if the user chose the default operation for adding files
	 * @param dtde the drop target event
	 * @return true if the user chose the default action
	 */
	private boolean isDefaultAction(DropTargetEvent dtde) {
		int dropAction;
		if (dtde instanceof DropTargetDragEvent) {
			dropAction = ((DropTargetDragEvent)dtde).getDropAction();
		} else {
			dropAction = ((DropTargetDropEvent)dtde).getDropAction();
		}
		
		if (Platform.isLinux()) {
			// On Linux a drag without modifiers counts as default only when COPY is both offered
			// by the source and chosen.
			return (sourceActions&DnDConstants.ACTION_COPY&dropAction)>0;
		}
		
		// Elsewhere a default drag means MOVE is offered and chosen, or, for a source without
		// MOVE, COPY is offered and chosen. Example: a source offering COPY|MOVE|LINK with drop
		// action COPY is not default.
		return (sourceActions&DnDConstants.ACTION_MOVE&dropAction)>0 ||
			((sourceActions&DnDConstants.ACTION_MOVE)==0 && (sourceActions&DnDConstants.ACTION_COPY&dropAction)>0);
	}

	/**
	 * Returns the drop action that should be perfomed. This is the intersection of
	 * the chosen operations and the operations that the source component permits.
	 * @param dtde the drop target event
	 * @return the appropriate drop action
	 */
	private int decideDropAction(DropTargetEvent dtde) {
		int result = decideDropAction(dtde,false);
		MileNix.logger.log(Level.FINER,"Decision: {0}",dndActionsToString(result)); //$NON-NLS-1$
		return result;
	}

	/**
	 * Returns the drop action that should be perfomed. This is the intersection of
	 * the chosen operations and the operations that the source component permits.
	 * @param dtde the drop target event
	 * @param overrideSourceActions ignore the source actions
	 * @return the appropriate drop action
	 */
	private int decideDropAction(DropTargetEvent dtde, boolean overrideSourceActions) {
		boolean isMileNixObject;
		boolean isTags;
		int dropAction;
		int sa;

		if (dtde instanceof DropTargetDragEvent) {
			isMileNixObject = ((DropTargetDragEvent)dtde).isDataFlavorSupported(MileNixObject.mileNixObjectFlavor);
			isTags = ((DropTargetDragEvent)dtde).isDataFlavorSupported(TagsTransferable.tagsFlavor);
			dropAction = ((DropTargetDragEvent)dtde).getDropAction();
			sa = ((DropTargetDragEvent)dtde).getSourceActions();
		} else {
			isTags = ((DropTargetDropEvent)dtde).isDataFlavorSupported(TagsTransferable.tagsFlavor);
			isMileNixObject = ((DropTargetDropEvent)dtde).isDataFlavorSupported(MileNixObject.mileNixObjectFlavor);
			dropAction = ((DropTargetDropEvent)dtde).getDropAction();
			sa = ((DropTargetDropEvent)dtde).getSourceActions();
		}

		MileNix.logger.log(Level.FINER,"Action: {0}",dndActionsToString(dropAction)); //$NON-NLS-1$
		MileNix.logger.log(Level.FINER,"SourceActions: {0}",dndActionsToString(sa)); //$NON-NLS-1$
		
		// Tag drop always add to keywords (ignoring modifier keys and default actions)
		if (isTags) {
			return DnDConstants.ACTION_COPY;
		}
		
		// Default action for MileNixObjects is always MOVE
		if (isMileNixObject) {
			return DnDConstants.ACTION_MOVE;
		}

		try {
			Config.FileAddMethod defaultBehavior = Config.getConfig().getFileAddMethod();
			// No modifier keys was down
			MileNix.logger.log(Level.FINEST,"Default behavior: {0}",isDefaultAction(dtde)); //$NON-NLS-1$
			
			if (isDefaultAction(dtde)) {
				return defaultBehavior.getAction();
			}

			// If default behavior is Copy or Ask, the copy action maps to the alternative action
			if (defaultBehavior == Config.FileAddMethod.COPY || defaultBehavior == Config.FileAddMethod.ASK) {
				if (dropAction == DnDConstants.ACTION_COPY) {
					// Without a loaded project the alternative becomes MOVE. handleFileAdd keeps
					// MOVE only for a single folder, which then becomes the project root.
					return isProjectLoaded()?defaultBehavior.getAltAction():DnDConstants.ACTION_MOVE;
				}
			} else {
				if (dropAction == DnDConstants.ACTION_LINK) {
					return isProjectLoaded()?defaultBehavior.getAltAction():DnDConstants.ACTION_MOVE;
				}
			}
			return dropAction; // user pick
		} finally {
			// If user pick action, but only one is possible, return action early.
			// This is needed to force the link cursor
			if (!overrideSourceActions && dropAction==sa) {
				return dropAction;
			}
		}
	}

	
	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		MileNix.logger.log(Level.FINER,"Enter: Sourceactions: {0}",dndActionsToString(dtde.getSourceActions())); //$NON-NLS-1$
		MileNix.logger.log(Level.FINER,"Enter: Dropaction: {0}",dndActionsToString(dtde.getDropAction())); //$NON-NLS-1$
		if (isValidDragDrop(dtde.getDropAction(),dtde.getCurrentDataFlavors())) {
			dtde.acceptDrag(decideDropAction(dtde));
		} else {
			dtde.rejectDrag();
		}
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		MileNix.logger.log(Level.FINER,"Over: Sourceactions: {0}",dndActionsToString(dtde.getSourceActions())); //$NON-NLS-1$
		MileNix.logger.log(Level.FINER,"Over: Dropaction: {0}",dndActionsToString(dtde.getDropAction())); //$NON-NLS-1$

		// isDefaultAction reads this field, so it must be updated before the decision below.
		sourceActions = getSourceActions(dtde);
		dtde.acceptDrag(decideDropAction(dtde));
		
		// Scroll view if we are near the scroll view border
		Rectangle r = new Rectangle(dtde.getLocation(),new Dimension(60,60));
		r.translate(-30,-30);
		scrollRectToVisible(r);
		// Set insert caret
		Point dragLocation = dtde.getLocation();
		int xpos = getInsets().left;
		int ypos = getInsets().top;
		MileNixObject jao = closestComp = (MileNixObject)getNearestComponent(dragLocation);
		// we do not handle caret when dragging tags
		if (!dtde.isDataFlavorSupported(TagsTransferable.tagsFlavor)) {
			if (jao!=null) {
				// The caret sits 2 px above the object, half the horizontal gap to its left or
				// right. With hgap 32 that is 16 px outside the object.
				ypos = jao.getY()-2;
				int center = jao.getX()+jao.getWidth()/2;
				insertBefore = (dragLocation.x<center);
				if (insertBefore) {
					xpos = jao.getX()-explorerThumbsLayout.hgap/2;
				} else {
					xpos = jao.getX()+jao.getWidth()+explorerThumbsLayout.hgap/2;
				}
			}
			caretLocation = new Point(xpos,ypos);
		}
		dropTargetObject = null;
		// the object under the cursor becomes the drop target; folders hide the caret
		if (jao!=null && jao.getBounds().contains(dragLocation)) {
			dropTargetObject = jao;
			if (jao.ao.isFolder())
				caretLocation = null;
		}
		repaint();
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
		MileNix.logger.log(Level.FINER,"DropActionChanged: {0}",dtde); //$NON-NLS-1$
		MileNix.logger.log(Level.FINER,"Decided on {0}",dndActionsToString(decideDropAction(dtde))); //$NON-NLS-1$
		dtde.acceptDrag(decideDropAction(dtde));
	}

	@Override
	public void dragExit(DropTargetEvent dte) {
		caretLocation = null;
		dropTargetObject = null;
		repaint();
	}

	private enum CopyDecision {UNDECIDED,COPY,SKIP}
	
	/**
	 * Removes from the file list all files that already exists.
	 * If the name already exists, ask user if to keep, replace or cancel
	 * 
	 * @param files the full list of all files that you want to drop
	 * @param target the target folder, which possibly already contains items
	 * @throws OperationAbortedException
	 */
	private void stripSkippedFiles(List<File> files, AlbumObject target) throws OperationAbortedException {
		// Undecided until the user has made a decision that applies to all files
		CopyDecision copyDecision = CopyDecision.UNDECIDED;
		for(Iterator<File> it  = files.iterator();it.hasNext();) {
			File f = it.next();

			if (target.containsName(f.getName())) {
				// Once "apply to all" is ticked, later conflicts reuse the remembered decision
				// without a dialog. Until then every conflict asks.
				CopyDecision decision = copyDecision;
				if (copyDecision==CopyDecision.UNDECIDED) {
					JCopyWarningDialog confirmDialog = new JCopyWarningDialog(context.parent,Msg.get("add"),f); //$NON-NLS-1$
					confirmDialog.setVisible(true);
					// Replace
					if (confirmDialog.buttonPressed==confirmDialog.replaceButton) {
						decision = CopyDecision.COPY;
					}
					else
					// Don't replace
					if (confirmDialog.buttonPressed==confirmDialog.dontReplaceButton) {
						decision = CopyDecision.SKIP;
					}
					else {
						// Closing the dialog any other way aborts the whole add. handleFileAdd
						// catches this before anything is copied or added.
						throw new OperationAbortedException();
					}
					
					// Remember the decision if it shall apply to all remaining files
					if (confirmDialog.applyToAll.isSelected()) {
						copyDecision = decision;
					}
				}
				
				if (decision==CopyDecision.SKIP) {
					it.remove();
				}
			}
		}
	}

	// Add new keywords to an album object
	private void addKeywords(AlbumObject ao, Collection <String> kw) {
		Set<String> keywords = StringUtil.stringToSet(ao.getKeywords());
		keywords.addAll(kw);
		try {
			ao.setKeywords(StringUtil.setToString(keywords));
		} catch (IOException ex) {
			Debug.showFriendlyErrorDialog(this,ex);
		}
	}

	/**
	 * Handle tag drop
	 * 
	 * @param dtde the drop event 
	 */
	private void handleTagsDropped(DropTargetDropEvent dtde) {
		try {
			@SuppressWarnings("unchecked")
			Collection <String> newKeywords = (Collection<String>)dtde.getTransferable().getTransferData(TagsTransferable.tagsFlavor);
			// If the object under the cursor is part of the selection, the tags go to every
			// selected object. Otherwise they go only to that object.
			if (dropTargetObject.isSelected()) {
				// Multiple dropped
				for(AlbumObject ao : getSelectedAlbumObjects()) {
					addKeywords(ao, newKeywords);
				}
			} else {
				// Single drop
				addKeywords(dropTargetObject.ao,newKeywords);
			}
			dtde.dropComplete(true);
			
		} catch (Exception ex) {
			dtde.dropComplete(false);
			// After failure is reported, the exception is rethrown unchecked, so it also leaves
			// drop().
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Returns the size of album objects
	 * @return the dimension of album objects
	 */
	public Dimension getIconBounds() {
		return iconBounds;
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
		int dropAction = decideDropAction(dtde);
		MileNix.logger.log(Level.FINER,"Drop: {0}",dndActionsToString(dropAction)); //$NON-NLS-1$
		
		if (isValidDragDrop(dtde.getDropAction(),dtde.getCurrentDataFlavors())) {
		
			// Handle tags separately
			if (dtde.isDataFlavorSupported(TagsTransferable.tagsFlavor)) {
				if (dropTargetObject!=null) {
					dtde.acceptDrop(dropAction);
					handleTagsDropped(dtde);
				} else {
					dtde.rejectDrop();
				}
				dropTargetObject = null;
				repaint();
				return;
			}
			
			// Reject the drop if we don't have a target or an insert caret
			if (getComponentCount()>0 && caretLocation==null && !isFolder(dropTargetObject)) {
				dtde.rejectDrop();
				return;
			} 
			
			// Otherwise drop the items
			caretLocation = null;
			try {
				dtde.acceptDrop(decideDropAction(dtde));
	
				boolean reordered = false;
				if (dtde.isDataFlavorSupported(MileNixObject.mileNixObjectFlavor)) {
					// Local drag, all objects mileNixObjects
					reordered = handleMileNixObjectDrop(dtde);
					// Reset drop target folder
					dropTargetObject = null;
				} else {

					// Rest is external drop, so they should be files
					// Fetch the dropped files
					final List<File> files = getFilesFromTransferable(dtde.getTransferable());

					if (files!=null && files.size()>0) {
						
						// The drop is reported complete before any file is added. The add runs in
						// a later event, and the finally below still clears draggedObjects on this
						// return.
						dtde.dropComplete(true);
						
						if (files.size()==1) {
							Tracer.getInstance().trace(files.get(0).isDirectory()?"folder dropped":"file dropped");
						} else {
	                        Tracer.getInstance().trace("files dropped","fileCount:"+files.size());
						}

						// We delay the file add until we have returned from this method,
						// so that we can set the cursor to the hourglass properly
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// True disables the early return in decideDropAction's finally.
								// The add then follows the configured mapping even when the source
								// offered only one action.
								handleFileAdd(files,decideDropAction(dtde, true),false);
								// Reset drop target folder
								dropTargetObject = null;
							}
						});
						
						return;
						
					}
				}
				
				dtde.dropComplete(true);
				
				// Set to custom ordering, if items are reordered
				if (reordered) {
					context.currentFolder.setOrdering(AlbumObject.Ordering.custom);
					context.customOrderingAction.setSelected(true);
					context.handleDisablingOfOrderingMenus();
				}
				// Inform listeners of the change
				fireStructureChanged(new se.dradedex.explorer.event.StructureEvent(
						JExplorerPanel.this,(reordered?getDraggedObjects():null)));
	
			} catch (Exception exc) {
				exc.printStackTrace();
				dtde.dropComplete(false);
			} finally {
				// Cleared on every accepted non-tag drop, including the early return for files.
				draggedObjects = null;
			}
			
		} else {
			dtde.rejectDrop();
		}

		validate();
		repaint();
	}

	private boolean handleMileNixObjectDrop(DropTargetDropEvent dtde) {
		boolean reordered = false;
		// Local drag, all objects mileNixObjects
		Tracer.getInstance().trace("albumobjects move");

		 // Move objects to insert position or inside folders
		List<MileNixObject> objectsToMove = getDraggedObjects();
		UndoableGroupEdit objectsMoveEdit = null;
		try {
			

			objectsMoveEdit = new UndoableGroupEdit() {
				@Override
				public String getPresentationName() {
					return Msg.get("edit.moveOfNItems", edits.size()); //$NON-NLS-1$
				}
			};

			if (isFolder(dropTargetObject)) {
				
				// Only make undoable when more than one element
				if (objectsToMove.size()>1) {
					// The group edit is registered only for more than one item, but end() in the
					// finally runs either way.
					UndoHandler.getInstance().undoableEditHappened(this, objectsMoveEdit);
				}

				for(MileNixObject jao : objectsToMove) {
					jao.ao.moveTo(dropTargetObject.ao);
					remove(jao);
				}
				
			} else {
				
				// Avoid dragging on self
				for(MileNixObject jao : objectsToMove) {
					if (jao!=closestComp) {
						continue;
					}
					// Dropping next to one of the dragged objects moves nothing. The finally still
					// ends the edit, and false means no reordering.
					return false;
				}
				
				// A reordering only ?
				if (context.currentFolder.equals(objectsToMove.get(0).ao.getParent())) {
					// Whether this is a reordering is decided by the first dragged object's parent
					// alone.
					reordered = true;
		
					// Just reorder within this folder
					for(MileNixObject jao : objectsToMove) {
						// firm up any lose focus
						if (jao.isFocusOwner()) {
							// Focus is moved off an object before it is removed, so it does not
							// stay on a detached component.
							jao.transferFocusBackward();
						}
						remove(jao);
					}
					// Computed after the removals, so the index counts only the remaining
					// components. closestComp is not among them, as checked above.
					int insertIndex = findInsertIndex();
					//get the index where DnD was performed.
					for(MileNixObject jao: objectsToMove) {
						add(jao,insertIndex++);
						objectsToMove.get(0).requestFocusInWindow();
					}
				} else {
					// Only make undoable when more than one element
					if (objectsToMove.size()>1) {
						UndoHandler.getInstance().undoableEditHappened(this, objectsMoveEdit);
					}
					
					int insertIndex = findInsertIndex();
					// Move objects to different folder
					for(MileNixObject jao: objectsToMove) {
						jao.ao.moveTo(context.currentFolder);
						add(jao,insertIndex++);
					}
				}
			}
		} catch (final IOException ex) {
			// The error dialog is deferred so the drop can finish first.
			SwingUtilities.invokeLater(() -> Debug.showFriendlyErrorDialog(this,ex));
		} finally {
			objectsMoveEdit.end();
			UndoHandler.getInstance().update();
		}
		return reordered;
	}

	public List<AlbumObject> listSelectedAlbumObjects() {
		List<AlbumObject> selected = new ArrayList<>();
		Component[] comps = getComponents();
		for(int i = 0;i<comps.length;i++) {
			// Same assumption: every child is a MileNixObject.
			MileNixObject jao = (MileNixObject)comps[i];
			if (jao.isSelected()) {
				selected.add(jao.ao);
			}
		}
		return selected;
	}
	
	public AlbumObject[] getSelectedAlbumObjects() {
		List<AlbumObject> selected = listSelectedAlbumObjects();
		return selected.toArray(new AlbumObject[selected.size()]);
	}

	private static File getTempMileNixDir() {
		File tempDir = new File(System.getProperty("java.io.tmpdir"),"mileNix");
		tempDir.mkdirs();
		return tempDir;
	}
	
	@SuppressWarnings("unchecked")
	private static List<File> getFilesFromTransferable(Transferable t) {
		t.getTransferDataFlavors();
		try {
			DataFlavor uriListFlavor = new DataFlavor("text/uri-list;class=java.lang.String");
			// If we have a URL, see if we can handle this
			if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				String url = (String) t.getTransferData(DataFlavor.stringFlavor);
				try {
					URL u = new URL(url);
					// Only http and https URLs are downloaded, into the mileNix temp folder, and
					// returned as one file. Other strings fall through to the parsing below.
					if ("http".equals(u.getProtocol()) || "https".equals(u.getProtocol())) {
						File tempDir = getTempMileNixDir();
						WebLocation wl = new WebLocation(new URL(url));
						File dest = new File(tempDir,wl.getFileName());
						wl.writeToFile(dest);
						List<File> files = new ArrayList<>();
						files.add(dest);
						return files;
					}
				} catch (MalformedURLException e) {
					// ignored
				}

			}
			// If the file list cannot be read during this drop, the URI list is tried next.
			try {
				if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					return (List<File>)t.getTransferData(DataFlavor.javaFileListFlavor);
				}
			} catch(InvalidDnDOperationException e) {
				// ignored
			}
			if (t.isDataFlavorSupported(uriListFlavor)) {
				// One URI per line
				String urls = (String) t.getTransferData(uriListFlavor);
				List<File> files = new LinkedList<>();
				// Entries are separated by CRLF. Each is passed through IO.urlEncode before being
				// parsed as a file URI.
				for(String u : urls.split("\r\n")) {
					files.add(new File(new URI(IO.urlEncode(u))));
				}
				return files;
			}
			if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				String urls = (String) t.getTransferData(DataFlavor.stringFlavor);
				// Encode spaces so they are not taken as separators below
				urls = urls.replace(" ", "%20"); 
				List<File> files = new LinkedList<>();
				// URLs are separated by whitespace
				StringTokenizer tokens = new StringTokenizer(urls);
				while (tokens.hasMoreTokens()) {
					String urlString = tokens.nextToken();
					URL url = new URL(urlString);
                    // Only the path part of each URL is kept, decoded as UTF-8, which turns %20
                    // back into spaces. Example: "file:/a/My Pics/x.jpg" becomes the token
                    // "file:/a/My%20Pics/x.jpg" and the file "/a/My Pics/x.jpg".
                    files.add(new File(URLDecoder.decode(url.getFile(),"UTF-8"))); //$NON-NLS-1$
				}
				return files;
			} else {
				return null;
			}
		} catch (Exception e) {
			// Any failure yields null. drop() then completes without adding files.
			e.printStackTrace();
			return null;
		}
	}

	private List<File> filterSupportedFiles(List<File> files) {
		List<File> filtered = new LinkedList<>();
		for(File f : files) {
			if (!FileFilters.isFileSupported(f)) {
				// Unsupported files are kept only if they have an icon or are thumb files.
				if (!FileFilters.hasIcon(f) && !IO.isThumbFile(f)) {
					continue;
				}
			}
			filtered.add(f);
		}
		return filtered;
	}
	
	public boolean handleFileAdd(List<File> files) {
		return handleFileAdd(files,Config.getConfig().getFileAddMethod().getAction(),false);
	}
	
	/**
	 * Accept a list of files to be added to the project/folder in the explorer.
	 * </p><p>
	 * The files may be a single skin, plugin or jap file, in which case it is installed in the corresponding manner,
	 * and isn't otherwise handled.
	 * 
	 * @param files the list of files to be added. These may not yet be supported by mileNix, in which case they are filtered at this stage 
	 * @param dropAction whether to link or copy the files to the folder/project
	 * @param dropActionSelected whether the drop action has already been chosen, so no dialog is shown
	 * @return true if the operation might take some time, false if it is immediate 
	 */
	public boolean handleFileAdd(List<File> files, int dropAction, boolean dropActionSelected) {
		try {

			// A drop action other than the default means modifier keys were used
			boolean qualifiersDown = dropAction!=Config.getConfig().getFileAddMethod().getAction();

			// Don't allow dragging from Windows root filesystem
			if (files.size()>0 && "C:\\".equals(files.get(0).getAbsolutePath())) {
				// Only the first file is checked, and only for the exact path "C:\".
				JOptionPane.showMessageDialog(context.parent, 
						"You can't currently copy files from this device to mileNix.\nPlease copy them to a local hard disk first",
						Msg.get("ui.copy"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}			
			
			// Move is only kept when a single directory is dropped
			if (files.size()!=1 || !files.get(0).isDirectory()) {
				if (dropAction==DnDConstants.ACTION_MOVE) {
					dropAction = Config.getConfig().getFileAddMethod().getAction();
				}
			}

			// First see if the dropped files are one of the special files or folder types such as a project template,
			// in which case we handle that instead.
			if (handleSpecialFileTypes(files, dropAction)) {
				return true;
			}
			
			// Special case for web locations
			// Always copy, otherwise we get a dangling file
			if (files.size()==1 && files.get(0).getName().endsWith(".webloc")) {
				dropAction = Config.FileAddMethod.COPY.getAction();
			}
			else 
			// Show dialog when having ASK files method
			if (!dropActionSelected && !qualifiersDown && Config.getConfig().getFileAddMethod()==Config.FileAddMethod.ASK) {
				dropAction = JFileAddBehaviorDialogs.showDialog(context.parent,files);
				// -1 is Cancel
				if (dropAction==-1) {
					repaint();
					return true;
				}
			}
			
			// Without a loaded project nothing is added here. The files go to createOrLoadProject
			// once the drag has ended.
			if (needsDelayedProcessing(files, dropAction)) {
				return true;
			}
			
			context.setExplorerView();

			if (context.currentFolder==null) {
				context.currentFolder = context.rootFolder;
			}

			// work out the target folder
			// if dropping on a folder, use that one, otherwise use the current one
			final AlbumObject target = isFolder(dropTargetObject)?dropTargetObject.ao:context.currentFolder;

			// Filter supported by mileNix (pictures and Links)
			files = filterSupportedFiles(files);
				
			// Strip/skip the files that already exists in the target folder
			// Will prompt user for action to take if any name conflict
			stripSkippedFiles(files, target);

			// Do the actual import of files
			if (dropAction==DnDConstants.ACTION_COPY) {
				FileCopier fc = new FileCopier(context.parent);
				fc.setAllowDuplicates(true);
				// Refresh stays off during the copy. The finally turns it back on for every path,
				// including early returns and an aborted conflict dialog.
				context.renderThread.setEnableRefresh(false);
				files = fc.copyFiles(files, target);
			}

			AlbumObjectFactory factory = MileNixContext.getInstance().getAlbumObjectfactory();
			Set<AlbumObject> toAdd = new LinkedHashSet<>();
			
			for(File f : files) {
				// Thumb files pass filterSupportedFiles and are copied along, but get no album
				// object of their own.
				if (IO.isThumbFile(f))
					continue;
				AlbumObject ao;
				if (dropAction==DnDConstants.ACTION_LINK) {
					LinkFile linkFile = new LinkFile(target.getFile(),f.getName(),f);
					ao = factory.createInstance(linkFile,target);
				} else {
					ao = factory.createInstance(f,target);
				}
				toAdd.add(ao);
			}
			
			if (isFolder(dropTargetObject)) {
				try {
					// Dropping on a folder appends after its existing children rather than at the
					// caret.
					dropTargetObject.ao.add(dropTargetObject.ao.getChildren().size(), toAdd);
				} catch (IOException ex) {
					Debug.showFriendlyErrorDialog(context, ex);
				}
			} else {
				int insertIndex = findInsertIndex();
				try {
					target.add(insertIndex, toAdd);
				} catch (IOException ex) {
					Debug.showFriendlyErrorDialog(context, ex);
				}
				context.viewFolder(target);
				context.refreshCurrentNode();
				
				// Show make tip if enabled and available
				if (context.parent.actions.makeAction.isEnabled()) {
					TipOfTheDay.showInBackground(Msg.get("tip.makeAlbum",Msg.get("ui.makeAlbum"))); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} catch (OperationAbortedException e) {
				// ignore
		} finally {
			context.renderThread.setEnableRefresh(true);
		}
		
		// Reached after a finished add, or after the conflict dialog aborted it. The deferred,
		// special and cancelled paths return true instead.
		return false;
	}
	
	// Create structure of placeholders
	@SuppressWarnings("unused")
	private AlbumObject buildVirtualTree(AlbumObject parent, File target) throws IOException {
		File dir = new File(parent.getFile(),target.getName());
		// Creates a folder with the target's name under parent, then mirrors its supported entries
		// as link files, recursing into subfolders.
		dir.mkdir();
		AlbumObjectFactory factory = MileNixContext.getInstance().getAlbumObjectfactory();
		AlbumObject ao = factory.createInstance(dir,parent);
	
		List<AlbumObject> children = new LinkedList<>();
		for(File f : target.listFiles(parent.getFactory().getFilter())) {
			if (FileFilters.isFileSupported(f) || FileFilters.hasIcon(f)) {
				if (f.isDirectory()) {
					children.add(buildVirtualTree(ao,f));
				} else {
					LinkFile link = new LinkFile(ao.getFile(),f.getName(),f);
					AlbumObject child = factory.createInstance(link,ao);
					children.add(child);
				}
			}
		}
		ao.setChildren(children);
		return ao;
	}
	
	/**
	 * Handle special cases such as adding a mileNix project into an empty folder.
	 * These are cases where we aren't simple copying files to a folder, but where we are doing something completely different instead.
	 * </p>
	 * @param files the dropped files
	 * @param dropAction the active dnd drop action
	 * @return true if this isn't a simple file case, but is a special case that has been dealt with
	 */
	private boolean handleSpecialFileTypes(List<File> files, int dropAction) {
		// Only the first dropped file decides the special type. For skins and plugins the rest of
		// the list is ignored.
		if(files.size() > 0) {
			File file = files.get(0);
			String fileName = file.getName();
			
			if (fileName.endsWith(".jap")) { //$NON-NLS-1$
				createOrLoadProject(files, dropAction);
				return true;
			} else
			if(!context.isProjectLoaded() && new File(file,"milenix-settings.jap").exists()) { //$NON-NLS-1$
				createOrLoadProject(files, dropAction);
				return true;
			}

			if (fileName.endsWith(".jaskin")) { //$NON-NLS-1$
				SkinManager manager = new SkinManager();
				manager.installSkin(file);
				return true;
			}

			if (fileName.endsWith(".jaext")) { //$NON-NLS-1$
				PluginManager.installPlugin(file);
				return true;
			}
			
		}
		return false;
	}

	int findInsertIndex() {
		// Example: components [A,B,C] with closestComp B and insertBefore false give 2. If
		// closestComp is null or no longer a child, the index is the end, 3.
		int insertIndex = -1;
		Component[] comps = getComponents();
		
		if (closestComp!=null) {
			for(int i=0;i<comps.length;i++) {
				if (comps[i]==closestComp) {
					insertIndex = i;
					if (!insertBefore) {
						insertIndex++;
					}
					break;
				}
			}
		}
		if (insertIndex<0) {
			insertIndex = comps.length;
		}
		return insertIndex;
	}
	
	private boolean isValidDragDrop(int dropAction,DataFlavor[] flavors) {
		for(int i=0;i<flavors.length;i++) {
			DataFlavor dropFlavor = flavors[i];
			if (MileNix.logger.isLoggable(Level.FINE))
				System.out.println("Flavor: "+dropFlavor);
			// The drop action is not consulted. Any file list, album object or plain string flavor
			// is enough.
			if (
				dropFlavor.equals(DataFlavor.javaFileListFlavor) || 
				dropFlavor.equals(MileNixObject.mileNixObjectFlavor) || 
				dropFlavor.equals(DataFlavor.stringFlavor)
			) {
				return true;
			}
		}
		return false;
	}

	public List<MileNixObject> getDraggedObjects() {
		return draggedObjects;
	}
	
	public void dragGestureRecognized(DragGestureEvent event) {
		// The selected objects are recorded for handleMileNixObjectDrop. Both drop() and
		// dragDropEnd clear them.
		event.startDrag(null,new MileNixTransferable(listSelectedAlbumObjects()),this);
		draggedObjects = selectionModel.getSelectedObjects();
	}

	public void dragDropEnd(DragSourceDropEvent dsde) {
		draggedObjects = null;
	}

	public void dragEnter(DragSourceDragEvent dsde) { }

	public void dragExit(DragSourceEvent dse) { }

	public void dragOver(DragSourceDragEvent dsde) { }

	public void dropActionChanged(DragSourceDragEvent dsde) { }

	@Override
	public void remove(Component comp) {
		super.remove(comp);
		// Every child is assumed to be a MileNixObject. Deselecting on removal keeps the selection
		// model from holding detached objects.
		MileNixObject jao = (MileNixObject)comp;
		if (jao.isSelected()) {
			selectionModel.objectSelected(jao, false);
		}
	}

	@Override
	public void removeAll() {
		super.removeAll();
		selectionModel.deselectAll();
	}

	public synchronized void removeStructureListener(StructureListener l) {
		// Copy-on-write: the Vector is replaced, never changed in place, so a dispatch in progress
		// keeps iterating its own copy.
		if (structureListeners != null && structureListeners.contains(l)) {
			Vector v = (Vector) structureListeners.clone();
			v.removeElement(l);
			structureListeners = v;
		}
	}
	public synchronized void addStructureListener(StructureListener l) {
		Vector v = (structureListeners == null) ? new Vector(2) : (Vector) structureListeners.clone();
		// Adding a listener that is already registered has no effect.
		if (!v.contains(l)) {
			v.addElement(l);
			structureListeners = v;
		}
	}

	protected void fireStructureChanged(se.dradedex.explorer.event.StructureEvent e) {
		if (structureListeners != null) {
			// This reference is a snapshot. Listeners registering or unregistering during dispatch
			// affect only later events.
			Vector listeners = structureListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((StructureListener) listeners.elementAt(i)).structureChanged(e);
			}
		}
	}
	
	private boolean needsDelayedProcessing(final List files,final int dropAction)
	{
		if (isProjectLoaded()) {
			// We have a project (or some container anyway) laded, so we can proccess files
			return false;
		}
		// We postpone processing until we have finished with drag cleanup. Ugly, but works
		// Otherwise we can't display this modal dialog
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createOrLoadProject(files, dropAction);
			}
		});
		
		return true;
	}
	
	
	/**
	 * Handle dragging one or more image files or a folder of at least image folders into a root folder.
	 * </p><p>
	 * Images are handled by showing a new project creation dialog.
	 * A folder containing a project file is loaded; otherwise a move initialises a project on it,
	 * and any other action shows a new project dialog.
	 * 
	 * @param files one or more files, or a single folder
	 */
	private void createOrLoadProject(List<File> files, int dropAction) {
		
		if(files.size()==1) {
			File file = files.get(0);
			if(file.isDirectory()) {
				File projectFile = new File(file,"milenix-settings.jap"); //$NON-NLS-1$
				if(projectFile.exists()) {
					context.parent.loadProject(projectFile);
				} else {
					// A MOVE makes this folder the project root. Any other action offers a new
					// project holding its supported files.
					if (dropAction==DnDConstants.ACTION_MOVE) {
						context.parent.initProject(file);
					} else {
						showNewProjectDialog(filterSupportedFiles(Arrays.asList(file.listFiles())), dropAction);
					}
					
				}
			} else {
				if(file.getName().endsWith(".jap")) {
					context.parent.loadProject(file);
				} else {
					// It is a single file not intended as a root
					showNewProjectDialog(filterSupportedFiles(files), dropAction);					
				}
			}	
		} else {
			// More than one file, so that is intended as a new root
			showNewProjectDialog(filterSupportedFiles(files), dropAction);
		}
	}


	private void showNewProjectDialog(List files, final int dropAction) {
		final JNewProjectDialog newProjectDialog = new JNewProjectDialog(context.parent);
		String albumNameSuggestion = findAlbumNameSuggestion(files);
		newProjectDialog.setAlbumName(albumNameSuggestion);
		newProjectDialog.setFiles(files, dropAction);
		context.parent.show(newProjectDialog);
	}

	private String findAlbumNameSuggestion(List files)
	{
		String parentNameForAllFiles = null;
		Iterator iter = files.iterator();
		while (iter.hasNext())
		{
			File file = (File) iter.next();
			// Example: /pics/Rome/a.jpg and /pics/Rome/b.jpg suggest "Rome"; adding
			// /pics/Oslo/c.jpg gives the default name. An empty list gives null.
			String parentNameOfCurrentFile = file.getParentFile().getName();
			if (parentNameForAllFiles == null)
			{
				parentNameForAllFiles = parentNameOfCurrentFile;
			}
			else
			{
				if (!parentNameForAllFiles.equals(parentNameOfCurrentFile))
				{
					return Msg.get("newproject.defaultName"); //$NON-NLS-1$
				}
			}
		}
		return parentNameForAllFiles;
	}
}
