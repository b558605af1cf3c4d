package se.dradedex.milenix.structure;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A folder in the sample trees that show what a structure or grouping will look like. It stands
 * for no real folder and always shows as a folder, also when it has no children.
 */
public class DummyNode extends DefaultMutableTreeNode {

    public DummyNode() {
        super("");
    }

    public DummyNode(String name) {
        super(name);
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    /**
     * The child of the given name, added if missing, so samples can be built path by path.
     */
    DummyNode getOrAdd(String name) {
        for (int i = 0; i < getChildCount(); i++) {
            DummyNode child = (DummyNode) getChildAt(i);
            if (name.equals(child.getUserObject())) {
                return child;
            }
        }
        DummyNode child = new DummyNode(name);
        add(child);
        return child;
    }
}
