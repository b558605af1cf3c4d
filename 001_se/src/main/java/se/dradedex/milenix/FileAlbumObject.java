/*
 * Represents an album entry whose child list is built lazily from a FileCollection, which merges
 * the directory listing with albumfiles.txt. Children and a lower-cased name map are held through
 * soft references, so memory pressure or invalidate can drop them and the next call rebuilds them
 * under double-checked locking on this object. A rebuild reuses existing child objects, applies
 * exclusion and added times, excludes raw files shadowed by a same-named image and sorts the
 * result. setChildren writes the list back to albumfiles.txt in the format the collection reads.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.milenix.jlibraw.LibRawImageReaderSpi;

import se.dradedex.io.LinkFile;
import se.dradedex.io.RenamedFile;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.StringCodec;

public class FileAlbumObject extends AlbumObjectImpl {
	private transient SoftReference<List<AlbumObject>> children;
	private transient SoftReference<Map<String, AlbumObject>> nameMap;

	public FileAlbumObject(File file, AlbumObject parent, AlbumObjectFactory factory) {
		super(file, parent, factory);
	}

	@Override
	public List<AlbumObject> getChildren() {
		boolean oldChildren = false;
		// The soft reference is read once into a local, so a collection by the garbage collector
		// between checks cannot turn the list null mid-method.
		List<AlbumObject> children = this.children != null ? this.children.get() : null;
		long lastModified = getLastModified();
		//Only need to regenerate children if there are no children
		//or the directory has been more recently modified:
		if (isFolder() && (children == null || lastModified > getLastRefreshed())) {
			synchronized (this) {
				children = this.children != null ? this.children.get() : null;
				// Rechecked under the lock, so two threads that both saw a stale cache rebuild it
				// only once.
				if (children == null || lastModified > getLastRefreshed()) {
					// When a stale list is being replaced, getChild is asked for an existing child
					// of the same name before a new object is created.
					if (children != null)
						oldChildren = true;
					children = new ArrayList<AlbumObject>();
					FileCollection fc = new FileCollection(factory.engine, file);
					Collection<FileCollection.FileEntry> entries = fc.listEntries(factory.getFilter(), factory.isIncludeExcluded(), factory.isIncludeMissing());
					markAsClean();
					FileNamerContext context = new FileNamerContext(this);
					// When listEntries returns null, the fresh empty list is returned but not
					// stored, so the next call rebuilds again.
					if (entries != null) {
						boolean newFilesFound = false;
						long now = new Date().getTime();
						AlbumObject[] chldrn = new AlbumObject[entries.size()];
						Iterator<FileCollection.FileEntry> it = entries.iterator();
						for (int i = 0; i < chldrn.length; i++) {
							FileCollection.FileEntry fe = it.next();
							AlbumObjectImpl ao = null;
							if (oldChildren)
								ao = (AlbumObjectImpl) getChild(fe.file.getName());
							if (ao == null) {
								ao = (AlbumObjectImpl) factory.createInstance(fe.file, context);
							}
							// The child's included flag follows the entry's excluded state.
							ao.included = !fe.excluded;
							// The engine's resource directory is hidden; a FileNotFoundException
							// from setHidden is ignored.
							if (ao.getName().equals(factory.engine.getResourceDirectory())) {
								try {
									ao.setHidden(true);
								} catch (FileNotFoundException ex) {
									//Ignore
								}
							}
							// Entries without an added time count as new; only when making an
							// album do they get the current time and trigger the save below.
							if (fe.whenAdded != null) {
								ao.whenAdded = fe.whenAdded;
							} else {
								newFilesFound = true;
								if (factory.isForAlbumMaking()) {
									ao.whenAdded = now;
									newFilesFound = true;
								}
							}
							chldrn[i] = ao;
						}
						if (excludeDuplicates(chldrn))
							firePropertyChange("duplicatesExcluded", false, true);
						AlbumObjectOrderer orderer = new AlbumObjectOrderer(this);
						Collections.addAll(children, orderer.sort(chldrn));
						representingAlbumObject = null; // Clear the cache, but we'll recreate it right away
						this.children = new SoftReference<List<AlbumObject>>(children);
						nameMap = null;
						// Saving writes the new added times to albumfiles.txt so they stay fixed
						// on later reads; otherwise only the icon is refreshed.
						if (newFilesFound && factory.isForAlbumMaking()) {
								try {
									setChildren(children);
								} catch (IOException ex) {
									System.err.println("Can't write to " + new File(file, "albumfiles.txt"));
								}
						} else {
							updateRepresentingIcon();
						}
							
					}
				}
			}
		}
		return children;
	}

	@Override
	public void setChildren(List<AlbumObject> children) throws IOException {
		// The caches are replaced before writing, so callers see the new order even if the write
		// throws.
		this.children = new SoftReference<List<AlbumObject>>(children);
		nameMap = null;
		representingAlbumObject = null;
		StringBuilder content = new StringBuilder();
		content.append("# This file is created by MileNix. It sets custom file filtering and ordering for this image directory.\r\n");
		content.append("# Files not listed here are added to the end of the album\r\n");
		content.append("# Rows beginning with \"-\" indicate excluded files.\r\n");
		content.append("# Rows can have up to 3 tab separated columns according to this scheme:\r\n");
		content.append("# File name | Target path (for links) | When added (seconds since epoch)\r\n");
		content.append("# Note: The target path can reference files and directories in other locations and thereby\r\n");
		content.append("# allows you to compile albums consisting of files from several different locations.\r\n");
		content.append("\r\n");
		Iterator it = children.iterator();
		while(it.hasNext()) {
			AlbumObjectImpl ao = (AlbumObjectImpl) it.next();
			if (!ao.isIncluded())
				content.append('-');
			File file = ao.file;
			// A renamed file is written under its target's name.
			if (file instanceof RenamedFile)
				file = ((RenamedFile) file).getTarget();
			content.append(file.getName());
			boolean tabAppended = false;
			if (file instanceof LinkFile) {
				content.append('\t');
				tabAppended = true;
				content.append(((LinkFile) file).getTarget());
			}
			// A link row holds name and target; a row with only an added time gets an empty target
			// column, so the time always lands in the third column, e.g. "a.jpg\t\t5" for 5000 ms,
			// which FileCollection reads back as 5 and multiplies to 5000.
			if (ao.getWhenAdded() != 0) {
				if (!tabAppended) {
					content.append('\t');
				}
				content.append('\t');
				content.append(ao.getWhenAdded() / 1000);
			}
			content.append("\r\n");
		}
		File orderingFile = new File(file, "albumfiles.txt");
		String textEncoding = factory.engine.isWriteUTF8() ? "UTF-8" : factory.engine.getTextEncoding();
		String s = content.toString();
		// The configured encoding is kept unless the text cannot be encoded in it, in which case
		// UTF-8 is used.
		if (!textEncoding.equals("UTF-8") && !StringCodec.isEncodable(s, textEncoding))
			textEncoding = "UTF-8";
		IO.writeTextFile(s, orderingFile, textEncoding);
		markAsClean();
		firePropertyChange("children", null, children);
		updateRepresentingIcon();
	}
	
	protected Map<String, AlbumObject> getNameMap() {
		Map<String, AlbumObject> nm = nameMap != null ? nameMap.get() : null;
		// A non-folder with no cached map gets null.
		if (nm == null && isFolder()) {
			synchronized (this) {
				nm = nameMap != null ? nameMap.get() : null;
				if (nm == null) {
					nm = new HashMap<String, AlbumObject>();
					List<AlbumObject> cld = children != null ? children.get() : null;
					if (cld == null)
						cld = getChildren();
					for (AlbumObject ao : cld)
						nm.put(ao.getName().toLowerCase(), ao);
					nameMap = new SoftReference<Map<String, AlbumObject>>(nm);
				}
			}
		}
		return nm;
	}

	@Override
	public void invalidate() {
		// Dropping children forces the next getChildren to rebuild from disk regardless of
		// modification times.
		children = null;
		nameMap = null;
		representingAlbumObject = null;
		thumbnailCache.clear();
	}

	/**
	 * Sorts a copy by name ignoring case so files sharing an IO.baseName sit next to each other,
	 * and excludes the raw one of such a pair when both are included. For example, if IO.baseName
	 * gives "IMG_1" for IMG_1.CR2 and IMG_1.JPG and LibRaw supports CR2, the CR2 comes first and
	 * becomes lastRaw; the JPG then matches its base and causes the CR2 to be excluded, returning
	 * true.
	 */
	private boolean excludeDuplicates(AlbumObject[] chldrn) {
		AlbumObject[] sorted = Arrays.copyOf(chldrn, chldrn.length);
		Arrays.sort(sorted, (AlbumObject o1, AlbumObject o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
		boolean duplicatatesExcluded = false;
		String lastBase = null;
		AlbumObject lastAO = null;
		AlbumObject lastRaw = null;
		for (AlbumObject ao : sorted) {
			if (ao.isFolder())
				continue;
			String ext = IO.extensionOf(ao.getFile());
			if (!FileFilters.isJPEGImage(ao.getFile()) && LibRawImageReaderSpi.isFormatSupported(ext))
				lastRaw = ao;
			String base = IO.baseName(ao.getName());
			// Entering a new base-name group forgets the previous raw file unless the current file
			// is itself raw.
			if (!base.equals(lastBase) && lastRaw != ao)
				lastRaw = null;
			if (base.equals(lastBase)) {
				// other is the non-raw partner: the previous file when the current one is raw,
				// otherwise the current file.
				AlbumObject other = lastRaw == ao ? lastAO : ao;
				if (other != null && other.isIncluded() && lastRaw != null && lastRaw.isIncluded()) {
					((AlbumObjectImpl) lastRaw).included = false;
					duplicatatesExcluded = true;
				}
			}
			lastBase = base;
			lastAO = ao;
		}
		return duplicatatesExcluded;
	}
}
