/*
 * A single-selection Swing list whose entries the user reorders by dragging them within the same
 * list, and whose order can be saved and restored as a list of string keys. init wires three
 * pieces together. MyDragListener starts a move drag and keeps dragFromThisList raised until the
 * drop ends. DraggableListDropHandler accepts only drops of listItemsFlavor while that flag is up,
 * and moves the selected entry in the model. DraggableListCellRenderer draws a grip knob and an
 * optional rounded frame. getContent and setContent take a key from each entry (an Item's value, a
 * Component's name, or toString), so saved keys map back onto the current entries.
 */
package net.milenix.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;

import se.dradedex.util.Item;
import se.dradedex.util.PersistentList;
import se.dradedex.util.Platform;

public class JDraggableList extends JList<String> implements PersistentList {

  /**
   * Empty class that serves only as the representation class of listItemsFlavor.
   */
  private static class ListItems {}

  /**
   * Offered by ListItemsTransferable and required by canImport. Any other JDraggableList offers
   * the same flavor, so canImport also checks dragFromThisList to refuse drops that come from a
   * different list.
   */
  public static final DataFlavor listItemsFlavor = new DataFlavor(ListItems.class, "List items");

  public JDraggableList(DefaultListModel<String> dataModel) {
    super(dataModel);
    init();
  }
  
  /**
   * Copies listData into a fresh DefaultListModel rather than keeping the array. The raw model
   * accepts non-String elements such as Item or Component, which getContent, setContent and the
   * renderer all handle.
   */
  public JDraggableList(Object[] listData) {
    super(new DefaultListModel());
    DefaultListModel model = (DefaultListModel) getModel();
    for (Object element : listData) {
      model.addElement(element);
    }
    init();
  }

  public JDraggableList() {
    this(new String[0]);
  }

  /**
   * With include true, appends item only if no equal element is present, so repeated calls never
   * add duplicates. With include false, removes the first equal element and does nothing if none
   * is present.
   */
  public void includeItem(Object item, boolean include) {
    DefaultListModel model = (DefaultListModel) getModel();
    if (!model.contains(item) && include) {
      model.addElement(item);
    } else if (!include) {
      model.removeElement(item);
    }
  }
  
  /**
   * Returns one key per entry, in display order. Components without a name are reported on
   * standard error and left out, so the result can be shorter than the model.
   */
  @Override
  public List<String> getContent() {
    DefaultListModel model = (DefaultListModel) getModel();
    ArrayList<String> content = new ArrayList<String>();
    for (int i = 0; i < model.size(); i++) {
      Object item = model.getElementAt(i);
      String val;
      if (item instanceof Item) {
        val = ((Item) item).value.toString();
      } else if (item instanceof Component) {
        val = (((Component) item).getName());
        if (val == null) {
          System.err.println("Using unnamed component in JDraggableList");
        }
      } else {
        val = item.toString();
      }
      if (val != null) {
        content.add(val);
      }
    }
    return content;
  }

  /**
   * Reorders the existing entries to follow data instead of replacing them. For each key, the
   * first unplaced entry with that key is appended and its slot nulled, so it cannot match a
   * second time. Keys that match nothing are ignored, and unmatched entries follow in their old
   * relative order. For example, entries A,B,C with data [C,X,A] give C,A,B.
   */
  @Override
  public void setContent(List<String> data) {
    DefaultListModel model = (DefaultListModel) getModel();
    // The snapshot is taken before clear so the entries survive emptying the model.
    Object[] items = model.toArray();
    model.clear();
    // Restore order of items
    for (String key : data) {
      for (int i = 0; i < items.length; i++) {
        if (items[i] != null) {
          String test;
          if (items[i] instanceof Component) {
            test = ((Component) items[i]).getName();
          } else if (items[i] instanceof Item) {
            test = ((Item) items[i]).value.toString();
          } else {
            test = items[i].toString();
          }
          if (key.equals(test)) {
            model.addElement(items[i]);
            items[i] = null;
            break;
          }
        }
      }
    }
    // Put remaining items under any unknown keys
    for (Object item : items) {
      if (item != null) {
        model.addElement(item);
      }
    }
  }
  
  /**
   * Lays the cells out horizontally with one visible row. The renderer sees HORIZONTAL_WRAP and
   * switches to the horizontal knob. Returns this for chaining.
   */
  public JDraggableList horizontal() {
    setLayoutOrientation(HORIZONTAL_WRAP);
    setVisibleRowCount(1);
    return this;
  }

  public boolean isUseBorders() {
    return useBorders;
  }

