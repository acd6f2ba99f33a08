/*
 * Reads, copies, writes and deletes the records in sbs_billsnrelation that tie one bill entry to
 * its serial numbers; each record is a head row (bill type, bill, entry, optional source bill and
 * entry) with serial-number entry lines. Lookups return these records either keyed by entry id or
 * as flattened DataSets. The "up" methods follow each target entry's single link row to its source
 * entry and re-key that entry's serial numbers to the target, joining in the target mapping, the
 * source inventory org, the serial main-file range and per-source-bill request settings.
 * saveSerialNumberDataSet and writeSNrelations insert heads and lines with batched SQL. The delete
 * methods remove relations by bill or by entries that were not kept, and inside a transaction they
 * also register a compensating global session for move tracks.
 */
package kd.scmc.sbs.business.sn.relation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scmc.sbs.business.sn.InvBillCommonHelper;
import kd.scmc.sbs.business.sn.SNBillConfigHelper;
import kd.scmc.sbs.business.sn.SNCarryingConfigHelper;
import kd.scmc.sbs.business.sn.billFiledMapper.BillFieldMapper;
import kd.scmc.sbs.business.sn.billFiledMapper.BillFieldMapperFactory;
import kd.scmc.sbs.business.sn.biz.SerialNumberDeletor;
import kd.scmc.sbs.common.util.IDGenerator;

/**
 * Stateless holder of static methods. The DataSet methods build their joins from in-memory
 * DataSetBuilder rows plus QueryServiceHelper queries, all named after this class.
 */
public class BillSNRelationHelper {

    // 序列号关系实体的查询字段（JoinDataSet.select依赖字段顺序，新增字段请加在末尾）
    private final static String SELECTFIELD = "billtype, billid, entrykey, entryid, "
            + "entryentity.seq as seq,entryentity.snnumber as snnumber, entryentity.snmainfileid as relmainfileid,entryentity.remark as remark,entryentity.invorg as sninvorg,entryentity.id as snrelentryid";
    /**
     * Same as SELECTFIELD, plus the source link columns, srcisreq and the line handlestatus.
     * getBillEntrySNRelationDataSet starts from this list and appends its dimension columns after
     * it.
     */
    private final static String SELECTFIELD_INCLUDESRC = "billtype, billid, entrykey, entryid, srcbilltype, srcbillid, srcentrykey, srcentryid, srcisreq, "
            + "entryentity.seq as seq,entryentity.snnumber as snnumber, entryentity.snmainfileid as relmainfileid,entryentity.remark as remark,entryentity.invorg as sninvorg,entryentity.id as snrelentryid,entryentity.handlestatus as handlestatus";
    /**
     * Prefix for dimension column aliases. A dimension with sequence 3 is selected as "dim3".
     */
    private static String DIM_PRE = "dim";
    /**
     * 获取当前业务单据分录与序列号分录关系映射
     *
     * @param billType 业务单据标识
     * @param entryId 单据分录Id
     * @return 当前业务单据分录序列号分录关系动态对象Map
     */
    public static Map<Object, DynamicObject> getSNRelationDynamicObject(String billType, Collection<Object> entryId) {
        // 单据分录Id过滤条件
        QFilter filter = new QFilter("entryid", "in", entryId).and("billtype", "=",
                billType);
        // 查询当前单据分录与序列号关系实体动态对象
        DynamicObject[] objects = BusinessDataServiceHelper.load("sbs_billsnrelation",
                "billtype,billid,entrykey,entryid,entryentity.snnumber,entryentity.snmainfileid",
                filter.toArray());
        // 单据序列号映射字典
        Map<Object, DynamicObject> snRelationObjMap = new HashMap<>(objects.length);
        // Records with no entryentity lines are skipped, so the map holds only entries that really
        // carry serial numbers. If two records share an entryid, the one loaded later replaces the
        // earlier one.
        for (DynamicObject object : objects) {
            // 若关系实体动态对象不为空，添加进字典中
            DynamicObjectCollection entryenties = object.getDynamicObjectCollection("entryentity");
            if (entryenties != null && entryenties.size() > 0) {
                snRelationObjMap.put(object.get("entryid"), object);
            }
        }
        // 返回分录与动态对象映射字典
        return snRelationObjMap;
    }

    /**
     * 获取业务单据分录sn数据集合
     *
     * @param bills 业务单据
     * @return 单据分录id与序列号关系动态对象映射
     */
    public static Map<Object, DynamicObject> getSNRelationDynamicObject(DynamicObject[] bills) {
        // 获取单据标识
        String billType = bills[0].getDynamicObjectType().getName();

        // 将单据Id存入Set集合中
        Set<Object> billIds = new HashSet<>(bills.length);
        // The bill type is read from bills[0] before this loop. Callers must therefore pass at
        // least one bill, and all bills must be of that type.
        for (DynamicObject bill : bills) {
            billIds.add(bill.get("id"));
        }

        // Matches on bill id and bill type, not entry id, so every entry of the given bills that
        // has a relation is returned.
        QFilter filter = new QFilter("billid", "in", billIds).and("billtype", "=",
                billType);
        Map<Object, DynamicObject> snRelationObjMap = new HashMap<>();
        // Loads only the fields the callers read. The result is keyed by entryid just as in the
        // entry-id overload above.
        DynamicObject[] objects = BusinessDataServiceHelper.load("sbs_billsnrelation",
                "billtype,billid,entrykey,entryid,entryentity.snnumber,entryentity.snmainfileid",
                filter.toArray());

        // Same rule as the other overload: only records with at least one serial-number line enter
        // the map.
        for (DynamicObject object : objects) {
            DynamicObjectCollection entryenties = object.getDynamicObjectCollection("entryentity");
            if (entryenties != null && entryenties.size() > 0) {
                snRelationObjMap.put(object.get("entryid"), object);
            }
        }

        return snRelationObjMap;
    }

