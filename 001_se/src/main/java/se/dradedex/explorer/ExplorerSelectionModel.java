package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.lang.ref.SoftReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import se.dradedex.explorer.event.SelectionListener;

/**
 * Manages MileNixObject state on the JExplorerPanel.
 */
public class ExplorerSelectionModel {

  /**
   * Direction codes accepted by getNeighbourObject.
   */
  static final int NORTH=1;
  static final int SOUTH=2;
  static final int WEST=3;
  static final int EAST=4;
  private JExplorerPanel explorer;
  int lastClickedIndex=0; // Last clicked object, used in
                          // between selection process
  boolean wasAlreadySelected=false;
  /**
   * Soft reference, so getFocusedObject can return null once the object has been cleared.
   */
  private SoftReference<MileNixObject> focusedObject;
  private int selectionCount=0;
  private transient Vector selectionListeners;

  public ExplorerSelectionModel(JExplorerPanel explorer) {
    this.explorer=explorer;
  }

  /**
   * Identity search over the explorer's children. Returns -1 when the component is not a child.
   */
  int indexOf(Component comp) {
    Component comps[]=explorer.getComponents();

    for (int i=0; i<comps.length; i++) {
      if (comps[i]==comp) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Deselect all objects in container.
   */
  void deselectAll() {
    // Disable listeners

    Vector tmpListeners=selectionListeners;
    // Listeners are detached so no event reaches them during the loop. One event is fired at the
    // end, and the count set after the loop replaces any update made during it.
    selectionListeners=null;

    Component comps[]=explorer.getComponents();

    // Every child must be a MileNixObject. Hidden objects are deselected too.
    for (int i=0; i<comps.length; i++) {
      ((MileNixObject) comps[i]).setSelected(false);
    }

    // Re-enable listeners
    selectionListeners=tmpListeners;
    selectionCount=0;
    fireSelectionChange();
  }

  int getSelectionCount() {
    return selectionCount;
  }

  /**
   * Select all objects in container.
   */
  void selectAll() {
    // Disable listeners
    Vector tmpListeners=selectionListeners;
    selectionListeners=null;

    Component comps[]=explorer.getComponents();
    int selCount=0;

    for (int i=0; i<comps.length; i++) {
      MileNixObject jao=(MileNixObject) comps[i];

      // Hidden objects are neither selected nor counted.
      if (jao.isVisible()) {
        jao.setSelected(true);

        selCount++;
      }
    }

    // Re-enable listeners
    selectionListeners=tmpListeners;
    selectionCount=selCount;
    fireSelectionChange();
  }

  /**
   * Invert selection state of objects in container
   */
  void invertSelection() {
    // Disable listeners
    Vector tmpListeners=selectionListeners;
    selectionListeners=null;

    Component comps[]=explorer.getComponents();

    for (int i=0; i<comps.length; i++) {
      MileNixObject jao=(MileNixObject) comps[i];

      if (jao.isVisible()) {
        boolean sel=!jao.isSelected();

        jao.setSelected(sel);
      }
    }

    // Re-enable listeners
    selectionListeners=tmpListeners;
    fireSelectionChange();
  }

  /**
   * Select a straight range of objects in container from startIndex to endIndex
   *
   * @param startIndex
   * @param endIndex
   */
  void selectRange(int startIndex, int endIndex) {
    // Disable listeners
    Vector tmpListeners=selectionListeners;
    selectionListeners=null;

    Component comps[]=explorer.getComponents();

    // Default: start->end
    // Swap if: end->start
    if (startIndex>endIndex) {
      int tmp=startIndex;

      startIndex=endIndex;
      endIndex=tmp;
    }

    int selCount=0;

    for (int i=startIndex; i<=endIndex; i++) {
      MileNixObject jao=(MileNixObject) comps[i];

      if (jao.isVisible()) {
        jao.setSelected(true);

        selCount++;
      }
    }

    selectionCount=selCount;

    // Re-enable listeners
    selectionListeners=tmpListeners;
    fireSelectionChange();
  }

  void objectSelected(MileNixObject jao, boolean selected) {
    // Incremental count, kept in step with each object's own selection change.
    if (selected==true) {
      selectionCount++;
    }
    else {
      selectionCount--;
    }

    fireSelectionChange();
  }

  /**
   * Gets the selectedObjects attribute of the JExplorerPanel object
   *
   * @return  The selectedObjects value
   */
  public List<MileNixObject> getSelectedObjects() {
    LinkedList<MileNixObject> list=new LinkedList<MileNixObject>();

    Component comps[]=explorer.getComponents();
    for (int i=0; i<comps.length; i++) {
      MileNixObject jao=(MileNixObject) comps[i];

      // Hidden objects are left out. The order follows the component order.
      if ((jao.isSelected()==true) && jao.isVisible()) {
        list.add(jao);
      }
    }

    return list;
  }

  /**
   * Gets the single selected object or null. If there are several objects or no
   * object selected then null is returned.
   */
  public MileNixObject getSingleSelected() {
    MileNixObject selected=null;

    Component comps[]=explorer.getComponents();

    for (int i=0; i<comps.length; i++) {
      MileNixObject jao=(MileNixObject) comps[i];

      // Returns null as soon as a second selected object is found. Visibility is not checked here.
      if (jao.isSelected()==true) {
        if (selected!=null) {
          return null;
        }

        selected=jao;
      }
    }

    return selected;
  }

  MileNixObject getFocusedObject() {
    return focusedObject!=null ? focusedObject.get():null;
  }

  void setFocusedObject(MileNixObject jao) {
    focusedObject=new SoftReference<MileNixObject>(jao);

    if (jao.isFocusOwner()==false) {
      jao.requestFocusInWindow();
    }
  }

  private int indexOf(MileNixObject jao) {
    Component comps[]=explorer.getComponents();

    for (int i=0; i<comps.length; i++) {
      if (comps[i]==jao) {
        return i;
      }
    }

    return -1;
  }

  private int getPreviousRowY(MileNixObject jao) {
    int index=indexOf(jao);
    // Scans backward for the first component above jao, that is, the previous row. Returns jao's
    // own y on the first row or when jao is not found.
    for (int i=index; (i>=0) && (i!=-1); i--) {
      int y=explorer.getComponent(i).getY();

      if (y<jao.getY()) {
        return y;
      }
    }

    return jao.getY();
  }

  private int getNextRowY(MileNixObject jao) {
    int index=indexOf(jao);

    // Scans forward for the first component below jao. Returns jao's own y on the last row or when
    // jao is not found.
    for (int i=index; (i<explorer.getComponentCount()) && (i!=-1); i++) {
      int y=explorer.getComponent(i).getY();

      if (y>jao.getY()) {
        return y;
      }
    }

    return jao.getY();
  }

  /**
   * Map direction keys to next neighbour object. For EAST and WEST it picks the
   * component nearest to a point just beyond the object's side, and for NORTH
   * and SOUTH the component nearest to a point on the previous/next row.
   */
  MileNixObject getNeighbourObject(MileNixObject jao, int direction) {
    Point p=jao.getLocation();
    Dimension dim=jao.getSize();

    switch (direction) {
      case NORTH:
        // Aims half a height into the target row. Example: row y=200, height 120 gives p.y=260.
        p.y=getPreviousRowY(jao)+(dim.height/2);
        break;
      case SOUTH:
        p.y=getNextRowY(jao)+(dim.height/2);
        break;
      case WEST:
        // Example: x=300, width 120, gap 10 gives 300-(60+10)=230.
        p.x=p.x-((dim.width/2)+explorer.explorerThumbsLayout.getHgap());
        break;
      case EAST:
        // Example: x=300, width 120, gap 10 gives 300+120+60+10=490.
        p.x+=jao.getWidth()+(dim.width/2)+explorer.explorerThumbsLayout.getHgap();
        break;
    }

    // The nearest component must be a MileNixObject for this cast to succeed.
    return (MileNixObject) explorer.getNearestComponent(p);
  }

  /**
   * Remove a selection listener from the list of listeners.
   */
  public synchronized void removeSelectionListener(SelectionListener l) {
    if ((selectionListeners!=null) && selectionListeners.contains(l)) {
      // Copy-on-write, as in addSelectionListener.
      Vector v=(Vector) selectionListeners.clone();

      v.removeElement(l);
      selectionListeners=v;
    }
  }

  /**
   * Add a selection listener to the list of listeners.
   */
  public synchronized void addSelectionListener(SelectionListener l) {
    Vector v=selectionListeners==null ? new Vector(2):
             (Vector) selectionListeners.clone();

    if (!v.contains(l)) {
      v.addElement(l);
      selectionListeners=v;
    }
  }

  /**
   * Fire a selection changed event to any listener.
   */
  protected void fireSelectionChange() {
    if (selectionListeners!=null) {
      // A listener added or removed during firing does not affect this pass.
      Vector listeners=selectionListeners;
      int count=listeners.size();

      for (int i=0; i<count; i++) {
        ((SelectionListener) listeners.elementAt(i)).selectionChange(this);
      }
    }
  }
}
