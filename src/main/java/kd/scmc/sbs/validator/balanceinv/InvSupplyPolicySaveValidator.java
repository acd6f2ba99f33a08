/*
 * Validates inventory supply policy entities before they are saved, adding a row-numbered,
 * localized error for each broken rule rather than stopping at the first one. validate first
 * gathers, across every entity in the batch, the inventory organizations used in warehouse rows
 * and loads once which warehouses each has started inventory for. It then runs the organization,
 * warehouse, inventory status and inventory type checks on each entity in turn. The warehouse
 * check passes that shared map down to the row-level location rules. Row numbers in messages are
 * the zero-based index plus one.
 */
package kd.scmc.sbs.validator.balanceinv;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * description: 库存供货策略保存校验器
 *
 */
public class InvSupplyPolicySaveValidator extends AbstractValidator {

    /**
     * Value of the "warehousesetup" field meaning all warehouses; with it the warehouse entry must
     * stay empty and no per-row warehouse rules run in checkWhSetupGroup.
     */
    private static final String WH_SETUP_ALL = "1";
    /**
     * Value of "warehousesetup" for participating warehouses, the only setting under which a row's
     * supply priority is required. Any value other than this or WH_SETUP_ALL gets the
     * non-participating message when the entry is empty.
     */
    private static final String WH_SETUP_PARTICIPATING = "2";

