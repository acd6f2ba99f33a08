/*
 * Builds a BillFieldMapper from bill metadata by taking a first-level entry as the main entry and
 * looking for a link sub-entry under that key plus "_lk".
 */
package kd.scmc.sbs.business.sn.billFiledMapper;

import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 按单据元数据得出字段映射：主分录为第一个一级分录，关联子分录为"分录_lk"（来源分录id为"分录_lk_sid"），物料字段为material
 */
public class BillFieldMapperFactory {
    private static final String LK = "_lk";

    public static BillFieldMapper getBillFieldMapper(String billType) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(billType);
        String entryKey = null;
        for (Map.Entry<String, EntityType> entity : type.getAllEntities().entrySet()) {
            // The parent is compared by identity with the main type, so only first-level entries
            // qualify; which one is taken first depends on the map's iteration order.
            if (entity.getValue().getParent() == type) {
                entryKey = entity.getKey();
                break;
            }
        }
        // With no first-level entry, or no entity named key + "_lk", both link fields are null;
        // for example, entry "billentry" with "billentry_lk" present gives "billentry_lk" and
        // "billentry_lk_sid". The material key is always "material".
        String lkKey = entryKey != null && type.getAllEntities().containsKey(entryKey + LK) ? entryKey + LK : null;
        return new BillFieldMapper(entryKey, lkKey, lkKey == null ? null : lkKey + "_sid", "material");
    }
}
