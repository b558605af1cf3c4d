/*
 * Collapses an album tree into a single-level virtual tree: every non-folder item the walk reaches
 * is added directly under a new root that reuses the original's file and factory. The private
 * recursive transform walks the children depth first. It descends only into folders that are not
 * hidden and are included, so the contents of other folders are left out.
 */
package se.dradedex.milenix.structure;

import java.util.List;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.VirtualFolder;

public class FlattenTransformer implements Transformer {

	@Override
	public AlbumObject transform(AlbumObject tree) {
		VirtualFolder newRoot = new VirtualFolder(tree.getFile(), null, tree.getFactory());
		transform(tree, newRoot);

		return newRoot;
	}

	private void transform(AlbumObject tree, VirtualFolder dest) {
		List<AlbumObject> children = tree.getChildren();
		// A null child list is treated as having no children.
		if(children != null) {
			for(AlbumObject ao : children) {
				if(ao.isFolder()) {
					if(!ao.isHidden() && ao.isIncluded()) {
						transform(ao, dest);
					}
				} else {
					dest.add(ao.getFile());
				}
			}
		}
	}

	@Override
	public int hashCode() {
		// The class holds no state, so the hash is constant and any two instances are equal.
		int hash = 7;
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
		final FlattenTransformer other = (FlattenTransformer) obj;
		return true;
	}
}