    /**
     * 根据业务单据获取单据上游单据的序列号
     *
     * @param bills 业务单据
     * @return 复制自上游单据的序列号 key=下游单据分录id,value=复制后的序列号关系
     */
    public static Map<Object, DynamicObject> getUpSNRelationDynamicObject(DynamicObject[] bills) {
        // An empty map, never null, is returned for every early exit below, so callers can test
        // the size directly.
        Map<Object, DynamicObject> upSnRelationObjMap = new HashMap<>();
        if (bills == null || bills.length == 0) {
            return upSnRelationObjMap;
        }
        String targettype = bills[0].getDynamicObjectType().getName();
        // The mapper for the target bill type supplies the entry collection key, the link table
        // key and the source-entry-id field inside a link row.
        BillFieldMapper targetBillTypeMapper = BillFieldMapperFactory.getBillFieldMapper(targettype);
        String entrylkKey = targetBillTypeMapper.getBillEntryLkKey();
        // A null link key means this bill type has no upstream link table. There is nothing to
        // copy, so the empty map is returned.
        if (entrylkKey == null) {
            // 无上游单据联动
            return upSnRelationObjMap;
        }
        // key=上游单据分录id，value=下游单据分录id
        Map<Object, Object> sourceToTargetID = new HashMap<>();
        // key=下游单据分录id，value=下游单据id
        Map<Object, Object> targetEntryIdToTargetBillId = new HashMap<>();

        // Builds two lookups: source entry id to target entry id, and target entry id to target
        // bill id. The second one is needed to fill billid on each copied record.
        for (DynamicObject bill : bills) {
            // 单据id
            Object targetBillId = bill.getPkValue();
            // 单据分录
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(targetBillTypeMapper.getBillEntryKey());
            for (DynamicObject entry : entries) {
                // 分录id
                Object entryID = entry.getPkValue();
                // 链接表
                DynamicObjectCollection linkRows = (DynamicObjectCollection) entry.get(entrylkKey);
                // 上游单据分录只可能有一个
                if (linkRows != null && linkRows.size() == 1) {
                    Object sourceEntryID = linkRows.get(0)
                            .get(targetBillTypeMapper.getBillEntryLkSourceIDKey());
                    // If two target entries link to the same source entry, the later one
                    // overwrites the earlier, so only that later target receives the copied serial
                    // numbers.
                    sourceToTargetID.put(sourceEntryID, entryID);
                    targetEntryIdToTargetBillId.put(entryID, targetBillId);
                }
            }
        }
        // When no entry has exactly one link, the load of source relations is skipped.
        if (sourceToTargetID.size() == 0) {
            return upSnRelationObjMap;
        }

        // 加载上游序列号
        DynamicObject[] sourceSNRelations = BusinessDataServiceHelper.load("sbs_billsnrelation",
                "entryid,billtype,billid,entrykey,entryentity.snnumber,entryentity.remark,entryentity.snmainfileid",
                new QFilter("entryid", "in", sourceToTargetID.keySet()).toArray());
        // Each source record that has serial-number lines is cloned and then re-keyed to its
        // target entry. Records without lines produce nothing.
        for (DynamicObject sourceRelation : sourceSNRelations) {
            DynamicObjectCollection entryenties = sourceRelation.getDynamicObjectCollection("entryentity");
            if (entryenties != null && entryenties.size() > 0) {
                // 上游序列号复制一份
                DynamicObject targetRelation = (DynamicObject) OrmUtils.clone(sourceRelation, false, true);

                // 上游分录id，下游分录id
                Object sourceEntryID = sourceRelation.get("entryid");
                // Maps the source entry back to the target entry whose link pointed at it. The
                // billid for the copy is then taken from targetEntryIdToTargetBillId.
                Object targetEntryID = sourceToTargetID.get(sourceEntryID);
                // 修改新序列号的基本属性
                targetRelation.set("billtype", targettype);
                targetRelation.set("billid", targetEntryIdToTargetBillId.get(targetEntryID));
                // The entry key of the copy is always set to the fixed value "billentry", whatever
                // entry key the mapper reports.
                targetRelation.set("entrykey", "billentry");
                targetRelation.set("entryid", targetEntryID);
                // The copy is keyed by the target entry id, so the map has the same shape as
                // getSNRelationDynamicObject's result.
                upSnRelationObjMap.put(targetRelation.get("entryid"), targetRelation);
            }
        }
        return upSnRelationObjMap;
    }

    /**
     * 当前能获取到序列号时，就返回当前的序列号；否则取上游的序列号复制并返回
     *
     * @param bills 业务单据
     */
    public static Map<Object, DynamicObject> getSNRelationDynamicObjectWithUp(DynamicObject[] bills) {
        // Relations stored directly for these bills come first.
        Map<Object, DynamicObject> snRelationMap = getSNRelationDynamicObject(bills);
        // 没有直接序列号时，取上游序列号
        if (snRelationMap == null || snRelationMap.size() == 0) {
            // Upstream copies are used only when none of the bills has any relation of its own. If
            // only some bills have relations, the others get no upstream copies.
            snRelationMap = getUpSNRelationDynamicObject(bills);
        }
        return snRelationMap;
    }

    /**
     * Returns the SELECTFIELD columns for the given bills and bill type, ordered by billid
     * ascending. Each row carries the head fields together with one serial-number line's fields.
     */
    public static DataSet getBillSNRelationDataSet(Collection<Long> billIds, String billtype) {
        QFilter filter = new QFilter("billid", "in", billIds).and("billtype", "=", billtype);
        return QueryServiceHelper.queryDataSet(BillSNRelationHelper.class.getName(),
                "sbs_billsnrelation",
                SELECTFIELD, filter.toArray(), "billid asc");
    }

    /**
     * The bill type comes from bills[0], so the array must be non-empty and all bills of one type.
     * Each id is read as a Long.
     */
    public static DataSet getBillSNRelationDataSet(DynamicObject[] bills) {
        String billtype = bills[0].getDynamicObjectType().getName();
        List<Long> billIds = new ArrayList<Long>(bills.length);
        for (DynamicObject bill : bills) {
            billIds.add(bill.getLong("id"));
        }
        return getBillSNRelationDataSet(billIds, billtype);
    }

