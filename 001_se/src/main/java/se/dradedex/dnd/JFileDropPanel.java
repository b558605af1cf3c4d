/*
 * Lets a Swing panel, or another component chosen with addComponent, accept files dragged in from
 * outside and pass them on as a FileDropEvent. The panel is the DropTargetListener for whichever
 * component holds its DropTarget. Drags are accepted as copies, and on drop the javaFileListFlavor
 * list is read and handed to every registered FileDropListener. Adding the first listener while no
 * component is set makes the panel its own drop target, so drops need either a listener or an
 * explicit addComponent call first.
 */
package se.dradedex.dnd;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

public class JFileDropPanel extends JPanel implements DropTargetListener {

  private Component component;
  /**
   * Copy-on-write list: add and remove swap in a modified clone, so fireFilesDropped can walk the
   * Vector it read without locking, even if listeners change during delivery.
   */
  private transient Vector fileDropListeners;

  public JFileDropPanel() {
    try {
      jbInit();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  public JFileDropPanel(LayoutManager layout) {
    super(layout);
    try {
      jbInit();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
  }

  public void addComponent(Component newComponent) {
    Component oldComponent = component;
    component = newComponent;
    // newComponent must be non-null; its new DropTarget routes the drag and drop callbacks back to
    // this panel's listener methods.
    component.setDropTarget(new DropTarget(component, this));
    firePropertyChange("component",oldComponent,newComponent);
  }

  public Component getComponent() {
    return component;
  }

  public void dragEnter(DropTargetDragEvent e) {
    e.acceptDrag(DnDConstants.ACTION_COPY);
  }

  public void dragOver(DropTargetDragEvent e) {
    e.acceptDrag(DnDConstants.ACTION_COPY);
  }

  public void dragExit(DropTargetEvent e) {
  }

  @SuppressWarnings("unchecked")
  public void drop(DropTargetDropEvent e) {
    // Only copy is offered. A source whose allowed actions lack the copy bit (COPY_OR_MOVE has it)
    // falls through to rejectDrop at the end.
    if((e.getSourceActions()&DnDConstants.ACTION_COPY)!=0) {
      e.acceptDrop(DnDConstants.ACTION_COPY);
      try {
        List<File> files
                = (List<File>)e.getTransferable().getTransferData(
                DataFlavor.javaFileListFlavor);

        // The drop is reported complete before listeners run, so listeners are called after the
        // drag source has been told the transfer succeeded.
        e.dropComplete(true);

        fireFilesDropped(new FileDropEvent(this, files));
        return;
      }
      catch(IOException ex) {
        System.err.println(ex);
      }
      catch(UnsupportedFlavorException ex) {
        System.err.println(ex);
      }
      // Reached only when reading the file list threw. The source is told the transfer failed and
      // no event is fired.
      e.dropComplete(false);
      return;
    }
    e.rejectDrop();
  }

  public void dragScroll(DropTargetDragEvent e) {
  }

  public void dropActionChanged(DropTargetDragEvent e) {
  }

  public synchronized void removeFileDropListener(FileDropListener l) {
    if(fileDropListeners!=null && fileDropListeners.contains(l)) {
      Vector v = (Vector)fileDropListeners.clone();
      v.removeElement(l);
      fileDropListeners = v;
    }
  }

  public synchronized void addFileDropListener(FileDropListener l) {
    // Makes the panel itself the drop target when no component was chosen, so adding a listener is
    // enough to enable drops.
    if(component==null)
      addComponent(this);
    Vector v = fileDropListeners==null?new Vector(2):
               (Vector)fileDropListeners.clone();
    if(!v.contains(l)) {
      v.addElement(l);
      fileDropListeners = v;
    }
  }

  protected void fireFilesDropped(FileDropEvent e) {
    if(fileDropListeners!=null) {
      Vector listeners = fileDropListeners;
      int count = listeners.size();
      for(int i=0; i<count; i++)
        ((FileDropListener)listeners.elementAt(i)).
        filesDropped(e);
    }
  }
}
