/*
 * Groups the serial-number-enabled entry rows of inventory bills under a key made of the bill id,
 * the entry key and the material field key. The field names come from BillFieldMapper.
 */
package kd.scmc.sbs.business.sn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.sbs.business.sn.billFiledMapper.BillFieldMapper;

/**
 * 库存单据公共处理
 */
public class InvBillCommonHelper {
    /**
     * 按"单据id.分录标识.物料字段"分组单据中物料启用序列号的分录行
     */
    public static Map<String, List<DynamicObject>> parseBillEntryBySerailNumber(List<DynamicObject> bills,
        BillFieldMapper mapper) {
        // LinkedHashMap keeps the groups in the order of the bills.
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>();
        String entryKey = mapper.getBillEntryKey(), materialKey = mapper.getMaterialKey();
        for (DynamicObject bill : bills) {
            // The key is the same for every row of one bill, so each bill gives at most one group.
            // For example, bill 100 with entry billentry and material field material gives
            // 100.billentry.material.
            String key = bill.getPkValue() + "." + entryKey + "." + materialKey;
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                DynamicObject material = entry.getDynamicObject(materialKey);
                // Rows with no material, or whose material lacks the enableserial property or has
                // it false, are skipped. A bill with no kept rows gets no key.
                if (material != null && material.containsProperty("enableserial") && material.getBoolean("enableserial")) {
                    map.computeIfAbsent(key, k -> new ArrayList<>()).add(entry);
                }
            }
        }
        return map;
    }
}
