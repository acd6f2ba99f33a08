package kd.scmc.sbs.business.balanceinv;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.util.StringUtils;

/**
 * 过滤条件工具
 */
public class FilterConditionHelper {

    /**
     * The readable description of a FilterCondition JSON on an entity: the same text the register model
     * rebuilds on load with FilterBuilder. Empty for a blank JSON or a condition without rows.
     */
    public static String translateJsonString(String filterJson, String entityNumber) {
        if (StringUtils.isBlank(filterJson)) {
            return "";
        }
        FilterCondition condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        return new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), condition).buildFilterScript()[1];
    }
}
