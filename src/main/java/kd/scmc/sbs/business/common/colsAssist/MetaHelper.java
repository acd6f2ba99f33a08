/*
 * Builds a TreeNode tree of an entity's fields for a picker, and asks one selection strategy which
 * fields to keep. buildTree creates a root node for the entity and then recurses through
 * addFieldNodes. addFieldNodes walks the properties of the header and of each entry's item type,
 * nests entries as nodes, and hangs base-data property nodes under fields through
 * addBaseDataNodes. buildTree2JSON serializes the same tree.
 */
package kd.scmc.sbs.business.common.colsAssist;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/**
 * 实体的字段树：根节点为实体，单据头字段挂在根下，分录（及子分录）为节点、其字段挂在分录下，
 * 基础资料字段下挂策略要求的属性。节点id为字段路径（org、billentry.material、material.number），
 * 文本为显示名称（属性为“字段.属性”）。字段按选择策略过滤，没有字段的分录不列出（策略要求保留的除外）。
 */
public class MetaHelper {

    private final IColsSelectStrategy strategy;
    private final MainEntityType entityType;

    /**
     * Uses DefaultSelectStrategy, so each base-data field gets number and name child nodes.
     */
    public MetaHelper(String entityNumber) {
        this(new DefaultSelectStrategy(), entityNumber);
    }

    public MetaHelper(IColsSelectStrategy strategy, String entityNumber) {
        // Loads the entity's metadata from EntityMetadataCache by its number.
        this(strategy, EntityMetadataCache.getDataEntityType(entityNumber));
    }

    public MetaHelper(IColsSelectStrategy strategy, MainEntityType entityType) {
        this.strategy = strategy;
        this.entityType = entityType;
    }

    public TreeNode buildTree() {
        // The root's id is the entity name, but child ids start from an empty prefix, so header
        // field ids carry no entity prefix.
        TreeNode root = new TreeNode("", entityType.getName(), entityType.getDisplayName().getLocaleValue());
        addFieldNodes(root, entityType, "");
        return root;
    }

    public String buildTree2JSON() {
        return SerializationUtils.toJsonString(buildTree());
    }

    private void addFieldNodes(TreeNode parent, EntityType type, String prefix) {
        for (IDataEntityProperty pro : type.getProperties()) {
            // The primary key is skipped at every level, the key of each entry's item type
            // included.
            if (pro == type.getPrimaryKey()) {
                continue;
            }
            // The prefix collects the entry path. For example, material in billentry gets the id
            // billentry.material.
            String id = prefix + pro.getName();
            String text = pro.getDisplayName().getLocaleValue();
            if (pro instanceof EntryProp) {
                // Entry nodes are never passed to filterPro; whether they appear depends only on
                // their children and on keepEmptyEntry.
                TreeNode entryNode = new TreeNode(parent.getId(), id, text);
                // The subtree is built first so the next check can see whether any field of the
                // entry survived.
                addFieldNodes(entryNode, ((EntryProp) pro).getItemType(), id + ".");
                if (entryNode.getChildren() != null || strategy.keepEmptyEntry((EntryProp) pro)) {
                    parent.addChild(entryNode);
                }
            } else if (strategy.filterPro(pro)) {
                TreeNode node = new TreeNode(parent.getId(), id, text);
                // Base-data property nodes are added under the field node before that node is
                // attached to its parent.
                if (pro instanceof BasedataProp) {
                    addBaseDataNodes(node, (BasedataProp) pro);
                }
                parent.addChild(node);
            }
        }
    }

    /**
     * 基础资料字段下的属性节点（基础资料上有的才列出）
     */
    private void addBaseDataNodes(TreeNode node, BasedataProp pro) {
        String baseDataNo = pro.getBaseEntityId();
        Set<String> cols = strategy.getNeedColsOfBaseData(baseDataNo, pro);
        // A null or empty property set skips the metadata lookup of the base-data entity.
        if (cols == null || cols.isEmpty()) {
            return;
        }
        MainEntityType baseDataType = EntityMetadataCache.getDataEntityType(baseDataNo);
        for (IDataEntityProperty col : baseDataType.getProperties()) {
            // Only names that exist on the base-data entity appear, and they appear in that
            // entity's property order. Names that match no property are ignored.
            if (cols.contains(col.getName())) {
                // For example, field billentry.material with the text Material and the property
                // number gives the id billentry.material.number and the text Material followed by
                // a dot and the property's display name.
                node.addChild(new TreeNode(node.getId(), node.getId() + "." + col.getName(),
                    node.getText() + "." + col.getDisplayName().getLocaleValue()));
            }
        }
    }
}
