/*
 * Carries serial numbers from upstream bills onto bills created by a conversion push.
 * generateSNByBotpPush gets the source bill type from the first bill's first entry link and loads
 * the enabled carrying configs for that source and target pair. It then sorts each target bill by
 * how many config precondition filters it meets: none puts it in a plain carry group, exactly one
 * puts it in that config's group, and more than one throws. Upstream serial relations for both
 * groups are read as data sets, merged by union over a shared column list, and passed to one save
 * call. parseBillFilter turns a stored JSON filter condition into a query filter on the target
 * bill type.
 */
package kd.scmc.sbs.business.sn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.sbs.business.sn.billFiledMapper.BillFieldMapper;
import kd.scmc.sbs.business.sn.billFiledMapper.BillFieldMapperFactory;
import kd.scmc.sbs.business.sn.relation.BillSNRelationHelper;

/**
 * 序列号携带配置帮助类
 */
public class SNCarryingConfigHelper {

    // 合并上游序列号数据集的列（保存序列号关系读取的列）
    private static final String UNION_FIELDS = "billtype,billid,entrykey,entryid,srcbilltype,srcbillid,srcentrykey,srcentryid,"
            + "seq,snnumber,relmainfileid,sninvorg,isNeedSave,reqbillid,srcisreq,occupymove,invflu";
    
    /**
     * Reads enabled configs through the cache, matched on both bill types, and returns them as a
     * new list in the order of the cache map's values.
     */
    public static List<DynamicObject> getConfigByType(String sourceType, String billType) {
        Map<Object, DynamicObject> cfg = BusinessDataServiceHelper.loadFromCache("sbs_sncarryingconfig",
                "sourcebilltype,targetbilltype,preconditionfilter,preconditionfilter_tag,"
                        + "snrangefilter,snrangefilter_tag,mainfilefilter,trackfilter,mainfilefilter_tag,trackfilter_tag",
                new QFilter("targetbilltype", "=", billType).and("sourcebilltype", "=", sourceType)
                        .and("enable", "=", Boolean.TRUE).toArray());
        return new ArrayList<>(cfg.values());
    }

    /**
     * 获取序列号携带配置数据
     * @param sourceType 上游单据 单据类型名称
     * @param billType 当下单据 单据类型名称
     * @return 启用的序列号携带配置
     */
    public static DynamicObjectCollection getSNCarryConfigByType(String sourceType, String billType) {
        // Unlike getConfigByType, this queries directly and includes id and name, which
        // generateSNByBotpPush uses as its map key and in its error text.
        return QueryServiceHelper.query("sbs_sncarryingconfig",
                        "id,name,sourcebilltype,targetbilltype,preconditionfilter,preconditionfilter_tag,snrangefilter,snrangefilter_tag,mainfilefilter,trackfilter,mainfilefilter_tag,trackfilter_tag",
                        new QFilter("targetbilltype", "=", billType)
                                .and("sourcebilltype", "=", sourceType).and("enable", "=", Boolean.TRUE)
                                .toArray());
    }