    /**
     * 根据业务单据的有序的分录集合获取上游单据的序列号
     *
     * @param entries  业务单据分录
     * @param billtype 单据类型
     * @return 目标单据：分录Key+ “.” + 分录id，序列号相关字段，单据分录与序列号对应行集合
     */
    @SuppressWarnings("resource")
    public static DataSet getUpSNRelationDataSet(Map<String, List<DynamicObject>> entries, String billtype) {
        // entries is keyed by "billId.entryKey", for example "1001.billentry", and each value
        // lists that bill's entries. The result has the target fields under
        // billtype/billid/entrykey/entryid and the source fields under src*.
        BillFieldMapper targetBillTypeMapper = BillFieldMapperFactory.getBillFieldMapper(billtype);// 目标单据类型字段映射器
        String entrylkKey = targetBillTypeMapper.getBillEntryLkKey();// 目标单据上游源链表名称
        if (entrylkKey == null) {
            // 无上游单据联动
            return null;
        }
        // 源单分录Id与目标单据类型、单据、分录Id与目标单据分录映射字段集合
        RowMeta sourceMeta = new RowMeta(new Field[]{
                new Field("tbilltype", DataType.StringType),
                new Field("tbillid", DataType.LongType),
                new Field("tentrykey", DataType.StringType),
                new Field("tentryid", DataType.LongType),
                new Field("sentryid", DataType.LongType)
        });

        // In-memory rows that pair each target bill, entry key and entry id with its single source
        // entry id. They are the right side of the first join below.
        DataSetBuilder dataSetBuilder = Algo.create(BillSNRelationHelper.class.getName())
                .createDataSetBuilder(sourceMeta);
        // key=上游单据分录id，value=下游单据分录id
        Map<Object, Object> sourceToTargetID = new HashMap<>(entries.size() * 20);
        // 遍历单据与分录
        for (Map.Entry<String, List<DynamicObject>> billentries : entries.entrySet()) {
            // 单据id+分录key
            String[] key = billentries.getKey().split("\\.");
            // 单据id
            Long targetBillId = Long.valueOf(key[0]);
            // 分录
            String entrykey = key[1];
            // 分录id合集
            for (DynamicObject entry : billentries.getValue()) {
                // 分录id
                Object entryID = entry.getPkValue();
                // 上游源链表行集
                DynamicObjectCollection linkRows = (DynamicObjectCollection) entry.get(entrylkKey);
                // 上游单据分录只可能有一个
                if (linkRows != null && linkRows.size() == 1) {
                    // 上游源分录id
                    Object sourceEntryID = linkRows.get(0).get(targetBillTypeMapper.getBillEntryLkSourceIDKey());
                    // 工序汇报单取生产订单分录作为上游分录
                    if ("sfc_processreportbill".equals(billtype) || "om_processreport".equals(billtype)) {
                        // For process report bills the manufacture entry's primary key replaces
                        // the link row's source id, so serial numbers are looked up on that entry.
                        sourceEntryID = entry.getDynamicObject("manufactureentryid").getPkValue();
                    }
                    // 装入源单分录id与目标单据分录id映射字典
                    sourceToTargetID.put(sourceEntryID, entryID);
                    // One mapping row per linked target entry. Two targets that share a source
                    // entry both get a row here, even though sourceToTargetID keeps only one of
                    // them.
                    dataSetBuilder.append(new Object[]{billtype, targetBillId, entrykey, entryID, sourceEntryID});
                }
            }
        }
        // In the join below, each source relation row whose entryid equals a sentryid takes the
        // target's identity. Its own billtype/billid/entrykey/entryid are renamed to the src*
        // columns, isNeedSave is set to true, and rows with a null snnumber are dropped.
        DataSet targetBillMeta = dataSetBuilder.build();
        // 源单据分录id与目标单据分录id映射字典过滤
        QFilter filter = new QFilter("entryid", "in", sourceToTargetID.keySet());
        // 获取源单据分录序列号关系数据集合
        DataSet billSnRelationDataSet = QueryServiceHelper.queryDataSet(
                BillSNRelationHelper.class.getName(), "sbs_billsnrelation", SELECTFIELD,
                filter.toArray(), "billid asc");
        // 合并源单据序列号数据集合与单据分录映射字段集合
        billSnRelationDataSet = billSnRelationDataSet.leftJoin(targetBillMeta).// 名称冲突，会以左节点为主
                on("entryid", "sentryid").// 不同行集之间按左右节点字段自动关联
                select(new String[]{"seq", "snnumber", "relmainfileid", "sninvorg"},// 要保留字段，可以有别名，会返回右节点的字段
                        new String[]{"tbilltype as billtype", "tbillid as billid", "tentrykey as entrykey",
                                "tentryid as entryid", "billtype as srcbilltype", "billid as srcbillid",
                                "entrykey as srcentrykey", "entryid as srcentryid"}).
                finish().
                addField("true", "isNeedSave"). // 添加是否需要保存的标记，插入数据库需要
                filter("snnumber is not null");

        // 关联查询序列号源头单据配置，后面可能有不需要上推序列号的源头单据配置
        String srcbilltype = null;
        // Collects the source bill ids for the request-config lookup. The source bill type is
        // taken from the first row only, so all source relations are expected to share one bill
        // type.
        Set<Long> srcbillids = new HashSet<>(entries.size());
        // The relation table is queried again with the same entryid filter because the joined
        // DataSet above is not read here. try-with-resources closes this query.
        try (DataSet srcbillsDataSet = QueryServiceHelper.queryDataSet(BillSNRelationHelper.class.getName(),
                "sbs_billsnrelation",
                "billtype,billid", filter.toArray(), "")) {
            for (Row row : srcbillsDataSet) {
                if (srcbilltype == null) {
                    srcbilltype = row.getString("billtype");
                }
                srcbillids.add(row.getLong("billid"));
            }
        }

        //查询单据是否应走序列号请领（因一张单据上的序列号都是同一配置走向，遍历配置时，查询包含这些单据的配置方案）
        RowMeta reqbillMeta = new RowMeta(new Field[]{
                new Field("reqbillid", DataType.LongType), new Field("srcisreq", DataType.BooleanType)
                , new Field("occupymove", DataType.BooleanType), new Field("invflu", DataType.StringType)
        });
        // Holds, per source bill, the flags taken from the first serial-number bill config whose
        // filter matches it.
        DataSetBuilder reqbillDSBuilder = Algo.create(BillSNRelationHelper.class.getName()).createDataSetBuilder(reqbillMeta);
        // Configs for the source bill type. Their order decides which config wins when several
        // would match the same bill.
        Collection<DynamicObject> cfgs = SNBillConfigHelper.getSNBillConfig(srcbilltype);
        // The loop stops once every source bill has been assigned to a config.
        for (DynamicObject cfg : cfgs) {
            if (srcbillids.isEmpty()) {
                break;
            }
            // Each config is checked only against the bills that no earlier config has claimed.
            QFilter reqfilter = new QFilter("id", "in", srcbillids);
            QFilter reqcfgFilter = SNBillConfigHelper.parseBillFilter(cfg.getString("billfilter"), srcbilltype);
            // A null parsed filter means the config applies to every remaining bill.
            if (reqcfgFilter != null) {
                reqfilter.and(reqcfgFilter);
            }
            Boolean snReqBill = cfg.getBoolean("snreqbill");
            Boolean ocCupyMove = cfg.getBoolean("occupymove");
            String invFlu = cfg.getString("invflu");
            // Each returned id is a source bill that this config's filter accepts.
            DynamicObjectCollection reqbills = QueryServiceHelper.query(srcbilltype, "id", reqfilter.toArray());
            for (DynamicObject reqbill : reqbills) {
                Long reqbillid = reqbill.getLong("id");
                reqbillDSBuilder.append(new Object[]{reqbillid, snReqBill, ocCupyMove, invFlu});
                // Removing the id ensures each bill gets exactly one row in reqbillDataSet, from
                // the first matching config.
                srcbillids.remove(reqbillid);
            }
        }
        DataSet reqbillDataSet = reqbillDSBuilder.build();
        // Left join on the source bill id, adding reqbillid, srcisreq, occupymove and invflu.
        // Bills that no config matched keep their rows, with null flags.
        billSnRelationDataSet = billSnRelationDataSet.leftJoin(reqbillDataSet).on("srcbillid", "reqbillid")
                .select(billSnRelationDataSet.getRowMeta().getFieldNames(), reqbillDataSet.getRowMeta().getFieldNames())
                .finish();
        return billSnRelationDataSet;
    }

