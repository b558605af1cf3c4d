/*
 * Handles drag and drop onto a tree of remote folders. Dragged tree nodes are accepted only as
 * moves onto a non-leaf node, and local files dragged in are accepted as copies. canDropNode and
 * filesDragged run while the drag is under way and select the node under the cursor. The two
 * executeDrop methods then perform the drop. A moved node is renamed on the remote file system
 * through the upload bean's connection, and an optional notifier on the wizard's publish step is
 * told the old and new URLs before the tree is updated; dropped files are handed to the publish
 * step for upload.
 */
package se.dradedex.milenix;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.io.File;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import se.dradedex.dnd.AbstractTreeTransferHandler;
import se.dradedex.util.IO;

public class RemoteFSTreeTransferHandler extends AbstractTreeTransferHandler {
	
	private UploadBean uploadBean;
	private JPublishWizard publishWizard;
	
	public RemoteFSTreeTransferHandler(JTree tree, JPublishWizard publishWizard, UploadBean uploadBean, int action) {
		super(tree, action, true);
		this.publishWizard = publishWizard;
		this.uploadBean = uploadBean;
	}

	@Override
	public boolean canDropNode(DropTargetContext dtc, DefaultMutableTreeNode draggedNode, int action, Point location) {
		// Find the node where the selections are added.
        TreePath pathTarget = tree.getPathForLocation(location.x, location.y);

        // With no node under the cursor, clearing the selection removes the drop highlight and the
        // drop is refused.
        if (pathTarget == null) {

            tree.setSelectionPath(null);
            return false;
        }
        
        RemoteFSNode targetNode = (RemoteFSNode) pathTarget.getLastPathComponent();
        // Leaves are refused as targets; only nodes that can hold children accept a drop.
        if (targetNode.isLeaf())
        	return false;

        // OK, accept drop
        tree.setSelectionPath(pathTarget);

        
    	// Only moves are accepted for node drags; any other action falls through to false.
    	switch (action) {
        case DnDConstants.ACTION_MOVE:
	        // This is the same node as the target. The move is refused when the target is an
	        // album, when the dragged node is the root, or when the node already sits in the
	        // target. It is also refused when the target is the dragged node itself or one of its
	        // descendants, since that would attach a subtree inside itself.
	        RemoteFSNode parentNode = (RemoteFSNode) pathTarget.getLastPathComponent();

	        // Can't drop to self, can't drop to current parent, and can't drop onto an album
	        if (targetNode.isAlbum() || draggedNode.isRoot() || parentNode == draggedNode.getParent() || draggedNode.isNodeDescendant(parentNode)) {
	        	return false;
	        }
	        return true;
        } 
        
        return false;
	}

	@Override
	public boolean executeDrop(DefaultMutableTreeNode dragged, DefaultMutableTreeNode newParent, int action) {

    	RemoteFSNode draggedNode = (RemoteFSNode) dragged;
        RemoteFSNode newParentNode = (RemoteFSNode) newParent;

    	switch (action) {
        case DnDConstants.ACTION_MOVE:
        	String from = draggedNode.remotePath();
        	String to = IO.combinePaths(newParentNode.remotePath(), draggedNode.getRemoteName());
        	try {
        		// The remote rename comes first; if it throws, the tree is left unchanged and the
        		// drop reports failure.
        		uploadBean.getRemoteFS().rename(from, to);
        		
        		if (publishWizard.publishStep.notifier != null)
        			publishWizard.publishStep.notifier.albumMovedBg(publishWizard.currentAccount, publishWizard.publishStep.getUrl(from), publishWizard.publishStep.getUrl(to));
        		
        		draggedNode.removeFromParent();
        		// If the new parent's children are not defined yet, the node is only detached and
        		// not inserted, and the selection goes to the new parent instead of the moved
        		// node.
        		if (newParentNode.areChildrenDefined())
        			((DefaultTreeModel)tree.getModel()).insertNodeInto(draggedNode, newParentNode, newParentNode.getChildCount());
        		TreePath treePath = new TreePath(newParentNode.areChildrenDefined() ? draggedNode.getPath() : newParentNode.getPath());
        		tree.scrollPathToVisible(treePath);
        		tree.setSelectionPath(treePath);
        	} catch (Exception e) {
        		return false;
        	}
        	return true;
        } 
        return false;
	}

	@Override
	public int filesDragged(DropTargetContext dtc, int action, Point location) {
		// Find the node where the selections are added.
        TreePath pathTarget = tree.getPathForLocation(location.x, location.y);

        if (pathTarget == null) {
            tree.setSelectionPath(null);
            return DnDConstants.ACTION_NONE;
        }
        
        RemoteFSNode targetNode = (RemoteFSNode) pathTarget.getLastPathComponent();
        if (targetNode.isLeaf())
        	return DnDConstants.ACTION_NONE;

    	tree.setSelectionPath(pathTarget);

    	return DnDConstants.ACTION_COPY;
	}

	@Override
	public boolean executeDrop(List<File> droppedFiles, DefaultMutableTreeNode newParentNode, int action) {
		// Uploading is left to the publish step, and this drop reports success whatever the
		// upload's outcome.
		publishWizard.publishStep.doUploadFiles(droppedFiles);
		return true;
	}

	@Override
	public boolean executeAlbumObjectDrop(DefaultMutableTreeNode newParentNode,
			int action) {
		throw new UnsupportedOperationException("TODO: Implement me!");
	}

}