    /**
     * 单据序列号携带
     */
    public static void generateSNByBotpPush(DynamicObject[] targetBills) {
        // Every bill is treated as having the type of the first one, so the array must not be
        // empty.
        String billType = targetBills[0].getDataEntityType().getName();
        BillFieldMapper mapper = BillFieldMapperFactory.getBillFieldMapper(billType);
        
        // 查询下游单据的上游单据类型，根据上游单据类型查找所有单据携带序列号配置
        String sourceType = getSourceType(targetBills[0], billType, mapper.getBillEntryKey());
        // Only the first bill is used to find the source type; if it has no entries or no tracked
        // source row, nothing is carried for any bill.
        if (StringUtils.isEmpty(sourceType)) {
        	return;
        }
        
        // 所有需要携带的单据
        List<DynamicObject> allCarryBills = new ArrayList<>(8);
        // 符合条件，需要携带的单据（需要根据携带过滤条件携带序列号）：
        // key:携带配置id
        // value:当下单据集合，满足携带条件 且 满足携带过滤条件的 的所有当下单据
        Map<Long, List<DynamicObject>> conditionCarryBillsMap = new HashMap<>();
        StringBuilder errInfo = new StringBuilder();
        
        // The primary keys are cast to Long, so the target bills must have Long ids.
        List<Long> targetBillIds = new ArrayList<>(targetBills.length);
        for (DynamicObject targetBill : targetBills) {
            targetBillIds.add((Long) targetBill.getPkValue());
        }        
        // 可能出现一种情况：单据满足多条序列号携带配置的格式条件 （A,B,C）
        // key:携带配置id value:从当下单据的基础上，所有满足携带前提条件的单据id
        Map<Long, Set<Long>> configAgreeBills = new HashMap<>();
        // key:配置id
        Map<Long, DynamicObject> configs = new HashMap<>();
        // 获取页面配置的所有携带配置信息
        DynamicObjectCollection snCarryConfigs = getSNCarryConfigByType(sourceType, billType);
        if (null == snCarryConfigs || snCarryConfigs.size() == 0) {
            // 没有配置规则的单据全部生成 序列号携带关系
            allCarryBills.addAll(Arrays.asList(targetBills));
        } else {
            for (DynamicObject config : snCarryConfigs) {
                long configId = config.getLong("id");
                configs.put(configId, config);
                // An empty set is created for every config, so a config that no bill meets still
                // has an entry in the map.
                configAgreeBills.computeIfAbsent(configId, k -> new HashSet<>());
                // 携带前提条件
                String preconditionFilter = config.getString("preconditionfilter_tag");
                // A missing or empty precondition gives a null filter, and every target bill then
                // counts as meeting this config.
                QFilter preQFilter = parseBillFilter(preconditionFilter, billType);
                if (preQFilter == null) {
                    configAgreeBills.get(configId).addAll(targetBillIds);
                    continue;
                }
                // Narrows the precondition to the pushed bills, so the query returns only ids from
                // this batch.
                preQFilter.and("id", "in", targetBillIds);
                DynamicObjectCollection agreeBills = QueryServiceHelper.query(billType, "id", new QFilter[] {preQFilter});
                if (null == agreeBills || agreeBills.size() == 0) {
                    continue;
                }
                for (DynamicObject agreeBill : agreeBills) {
                    configAgreeBills.get(configId).add(agreeBill.getLong("id"));
                }
            }
        }
        
        List<Long> agreeConfigIds = new ArrayList<>();
        // Each bill is classified by counting the configs whose matched-id set holds it; for
        // example, bill 7 found in the sets of configs A and C gives two ids and raises the error.
        for (DynamicObject targetBill : targetBills) {
            Long billId = (Long) targetBill.getPkValue();
            // The list is reused across bills, so it is cleared before each bill is counted.
            agreeConfigIds.clear();
            for (Map.Entry<Long, Set<Long>> entry : configAgreeBills.entrySet()) {
                if (entry.getValue().contains(billId)) {
                    agreeConfigIds.add(entry.getKey());
                }
            }
            // 不满足存在的任何一个携带规则，生成序列号携带规则
            if (agreeConfigIds.size() == 0) {
                allCarryBills.add(targetBill);
            // 满足一种携带规则，处理序列号携带规则
            } else if (agreeConfigIds.size() == 1) {
                Long configId = agreeConfigIds.get(0);
                // 先记录配置id，后续从配置中获取序列号携带过滤规则
                conditionCarryBillsMap.computeIfAbsent(configId, k -> new ArrayList<>()).add(targetBill);
            } else {
                // 满足多种携带规则，报错
                StringBuilder configInfo = new StringBuilder();
                for (Long configId : agreeConfigIds) {
                    DynamicObject agreeConfig = configs.get(configId);
                    // Each name is followed by a comma, and the substring below drops the last
                    // one; for example, "A,C," becomes "A,C".
                    configInfo.append(agreeConfig.getString("name")).append(",");
                }
                errInfo
                    .append(
                            ResManager.loadKDString("单据[{0}]携带上游单据的序列号失败，同时匹配到多条序列号携带配置（{1}），请删除或禁用多余的配置。",
                                    "SNCarryingConfigHelper_1", "scmc-sbs-form", targetBill.getString("billno"),
                                    configInfo.substring(0, configInfo.length() - 1)))
                    .append("\n");
                // The exception is thrown at the first bill that matches several configs, so
                // errInfo holds only that message and nothing is saved for any bill.
                throw new KDBizException(errInfo.toString());
            }
        }
        
        // This stays null when neither group yields rows, and in that case null is what reaches
        // saveSerialNumberDataSet.
        DataSet upSNRelationDataSet = null;
        // Bills with no matching config use the unfiltered upstream lookup, with entries grouped
        // by serial number through the mapper.
        if (!allCarryBills.isEmpty()) {
            // 解析序列号集合
            Map<String, List<DynamicObject>> parseBillEntryBySerailNumber =
                    InvBillCommonHelper.parseBillEntryBySerailNumber(allCarryBills, mapper);
            
            // 查询上游单据序列号信息
            DataSet snAllCarryRelationDataSet = BillSNRelationHelper.getUpSNRelationDataSet(parseBillEntryBySerailNumber, billType);
            // A data set with no rows is closed, so upSNRelationDataSet stays null when nothing
            // is found.
            if (null != snAllCarryRelationDataSet && snAllCarryRelationDataSet.hasNext()) {
                upSNRelationDataSet = snAllCarryRelationDataSet;
            } else if (null != snAllCarryRelationDataSet) {
                snAllCarryRelationDataSet.close();
            }
        }
        // 携带过滤规则生成的序列号携带关系
        if (!conditionCarryBillsMap.isEmpty()) {
            // Each config group is queried with its own config, so that group's carrying filters
            // decide which upstream serials it gets.
            for (Map.Entry<Long, List<DynamicObject>> obj : conditionCarryBillsMap.entrySet()) {
                Long configId = obj.getKey();
                List<DynamicObject> snCarryTargetBills = obj.getValue();
                DynamicObject config = configs.get(configId);
                DataSet conditionBillSNRelationDataSet =
                        BillSNRelationHelper.getUpSNRelationFilterDataSet(snCarryTargetBills, mapper, billType, config);
                if (null != conditionBillSNRelationDataSet && conditionBillSNRelationDataSet.hasNext()) {
                    if (null == upSNRelationDataSet) {
                        // The first non-empty result is taken as it is, without projection; later
                        // results are merged into it.
                        upSNRelationDataSet = conditionBillSNRelationDataSet;
                        continue;
                    }
                    // 将所有序列号数据统一到同一个数据集中，然后做保存序列号操作（两边取相同的列，按过滤携带多出的物料、主档列不合并）
                    upSNRelationDataSet = upSNRelationDataSet.select(UNION_FIELDS).union(conditionBillSNRelationDataSet.select(UNION_FIELDS));
                } else if (null != conditionBillSNRelationDataSet) {
                    conditionBillSNRelationDataSet.close();
                }
            }
        }
        
        // The merged relations for every carried bill are saved in one call, keyed by the target
        // bill type.
        BillSNRelationHelper.saveSerialNumberDataSet(upSNRelationDataSet, billType);
    }