    /**
     * 根据配置方案上引序列号 序列号查询范围
     *
     * @param targetBills 目标单据
     * @param mapper      目标单据字段映射器
     * @param billtype    目标单据类型
     * @param config      序列号携带配置
     */
    public static DataSet getUpSNRelationFilterDataSet(List<DynamicObject> targetBills, BillFieldMapper mapper, String billtype, DynamicObject config) {
        // Works like getUpSNRelationDataSet, but entries are grouped by InvBillCommonHelper with
        // the given mapper, and rows are also matched against the config's serial main-file range.
        // The link key and source-id field come from the mapper looked up by billtype.
        BillFieldMapper targetBillTypeMapper = BillFieldMapperFactory.getBillFieldMapper(billtype);// 单据类型字段映射器
        String entrylkKey = targetBillTypeMapper.getBillEntryLkKey();// 目标单据上游源链表名称
        if (entrylkKey == null) {
            // 无上游单据联动
            return null;
        }
        // Only the parsed "snrangefilter_tag" entry of this map is read in this method.
        Map<String, Object> configMap = carryingConfigHandle(config);
        // 源单分录Id与目标单据类型、单据、分录Id与目标单据分录映射字段集合
        RowMeta sourceMeta = new RowMeta(new Field[]{
                new Field("tbilltype", DataType.StringType),
                new Field("tbillid", DataType.LongType),
                new Field("tentrykey", DataType.StringType),
                new Field("tentryid", DataType.LongType),
                new Field("sentryid", DataType.LongType),
                new Field("materialid", DataType.LongType)
        });

        // Same target-to-source mapping as before, with the entry's master material id added so
        // that it can be matched against the main file.
        DataSetBuilder dataSetBuilder = Algo.create(BillSNRelationHelper.class.getName()).createDataSetBuilder(sourceMeta);
        // 遍历单据与分录
        Map<String, List<DynamicObject>> parseBillEntryBySerailNumber = InvBillCommonHelper.parseBillEntryBySerailNumber(targetBills, mapper);
        // key=上游单据分录id，value=下游单据分录id
        Map<Object, Object> sourceToTargetID = new HashMap<>(targetBills.size() * 20);
        // Keys here have three parts, "billId.entryKey.materialKey", for example
        // "1001.billentry.material". The third part names the material field on the entry.
        for (Map.Entry<String, List<DynamicObject>> billentries : parseBillEntryBySerailNumber.entrySet()) {
            // 单据id+分录key+物料字段
            String[] key = billentries.getKey().split("\\.");
            // 单据id
            Long targetBillId = Long.valueOf(key[0]);
            // 分录
            String entrykey = key[1];
            // 物料字段
            String materialKey = key[2];
            // 分录id合集
            for (DynamicObject entry : billentries.getValue()) {
                // 分录id
                Object entryID = entry.getPkValue();
                // 上游源链表行集
                DynamicObjectCollection linkRows = (DynamicObjectCollection) entry.get(entrylkKey);
                // 上游单据分录只可能有一个
                if (linkRows != null && linkRows.size() == 1) {
                    // 上游源分录id
                    Object sourceEntryID = linkRows.get(0).get(targetBillTypeMapper.getBillEntryLkSourceIDKey());
                    // Only sfc_processreportbill is redirected to its manufacture entry in this
                    // method.
                    if ("sfc_processreportbill".equals(billtype)) {
                        sourceEntryID = entry.getDynamicObject("manufactureentryid").getPkValue();
                    }
                    // 获取分录聚合主数据物料
                    Long material = entry.getDynamicObject(materialKey).getLong("masterid.masterid");
                    // 装入源单分录id与目标单据分录id映射字典
                    sourceToTargetID.put(sourceEntryID, entryID);
                    // Adds materialid as the sixth column, in the order of sourceMeta.
                    dataSetBuilder.append(new Object[]{billtype, targetBillId, entrykey, entryID, sourceEntryID, material});
                }
            }
        }
        // The query below returns the source relations whose entries are linked from the targets.
        DataSet targetBillMeta = dataSetBuilder.build();
        // 源单据分录id与目标单据分录id映射字典过滤
        QFilter filter = new QFilter("entryid", "in", sourceToTargetID.keySet());
        // 获取源单据分录序列号关系数据集合
        DataSet billSnRelationDataSet = QueryServiceHelper.queryDataSet(
                BillSNRelationHelper.class.getName(), "sbs_billsnrelation", SELECTFIELD,
                filter.toArray(), "billid asc");
        // The copy is iterated to gather serial numbers and source ids, so billSnRelationDataSet
        // stays unread for the joins that follow.
        DataSet billSnRelationDataSetCopy = billSnRelationDataSet.copy();
        // Source bill id to "billtype,entrykey", taken from the first row seen for that bill.
        Map<Long, String> srcInfoMap = new HashMap<>();
        // Source bill id to the set of its entry ids that have relations. It is used to give every
        // such entry the bill's inventory org.
        Map<Long, Set<Long>> srcBillEnteyIdMap = new HashMap<>();
        // Every row's serial number, with repeats and nulls included. Used only to narrow the
        // main-file query.
        List<String> snNumber = new ArrayList<>();
        for (Row row : billSnRelationDataSetCopy) {
            snNumber.add(row.getString("snnumber"));
            Long srcBillId = row.getLong("billid");
            if (!srcInfoMap.containsKey(srcBillId)) {
                srcInfoMap.put(srcBillId, row.getString("billtype") + "," + row.getString("entrykey"));
            }
            // computeIfAbsent creates the set on the first row of a bill and adds each entry id
            // once.
            srcBillEnteyIdMap.computeIfAbsent(srcBillId, (Long i) -> new HashSet<>()).add(row.getLong("entryid"));
        }

        // Rows of source entry id and inventory org, read from the source bill itself. They fill
        // in orgs missing from relation lines.
        RowMeta srcInvOrgMeta = new RowMeta(new Field[]{
                new Field("srcentryid", DataType.LongType),
                new Field("srcinvorg", DataType.LongType)
        });


        DataSetBuilder srcInvOrgBuilder = Algo.create(BillSNRelationHelper.class.getName()).createDataSetBuilder(srcInvOrgMeta);
        // With no source rows, the builder stays empty, and the join below leaves sninvorg as it
        // is.
        if (srcBillEnteyIdMap == null || srcBillEnteyIdMap.isEmpty()) {
            //没有找到原业务单与分录，不用管了
        } else {
            // Per-bill caches of the resolved org column name and org id.
            Map<Long, String> srcInvOrgCols = new HashMap<>();
            Map<Long, Long> srcInvOrgs = new HashMap<>();
            for (Map.Entry<Long, String> srcInfo : srcInfoMap.entrySet()) {
                Long srcBillId = srcInfo.getKey();
                String types = srcInfo.getValue();
                // A bill whose type info is missing is skipped, so its entries get no srcinvorg
                // row.
                if (StringUtils.isEmpty(types)) {
                    continue;
                }
                // The value was built as billtype plus "," plus entrykey, so a well-formed one
                // splits into exactly two parts, e.g. "srcbill,billentry".
                String[] split = types.split(",");
                if (split.length != 2) {
                    continue;
                }
                Long invOrgId = srcInvOrgs.get(srcBillId);
                if (invOrgId == null) {
                    String srcInvOrgCol = srcInvOrgCols.get(srcBillId);
                    if (StringUtils.isEmpty(srcInvOrgCol)) {
                        // Finds the serial-number bill config that applies to this source bill.
                        // Without one, the bill is skipped.
                        DynamicObject srcSnBillConfig = SNBillConfigHelper.getSNBillConfigByBillId(split[0], split[1], srcBillId);
                        if (srcSnBillConfig == null) {
                            continue;
                        }
                        // Name of the inventory-org field on the source bill, as the config gives
                        // it. An empty name skips the bill.
                        String invOrgSrcCol = SNBillConfigHelper.getInvOrgSrcCol(srcSnBillConfig);
                        if (StringUtils.isEmpty(invOrgSrcCol)) {
                            //没有配置库存组织字段，继续下一个
                            continue;
                        }
                        srcInvOrgCols.put(srcBillId, invOrgSrcCol);
                        srcInvOrgCol = invOrgSrcCol;
                    }
                    // Reads only that org field from the source bill, identified by its id.
                    DynamicObject srcBillInfo = QueryServiceHelper.queryOne(split[0], srcInvOrgCol,
                            new QFilter[]{new QFilter("id", "=", srcBillId)});
                    if (srcBillInfo == null) {
                        //没有找到原业务单，继续下一个
                        continue;
                    }
                    // If the org field is named "org", for example, the value is read back with
                    // getLong("org"). A null value skips the bill.
                    invOrgId = srcBillInfo.getLong(srcInvOrgCol);
                    if (invOrgId == null) {
                        continue;
                    }

                    srcInvOrgs.put(srcBillId, invOrgId);
                }

                // Bills with no entry ids in srcBillEnteyIdMap produce no rows.
                if (!srcBillEnteyIdMap.containsKey(srcBillId)) {
                    continue;
                }
                // Each source entry of the bill gets the same org id.
                for (Long srcEntryId : srcBillEnteyIdMap.get(srcBillId)) {
                    srcInvOrgBuilder.append(new Object[]{srcEntryId, invOrgId});
                }
            }

        }
        DataSet srcInvOrgDataSet = srcInvOrgBuilder.build();
        // Left join on the source entry. Example: sninvorg 0 with srcinvorg 100 gives 100;
        // sninvorg 200 keeps 200; null with no srcinvorg row stays null.
        billSnRelationDataSet = billSnRelationDataSet.leftJoin(srcInvOrgDataSet).on("entryid", "srcentryid")
                .select(new String[]{"billtype", "billid", "entrykey", "entryid"
                        , "seq", "snnumber", "relmainfileid", "remark", "snrelentryid"
                }, new String[]{"case when sninvorg is null or sninvorg = 0 then srcinvorg else sninvorg end sninvorg"})
                .finish();

        // Same re-keying as in getUpSNRelationDataSet, with materialid kept. Rows are dropped when
        // snnumber is null, or when materialid is null, for example because no target row matched.
        billSnRelationDataSet = billSnRelationDataSet.leftJoin(targetBillMeta).// 名称冲突，会以左节点为主
                on("entryid", "sentryid").// 不同行集之间按左右节点字段自动关联
                select(new String[]{"seq", "snnumber", "relmainfileid", "sninvorg"},// 要保留字段，可以有别名，会返回右节点的字段
                new String[]{"tbilltype as billtype", "tbillid as billid", "tentrykey as entrykey",
                        "tentryid as entryid", "billtype as srcbilltype", "billid as srcbillid",
                        "entrykey as srcentrykey", "entryid as srcentryid", "materialid"}).
                finish().
                addField("true", "isNeedSave"). // 添加是否需要保存的标记，插入数据库需要
                filter("snnumber is not null and materialid is not null");

        // 校验序列号是否在配置方案的序列号主数据范围内
        QFilter mainFileFilter = (QFilter) configMap.get("snrangefilter_tag");
        // The main-file check runs only when the carrying config defines a serial range filter.
        // Otherwise every row after the target join is kept.
        if (mainFileFilter != null) {
            // Narrows the main-file query to the target materials and the collected serial
            // numbers. A null result leaves the range filter alone.
            QFilter snFilter = getSNMainFileFilter(targetBills, mapper, billtype, snNumber);
            if (snFilter != null) {
                mainFileFilter = mainFileFilter.and(snFilter);
            }
            // Main-file records inside the configured range, with the id, inventory org, material
            // and number fields used for matching.
            DataSet snFilterData = QueryServiceHelper.queryDataSet(BillSNRelationHelper.class.getName(),
                    "bd_snmainfile",
                    "id mainfileid,invorg,material,number", new QFilter[]{mainFileFilter},
                    "");
            // A row matches only when both its serial number and its material equal a main-file
            // record's.
            JoinDataSet billSnRelationJoinDataSet = billSnRelationDataSet.leftJoin(snFilterData).on("snnumber", "number").
                    on("materialid", "material");
            //若库存组织唯一，则需要比较库存组织一致
            Set<String> snUnqctrl = SNBillConfigHelper.getSnUnqctrl();
            // For the control code "1", which the comment below marks as the org-unique code, the
            // org must also match.
            for (String unqctrl : snUnqctrl) {
                if (unqctrl.equals("1")) {
                    //序列号管控码库存组织唯一
                    billSnRelationJoinDataSet = billSnRelationJoinDataSet.on("sninvorg", "invorg");
                }
            }
            // Keeps the left columns plus number and material. Rows without a matching main-file
            // record are then removed, which drops serial numbers outside the configured range.
            billSnRelationDataSet = billSnRelationJoinDataSet.
                    select(billSnRelationDataSet.getRowMeta().getFieldNames(),// 要保留字段，可以有别名，会返回右节点的字段
                            new String[]{"number", "material"}).
                    finish().filter(" number is not null");
        }

        // 关联查询序列号源头单据配置，后面可能有不需要上推序列号的源头单据配置
        String srcbilltype = null;
        // Gathers the source bill type and ids from the relation table, as in
        // getUpSNRelationDataSet. The size is only an initial capacity.
        Set<Long> srcbillids = new HashSet<>(targetBills.size());
        try (DataSet srcbillsDataSet = QueryServiceHelper.queryDataSet(BillSNRelationHelper.class.getName(),
                "sbs_billsnrelation",
                "billtype,billid", filter.toArray(), "")) {
            for (Row row : srcbillsDataSet) {
                if (srcbilltype == null) {
                    srcbilltype = row.getString("billtype");
                }
                srcbillids.add(row.getLong("billid"));
            }
        }

        //查询单据是否应走序列号请领（因一张单据上的序列号都是同一配置走向，遍历配置时，查询包含这些单据的配置方案）
        RowMeta reqbillMeta = new RowMeta(new Field[]{
                new Field("reqbillid", DataType.LongType), new Field("srcisreq", DataType.BooleanType)
                , new Field("occupymove", DataType.BooleanType), new Field("invflu", DataType.StringType)
        });
        DataSetBuilder reqbillDSBuilder = Algo.create(BillSNRelationHelper.class.getName()).createDataSetBuilder(reqbillMeta);
        // Assigns each source bill to the first config that matches it, using the same rule as in
        // getUpSNRelationDataSet.
        Collection<DynamicObject> cfgs = SNBillConfigHelper.getSNBillConfig(srcbilltype);
        for (DynamicObject cfg : cfgs) {
            if (srcbillids.isEmpty()) {
                break;
            }
            QFilter reqfilter = new QFilter("id", "in", srcbillids);
            QFilter reqcfgFilter = SNBillConfigHelper.parseBillFilter(cfg.getString("billfilter"), srcbilltype);
            if (reqcfgFilter != null) {
                reqfilter.and(reqcfgFilter);
            }
            Boolean snReqBill = cfg.getBoolean("snreqbill");
            Boolean ocCupyMove = cfg.getBoolean("occupymove");
            String invFlu = cfg.getString("invflu");
            DynamicObjectCollection reqbills = QueryServiceHelper.query(srcbilltype, "id", reqfilter.toArray());
            for (DynamicObject reqbill : reqbills) {
                Long reqbillid = reqbill.getLong("id");
                reqbillDSBuilder.append(new Object[]{reqbillid, snReqBill, ocCupyMove, invFlu});
                srcbillids.remove(reqbillid);
            }
        }
        DataSet reqbillDataSet = reqbillDSBuilder.build();
        // Adds the request columns. Source bills that no config matched keep null flags.
        billSnRelationDataSet = billSnRelationDataSet.leftJoin(reqbillDataSet).on("srcbillid", "reqbillid").
                select(billSnRelationDataSet.getRowMeta().getFieldNames(),
                        reqbillDataSet.getRowMeta().getFieldNames()).finish();
        return billSnRelationDataSet;
    }

