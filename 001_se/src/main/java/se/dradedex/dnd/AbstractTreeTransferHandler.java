package se.dradedex.dnd;

import java.awt.Graphics2D;
import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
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
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import se.dradedex.explorer.MileNixObject;
import se.dradedex.util.Debug;

/**
 * Drag and drop for a tree of DefaultMutableTreeNodes. Three kinds of drops are told apart and
 * handed to the subclass: a node of the tree itself (canDropNode, executeDrop(node, …)), objects
 * dragged from the explorer's thumbnails (canDropNode with a null node, executeAlbumObjectDrop)
 * and files from elsewhere (filesDragged, executeDrop(files, …)). The subclass decides and gives
 * feedback, e.g. by selecting the node under the cursor; the selection from before the drag is
 * put back when the drag leaves the tree. Near the tree's edges the view scrolls.
 */
public abstract class AbstractTreeTransferHandler implements DragGestureListener, DragSourceListener, DropTargetListener {

    private static final DataFlavor NODE_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=javax.swing.tree.DefaultMutableTreeNode", "Tree node");
    private static final int AUTOSCROLL_MARGIN = 16;

    protected JTree tree;
    private final boolean drawImage;
    private DefaultMutableTreeNode draggedNode;
    private TreePath[] selectionBeforeDrag;

    /**
     * @param tree the tree to drag from and drop on
     * @param action the drag actions the tree starts, e.g. DnDConstants.ACTION_COPY_OR_MOVE
     * @param drawIcon whether a dragged node shows a picture of its row under the cursor
     */
    protected AbstractTreeTransferHandler(JTree tree, int action, boolean drawIcon) {
        this.tree = tree;
        this.drawImage = drawIcon;
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(tree, action, this);
        new DropTarget(tree, DnDConstants.ACTION_COPY_OR_MOVE, this);
    }

    // ---- what subclasses decide --------------------------------------------------------

    /**
     * Whether the dragged node (null for objects dragged from the explorer) may be dropped at the
     * location, in the component of the drop target context.
     */
    public abstract boolean canDropNode(DropTargetContext dtc, DefaultMutableTreeNode draggedNode, int action, Point location);

    /** The action to accept dragged files with at the location, or DnDConstants.ACTION_NONE. */
    public abstract int filesDragged(DropTargetContext dtc, int action, Point location);

    public abstract boolean executeDrop(DefaultMutableTreeNode draggedNode, DefaultMutableTreeNode newParentNode, int action) throws IOException;

    public abstract boolean executeDrop(List<File> droppedFiles, DefaultMutableTreeNode newParentNode, int action);

    public abstract boolean executeAlbumObjectDrop(DefaultMutableTreeNode newParentNode, int action) throws IOException;

    /** The node a drop at the point lands on: the one under it, or null. */
    protected DefaultMutableTreeNode resolveTargetNode(Point pt, DropTargetContext dtc) {
        TreePath path = tree.getPathForLocation(pt.x, pt.y);
        return path != null ? (DefaultMutableTreeNode) path.getLastPathComponent() : null;
    }