    /**
     * The map is built once before the loop, so one query serves the whole batch. Each check only
     * adds messages, so an entity can collect errors from all four checks in one pass.
     */
    @Override
    public void validate() {
        // 缓存仓库设置中所有组织启用仓库范围，避免频繁查库
        Map<Object, Set<Object>> invOrgToWhMapping = cacheWarehouseSetup();
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            // 组织设置保存校验
            checkInvOrgEntry(dataEntity);
            // 仓库设置校验
            checkWarehouseSetup(dataEntity, invOrgToWhMapping);
            // 库存状态设置校验
            checkInvStatusEntry(dataEntity);
            // 库存类型设置校验
            checkInvTypeEntry(dataEntity);
        }
    }

    /**
     * 缓存仓库设置中涉及的所有库存组织启用仓库范围
     *
     * @return Map<Object, Set<Object>>
     */
    private Map<Object, Set<Object>> cacheWarehouseSetup() {
        // Collects organization ids from every entity's warehouse rows, not just one, so the
        // single query below covers the whole batch; a set removes repeats across entities.
        Set<Object> whInvOrgs = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObjectCollection warehouseEntry = entity.getDynamicObjectCollection("warehouseentry");
            // 仓库设置
            for (int i = 0; i < warehouseEntry.size(); i++) {
                DynamicObject entry = warehouseEntry.get(i);
                DynamicObject whOrg = entry.getDynamicObject("warehouseinvorg");
                if (whOrg != null) {
                    whInvOrgs.add(whOrg.getPkValue());
                }
            }
        }
        // Only start records whose "startstatus" is "B" count as enabled; rows with other statuses
        // leave their warehouse out of the map.
        QFilter qFilter = new QFilter("org", "in", whInvOrgs).and("startstatus", "=", "B");
        Map<Object, Set<Object>> invOrgToWhMapping = new HashMap<>(16);
        // The DataSet is opened in try-with-resources so it is closed even if reading a row
        // throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_invstart", "org.id,warehouse.id", qFilter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Object orgId = next.get("org.id");
                Object whId = next.get("warehouse.id");
                // Groups warehouse ids under their organization id, e.g. rows (o1,w1), (o1,w2),
                // (o2,w3) give o1→{w1,w2}, o2→{w3}. An organization with no matching start record
                // has no key at all, which checkWhAndLocation treats as no enabled warehouses.
                Set<Object> whSet = invOrgToWhMapping.computeIfAbsent(orgId, key -> new HashSet<>());
                whSet.add(whId);
            }
        }
        return invOrgToWhMapping;
    }

    /**
     * 库存类型校验
     *
     * @param dataEntity
     */
    private void checkInvTypeEntry(ExtendedDataEntity dataEntity) {
        // 库存类型设置
        DynamicObject entity = dataEntity.getDataEntity();
        // Each row must name an inventory type, no type may repeat, and the entry must have at
        // least one row.
        DynamicObjectCollection invTypeEntry = entity.getDynamicObjectCollection("invtypeentry");
        Set<Object> types = new HashSet<>(invTypeEntry.size());
        for (int i = 0; i < invTypeEntry.size(); i++) {
            DynamicObject entry = invTypeEntry.get(i);
            DynamicObject invType = entry.getDynamicObject("invtype");
            // 库存类型为空，报错
            if (invType == null) {
                addErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString("库存类型设置分录第%s行库存类型为必填，请检查后重新录入。",
                                        "InvSupplyPolicySaveValidator_11", "scmc-sbs-form", new Object[0]),
                                i + 1));
            } else if (!types.add(invType.getPkValue())) {
                // 库存类型重复，报错
                addErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString("库存类型设置分录第%s行库存类型重复，请检查后重新录入。",
                                        "InvSupplyPolicySaveValidator_10", "scmc-sbs-form", new Object[0]),
                                i + 1));
            }
        }
        // 库存类型设置分录为空，报错
        if (CollectionUtils.isEmpty(invTypeEntry)) {
            // Checked after the loop: an empty entry yields just this message, since the loop
            // added nothing.
            addErrorMessage(dataEntity, ResManager.loadKDString("库存类型设置必须有一行。",
                    "InvSupplyPolicySaveValidator_0", "scmc-sbs-form", new Object[0]));
        }
    }

    /**
     * 组织设置校验
     *
     * @param dataEntity
     */
    private void checkInvOrgEntry(ExtendedDataEntity dataEntity) {
        // 组织设置
        DynamicObject entity = dataEntity.getDataEntity();
        // 组织设置
        DynamicObjectCollection orgEntry = entity.getDynamicObjectCollection("orgentity");
        // 供货优先级set
        Set<Object> priorities = new HashSet<>(orgEntry.size());
        // 库存组织set
        Set<Object> orgSet = new HashSet<>(orgEntry.size());
        // Organization rows need an inventory organization and a supply priority, and neither may
        // repeat across rows. Unlike the type and status entries, an empty entry is not an error
        // here.
        for (int i = 0; i < orgEntry.size(); i++) {
            DynamicObject entry = orgEntry.get(i);
            // 空行跳过
            if (entry == null) {
                // Null rows are skipped without consuming a set slot, but the row numbers of later
                // rows still count them because i keeps increasing.
                continue;
            }
            // 库存组织为空，报错
            if (entry.get("invorg") == null) {
                addErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString("组织设置第%s行“库存组织”为必填，请检查后重新录入。",
                                        "InvSupplyPolicySaveValidator_8", "scmc-sbs-form", new Object[0]),
                                i + 1));
            } else if (entry.get("priority") == null) {
                // 供货优先级为空，报错
                addErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString("组织设置第%s行“供货优先级”为必填，请检查后重新录入。",
                                        "InvSupplyPolicySaveValidator_7", "scmc-sbs-form", new Object[0]),
                                i + 1));
            } else {
                // 重复的库存组织，报错
                Object pkValue = ((DynamicObject) entry.get("invorg")).getPkValue();
                // Organization and priority duplicates are checked independently, so one row can
                // get both messages, e.g. rows (org1, 1) and (org1, 1) flag row 2 twice.
                if (!orgSet.add(pkValue)) {
                    addErrorMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString("组织设置第%s行“库存组织”重复，请检查后重新录入。",
                                            "InvSupplyPolicySaveValidator_30", "scmc-sbs-form", new Object[0]),
                                    i + 1));
                }
                Object priority = entry.get("priority");
                // 重复的供货优先级，报错
                if (!priorities.add(priority)) {
                    addErrorMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString("组织设置分录第%s行“供货优先级”重复，请检查后重新录入。",
                                            "InvSupplyPolicySaveValidator_6", "scmc-sbs-form", new Object[0]),
                                    i + 1));
                }
            }
        }
    }

    /**
     * 库存状态设置校验
     *
     * @param dataEntity
     */
    private void checkInvStatusEntry(final ExtendedDataEntity dataEntity) {
        // 库存状态设置
        DynamicObject entity = dataEntity.getDataEntity();
        // Each status row needs a status and a priority, and neither may repeat. The entry itself
        // must have at least one row.
        DynamicObjectCollection invStatusEntry = entity.getDynamicObjectCollection("invstatusentry");
        Set<Object> statuses = new HashSet<>(invStatusEntry.size());
        Set<Object> invStatusPriority = new HashSet<>(invStatusEntry.size());
        for (int i = 0; i < invStatusEntry.size(); i++) {
            DynamicObject entry = invStatusEntry.get(i);
            DynamicObject invStatus = entry.getDynamicObject("invstatus");
            // 库存状态为空，报错
            if (invStatus == null) {
                addErrorMessage(dataEntity, String
                        .format(ResManager.loadKDString("库存状态设置第%s行库存状态为必填，请检查后重新录入。",
                                "InvSupplyPolicySaveValidator_26", "scmc-sbs-form", new Object[0]), i + 1));
            } else {
                // 重复的库存状态，报错
                if (!statuses.add(invStatus.getPkValue())) {
                    addErrorMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString("库存状态设置分录第%s行“库存状态”重复，请检查后重新录入。",
                                            "InvSupplyPolicySaveValidator_5", "scmc-sbs-form", new Object[0]),
                                    i + 1));
                }
                // 重复的供货优先级，报错
                Object priority = entry.get("invstatuspriority");
                // The null guard keeps rows with an empty priority out of the set; they are
                // reported by the required check below instead of as duplicates of each other.
                if (priority != null && !invStatusPriority.add(priority)) {
                    addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("库存状态设置分录第%s行“供货优先级”重复，请检查后重新录入。",
                                    "InvSupplyPolicySaveValidator_27", "scmc-sbs-form", new Object[0]),
                            i + 1));
                }
                // 供货优先级为空，报错
                if (entry.get("invstatuspriority") == null) {
                    addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("库存状态设置第%s行供货优先级为必填。",
                                    "InvSupplyPolicySaveValidator_18", "scmc-sbs-form", new Object[0]),
                            i + 1));
                }
            }
        }
        // 库存状态设置分录为空，报错
        if (CollectionUtils.isEmpty(invStatusEntry)) {
            // Reported after the loop, so an empty entry gets this message only.
            addErrorMessage(dataEntity, ResManager.loadKDString("库存状态设置必须有一行。",
                    "InvSupplyPolicySaveValidator_1", "scmc-sbs-form", new Object[0]));
        }
    }

    /**
     * 仓库设置校验
     *
     * @param dataEntity
     */
    private void checkWarehouseSetup(final ExtendedDataEntity dataEntity, Map<Object, Set<Object>> invOrgToWhMapping) {
        // The group-level checks run first, and only then the cross-entry and per-row warehouse
        // checks; errors from the first do not stop the later ones.
        DynamicObject entity = dataEntity.getDataEntity();
        // 仓库设置
        String whSetupGroup = entity.getString("warehousesetup");
        DynamicObjectCollection warehouseEntry = entity.getDynamicObjectCollection("warehouseentry");
        // 仓库校验
        checkWhSetupGroup(dataEntity, whSetupGroup, warehouseEntry);
        // 仓库设置分录为空，不进行校验；次处必须放到 checkWhSetupGroup 后面
        if (warehouseEntry == null) {
            return;
        }

        // 仓库设置-组织与库存组织设置校验
        checkOrgAndWhRelation(dataEntity, warehouseEntry, entity);

        // 仓库设置-库存组织与仓库、仓库与仓位的关系校验
        checkWhAndLocation(dataEntity, warehouseEntry, invOrgToWhMapping);
    }

    /**
     * 仓库设置-库存组织与仓库、仓库与仓位的关系校验
     * 1.仓库不允许重复录入
     * 2.仓位为必录
     * 3.仓位不允许重复录入
     * 4.仓位必须属于当前仓库
     *
     * @param dataEntity
     * @param warehouseEntry
     */
    private void checkWhAndLocation(ExtendedDataEntity dataEntity, DynamicObjectCollection warehouseEntry, Map<Object, Set<Object>> invOrgToWhMapping) {
        // Rules run in a fixed order and most failures end the row with continue, so each row
        // reports at most one location-related problem. The two key sets live for one entity only,
        // so duplicates are found within an entity and not across the batch.
        Set<String> whValidateKeySet = new HashSet<>();
        Set<String> locationValidateKeySet = new HashSet<>();
        for (int i = 0; i < warehouseEntry.size(); i++) {
            DynamicObject entry = warehouseEntry.get(i);
            // 有且只允许录入一个库存组织
            DynamicObject whOrg = entry.getDynamicObject("warehouseinvorg");
            // 库存组织为空不校验
            if (whOrg == null) {
                // Rows missing an organization or warehouse are skipped here because
                // checkWhSetupGroup already reports them as required.
                continue;
            }
            DynamicObject warehouse = entry.getDynamicObject("warehouse");
            // 仓库为空不校验
            if (warehouse == null) {
                continue;
            }

            // 当前库存组织启用仓库范围
            Set<Object> whIds = invOrgToWhMapping.get(whOrg.getPkValue());
            // 录入的仓库不属于当前库存组织启用仓库范围，报错
            if (whIds == null || whIds.isEmpty() || !whIds.contains(warehouse.getPkValue())) {
                addErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString("仓库设置第%1$s行，仓库“%2$s”不是库存组织“%3$s”下启用库存的仓库，请检查后重新录入。",
                                        "InvSupplyPolicySaveValidator_28", "scmc-sbs-form", new Object[0]),
                                i + 1, warehouse.getLocaleString("name").getLocaleValue(), whOrg.getLocaleString("name").getLocaleValue()));
                continue;
            }
            // 全部仓位结构与仓位结构
            DynamicObject location = entry.getDynamicObject("location");
            boolean allLocation = entry.getBoolean("isalllocation");
            // 是否启用仓位
            boolean open = warehouse.getBoolean("isopenlocation");
            // 未启用仓位，仓库对应的全部仓位不可进行设置
            // 1.仓库未启用仓位，全部仓位校验
            if (!open && allLocation) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("仓库设置第%1$s行，仓库“%2$s”未启用仓位管理，不能开启全部仓位。",
                                "InvSupplyPolicySaveValidator_20", "scmc-sbs-form", new Object[0]),
                        i + 1, warehouse.getLocaleString("name").getLocaleValue()));
                continue;
            }
            // 2.仓库未启用仓位，仓位不能录入值
            if (!open && location != null) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("仓库设置第%1$s行，仓库“%2$s”未启用仓位管理，不能维护仓位。",
                                "InvSupplyPolicySaveValidator_21", "scmc-sbs-form", new Object[0]),
                        i + 1, warehouse.getLocaleString("name").getLocaleValue()));
                continue;
            }
            // 3.仓库启用仓位，全部仓位勾选时仓位不允许录入值
            if (allLocation && location != null) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("仓库设置第%1$s行，开启全部仓位时，不能维护仓位。",
                                "InvSupplyPolicySaveValidator_19", "scmc-sbs-form", new Object[0]),
                        i + 1, warehouse.getLocaleString("name").getLocaleValue()));
                continue;
            }
            // 4.仓库启用仓位情况下，全部仓位和仓位至少录入一项
            if (open && !allLocation && location == null) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("请填写“仓库设置”第%s行的仓位。",
                                "InvSupplyPolicySaveValidator_4", "scmc-sbs-form", new Object[0]),
                        i + 1));
                continue;
            }
            // 库存组织+仓库校验
            String whValidateKey = whOrg.getPkValue().toString() + warehouse.getPkValue().toString();
            // 1.仓库未启用仓位，库存组织+仓库组合不可重复
            if (!open && !whValidateKeySet.add(whValidateKey)) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("仓库设置第%1$s行，库存组织+仓库组合重复，请检查后重新录入。",
                                "InvSupplyPolicySaveValidator_22", "scmc-sbs-form", new Object[0]),
                        i + 1, warehouse.getLocaleString("name").getLocaleValue()));
                continue;
            }
            // 库存组织+仓库+仓位组合不可重复
            if (location != null) {
                // Appends the location key to the organization and warehouse keys, so organization
                // 100, warehouse 7 and location 5 give "10075". A repeat reports and ends the row
                // before the membership check.
                String locationValidateKey = whOrg.getPkValue().toString() + warehouse.getPkValue().toString() + location.getPkValue().toString();
                if (!locationValidateKeySet.add(locationValidateKey)) {
                    addErrorMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString("仓库设置第%1$s行，库存组织+仓库+仓位组合重复，请检查后重新录入。",
                                            "InvSupplyPolicySaveValidator_23", "scmc-sbs-form", new Object[0]),
                                    i + 1));
                    continue;
                }
            }
            // 仓位必须属于仓库
            if (location != null) {
                // The warehouse's own "entryentity" rows list its locations. When that collection
                // is null or empty, membership is not checked and the row passes.
                DynamicObjectCollection whLocationEntry = warehouse.getDynamicObjectCollection("entryentity");
                if (whLocationEntry != null && !whLocationEntry.isEmpty()) {
                    boolean flag = false;
                    for (DynamicObject locationEntry : whLocationEntry) {
                        DynamicObject whLocation = locationEntry.getDynamicObject("location");
                        // Locations are matched by primary key equality; the loop stops at the
                        // first match.
                        if (whLocation != null && whLocation.getPkValue().equals(location.getPkValue())) {
                            flag = true;
                            break;
                        }
                    }
                    if (!flag) {
                        addErrorMessage(dataEntity,
                                String.format(
                                        ResManager.loadKDString("仓库设置第%1$s行，仓位“%2$s”不是仓库“%3$s”关联的仓位,请检查后重新录入。",
                                                "InvSupplyPolicySaveValidator_16", "scmc-sbs-form", new Object[0]),
                                        i + 1, location.getLocaleString("name").getLocaleValue(),
                                        warehouse.getLocaleString("name").getLocaleValue()));
                    }
                }
            }

        }

    }

    /**
     * 仓库设置-组织设置与库存组织设置关系校验
     * 必须是组织设置页签中库存组织范围内的值
     *
     * @param dataEntity
     * @param warehouseEntry
     * @param entity
     */
    private void checkOrgAndWhRelation(ExtendedDataEntity dataEntity, DynamicObjectCollection warehouseEntry, DynamicObject entity) {
        // Builds the set of organizations from the organization entry, skipping rows without one.
        // Every organization used in a warehouse row must appear in it.
        DynamicObjectCollection orgEntry = entity.getDynamicObjectCollection("orgentity");
        Set<Object> invOrgs = new HashSet<>(orgEntry.size());
        for (DynamicObject row : orgEntry) {
            DynamicObject invOrg = row.getDynamicObject("invorg");
            if (invOrg == null) {
                continue;
            }
            invOrgs.add(invOrg.getPkValue());
        }
        for (int i = 0; i < warehouseEntry.size(); i++) {
            DynamicObject entry = warehouseEntry.get(i);
            // 有且只允许录入一个库存组织
            DynamicObject whOrg = entry.getDynamicObject("warehouseinvorg");
            // Rows without an organization are not flagged here; checkWhSetupGroup reports them as
            // required.
            if (whOrg != null && !invOrgs.contains(whOrg.getPkValue())) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("仓库设置第%s行“库存组织”必须为组织设置页签中库存组织范围内的值。",
                                "InvSupplyPolicySaveValidator_14", "scmc-sbs-form", new Object[0]),
                        i + 1));
            }
        }
    }

    /**
     * 仓库设置页签校验
     * @param dataEntity
     * @param whSetupGroup
     * @param warehouseEntry
     */
    private void checkWhSetupGroup(final ExtendedDataEntity dataEntity, String whSetupGroup,
                                   DynamicObjectCollection warehouseEntry) {
        // 全部仓库
        if (WH_SETUP_ALL.equals(whSetupGroup)) {
            // Under all warehouses any row at all is an error. The method returns afterwards in
            // both cases, so the per-row required and priority checks never run for this setting.
            if (warehouseEntry != null && warehouseEntry.size() > 0) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("仓库设置为全部仓库时，分录不允许有值。", "InvSupplyPolicySaveValidator_12",
                                "scmc-sbs-form", new Object[0]));
            }
            return;
        }
        // 非全部仓库
        if (warehouseEntry == null || warehouseEntry.isEmpty()) {
            // 参与运算仓库，仓库设置分录必须有一行
            if (WH_SETUP_PARTICIPATING.equals(whSetupGroup)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("仓库设置为参与运算仓库时，必须有一行分录。",
                                "InvSupplyPolicySaveValidator_2", "scmc-sbs-form", new Object[0]));
            } else {
                // 不参与运算仓库，仓库设置分录必须有一行
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("仓库设置为不参与运算仓库时，必须有一行分录。",
                                "InvSupplyPolicySaveValidator_3", "scmc-sbs-form", new Object[0]));
            }
            return;
        }
        // 仓库分录不为空时
        Set<Object> prioritySet = new HashSet<>(warehouseEntry.size());
        // Each row is checked for organization, warehouse and priority independently, so one row
        // can collect several messages.
        for (int i = 0; i < warehouseEntry.size(); i++) {
            DynamicObject entry = warehouseEntry.get(i);
            // 有且只允许录入一个库存组织
            Object whInvOrg = entry.get("warehouseinvorg");
            // 仓库必录校验
            Object wh = entry.get("warehouse");
            // 供货优先级（启用，必录校验，不同行不能重复）
            Object supplyPriority = entry.get("supplypriority");
            // 库存组织为空，报错
            if (whInvOrg == null) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("请填写“仓库设置”第%s行：库存组织。",
                                "InvSupplyPolicySaveValidator_13", "scmc-sbs-form", new Object[0]),
                        i + 1));
            }
            // 仓库为空，报错
            if (wh == null) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("请填写“仓库设置”第%s行的仓库。",
                                "InvSupplyPolicySaveValidator_24", "scmc-sbs-form", new Object[0]),
                        i + 1));
            }
            // 参与运算仓库时供货优先级为空，报错
            if (supplyPriority == null && WH_SETUP_PARTICIPATING.equals(whSetupGroup)) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("请填写“仓库设置”第%s行的供货优先级。",
                                "InvSupplyPolicySaveValidator_25", "scmc-sbs-form", new Object[0]),
                        i + 1));
            }
            // 重复的供货优先级，报错
            if (supplyPriority != null && !prioritySet.add(supplyPriority)) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("“仓库设置”第%s行：供货优先级重复，请检查后重新录入。",
                                "InvSupplyPolicySaveValidator_29", "scmc-sbs-form", new Object[0]),
                        i + 1));
            }
        }
    }

}