    /**
     * Builds an OR over target bills of "material in that bill's master material ids", each
     * narrowed by the collected serial numbers. Returns null when no entry on any bill has a
     * master material id.
     */
    private static QFilter getSNMainFileFilter(
            List<DynamicObject> targetBills,
            BillFieldMapper mapper,
            String billType,
            List<String> snNumber) {
        QFilter snFilter = null;
        String billEntryKey = mapper.getBillEntryKey();
        String materialKey = mapper.getMaterialKey();
        for (DynamicObject targetBill : targetBills) {
            DynamicObjectCollection billEntries = targetBill.getDynamicObjectCollection(billEntryKey);
            // Material ids are collected per bill, so each bill adds its own clause.
            Set<Long> materialIds = new HashSet<Long>(billEntries.size());
            for (DynamicObject billEntry : billEntries) {
                DynamicObject material = billEntry.getDynamicObject(materialKey);
                // Entries with no material are left out.
                if (material == null) {
                    continue;
                }
                // The master id of the material's master data, the same value the DataSet rows
                // carry as materialid.
                Long materialId = material.getLong("masterid.masterid");
                if (materialId == null) {
                    continue;
                }
                materialIds.add(materialId);
            }

            // A bill without any material adds no clause.
            if (materialIds.isEmpty()) {
                continue;
            }
            QFilter filter = new QFilter("material", "in", materialIds);
            if (snFilter == null) {
                snFilter = filter;
            } else {
                snFilter = snFilter.or(filter);
            }
            snFilter.and("number", "in", snNumber.toArray());
        }
        return snFilter;
    }

