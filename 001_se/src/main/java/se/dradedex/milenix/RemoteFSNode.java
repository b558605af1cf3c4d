package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import se.dradedex.util.IO;

/**
 * A folder or file in the remote folder tree of the publish window. A folder's children are
 * listed from the server when it is first expanded; a listed folder holding a manifest is an
 * album. The root's name is the absolute path of the base directory.
 */
public class RemoteFSNode extends DefaultMutableTreeNode {
	private final boolean directory;
	private final long size;
	private final String listedPath;
	private boolean childrenDefined = false;
	private boolean album = false;

	/**
	 * The root, for the absolute path of the base directory
	 */
	public RemoteFSNode(String rootPath) {
		super(rootPath, true);
		this.directory = true;
		this.size = 0;
		this.listedPath = rootPath;
	}

	private RemoteFSNode(RemoteFSNode parent, RemoteFile rf) {
		super(rf.getName(), rf.isDirectory());
		this.directory = rf.isDirectory();
		this.size = rf.size();
		this.listedPath = IO.combinePaths(parent.remotePath(), rf.getName());
	}

	public String getRemoteName() {
		return (String) getUserObject();
	}

	/**
	 * The absolute path where the node is now, following moves in the tree
	 */
	public String remotePath() {
		RemoteFSNode parent = (RemoteFSNode) getParent();
		return parent == null ? getRemoteName() : IO.combinePaths(parent.remotePath(), getRemoteName());
	}

	/**
	 * The absolute path where the node was listed, before any move
	 */
	public String oldRemotePath() {
		return listedPath;
	}

	public long getSize() {
		return size;
	}

	public boolean isDirectory() {
		return directory;
	}

	@Override
	public boolean isLeaf() {
		return !directory;
	}

	public boolean isAlbum() {
		return album;
	}

	public boolean areChildrenDefined() {
		return childrenDefined;
	}

	/**
	 * Replaces the children with a listing of this folder: folders first, then files, each by name.
	 * "." and ".." are left out, and a manifest among the files makes the folder an album.
	 */
	public void defineChildren(RemoteFile[] files) {
		removeAllChildren();
		album = false;
		List<RemoteFile> sorted = new ArrayList<RemoteFile>(Arrays.asList(files));
		sorted.sort((a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
				: a.getName().compareToIgnoreCase(b.getName()));
		for (RemoteFile rf : sorted) {
			String name = rf.getName();
			if (name.equals(".") || name.equals(".."))
				continue;
			if (!rf.isDirectory() && name.equals(AlbumManifest.MANIFEST_NAME))
				album = true;
			add(new RemoteFSNode(this, rf));
		}
		childrenDefined = true;
	}

	@Override
	public String toString() {
		return getRemoteName();
	}
}