    /**
     * 判断单据ID是否满足前提条件
     */
    @SuppressWarnings("unused")
    private static boolean checkAgree(DynamicObject config, String billType, Long billId) {
        // A bill meets the config when there is no precondition, when the precondition parses to
        // null, or when a query for this one id under the precondition finds a row.
        String preconditionFilter = config.getString("preconditionfilter_tag");
        if (StringUtils.isEmpty(preconditionFilter)) {
            return true;
        }
        QFilter preQFilter = parseBillFilter(preconditionFilter, billType);
        if (preQFilter == null) {
            return true;
        }
        preQFilter.and("id", "=", billId);
        DynamicObject bill = QueryServiceHelper.queryOne(billType, "id", new QFilter[] {preQFilter});
        if (bill == null) {
            return false;
        }
        return true;
    }

    /**
     * Asks the conversion tracker for the source rows of only the first entry of the given bill,
     * with the botp_track_only_dirt_link option set to true, and uses only the first row returned.
     */
    private static String getSourceType(DynamicObject targetBill, String billType, String billEntryKey) {
        DynamicObjectCollection dynamicObjectCollection = targetBill.getDynamicObjectCollection(billEntryKey);
        if (null != dynamicObjectCollection && dynamicObjectCollection.size() != 0) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("botp_track_only_dirt_link", "true");
            List<BFRow> rows = BFTrackerServiceHelper.loadSourceRowIds(billType, billEntryKey,
                    new Long[] { (Long) targetBill.getPkValue() },
                    new Long[] { (Long) dynamicObjectCollection.get(0).getPkValue() },
                    option);
            if (rows.isEmpty()) {
                return null;
            }
            BFRow row = rows.get(0);
            BFRowId sId = row.getSId();
            // The source row's main table id is mapped to its table definition, whose entity key
            // is returned as the source bill type name.
            return ConvertMetaServiceHelper.loadTableDefine(sId.getMainTableId()).getEntityKey();
        }
        return null;
    }

    /**
     * 解析过滤条件
     * 
     * @param jsonCondition 过滤条件json
     * @param billType 单据类型名称
     * @return 过滤条件，条件为空时返回null
     */
    public static QFilter parseBillFilter(String jsonCondition, String billType) {
        // Returns null when there is no condition or no bill type; callers treat null as no
        // restriction.
        if (jsonCondition == null || jsonCondition.isEmpty() || billType == null) {
            return null;
        }
        FilterCondition condition =
                SerializationUtils.fromJsonString(jsonCondition, FilterCondition.class);
        // The filter is built against the given bill type's metadata, so the field names in the
        // JSON must belong to that entity.
        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(billType), condition);
        fb.buildFilter();
        return fb.getQFilter();
    }
}