  /**
   * Chooses whether the renderer wraps the knob in padding and a rounded frame. The choice applies
   * the next time cells are painted.
   */
  public JDraggableList setUseBorders(boolean useBorders) {
    this.useBorders = useBorders;
    return this;
  }

  /**
   * Drops go through Swing's TransferHandler with insertion-point drop locations, while drags are
   * started by MyDragListener. That listener registers itself with its recognizer in its
   * constructor, so no field keeps it. Single selection matters because importData moves only the
   * selected index.
   */
  private void init() {
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setDragEnabled(true);
    setDropMode(DropMode.INSERT);
    setTransferHandler(new DraggableListDropHandler(this));
    new MyDragListener(this);
    setCellRenderer(new DraggableListCellRenderer());
  }

  private boolean useBorders;

  // True while a drag that started in this list is in progress.
  private boolean dragFromThisList;

  /**
   * Starts move-only drags from the list. On the Mac path (Platform.isMac()) it uses
   * CMouseDragGestureRecognizer; otherwise it uses the DragSource default recognizer.
   */
  class MyDragListener implements DragSourceListener, DragGestureListener {

    JDraggableList list;
    DragSource ds = new DragSource();

    public MyDragListener(JDraggableList list) {
      this.list = list;
      if (Platform.isMac()) {
        new CMouseDragGestureRecognizer(ds, list, DnDConstants.ACTION_MOVE, this);
      } else {
        ds.createDefaultDragGestureRecognizer(list, DnDConstants.ACTION_MOVE, this);
      }
    }

    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
      // The source callbacks only track the drag, so the model changes only in importData.
      list.dragFromThisList = true;
      // Uses the move cursor and a transferable that carries only the flavor, because the handler
      // reads the list selection rather than the transferred data.
      ds.startDrag(dge, DragSource.DefaultMoveDrop, new ListItemsTransferable(), this);
    }

    @Override
    public void dragEnter(DragSourceDragEvent dsde) {
    }

    @Override
    public void dragExit(DragSourceEvent dse) {
    }

    @Override
    public void dragOver(DragSourceDragEvent dsde) {
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent dsde) {
      // dragDropEnd fires for cancelled drops as well as completed ones, so the flag always falls
      // and later drops from elsewhere are refused.
      list.dragFromThisList = false;
    }

