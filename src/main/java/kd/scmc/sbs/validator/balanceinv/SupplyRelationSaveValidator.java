/*
 * Rejects saving a supply relation whose entry rows repeat a supply priority or a supply
 * organization. For each entity the rows are grouped in two maps, keyed by priority value and by
 * organization id, each collecting row sequence numbers. Any group holding two or more rows adds
 * one error to that entity. Rows with a null priority or organization join no group, and messages
 * follow hash map iteration order, not row order.
 */
package kd.scmc.sbs.validator.balanceinv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SupplyRelationSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // This buffer is shared by all entities and groups. It is reset after each message, so a
        // separator is only added between rows of the same group.
        StringBuilder errorSeqSb = new StringBuilder();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject supplyRelation = dataEntity.getDataEntity();
            DynamicObjectCollection entries = supplyRelation.getDynamicObjectCollection("entryentity");

            // 不同行的供应优先级不能相同：供应优先级 -> 行号
            Map<Integer, List<String>> matchOrderSeqMap = new HashMap<>();
            // 供应组织不能相同：供应组织 -> 行号
            Map<Long, List<String>> supplyOrgSeqMap = new HashMap<>();

            // Loaded once per entity; it joins row numbers in the priority message and separates
            // row labels in the organization message.
            String dot = ResManager.loadKDString("\u3001", "SupplyRelationSaveValidator_0", "scmc-sbs-form", new Object[0]);

            for (DynamicObject entry : entries) {
                DynamicObject supplyOrg = entry.getDynamicObject("supplyorgunit");
                if (entry.get("supplyorder") != null) {
                    // putIfAbsent creates the list only for the first row of a priority, so the
                    // following get always finds it; rows 2 and 5 with priority 1 give 1 ->
                    // ["2","5"].
                    matchOrderSeqMap.putIfAbsent(entry.getInt("supplyorder"), new ArrayList<>());
                    matchOrderSeqMap.get(entry.getInt("supplyorder")).add(entry.getString("seq"));
                }
                if (supplyOrg != null) {
                    supplyOrgSeqMap.putIfAbsent(supplyOrg.getLong("id"), new ArrayList<>());
                    supplyOrgSeqMap.get(supplyOrg.getLong("id")).add(entry.getString("seq"));
                }
            }

            matchOrderSeqMap.forEach((order, seqList) -> {
                if (seqList.size() > 1) {
                    // Gives one message per duplicated priority, with all its row numbers joined
                    // into the single placeholder; rows 2 and 5 fill it with "2", the separator,
                    // "5".
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u7b2c%1$s\u884c\u7684\u4f9b\u5e94\u4f18\u5148\u7ea7\u4e0d\u80fd\u76f8\u540c\u3002", "SupplyRelationSaveValidator_2", "scmc-sbs-form", new Object[0]), String.join(dot, seqList)));
                }
            });
            supplyOrgSeqMap.forEach((orgId, seqList) -> {
                if (seqList.size() > 1) {
                    // Unlike the priority message, each row gets its own label and one fixed
                    // suffix follows; rows 1 and 3 sharing an org give the row-1 label, the
                    // separator, the row-3 label, then the suffix.
                    for (int i = 0; i < seqList.size(); i++) {
                        String seq = seqList.get(i);
                        if (errorSeqSb.length() > 0) {
                            errorSeqSb.append(dot);
                        }
                        errorSeqSb.append(String.format(ResManager.loadKDString("\u7b2c%1$s\u884c", "SupplyRelationSaveValidator_3", "scmc-sbs-form", new Object[0]), seq));
                    }
                    errorSeqSb.append(ResManager.loadKDString("\u4f9b\u5e94\u7ec4\u7ec7\u76f8\u540c,\u4e0d\u5141\u8bb8\u91cd\u590d\u3002", "SupplyRelationSaveValidator_4", "scmc-sbs-form", new Object[0]));
                    addErrorMessage(dataEntity, errorSeqSb.toString());
                    // Clearing here keeps the next group's message from starting with this group's
                    // text.
                    errorSeqSb.setLength(0);
                }
            });
        }
    }
}
