/*
 * Tells MetaHelper which fields enter the field tree, which properties to list under base-data
 * fields, and whether an entry left with no fields is still shown.
 */
package kd.scmc.sbs.business.common.colsAssist;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * 字段树的选择策略：哪些字段进入树，基础资料字段下再列出哪些属性
 */
public interface IColsSelectStrategy {

    /**
     * 字段是否进入字段树
     */
    boolean filterPro(IDataEntityProperty pro);

    /**
     * 基础资料字段下列出的属性（基础资料的字段标识），如 number、name
     */
    Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp);

    /**
     * 分录没有进入字段树的字段时是否仍列出（默认不列出）
     */
    default boolean keepEmptyEntry(EntryProp entry) {
        // Entries with no fields are dropped unless a strategy overrides this.
        return false;
    }
}