    /**
     * Turns a carrying config into plain values: both bill types, the precondition filter parsed
     * against the target bill type, and the range filter parsed against bd_snmainfile under
     * "snrangefilter_tag".
     */
    private static Map<String, Object> carryingConfigHandle(DynamicObject config) {
        Map<String, Object> result = new HashMap<>();
        String sourceBillType = config.getString("sourcebilltype");
        result.put("sourcebilltype", sourceBillType);
        String targetBillType = config.getString("targetbilltype");
        result.put("targetbilltype", targetBillType);
        String preconditionStr = config.getString("preconditionfilter_tag");
        // The parser is given the target bill type, so the precondition text refers to fields of
        // the target bill.
        QFilter preQFilter = SNCarryingConfigHelper.parseBillFilter(preconditionStr, targetBillType);
        result.put("precondition", preQFilter);
        String mainFileStr = config.getString("snrangefilter_tag");
        // The range filter is parsed against the serial main file, matching the query in
        // getUpSNRelationFilterDataSet.
        QFilter mainFileFilter = SNCarryingConfigHelper.parseBillFilter(mainFileStr, "bd_snmainfile");
        result.put("snrangefilter_tag", mainFileFilter);
        return result;
    }

    /**
     * 下推时，根据上游序列号直接生成序列号关联关系
     *
     * @param targetbills 目标单据
     */
    public static void generateSNByBotpPush(DynamicObject[] targetbills) {
        // The bill type comes from the first target bill, so the array must be non-empty and all
        // bills of one type.
        String billtype = targetbills[0].getDataEntityType().getName();
        BillFieldMapper mapper = BillFieldMapperFactory.getBillFieldMapper(billtype);
        // Groups the pushed bills' serial-number entries under "billId.entryKey" keys, the shape
        // getUpSNRelationDataSet expects.
        Map<String, List<DynamicObject>> parseBillEntryBySerailNumber = InvBillCommonHelper.parseBillEntryBySerailNumber(Arrays.asList(targetbills), mapper);
        DataSet upSNRelationDataSet = getUpSNRelationDataSet(parseBillEntryBySerailNumber, billtype);
        // If the bill type has no link table, the DataSet is null and nothing is saved.
        saveSerialNumberDataSet(upSNRelationDataSet, billtype);
    }

    /**
     * 保存序列号关联关系
     *
     * @param sNRelationDataSet 要保存的序列号数据
     * @param billtype          当前单据
     */
    public static void saveSerialNumberDataSet(DataSet sNRelationDataSet, String billtype) {
        // A null DataSet, as returned when there is no upstream link, saves nothing.
        if (sNRelationDataSet == null) {
            return;
        }
        //1、获取序列号主单DS
        int maxhandlesize = 1000;
        // Counts distinct target entry ids on a copy, so the original stays unread for the loop.
        // One head row is written per target entry, and this count sizes the ids reserved for
        // heads.
        int headsize = sNRelationDataSet.copy().count("entryid", true);
        // Ids reserved for head rows. When they run out, the loop falls back to IDGenerator.
        long[] headIds = DB.genLongIds("T_SBS_BILLSQNRELATION", headsize);
        // Target entry id to head id. All serial-number rows of one target entry share one head.
        Map<Long, Long> entryIdToId = new HashMap<>(headsize);
        int headcount = 0;
        List<Object[]> headParam = new ArrayList<>(headcount);
        String insertHeadSql = "insert into T_SBS_BILLSQNRELATION"
                + " (FID,FBILLTYPE,FENTRYKEY,FBILLID,FENTRYID,FSRCBILLTYPE,FSRCENTRYKEY,FSRCBILLID,FSRCENTRYID,FSRCISREQ,FSRCISOCCUPYMOVE,FSRCINVFLU)"
                + "values(?,?,?,?,?,?,?,?,?,?,?,?)";
        //2、获取序列号分录DS
        int snnumbers = sNRelationDataSet.copy().count("snnumber", true);
        // Line ids are reserved from the distinct serial-number count. Rows beyond that count take
        // ids from IDGenerator.
        long[] snnumberIds = DB.genLongIds("T_SBS_BILLSQNRELATION_E", snnumbers);
        int snnumberCount = 0;
        String insertEntrySql = "insert into T_SBS_BILLSQNRELATION_E"
                + " (FID,FENTRYID,FSEQ,FSNNUMBER,FSNMAINFILEID,FINVORG,FHANDLESTATUS)"
                + "values(?,?,?,?,?,?,?)";
        IDGenerator idGenerator = new IDGenerator();
        // Both inserts use the "im" route. writeSNrelations writes the same tables through "scm".
        DBRoute route = new DBRoute("im");
        List<Object[]> entryNumber = new ArrayList<>(maxhandlesize);// 分批保存
        // Each row becomes one line record. The first row of an entry also creates that entry's
        // head record.
        while (sNRelationDataSet.hasNext()) {
            Row row = sNRelationDataSet.next();
            Long billid = row.getLong("billid");
            String entrykey = row.getString("entrykey");
            Long entryid = row.getLong("entryid");
            String srcbilltype = row.getString("srcbilltype");
            Long srcbillid = row.getLong("srcbillid");
            String srcentrykey = row.getString("srcentrykey");
            Long srcentryid = row.getLong("srcentryid");
            Long reqbillid = row.getLong("reqbillid");
            Boolean srcIsReq = row.getBoolean("srcisreq");
            Boolean ocCupyMove = row.getBoolean("occupymove");
            String invFlu = row.getString("invflu");
            // A null id means this is the first row for this target entry.
            Long id = entryIdToId.get(entryid);
            if (id == null) {
                // If the reserved head ids are exhausted, a global id is used instead.
                if (headcount >= headIds.length) {
                    id = idGenerator.getGlobalId();
                } else {
                    id = headIds[headcount];
                    headcount++;
                }

                entryIdToId.put(entryid, id);
                // Values are in the same order as the columns of insertHeadSql. The request flags
                // come from the reqbill join columns.
                Object[] param = new Object[]{id,
                        billtype,
                        entrykey,
                        billid,
                        entryid,
                        srcbilltype,
                        srcentrykey,
                        srcbillid,
                        srcentryid,
                        srcIsReq,
                        ocCupyMove,
                        invFlu
                };
                headParam.add(param);
            }
            // Line fields come from the row itself. relmainfileid and sninvorg may be null when
            // the source relation had none.
            Integer seq = row.getInteger("seq");
            String snnumber = row.getString("snnumber");
            Long mainFileId = row.getLong("relmainfileid");
            Long sninvorg = row.getLong("sninvorg");
            Long subid = null;
            if (snnumberCount >= snnumberIds.length) {
                subid = idGenerator.getGlobalId();
            } else {
                subid = snnumberIds[snnumberCount];
                snnumberCount++;
            }
            // FID is the head id, which links the line to its head. FHANDLESTATUS is always
            // written as "A".
            Object[] entryparam = new Object[]{
                    id,
                    subid,
                    seq,
                    snnumber,
                    mainFileId,
                    sninvorg,
                    "A"
            };
            entryNumber.add(entryparam);
            // Heads and lines are flushed on their own once a list reaches 1000 rows. executeSql
            // clears the list, so the count starts again.
            if (headParam.size() == maxhandlesize) {
                executeSql(headParam, insertHeadSql, route);
            }
            if (entryNumber.size() == maxhandlesize) {
                executeSql(entryNumber, insertEntrySql, route);
            }
        }
        // Writes the heads still buffered after the loop.
        if (headParam.size() > 0) {
            executeSql(headParam, insertHeadSql, route);
        }
        // 插入分录
        if (entryNumber.size() > 0) {
            // Writes the lines still buffered after the loop.
            executeSql(entryNumber, insertEntrySql, route);
        }
    }

