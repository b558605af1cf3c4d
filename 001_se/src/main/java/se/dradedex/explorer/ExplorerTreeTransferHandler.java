/*
 * Handles drops on the explorer's folder tree. Tree nodes, external files and objects dragged out
 * of the explorer panel are each turned into album object operations on the FolderTreeNode under
 * the drop point. Dragged nodes and panel objects are moved with moveTo, and files are added with
 * add; each path ends with an explorer redraw. An optional extra component acts as a drop zone for
 * the tree's root, so items can be dropped at the top level without aiming at a row.
 */
package se.dradedex.explorer;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import se.dradedex.dnd.AbstractTreeTransferHandler;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.util.Debug;

public class ExplorerTreeTransferHandler extends AbstractTreeTransferHandler {

  private MileNixExplorer context;
  private JComponent albumRootComponent;

  public ExplorerTreeTransferHandler(JTree tree, MileNixExplorer context) {
    this(tree, (JComponent) null, context);
  }

  public ExplorerTreeTransferHandler(JTree tree, JComponent albumRootComponent,
      MileNixExplorer context) {
    // Copy and move are both offered to the base handler, though the drops here only move nodes
    // and add files.
    super(tree, DnDConstants.ACTION_COPY_OR_MOVE, true);
    this.context=context;
    if (albumRootComponent!=null) {
      this.albumRootComponent=albumRootComponent;
      // Registering this handler as that component's drop listener sends its drags through the
      // same callbacks, where resolveTargetNode maps them to the root.
      new DropTarget(albumRootComponent, this);
    }
  }

  protected DefaultMutableTreeNode resolveTargetNode(Point pt,
      DropTargetContext dtc) {
    if (dtc!=null && dtc.getComponent()==albumRootComponent) {
      // Any point on the album root component resolves to the tree's root node, whatever its
      // location.
      return (DefaultMutableTreeNode) tree.getModel().getRoot();
    }
    else {
      return super.resolveTargetNode(pt,dtc);
    }
  }

  public boolean canDropNode(DropTargetContext dtc, DefaultMutableTreeNode draggedNode,
      int action, Point location) {
    // Find the target node to drop onto
    DefaultMutableTreeNode parentNode=resolveTargetNode(location, dtc);

    if (parentNode==null) {
      // No valid drop target
      return false;
    }

    // Guard clauses
    if (draggedNode!=null && (draggedNode.isRoot() ||
        // Can't drag root
        parentNode==draggedNode.getParent() ||
        // Can't drag on same parent
        draggedNode.isNodeDescendant(parentNode))) {
      // Can't drag into descendant
      return false;
    }

    // Selecting the target row shows where the drop would land.
    tree.setSelectionPath(new TreePath(parentNode.getPath()));

    return true;
  }

  public int filesDragged(DropTargetContext dtc, int action, Point location) {
    // Find target node
    DefaultMutableTreeNode targetNode=resolveTargetNode(location, dtc);

    if (targetNode==null) {
      tree.setSelectionPath(null);

      // Zero means no drop action, so file drags are refused where no node resolves; elsewhere
      // files are only ever copied.
      return 0;
    }

    tree.setSelectionPath(new TreePath(targetNode.getPath()));

    return DnDConstants.ACTION_COPY;
  }

  public boolean executeDrop(DefaultMutableTreeNode draggedNode,
      DefaultMutableTreeNode newParentNode, int action) throws IOException {
    AlbumObject moved=getAlbumObject(draggedNode);
    AlbumObject target=getAlbumObject(newParentNode);

    // Both nodes must be FolderTreeNodes. Any other node type yields no album object, and the drop
    // returns false.
    if ((moved!=null) && (target!=null)) {
      return move(moved, target);
    }
    else {
      return false;
    }
  }

  public boolean executeDrop(List<File> droppedFiles,
      DefaultMutableTreeNode newParentNode, int action) {
    AlbumObject target=getAlbumObject(newParentNode);

    if (target!=null) {
      return add(droppedFiles, target);
    }
    else {
      return false;
    }
  }

  public boolean executeAlbumObjectDrop(DefaultMutableTreeNode newParentNode,
      int action) throws IOException {
    JExplorerPanel explorer=context.explorer;
    List<MileNixObject> draggedObjects=explorer.getDraggedObjects();
    // Collects album objects in the panel's dragged order, and move handles them in that order.
    AlbumObject[] moved=new AlbumObject[draggedObjects.size()];
    for (int i=0; i<draggedObjects.size(); i++) {
      moved[i]=draggedObjects.get(i).ao;
    }

    AlbumObject target=getAlbumObject(newParentNode);

    if ((moved!=null) && (target!=null)) {
      return move(moved, target);
    }
    else {
      return false;
    }
  }

  private AlbumObject getAlbumObject(DefaultMutableTreeNode node) {
    AlbumObject ao=null;

    if (node instanceof FolderTreeNode) {
      FolderTreeNode ftn=(FolderTreeNode) node;

      ao=ftn.getAlbumObject();
    }

    return ao;
  }

  private boolean move(AlbumObject moved, AlbumObject target) throws IOException {
    return move(new AlbumObject[]{moved},target);
  }

  private boolean move(AlbumObject[] moved, AlbumObject target) throws IOException {
    for (AlbumObject ao : moved) {
      // An IOException from any moveTo leaves the earlier objects moved, skips the redraw and
      // propagates to the caller.
      ao.moveTo(target);
    }

    context.redraw();

    return true;
  }

  private boolean add(List<File> files, AlbumObject target) {
    try {
      target.add(files);
    }
    catch (IOException ex) {
      // A failed add is reported in a dialog, but the explorer is still redrawn and the drop still
      // returns true.
      Debug.showErrorDialog(this.context, ex);
    }

    context.redraw();

    return true;
  }
}
