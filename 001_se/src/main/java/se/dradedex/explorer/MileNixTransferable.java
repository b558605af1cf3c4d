/*
 * Wraps dragged album objects for transfer, with getTransferData choosing the form by flavor: the
 * object list itself for the mileNix flavor, or a file list for other programs.
 */
package se.dradedex.explorer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.dradedex.milenix.AlbumObject;

/**
 * Transferable of album objects dragged from the explorer. Inside mileNix the objects themselves
 * travel; other programs receive their files.
 */
public class MileNixTransferable implements Transferable {

	private static final DataFlavor[] flavors = {
		MileNixObject.mileNixObjectFlavor, DataFlavor.javaFileListFlavor };

	/**
	 * Held as passed, not copied, so later changes to the list show in the transfer.
	 */
	private final List<AlbumObject> objects;

	public MileNixTransferable(List<AlbumObject> objects) {
		this.objects = objects;
	}

	public DataFlavor[] getTransferDataFlavors() {
		// A copy, so callers can't alter the shared static array.
		return flavors.clone();
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (DataFlavor f : flavors) {
			if (f.equals(flavor))
				return true;
		}
		return false;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (MileNixObject.mileNixObjectFlavor.equals(flavor))
			return objects;
		if (DataFlavor.javaFileListFlavor.equals(flavor)) {
			// Built anew on each request, one file per object in list order.
			List<File> files = new ArrayList<>();
			for (AlbumObject ao : objects)
				files.add(ao.getFile());
			return files;
		}
		throw new UnsupportedFlavorException(flavor);
	}
}
