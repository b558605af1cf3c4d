/*
 * Builds a new virtual tree in which the original tree's items are grouped under one folder per
 * upper-cased initial letter of their names. transform gathers the tree's children into a list
 * with Support.toList and sorts it by name, ignoring case. add then places each item into its
 * initial folder under a fresh root, which reuses the original root's file and factory. Because
 * items arrive in sorted order, each initial folder receives its items in name order.
 */
package se.dradedex.milenix.structure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.VirtualFolder;
import se.dradedex.milenix.io.VirtualDirectory;

public class AlphabeticalTransformer implements Transformer {

	@Override
	public AlbumObject transform(AlbumObject tree) {
		List<AlbumObject> list = Support.toList(tree.getChildren(), new ArrayList<AlbumObject>(), true);

		Collections.sort(list, new Comparator<AlbumObject>() {
			@Override
			public int compare(AlbumObject o1, AlbumObject o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});

		VirtualFolder newRoot = new VirtualFolder(tree.getFile(), null, tree.getFactory());
		for(AlbumObject ao : list) {
			add(ao, newRoot);
		}

		return newRoot;
	}

	private void add(AlbumObject ao, VirtualFolder parent) {
		// The initial is the first character upper-cased, so "apple" and "Avocado" share folder
		// "A". An empty name makes charAt(0) throw StringIndexOutOfBoundsException.
		String initial = Character.toString(ao.getName().charAt(0)).toUpperCase();

		// An existing initial folder is reused, so each letter gets a single folder. The cast
		// relies on every child of this root being a VirtualFolder.
		VirtualFolder folder = (VirtualFolder) parent.getChild(initial);
		if(folder == null) {
			folder = new VirtualFolder(new VirtualDirectory(parent.getFile(), initial), parent, parent.getFactory());
			parent.add(folder);
		}

		folder.add(ao.getFile());
	}

	@Override
	public int hashCode() {
		// The class holds no state, so the hash is a constant and equals checks only the class:
		// all instances are equal.
		int hash = 3;
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == null) {
			return false;
		}
		if(getClass() != obj.getClass()) {
			return false;
		}
		final AlphabeticalTransformer other = (AlphabeticalTransformer) obj;
		return true;
	}
}
