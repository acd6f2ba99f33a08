/*
 * Keeps the fields of the named entries, and keeps head fields only when includeHeadField is set.
 */
package kd.scmc.sbs.business.common.colsAssist;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;

/**
 * 分录节点选择策略：只列出指定分录的字段，需要时再加上单据头字段
 */
public class EntryNodeStrategy extends SimpleStrategy {

    private final List<String> entryKeys;
    private final boolean includeHeadField;

    public EntryNodeStrategy(List<String> entryKeys, boolean includeHeadField) {
        this.entryKeys = entryKeys;
        this.includeHeadField = includeHeadField;
    }

    @Override
    public boolean filterPro(IDataEntityProperty pro) {
        // Any field whose parent is not an entry type counts as a head field.
        if (!(pro.getParent() instanceof EntryType)) {
            return includeHeadField;
        }
        // Matching uses the direct parent entry's name, so a sub-entry must be listed under its
        // own name. A null list keeps no entry field.
        return entryKeys != null && entryKeys.contains(pro.getParent().getName());
    }
}
