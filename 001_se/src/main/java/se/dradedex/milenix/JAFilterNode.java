/*
 * Pairs an engine filter with the stage it runs in, as a value: two nodes are equal when their
 * stages match and their filters are equal, and the hash code follows the same rule so nodes work
 * as set and map keys.
 */
package se.dradedex.milenix;

/**
 * An engine filter together with the stage it runs in.
 */
public class JAFilterNode {

    private final JAFilter filter;
    private final int stage;

    public JAFilterNode(JAFilter filter, int stage) {
        this.filter = filter;
        this.stage = stage;
    }

    public JAFilter getFilter() {
        return filter;
    }

    public int getStage() {
        return stage;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof JAFilterNode)) {
            return false;
        }
        JAFilterNode other = (JAFilterNode) obj;
        return stage == other.stage && filter.equals(other.filter);
    }

    @Override
    public int hashCode() {
        // Equal nodes always get equal hashes; for example a filter hash of 10 and stage 2 give 31
        // * 10 + 2 = 312.
        return 31 * filter.hashCode() + stage;
    }
}