    /**
     * Runs one batch insert, then empties the list. The callers' "size == 1000" checks depend on
     * this reset.
     */
    private static void executeSql(List<Object[]> headParam, String insertHeadSql,
            DBRoute route) {
        DB.executeBatch(route, insertHeadSql, headParam);
        headParam.clear();
    }

    /**
     * 根据单据删除单据序列号关系实体数据
     *
     * @param bills 目标单据对象集合
     */
    public static void deleteRelationByBill(DynamicObject[] bills) {
        // 若目标单据集合为空，直接返回
        if (bills == null || bills.length == 0) {
            // A null or empty array deletes nothing.
            return;
        }

        // 获取单据标识
        String billType = bills[0].getDataEntityType().getName();
        // 创建单据Id集合
        List<Object> billIds = new ArrayList<Object>(bills.length);
        // Collects primary keys. The bill type was read from the first bill, so mixed bill types
        // would be deleted under that single type.
        for (DynamicObject bill : bills) {
            // 获取单据Id
            Object id = bill.getPkValue();
            // 添加至Id集合中
            billIds.add(id);
        }
        // 删除单据Id集合业务单据序列号关系
        BillSNRelationHelper.deleteRelationByBillIds(billType, billIds.toArray(new Object[billIds.size()]));
    }

    /**
     * 根据单据ID集合删除对应单据序列号关系实体数据
     *
     * @param billType 单据标识
     * @param ids      单据ID数组
     */
    public static void deleteRelationByBillIds(String billType, Object[] ids) {
        // 根据ID集合创建对象集合
        List<Long> idsList = new ArrayList<Long>(ids.length);
        // Each id is converted through its string form, so it must be numeric; otherwise
        // Long.parseLong throws NumberFormatException.
        for (Object id : ids) {
            idsList.add(Long.parseLong(id.toString()));
        }

        // 目标单据标识、目标单据Id过滤条件
        QFilter filter = new QFilter("billtype", "=", billType).
                and("billid", "in", idsList);
        // 删除过滤后动态对象数据
        DeleteServiceHelper.delete("sbs_billsnrelation", filter.toArray());
    }

    /**
     * 当单据分录被删除时，调用该方法同步序列号
     *
     * @param billType     单据标识
     * @param billIds      单据ids
     * @param keepEntryIds 保留的分录id
     */
    public static void deleteSurplusRelation(String billType, Set<Object> billIds, Set<Object> keepEntryIds) {
        // Without bills there is nothing to delete.
        if (billIds == null || billIds.size() == 0) {
            return;
        }

        // Numeric copies of the bill ids, used by the filters and handed to the move-track
        // deletion.
        Set<Long> newbillIds = new HashSet<>(billIds.size());
        for (Object pk : billIds) {
            newbillIds.add(Long.parseLong(pk.toString()));
        }

        // With no kept entries, every relation of these bills is deleted. The follow-up then
        // removes by bill instead of by entry.
        if (keepEntryIds == null || keepEntryIds.size() == 0) {
            BillSNRelationHelper.deleteRelationByBillIds(billType, billIds.toArray());
            // Inside a transaction, the move-track deletion is registered as a global session
            // rather than run at once. The flag tells the registered handler which variant to
            // apply.
            if (TX.inTX()) {
                CommonParam param = new CommonParam();
                param.put("billtype", billType);
                param.put("newbillIds", newbillIds);
                // DELETE_BY_BILLS ("1") selects deletion by bill ids.
                param.put("flag", DELETE_BY_BILLS);
                doRegisterDelTX(param);
            } else {
                //直接执行删除
                SerialNumberDeletor.execDeleteByBills(billType, newbillIds);
            }
            return;
        }

        // Entry ids whose relations must survive. Relations of all other entries of these bills
        // are deleted.
        Set<Long> newkeepEntryIds = new HashSet<>(keepEntryIds.size());
        for (Object pk : keepEntryIds) {
            newkeepEntryIds.add(Long.parseLong(pk.toString()));
        }

        // 目标单据标识、目标单据Id、目标单据分录过滤条件
        QFilter filter = new QFilter("billtype", "=", billType)
                .and("billid", "in", newbillIds)
                .and("entryid", "not in", newkeepEntryIds);

        // 删除过滤后动态对象数据
        DeleteServiceHelper.delete("sbs_billsnrelation", filter.toArray());
        // As above, but the flag DELETE_BY_SURPLUS_ENTRIES ("2") is used and the kept entry ids
        // are passed along as well.
        if (TX.inTX()) {
            CommonParam param = new CommonParam();
            param.put("billtype", billType);
            param.put("newbillIds", newbillIds);
            param.put("newkeepEntryIds", newkeepEntryIds);
            param.put("flag", DELETE_BY_SURPLUS_ENTRIES);
            doRegisterDelTX(param);
        } else {
            //直接执行删除
            SerialNumberDeletor.execDeleteBySurplusEntries(billType, newbillIds, newkeepEntryIds);
        }
    }

