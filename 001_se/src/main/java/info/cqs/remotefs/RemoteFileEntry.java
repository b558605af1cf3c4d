/*
 * Holds one immutable listing entry. The full path is the name itself, and equality, hashing and
 * ordering all use the full path, so compareTo agrees with equals and two entries with the same
 * name are equal whatever their sizes or dates. A modification time of 0 gives the epoch date;
 * each getModificationDate call returns a new Date.
 */
package info.cqs.remotefs;

import java.util.Date;

/**
 * An entry of a server listing, as the RemoteFS implementations return it.
 */
class RemoteFileEntry implements RemoteFile {
	private final String name;
	private final long size;
	private final boolean directory;
	private final long modified;

	RemoteFileEntry(String name, long size, boolean directory, long modified) {
		this.name = name;
		this.size = size;
		this.directory = directory;
		this.modified = modified;
	}

	public String getName() {
		return name;
	}

	public String getFullPath() {
		return name;
	}

	public long size() {
		return size;
	}

	public boolean isDirectory() {
		return directory;
	}

	public Date getModificationDate() {
		return new Date(modified);
	}

	/**
	 * Compares against any RemoteFile through its getFullPath, ordering by String order, so "B"
	 * sorts before "a".
	 */
	public int compareTo(RemoteFile o) {
		return getFullPath().compareTo(o.getFullPath());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RemoteFile && getFullPath().equals(((RemoteFile) o).getFullPath());
	}

	@Override
	public int hashCode() {
		return getFullPath().hashCode();
	}

	@Override
	public String toString() {
		return getFullPath();
	}
}
