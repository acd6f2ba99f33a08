package kd.scmc.sbs.business.common.colsAssist;

import java.util.Collections;
import java.util.Set;

import kd.bos.entity.property.BasedataProp;

/**
 * 不列出下级属性的选择策略：所有字段，基础资料字段下不再列出其属性
 */
public class NoLowerAttrStategy extends DefaultSelectStrategy {

    @Override
    public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
        return Collections.emptySet();
    }
}