    @Override
    public void dropActionChanged(DragSourceDragEvent dsde) {
    }
  }

  class DraggableListDropHandler extends TransferHandler {

    JDraggableList list;

    public DraggableListDropHandler(JDraggableList list) {
      super();
      this.list = list;
    }

    @Override
    public boolean canImport(TransferSupport support) {
      if (!list.dragFromThisList || !support.isDataFlavorSupported(listItemsFlavor)) {
        return false;
      }
      JList.DropLocation dl = (JList.DropLocation) support.getDropLocation();
      // Refuses the drop when the drop location reports no insertion index (-1).
      return dl.getIndex() != -1;
    }

    @Override
    public boolean importData(TransferSupport support) {
      try {
        if (!canImport(support)) {
          return false;
        }
        // The dragged entry is taken to be the selected one. If nothing is selected, index is -1,
        // model.remove throws, and the catch below reports a failed import.
        int index = getSelectedIndex();
        JList.DropLocation dl = (JList.DropLocation) support.getDropLocation();
        int targetIndex = dl.getIndex();
        // Dropping at the entry's own index leaves it in place. Dropping at index+1 also ends
        // where it started, after the decrement below.
        if (targetIndex == index) {
          return false;
        }
        DefaultListModel model = (DefaultListModel) getModel();
        Object item = model.remove(index);
        // The insertion index was counted before the removal, and removing an earlier entry shifts
        // later slots down by one. Example: with 4 entries, moving index 1 to insertion point 3
        // gives target 2 after removal, so the entry lands just before the old entry 3.
        if (targetIndex > index) {
          targetIndex--;
        }
        model.add(targetIndex, item);
        setSelectedIndex(targetIndex);
        return true;
      } catch (RuntimeException ex) {
        ex.printStackTrace(System.err);
        return false;
      }
    }
  }

  /**
   * Carries no payload, only the flavor that canImport checks.
   */
  private static class ListItemsTransferable implements Transferable {

    @Override
    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{listItemsFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return listItemsFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException,
            IOException {
      throw new UnsupportedOperationException("Not supported yet.");
    }
  }

  /**
   * Draws a three-stroke grip near the right edge and reserves room for it with a right inset of 4
   * + 10 + 9 + 6 = 29 pixels. Each shared static instance serves every cell.
   */
  private static class DraggableBorder implements Border {

    public static DraggableBorder VERTICAL_INSTANCE = new DraggableBorder(false);
    public static DraggableBorder HORIZONTAL_INSTANCE = new DraggableBorder(true);
    private static final int KNOB_SIZE = 9;
    private static final int KNOB_MARGIN = 10;
    
    public DraggableBorder(boolean horizontal) {
      this.horizontal = horizontal;
    }
    Insets borderInsets = new Insets(4, 4, 4, 4 + KNOB_MARGIN + KNOB_SIZE + 6);
    private boolean horizontal;

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
      g.translate(x, y);
      int nLines = 3;
      int spacing = 3;
      // Three strokes 3 pixels apart span 9 pixels.
      int knobHeight = nLines * spacing;
      if (horizontal) {
        // Horizontal mode draws vertical strokes at x = width-19, width-16 and width-13, centred
        // vertically. For example, height 25 gives knobY 8 and strokes from 8 to 17.
        int knobY = (height - KNOB_SIZE) / 2;
        for (int i = 0; i < 3; i++) {
          g.drawLine(width - KNOB_MARGIN - KNOB_SIZE + spacing * i, knobY,
              width - KNOB_MARGIN - KNOB_SIZE + spacing * i, knobY + knobHeight);
        }
      } else {
        // Vertical mode draws horizontal strokes from width-19 to width-10 at knobY, knobY+3 and
        // knobY+6. For example, height 24 gives knobY 7 and rows 7, 10 and 13.
        int knobY = (height - knobHeight) / 2;
        for (int i = 0; i < 3; i++) {
          g.drawLine(width - KNOB_MARGIN - KNOB_SIZE, knobY + spacing * i,
              width - KNOB_MARGIN, knobY + spacing * i);
        }
      }
    }

    @Override
    public Insets getBorderInsets(Component c) {
      return borderInsets;
    }

    @Override
    public boolean isBorderOpaque() {
      return false;
    }
  }

  /**
   * Draws a rounded outline with corner arcs of 6 and adds no insets. It expects the component to
   * be a DraggableListCellRenderer, so it can read isSelected. Unselected cells use the
   * textInactiveText color; selected cells keep the graphics' current color.
   */
  private static class RoundRectBorder implements Border {

    public static final RoundRectBorder INSTANCE = new RoundRectBorder();
    private Insets borderInsets = new Insets(0, 0, 0, 0);

    @Override
    public void paintBorder(Component c, Graphics g2d, int x, int y, int width, int height) {
      Graphics2D g = (Graphics2D) g2d;
      DraggableListCellRenderer renderer = (DraggableListCellRenderer) c;
      if (!renderer.isSelected) {
        g.setColor(UIManager.getColor("textInactiveText"));
      }
      // Antialiasing is switched on only for the outline, then switched off again on the shared
      // Graphics.
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.drawRoundRect(x, y, width, height, 6, 6);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    @Override
    public Insets getBorderInsets(Component c) {
      return borderInsets;
    }

    @Override
    public boolean isBorderOpaque() {
      return false;
    }
  }

  /**
   * One JLabel is reused for every cell, so each call resets the icon, text, colors, border and
   * isSelected to keep state from the previous cell out of the next.
   */
  private static class DraggableListCellRenderer extends JLabel implements ListCellRenderer<Object> {

    private boolean isSelected;

    private DraggableListCellRenderer() {
      super();
      setOpaque(true);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends Object> list,
                            Object value,
                            int index,
                            boolean isSelected,
                            boolean cellHasFocus) {
      setIcon(null);
      // JLabel values show their own text and icon; every other value shows toString.
      if (value instanceof JLabel) {
        setText(((JLabel) value).getText());
        setIcon(((JLabel) value).getIcon());
      } else {
        setText(value.toString());
      }
      this.isSelected = isSelected;
      if (isSelected) {
        setForeground(list.getSelectionForeground());
        setBackground(list.getSelectionBackground());
      } else {
        setForeground(list.getForeground());
        setBackground(list.getBackground());
      }
      Border faintRectangle = RoundRectBorder.INSTANCE;
      Border padding = BorderFactory.createEmptyBorder(3, 3, 3, 3);
      Border knob = (((JList)list).getLayoutOrientation() == JList.HORIZONTAL_WRAP ? DraggableBorder.HORIZONTAL_INSTANCE : DraggableBorder.VERTICAL_INSTANCE);
      // Casts list to JDraggableList. In the compound border, padding is outermost, then the
      // frame, then the knob, so the knob's inset reserves space inside the frame.
      if (((JDraggableList)list).useBorders) {
        setBorder(BorderFactory.createCompoundBorder(padding,
                BorderFactory.createCompoundBorder(faintRectangle, knob)));
      } else {
        setBorder(knob);
      }
      return this;
    }
  }
}
