// Stand-in of the platform's FormTreeBuilder: the field tree of an entity. Root = the entity (id its number),
// then "billhead" with the header fields and a node per entry (id its key) with its fields and sub-entries;
// field nodes have the plain key as id, base-data fields the referenced entity's header fields below them
// ("material.number").
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Store;

public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(null, type.getName(), type.getDisplayName().getLocaleValue());
        root.setIsOpened(true);
        TreeNode head = new TreeNode(type.getName(), "billhead", type.getDisplayName().getLocaleValue());
        root.addChild(head);
        addFields(type, head, root);
        return root;
    }

    /** Fields of the type below fieldParent; its entries below entryParent (the root for the header's). */
    private static void addFields(EntityType type, TreeNode fieldParent, TreeNode entryParent) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType entry = ((EntryProp) p).getItemType();
                TreeNode node = new TreeNode(entryParent.getId(), p.getName(), entry.getDisplayName().getLocaleValue());
                entryParent.addChild(node);
                addFields(entry, node, node);
            } else if (p instanceof FieldProp && p != type.getPrimaryKey() && !"seq".equals(p.getName())) {
                TreeNode node = new TreeNode(fieldParent.getId(), p.getName(), p.getDisplayName().getLocaleValue());
                fieldParent.addChild(node);
                if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null) {
                    EntityType ref = Store.get().requireEntity(((BasedataProp) p).getBaseEntityId());
                    for (IDataEntityProperty sub : ref.getProperties()) {
                        if (sub instanceof FieldProp && sub != ref.getPrimaryKey()) {
                            node.addChild(new TreeNode(p.getName(), p.getName() + "." + sub.getName(),
                                sub.getDisplayName().getLocaleValue()));
                        }
                    }
                }
            }
        }
    }
}