    // ---- drag source --------------------------------------------------------------------

    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
        TreePath path = tree.getSelectionPath();
        if (path == null || !(path.getLastPathComponent() instanceof DefaultMutableTreeNode)) {
            return;
        }
        draggedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
        Transferable t = new NodeTransferable(draggedNode);
        Rectangle bounds = tree.getPathBounds(path);
        if (drawImage && bounds != null && DragSource.isDragImageSupported()) {
            Point offset = new Point(bounds.x - dge.getDragOrigin().x, bounds.y - dge.getDragOrigin().y);
            dge.startDrag(null, rowImage(path, bounds), offset, t, this);
        } else {
            dge.startDrag(null, t, this);
        }
    }

    // A faint picture of the dragged row, as the tree's renderer draws it.
    private BufferedImage rowImage(TreePath path, Rectangle bounds) {
        int row = tree.getRowForPath(path);
        Component c = tree.getCellRenderer().getTreeCellRendererComponent(tree, path.getLastPathComponent(), false,
                tree.isExpanded(path), tree.getModel().isLeaf(path.getLastPathComponent()), row, false);
        c.setSize(bounds.width, bounds.height);
        BufferedImage image = new BufferedImage(Math.max(1, bounds.width), Math.max(1, bounds.height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
        c.paint(g);
        g.dispose();
        return image;
    }

    @Override
    public void dragEnter(DragSourceDragEvent dsde) {
        updateCursor(dsde);
    }

    @Override
    public void dragOver(DragSourceDragEvent dsde) {
        updateCursor(dsde);
    }

    @Override
    public void dropActionChanged(DragSourceDragEvent dsde) {
        updateCursor(dsde);
    }

    @Override
    public void dragExit(DragSourceEvent dse) {
        dse.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent dsde) {
        draggedNode = null;
    }

    private void updateCursor(DragSourceDragEvent dsde) {
        int action = dsde.getDropAction();
        dsde.getDragSourceContext().setCursor((action & DnDConstants.ACTION_COPY) != 0 ? DragSource.DefaultCopyDrop
                : (action & DnDConstants.ACTION_MOVE) != 0 ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop);
    }

    // ---- drop target --------------------------------------------------------------------

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
        selectionBeforeDrag = tree.getSelectionPaths();
        judge(dtde);
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        if (dtde.getDropTargetContext().getComponent() == tree) {
            autoscroll(dtde.getLocation());
        }
        judge(dtde);
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
        judge(dtde);
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
        tree.setSelectionPaths(selectionBeforeDrag);
    }

    private void judge(DropTargetDragEvent dtde) {
        DropTargetContext dtc = dtde.getDropTargetContext();
        int action = dtde.getDropAction();
        Point location = dtde.getLocation();
        try {
            if (dtde.isDataFlavorSupported(NODE_FLAVOR) && draggedNode != null) {
                accept(dtde, canDropNode(dtc, draggedNode, action, location) ? action : DnDConstants.ACTION_NONE);
            } else if (dtde.isDataFlavorSupported(MileNixObject.mileNixObjectFlavor)) {
                accept(dtde, canDropNode(dtc, null, action, location) ? action : DnDConstants.ACTION_NONE);
            } else if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                accept(dtde, filesDragged(dtc, action, location));
            } else {
                dtde.rejectDrag();
            }
        } catch (RuntimeException ex) {
            // A kind of drop the subclass does not expect here is refused.
            dtde.rejectDrag();
        }
    }

    private static void accept(DropTargetDragEvent dtde, int action) {
        if (action == DnDConstants.ACTION_NONE) {
            dtde.rejectDrag();
        } else {
            dtde.acceptDrag(action);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void drop(DropTargetDropEvent dtde) {
        DropTargetContext dtc = dtde.getDropTargetContext();
        int action = dtde.getDropAction();
        Point location = dtde.getLocation();
        boolean ok = false;
        try {
            DefaultMutableTreeNode target = resolveTargetNode(location, dtc);
            if (dtde.isDataFlavorSupported(NODE_FLAVOR) && draggedNode != null) {
                if (target == null || !canDropNode(dtc, draggedNode, action, location)) {
                    dtde.rejectDrop();
                    return;
                }
                dtde.acceptDrop(action);
                ok = executeDrop(draggedNode, target, action);
            } else if (dtde.isDataFlavorSupported(MileNixObject.mileNixObjectFlavor)) {
                if (target == null || !canDropNode(dtc, null, action, location)) {
                    dtde.rejectDrop();
                    return;
                }
                dtde.acceptDrop(action);
                ok = executeAlbumObjectDrop(target, action);
            } else if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                int fileAction = filesDragged(dtc, action, location);
                if (target == null || fileAction == DnDConstants.ACTION_NONE) {
                    dtde.rejectDrop();
                    return;
                }
                dtde.acceptDrop(fileAction);
                List<File> files = (List<File>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                ok = executeDrop(files, target, fileAction);
            } else {
                dtde.rejectDrop();
                return;
            }
        } catch (IOException | UnsupportedFlavorException ex) {
            Debug.showErrorDialog(tree, ex);
        } catch (RuntimeException ex) {
            Debug.showErrorDialog(tree, ex);
        }
        dtde.dropComplete(ok);
    }

    // Scrolls the tree when the cursor is near the edge of its visible part.
    private void autoscroll(Point p) {
        Rectangle visible = tree.getVisibleRect();
        Insets margin = new Insets(AUTOSCROLL_MARGIN, AUTOSCROLL_MARGIN, AUTOSCROLL_MARGIN, AUTOSCROLL_MARGIN);
        Rectangle inner = new Rectangle(visible.x + margin.left, visible.y + margin.top,
                visible.width - margin.left - margin.right, visible.height - margin.top - margin.bottom);
        if (!inner.contains(p)) {
            tree.scrollRectToVisible(new Rectangle(p.x - AUTOSCROLL_MARGIN, p.y - AUTOSCROLL_MARGIN, 2 * AUTOSCROLL_MARGIN, 2 * AUTOSCROLL_MARGIN));
        }
    }

    /** A node dragged within the program. */
    private static class NodeTransferable implements Transferable {

        private final DefaultMutableTreeNode node;

        NodeTransferable(DefaultMutableTreeNode node) {
            this.node = node;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { NODE_FLAVOR };
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return NODE_FLAVOR.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return node;
        }
    }
}