    /**
     * 删除序列号与分录关系
     *
     * @param billType     单据标识
     * @param billIds      单据ids
     * @param keepEntryIds 保留的分录ids
     */
    public static void deleteSnBillRelation(String billType, Set<Object> billIds, Set<Object> keepEntryIds) {
        // Deletes relations in the same way as deleteSurplusRelation, but with no move-track
        // follow-up and no transaction registration.
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        if (keepEntryIds == null || keepEntryIds.size() == 0) {
            BillSNRelationHelper.deleteRelationByBillIds(billType, billIds.toArray());
        } else {
            // Ids are converted through their string form and must be numeric.
            Set<Long> newBillIds = billIds.stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toSet());
            Set<Long> newKeepEntryIds = keepEntryIds.stream().map(entryId -> Long.parseLong(entryId.toString())).collect(Collectors.toSet());
            QFilter filter = new QFilter("billtype", "=", billType)
                    .and("billid", "in", newBillIds)
                    .and("entryid", "not in", newKeepEntryIds);
            // 删除过滤后动态对象数据
            DeleteServiceHelper.delete("sbs_billsnrelation", filter.toArray());
        }
    }

    /**
     * Opens a global session "scm_bill_save" on the "sys" route in a new transaction
     * (REQUIRES_NEW). It registers handleDeleteSnMoveTrack of DeleteMoveTrackService with the
     * param and runs it synchronously. param must hold "newbillIds" as a Set of Long ids and
     * "billtype" as a String.
     */
    @SuppressWarnings("unchecked")
    public static void doRegisterDelTX(CommonParam param) {
        ECGlobalSession.begin("scm_bill_save", DBRoute.of("sys"), Propagation.REQUIRES_NEW);
        Set<Long> newbillIds = (Set<Long>) param.get("newbillIds");
        String billType = (String) param.get("billtype");
        ECGlobalSession.register("scmc", "sbs", "DeleteMoveTrackService", param, "handleDeleteSnMoveTrack");
        ECGlobalSession.setBusinessType("snDeleteMoveTrackService");
        // One business info entry per bill, in the form "billType#billId", for example
        // "typeX#1001".
        List<String> businessInfoList = new ArrayList<String>(newbillIds.size());
        for (Object billId : newbillIds) {
            businessInfoList.add(billType + "#" + billId.toString());
        }
        ECGlobalSession.setBusinessInfo(businessInfoList);
        // The session is synchronous rather than asynchronous.
        ECGlobalSession.setAsync(false);
    }

    /**
     * Flag values that deleteSurplusRelation places in the param. "1" means delete by bills, "2"
     * means delete by entries that were not kept.
     */
    private static final String DELETE_BY_BILLS = "1";
    private static final String DELETE_BY_SURPLUS_ENTRIES = "2";

    /**
     * 获取单据序列号数据
     *
     * @param billIds   单据id
     * @param billtype  单据类型
     * @param entrytype 配置方案的校验类型（分录key）
     * @param dims      所有的维度
     */
    public static DataSet getBillEntrySNRelationDataSet(Collection<Long> billIds, String billtype, String entrytype, Map<Integer, Map<String, Object>> dims) {
        // 添加维度字段查询
        StringBuilder selects = new StringBuilder(SELECTFIELD_INCLUDESRC);
        // Each dimension adds "entryentity.<relcolumn> as dim<seq>". For example, seq 2 with
        // relcolumn "lot" gives "entryentity.lot as dim2".
        if (dims != null && !dims.isEmpty()) {
            for (Map.Entry<Integer, Map<String, Object>> dim : dims.entrySet()) {
                Integer seq = dim.getKey();
                String dimkey = DIM_PRE + seq;
                Map<String, Object> dimval = dim.getValue();
                String relcolumn = (String) dimval.get("relcolumn");
                selects.append(",").append("entryentity.").append(relcolumn).append(" as ").
                        append(dimkey);
            }
        }

        // Also restricts to the entry key checked by the config scheme.
        QFilter filter = new QFilter("billid", "in", billIds).and("billtype", "=", billtype).
                and("entrykey", "=", entrytype);
        // No ordering is requested, unlike getBillSNRelationDataSet.
        return QueryServiceHelper.queryDataSet(BillSNRelationHelper.class.getName(),
                "sbs_billsnrelation",
                selects.toString(),
                filter.toArray(), "");
    }

    /**
     * 直接存关联序列号，不需要传DS方法
     *
     * @param billtype    单据类型
     * @param snrelations key=单据分录id，value=要保存的关系属性及序列号分录
     */
    @SuppressWarnings("unchecked")
    public static void writeSNrelations(String billtype, Map<Long, Map<String, Object>> snrelations) {
        // snrelations maps each target entry id to its head attributes (ENTRYKEY, BILLID, optional
        // SRC* and SRCISREQ) and a SNENTRIES list of line maps.
        if (snrelations == null || snrelations.isEmpty()) {
            return;
        }
        // 先删除这些分录已有的关联关系
        DeleteServiceHelper.delete("sbs_billsnrelation", new QFilter("entryid", "in", snrelations.keySet()).toArray());
        // Writes go through the "scm" route.
        DBRoute route = DBRoute.of("scm");

        // 1、获取序列号主单DS
        int headsize = snrelations.size();
        // One head per map key, so exactly headsize ids are reserved here.
        long[] headIds = DB.genLongIds("T_SBS_BILLSQNRELATION", headsize);
        int headIndex = 0;
        // Head rows are buffered and flushed 1000 at a time.
        List<Object[]> headParams = new ArrayList<>(1000);
        String insertHeadSql = "insert into T_SBS_BILLSQNRELATION"
                + " (FID,FBILLTYPE,FENTRYKEY,FBILLID,FENTRYID,FSRCBILLTYPE,FSRCENTRYKEY,FSRCBILLID,FSRCENTRYID,FSRCISREQ)"
                + "values(?,?,?,?,?,?,?,?,?,?)";

        // 2、获取序列号分录DS
        int entrysize = snrelations.values().stream().mapToInt(item -> item.size())
                .sum();
        // Ids reserved for line rows. When they run out, SNBillConfigHelper.genId supplies more.
        long[] entryIds = DB.genLongIds("T_SBS_BILLSQNRELATION_E", entrysize);
        int entryIndex = 0;
        String insertEntrySql = "insert into T_SBS_BILLSQNRELATION_E" + " (FID,FENTRYID,FSEQ,FSNNUMBER,FSNMAINFILEID,FINVORG,FHANDLESTATUS)"
                + "values(?,?,?,?,?,?,?)";
        List<Object[]> entryParams = new ArrayList<>(1000);// 分批保存
        // Each map entry yields one head row and one line row per item in its SNENTRIES list.
        for (Map.Entry<Long, Map<String, Object>> entry : snrelations.entrySet()) {
            Map<String, Object> relattrs = entry.getValue();// 当前分录的关系属性
            // Ten values, in the column order of insertHeadSql.
            Object[] headParam = new Object[10];
            if (headIndex < headIds.length) {
                headParam[0] = headIds[headIndex];
                headIndex++;
            } else {
                // Fallback id, taken when the reserved head ids run out.
                headParam[0] = SNBillConfigHelper.genId("T_SBS_BILLSQNRELATION");
            }
            headParam[1] = billtype;
            headParam[2] = relattrs.get("ENTRYKEY");
            headParam[3] = relattrs.get("BILLID");
            headParam[4] = entry.getKey();
            // Missing source info is written as " " for text columns, 0 for ids and "0" for
            // srcisreq.
            headParam[5] = relattrs.getOrDefault("SRCBILLTYPE", " ");
            headParam[6] = relattrs.getOrDefault("SRCENTRYKEY", " ");
            headParam[7] = relattrs.getOrDefault("SRCBILLID", 0L);
            headParam[8] = relattrs.getOrDefault("SRCENTRYID", 0L);
            headParam[9] = relattrs.getOrDefault("SRCISREQ", "0");

            headParams.add(headParam);

            // Flushes the head buffer at 1000 rows. executeSql clears it.
            if (headParams.size() == 1000) {
                executeSql(headParams, insertHeadSql, route);
            }

            // 保存分录内容
            List<Map<String, Object>> snentries = (List<Map<String, Object>>) relattrs.get("SNENTRIES");
            // An entry without SNENTRIES still gets its head row, but no lines.
            if (snentries == null || snentries.size() <= 0) {
                continue;
            }
            for (Map<String, Object> snentry : snentries) {
                Object[] entryParam = new Object[7];
                // The line points to the head created in this iteration.
                entryParam[0] = headParam[0];// 父ID
                if (entryIndex < entryIds.length) {
                    entryParam[1] = entryIds[entryIndex];
                    entryIndex++;
                } else {
                    entryParam[1] = SNBillConfigHelper.genId("T_SBS_BILLSQNRELATION_E");
                }
                entryParam[2] = snentry.get("SEQ");// 序号
                entryParam[3] = snentry.get("SNNUMBER");// 序列号编码
                // No main-file id is known here, so 0 is written.
                entryParam[4] = 0;// 序列号主档ID
                // A missing INVORG is written as 0.
                entryParam[5] = snentry.getOrDefault("INVORG", 0L);// 序列号库存组织
                entryParam[6] = "A";// 处理状态
                entryParams.add(entryParam);
                // Flushes the line buffer at 1000 rows, independently of the head buffer.
                if (entryParams.size() == 1000) {
                    executeSql(entryParams, insertEntrySql, route);
                }
            }
        }
        // Remaining heads are written before the remaining lines.
        if (headParams.size() > 0) {
            executeSql(headParams, insertHeadSql, route);
        }
        // Writes the lines still buffered after the loop.
        if (entryParams.size() > 0) {
            executeSql(entryParams, insertEntrySql, route);
        }
    }
}
