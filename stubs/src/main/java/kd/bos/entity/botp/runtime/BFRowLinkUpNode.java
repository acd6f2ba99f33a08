// Stand-in of the platform's BFRowLinkUpNode: a bill row with the rows it was made from, up the link data.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class BFRowLinkUpNode {
    private final BFRowId rowId;
    private final List<BFRowLinkUpNode> sources = new ArrayList<>();

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /** The rows this row was made from directly. */
    public List<BFRowLinkUpNode> getSourceNodes() {
        return sources;
    }

    /** The rows this row was made from directly, by their row ids. */
    public java.util.Map<BFRowId, BFRowLinkUpNode> getSNodes() {
        java.util.Map<BFRowId, BFRowLinkUpNode> map = new java.util.LinkedHashMap<>();
        for (BFRowLinkUpNode source : sources) {
            map.put(source.rowId, source);
        }
        return map;
    }

    /** The first rows of every path up: the source rows that were made from nothing else. */
    public List<BFRowLinkUpNode> findAllSourceNodes() {
        List<BFRowLinkUpNode> found = new ArrayList<>();
        for (BFRowLinkUpNode source : sources) {
            if (source.sources.isEmpty()) {
                found.add(source);
            } else {
                found.addAll(source.findAllSourceNodes());
            }
        }
        return found;
    }
}
