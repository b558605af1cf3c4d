package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFile;

import java.io.File;
import java.util.Date;

import se.dradedex.util.IO;

/**
 * A file of a published album, by its path relative to the album folder ("slides/a.jpg"), as
 * manifests and upload comparisons keep it. Ordered and compared by that path alone.
 */
public class RemoteFileImpl implements RemoteFile {
	private final String fullPath;
	private final long size;
	private final long modified;

	/**
	 * A path to look up or to exclude, with no size or time
	 */
	public RemoteFileImpl(String fullPath) {
		this(fullPath, 0, 0);
	}

	public RemoteFileImpl(String fullPath, long size, long modified) {
		this.fullPath = fullPath;
		this.size = size;
		this.modified = modified;
	}

	/**
	 * A local file as it will lie on the server, relative to root
	 */
	public RemoteFileImpl(File f, File root) {
		this(IO.relativePath(f, root).replace(File.separatorChar, '/'), f.length(), f.lastModified());
	}

	public String getName() {
		return fullPath.substring(fullPath.lastIndexOf('/') + 1);
	}

	public String getFullPath() {
		return fullPath;
	}

	public long size() {
		return size;
	}

	public boolean isDirectory() {
		return false;
	}

	public Date getModificationDate() {
		return new Date(modified);
	}

	public int compareTo(RemoteFile o) {
		return fullPath.compareTo(o.getFullPath());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RemoteFile && fullPath.equals(((RemoteFile) o).getFullPath());
	}

	@Override
	public int hashCode() {
		return fullPath.hashCode();
	}

	@Override
	public String toString() {
		return fullPath;
	}
}
