// Stand-in of the platform's FormTreeBuilder: the field tree of an entity. The root's id is the entity number;
// its children are "billhead" (the header fields) and one node per entry (its key) with the entry's fields;
// field nodes have the field key as id, and base-data fields one level of the referenced entity's header
// fields below them ("material.number").
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Store;

public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(null, type.getName(), type.getDisplayName().getLocaleValue());
        TreeNode head = new TreeNode(type.getName(), "billhead", type.getDisplayName().getLocaleValue());
        root.addChild(head);
        addFields(head, type, "");
        for (EntryProp entry : type.entryProps()) {
            TreeNode node = new TreeNode(type.getName(), entry.getName(), entry.getItemType().getDisplayName().getLocaleValue());
            root.addChild(node);
            addFields(node, entry.getItemType(), "");
        }
        return root;
    }

    private static void addFields(TreeNode parent, EntityType type, String prefix) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || p == type.getPrimaryKey()) {
                continue;
            }
            TreeNode node = new TreeNode(parent.getId(), prefix + p.getName(), p.getDisplayName().getLocaleValue());
            parent.addChild(node);
            MainEntityType ref = p instanceof BasedataProp && prefix.isEmpty()
                ? Store.get().entity(((BasedataProp) p).getBaseEntityId()) : null;
            if (ref != null) {
                addFields(node, ref, p.getName() + ".");
            }
        }
    }
}
