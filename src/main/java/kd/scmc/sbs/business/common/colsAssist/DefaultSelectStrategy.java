/*
 * Keeps every field, as SimpleStrategy does, but lists the number and name properties under each
 * base-data field.
 */
package kd.scmc.sbs.business.common.colsAssist;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.property.BasedataProp;

/**
 * 默认选择策略：所有字段，基础资料字段下列出其编码和名称
 */
public class DefaultSelectStrategy extends SimpleStrategy {

    @Override
    public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
        // A new set is built on each call, so callers never share or alter one instance.
        return new HashSet<>(Arrays.asList("number", "name"));
    }
}
