/*
 * Accepts every field and lists no base-data properties. The other strategies extend it and
 * override only what they change.
 */
package kd.scmc.sbs.business.common.colsAssist;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * 简单选择策略：所有字段，基础资料字段下不列出其属性
 */
public class SimpleStrategy implements IColsSelectStrategy {

    @Override
    public boolean filterPro(IDataEntityProperty pro) {
        return true;
    }

    @Override
    public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
        // Returns an immutable empty set, so MetaHelper adds no property nodes under base-data
        // fields.
        return Collections.emptySet();
    }
}
