/*
 * Rejects a field when any of these is in the excluded set: its own name, the name of any entry
 * that encloses it, or its dotted path from the outermost entry.
 */
package kd.scmc.sbs.business.common.colsAssist;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;

/**
 * 排除选择策略：不列出给定的字段（给出字段路径如 entryentity.remark，或字段标识）和给定分录下的字段
 */
public class FilterStrategy extends SimpleStrategy {

    private final Set<String> excludedCols;

    public FilterStrategy(List<String> excludedCols) {
        // A null list excludes nothing. The values are copied into a set for quick lookup.
        this.excludedCols = excludedCols == null ? new HashSet<>() : new HashSet<>(excludedCols);
    }

    @Override
    public boolean filterPro(IDataEntityProperty pro) {
        if (excludedCols.contains(pro.getName())) {
            return false;
        }
        // 字段在字段树上的路径为上级分录标识加字段标识
        StringBuilder path = new StringBuilder(pro.getName());
        IDataEntityType parent = pro.getParent();
        // Walks up through the enclosing entries and builds the path on the way. For example, a
        // remark field in subentry under billentry gives billentry.subentry.remark.
        while (parent instanceof EntryType) {
            if (excludedCols.contains(parent.getName())) {
                return false;
            }
            path.insert(0, parent.getName() + ".");
            parent = parent.getParent();
        }
        // The full path is checked last, so entryentity.remark removes only that one field, while
        // a bare remark removes every field with that name.
        return !excludedCols.contains(path.toString());
    }
}
