/*
 * Rejects every field but keeps every entry, so MetaHelper builds a tree of only the entity and
 * its entries, nested sub-entries included.
 */
package kd.scmc.sbs.business.common.colsAssist;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/**
 * 分录选择策略：字段树只列出实体的分录（节点id为分录路径），不列出字段
 */
public class EntryStrategy extends SimpleStrategy {

    @Override
    public boolean filterPro(IDataEntityProperty pro) {
        return false;
    }

    @Override
    public boolean keepEmptyEntry(EntryProp entry) {
        return true;
    }
}
