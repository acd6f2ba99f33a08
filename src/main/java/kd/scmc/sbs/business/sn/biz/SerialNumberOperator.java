/*
 * Writes a bill's serial numbers to the database for one configured bill and entry type, using
 * batched SQL on the serial master files, dimension entries, track rows and track relations. build
 * loads the configuration into fields. It drops bill ids that the shared hasHandleBillMap already
 * holds for this entry type and keeps only the lines whose material has serials enabled.
 * operateExec then runs the services named in the operation's snservices list in the order 1, 2,
 * 3, 4. Service 1 claims bd_snmutex records and creates or updates master files and relations, 2
 * and 4 roll back through operateSNDataUnHandle, and 3 runs operateSNDataAudit.
 * updateBillSnRelStatus afterwards sets the handle status on the bill's serial relation entries.
 */
package kd.scmc.sbs.business.sn.biz;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.util.BalQuery;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.sbs.business.sn.SNBillConfigHelper;
import kd.scmc.sbs.business.sn.mainfile.SNMainFileStatusCalHelper;
import kd.scmc.sbs.business.sn.mainfile.SNMainFileStatusValidateHelper;
import kd.scmc.sbs.common.model.sn.InvCounterEntity;

/**
 * 单据序列号操作类，该类会真实操作数据库，涉及该单据的序列号操作只能走本类去操作数据
 */
public class SerialNumberOperator
    implements Serializable {
    private static final Log logger = LogFactory.getLog(SerialNumberOperator.class);
    /**
     * 维度前缀
     */
    private static String DIM_PRE = "dim";
    /**
     * Columns requested from the balance query in getInvaccMap. Only rows with baseqty above zero
     * are kept, and their id becomes the line's balance id on the track row.
     */
    private static List<String> balCols = Arrays.asList("id", "baseqty");
    /**
     * Serial bill configuration record. buildOperator reads every setting below from it.
     */
    private DynamicObject cfg;
    /**
     * Bill ids passed by the caller, before the ids already handled for this entry type are
     * removed.
     */
    private List<Long> billIds;
    /**
     * Operation key that selects the operation attributes (opeAttrMap) from the configuration.
     */
    private String operate;
    /**
     * 单据已处理过的映射关系，key为分录类型，value为已处理的单据id
     */
    private Map<String, Set<Long>> hasHandleBillMap;
    /**
     * Handled-bill set for this entry type. When the shared map already holds one, this field is
     * that same set, so ids added here are seen by later instances that share the map.
     */
    private Set<Long> hasHandleBillIds;
    /**
     * 本次处理的单据
     */
    private Set<Long> handleBillIds;
    /**
     * 本次处理的单据
     */
    private Object[] handleBillIdsArray;
    /**
     * 序列号主数据档案类型
     */
    private Long masterfiletypeid;

    /**
     * Bill entity number, entry key and the entry's property path. entrypathId and seqcol are that
     * path with .id and .seq appended, and they read the line id and line number from query rows.
     */
    private String billtype;
    private String entrytype;
    private String entrypath;
    private String entrypathId;
    /**
     * When true, operateSNDataSubmit skips serial rows whose handlestatus is B.
     */
    private boolean allowsplit;
    private String seqcol;
    /**
     * Bill-line column of the material inventory record. It may be empty; lines are then resolved
     * through materialmastercol and invorgcol.
     */
    private String materialcol;
    private String materialmastercol;
    private String invorgcol;
    /**
     * Lot number column. An empty string means no lot column, and getBillSNDataSet then uses a
     * single space as the lot.
     */
    private String lotnumcol;
    /**
     * Per-line serial quantity column. buildOperator sums its absolute values into allbaseqty.
     */
    private String snbaseqtycol;
    /**
     * 所有单据行的基本分录序列号单位数量，用于主数据id和moveTrackId的批量获取
     */
    private int allbaseqty = 0;
    /**
     * Attributes of the current operation. The code reads snservices, snreqbill, occupymove and
     * invflu from it.
     */
    private Map<String, Object> opeAttrMap;
    /**
     * 序列号档案与单据行转换配置，key为序列号档案字段属性名称，value为单据行字段属性名称
     */
    private LinkedHashMap<String, String> snmainfMaps;
    /**
     * 序列号追踪与单据行转换配置，key为序列号追踪字段属性名称，value为单据行字段属性名称
     */
    private LinkedHashMap<String, String> trackMaps;
    /**
     * 序列号类单据配置
     */
    private List<DynamicObject> snEnterLists = new ArrayList<>();
    /**
     * 需要更新到序列号档案的单据列，以下称“主档更新列”
     */
    private List<DynamicObject> mainFileUpdate = new ArrayList<>();
    /**
     * 需要更新到序列号追踪的单据列，以下称“追踪更新列”
     */
    private List<DynamicObject> trackUpdate = new ArrayList<>();
    /**
     * 序列号唯一性控制
     */
    private Set<String> snUnqctrl;
    /**
     * 维度属性值
     */
    private Map<Integer, Map<String, Object>> dims;
    /**
     * Extension mapping for master files. The key is a bd_snmainfile field and the value is a
     * serial relation entry field read from the serial data row. Keys placed here are removed from
     * snmainfMaps.
     */
    private LinkedHashMap<String, String> snmainfExtRelMaps = new LinkedHashMap<>();
    /**
     * Extension mapping for track relations. The key is a bd_snmovetrack_rel field and the value
     * is a serial relation entry field copied from the serial data row.
     */
    private LinkedHashMap<String, String> trackExtRelMaps = new LinkedHashMap<>();
    /**
     * Taken from the operation attribute snreqbill. When true, no track rows or track relations
     * are written. The unhandle data is then read from master files occupied by these bills, and
     * the audit service changes nothing.
     */
    private boolean isreqbill;
    /**
     * 本次处理的单据行，key为分录id
     */
    private Map<Long, DynamicObject> billentriesMap;
    /**
     * 单据行与上游需求单据信息的映射：上游单据类型/id以及上游单据分录类型/id
     */
    private Map<Long, Map<String, Object>> reqbillMap;
    /**
     * Alias prefixes in getSNTrackAndMainfDataSet. They keep a relation column and a master file
     * column with the same field name apart in one row; for a field qty the aliases are t_qty and
     * m_qty.
     */
    private static final String TRACK_TAG = "t_";
    private static final String MAINFILE_TAG = "m_";
    /**
     * 单据序列号关联关系的实体
     */
    private String layoutType;
    /**
     * Properties of the bill serial relation entity, keyed by name. getColScale reads the decimal
     * scale from them.
     */
    private Map<String, IDataEntityProperty> billRelationProperties;
    /**
     * 不受删除影响的序列号档案字段映射
     */
    private LinkedHashMap<String, String> snMainFileNoConditionMap;

    /**
     * The only way to create an instance. The constructor loads configuration and, unless every
     * bill was already handled for this entry type, queries the bill lines, so building has
     * database cost before operateExec runs.
     */
    public static SerialNumberOperator build(DynamicObject cfg, List<Long> billIds, String operate,
        Map<String, Set<Long>> hasHandleBillMap) {
        return new SerialNumberOperator(cfg, billIds, operate, hasHandleBillMap);
    }

    private SerialNumberOperator(DynamicObject cfg, List<Long> billIds, String operate,
        Map<String, Set<Long>> hasHandleBillMap) {
        this.cfg = cfg;
        this.billIds = billIds;
        this.operate = operate;
        this.hasHandleBillMap = hasHandleBillMap;
        buildOperator();
    }

    /**
     * Copies configuration into fields and selects the lines to process. If every bill is already
     * in hasHandleBillMap for this entry type, billentriesMap becomes empty and both public
     * methods return at once. Otherwise each queried line is kept only when its material has
     * serials enabled. handleBillIds is rebuilt from the kept lines, so a bill without a
     * serial-enabled line drops out of every later query.
     */
    private void buildOperator() {
        masterfiletypeid = cfg.getDynamicObject("masterfiletype").getLong("id");
        billtype = cfg.getDynamicObject("srcbillobj").getString("number");
        entrytype = cfg.getString("srcbillentry");
        entrypath = SNBillConfigHelper.getEntryPath(billtype, entrytype);
        entrypathId = entrypath + ".id";
        allowsplit = cfg.getBoolean("allowsplit");
        opeAttrMap = SNBillConfigHelper.getCfgOpeAttrMap(cfg, operate);
        // Requires opeAttrMap to carry snreqbill as a Boolean; unboxing a missing value throws.
        isreqbill = (Boolean)opeAttrMap.get("snreqbill");
        seqcol = entrypath + ".seq";
        materialcol = SNBillConfigHelper.getMaterialCol(cfg);
        materialmastercol = SNBillConfigHelper.getMaterialMasterCol(cfg);
        // 未配置物料主数据列时，取单据行物料的masterid
        if (StringUtils.isNotEmpty(materialcol) && StringUtils.isEmpty(materialmastercol)) {
            // For example, a material column entry.material becomes entry.material.masterid.
            materialmastercol = materialcol + ".masterid";
        }
        invorgcol = SNBillConfigHelper.getInvOrgSrcCol(cfg);
        lotnumcol = SNBillConfigHelper.getLotNumSrcCol(cfg);
        snbaseqtycol = SNBillConfigHelper.getSnBaseqtyCol(cfg);
        // getOrDefault does not store a new set in the shared map. The set is registered only once
        // lines have been found.
        this.hasHandleBillIds = hasHandleBillMap.getOrDefault(entrytype, new HashSet<>(billIds.size()));
        this.handleBillIds = new HashSet<>(billIds);
        // Bills already taken for this entry type by an earlier instance sharing the map are
        // removed, so each bill line is handled once per entry type in a shared run.
        this.handleBillIds.removeAll(this.hasHandleBillIds);
        if (this.handleBillIds.isEmpty()) {
            this.billentriesMap = Collections.emptyMap();
            return;
        }
        // These lookups run only when work remains, so fully handled calls skip them.
        this.snUnqctrl = SNBillConfigHelper.getSnUnqctrl();
        this.dims = SNBillConfigHelper.getSndims();
        snEnterLists = SNBillConfigHelper.getSnEnterMaps(cfg);
        getSnMainfAndTrackMaps();
        billRelationProperties = SNBillConfigHelper.getBillRelationProperties(cfg);
        layoutType = SNBillConfigHelper.getLayoutType(cfg);
        // 查询需处理的单据行
        QFilter filter = buildBillFilter();
        String billSelectProps = buildBillSelectProps();
        // One row per bill line, holding the columns from buildSelectProps. The filter already
        // limits the rows to serial-enabled materials when materialcol is set, and to the
        // configured bill filter.
        DynamicObjectCollection billentries = QueryServiceHelper.query(billtype, billSelectProps, filter.toArray());
        billentriesMap = new HashMap<>(billentries.size());
        if (billentries != null && billentries.size() > 0) {
            // Cleared so it can be refilled with only the bills that have at least one
            // serial-enabled line.
            this.handleBillIds.clear();
            // 保存所有单据行基本分录序列号单位数量
            for (DynamicObject billentry : billentries) {
                Long billId = billentry.getLong("id");
                Long entryId = billentry.getLong(entrypathId);
                // Sum of absolute line quantities, used as the batch size for pre-generated ids.
                // For example, lines with -3 and 2 give 5.
                allbaseqty += Math.abs(billentry.getInt(snbaseqtycol));
                // 移除未启用序列号的单据行
                boolean enableSerial = false;
                // Checks enablement line by line. With a material column, the material inventory
                // record must have enableserial set to true. Otherwise the inventory info is
                // looked up by master id and inventory org, and a missing record counts as not
                // enabled.
                if (StringUtils.isNotEmpty(materialcol)) {
                    Long materialInvId = billentry.getLong(materialcol);
                    final QFilter invInfoFilter =
                        new QFilter("id", "=", materialInvId).and("enableserial", "=", true);
                    enableSerial = QueryServiceHelper.exists("bd_materialinventoryinfo", invInfoFilter.toArray());
                } else {
                    Long materialMasterId = billentry.getLong(materialmastercol);
                    long invOrgId = billentry.getLong(invorgcol);
                    DynamicObject materialInvInfo = SNBillConfigHelper.getMaterialInvInfo(materialMasterId, invOrgId);
                    if (materialInvInfo != null) {
                        enableSerial = materialInvInfo.getBoolean("enableserial");
                    }
                }
                if (!enableSerial) {
                    continue;
                }
                // Marks the bill as taken for this entry type for any later instance that shares
                // the map.
                hasHandleBillIds.add(billId);
                this.handleBillIds.add(billId);
                this.billentriesMap.put(entryId, billentry);
            }
            // Registers the set only when the key is absent. When it is present, hasHandleBillIds
            // is already that set and has been updated in place.
            if (!hasHandleBillMap.containsKey(entrytype)) {
                hasHandleBillMap.put(entrytype, hasHandleBillIds);
            }
            // Array form for SqlBuilder.appendIn in the raw SQL queries. It stays null when the
            // query returns no lines, but billentriesMap is then empty and no query that reads it
            // runs.
            this.handleBillIdsArray = this.handleBillIds.toArray();
        }
    }

    /**
     * 构建单据条件
     * 
     * @return
     */
    private QFilter buildBillFilter() {
        // Starts from the remaining bill ids. It adds enableserial on the material's inventory
        // record when a material column exists, and then adds the parsed configured bill filter
        // when parsing yields one.
        QFilter filter = new QFilter("id", "in", handleBillIds);
        // 只取启用序列号的物料
        if (StringUtils.isNotEmpty(materialcol)) {
            filter.and(materialcol + ".enableserial", "=", Boolean.TRUE);
        }
        QFilter cfgFilter = SNBillConfigHelper.parseBillFilter(cfg.getString("billfilter"), this.billtype);
        if (cfgFilter != null) {
            filter.and(cfgFilter);
        }
        return filter;
    }

    /**
     * 构建单据数据属性
     * 
     * @return
     */
    private String buildBillSelectProps() {
        // The select list starts with id and the entry id. A set of line columns follows, so a
        // column named by both a mapping and a fixed setting is selected once. Columns are read
        // back by name, so their order within the set does not matter.
        StringBuilder selectPropsBuilder = new StringBuilder("id");
        selectPropsBuilder.append(',').append(entrypathId);
        Set<String> selectSourceCols = new HashSet<>(snmainfMaps.size() + trackMaps.size() + 6);
        selectSourceCols.add(seqcol);
        selectSourceCols.add("billno");
        if (StringUtils.isNotEmpty(materialcol)) {
            selectSourceCols.add(materialcol);
        }
        if (StringUtils.isNotEmpty(materialmastercol)) {
            selectSourceCols.add(materialmastercol);
        }
        selectSourceCols.add(invorgcol);
        // lotnumcol must be non-null; an empty value means no lot column is selected.
        if (!lotnumcol.isEmpty()) {
            selectSourceCols.add(lotnumcol);
        }
        selectSourceCols.add(snbaseqtycol);
        if (snmainfMaps.size() > 0) {
            selectSourceCols.addAll(snmainfMaps.values());
        }
        if (trackMaps.size() > 0) {
            selectSourceCols.addAll(trackMaps.values());
        }
        selectPropsBuilder.append(',').append(String.join(",", selectSourceCols));
        return selectPropsBuilder.toString();
    }

    /**
     * Runs the services listed in snservices. For service 1, old tracks are cleared, tracks are
     * refreshed, mutex records are claimed, occupation is checked, and master files and relations
     * are written. The mutex records are removed in finally, so they are released whether the
     * writes succeed or throw.
     */
    public void operateExec() {
        if (billentriesMap.isEmpty()) {
            return;
        }
        // Requires the attribute map to carry snservices as a list of strings.
        List<String> snServicesList = (List<String>)opeAttrMap.get("snservices");
        // The upstream requirement chain is built only for services 2 and 4, because only
        // operateSNDataUnHandle reads reqbillMap, through getRollBackReqBillMap.
        if (snServicesList.contains("2") || snServicesList.contains("4")) {
            // 构造源单反写映射关系
            reqbillMap = new HashMap<>();
            getReqBillMap(billentriesMap.keySet(), reqbillMap);
        }
        if (snServicesList.contains("1")) {
            SerialNumberOldOperator.clearOldmovetrack(handleBillIds);
            // Track rows are written first so that entryTrackMap holds a track id for each line
            // when new track relations are inserted.
            Map<Long, Long> entryTrackMap = refreshSnmoveTrack();
            Set<Long> mutexIds;
            // The serial data set is queried twice because a DataSet is read once. The first read
            // claims mutex records, and the second feeds checkOccupy through a copy and then
            // operateSNDataSubmit.
            try (DataSet serialNumberDataSet = getBillSNDataSet()) {
                mutexIds = checkMutex(serialNumberDataSet);
            }
            // If checkOccupy throws or a write fails, the finally block still deletes the mutex
            // records claimed above.
            try {
                try (DataSet serialNumberDataSet = getBillSNDataSet()) {
                    try (DataSet dataSet = serialNumberDataSet.copy()) {
                        checkOccupy(dataSet);
                        operateSNDataSubmit(serialNumberDataSet, entryTrackMap);
                    }
                }
            } finally {
                removeMutex(mutexIds);
            }

        }
        if (snServicesList.contains("2")) {
            // 处理老版本单据反拉序列号
            new SerialNumberOldOperator(billtype, entrytype, entrypath, handleBillIds, billentriesMap, materialmastercol,
                "2", opeAttrMap).handleOldmovetrack();
            // Reads master files linked through track rows in status B, without maxrelid and with
            // trackercounter, which decides whether a master file is deleted.
            try (DataSet serialNumberDataSet = getSNTrackAndMainfDataSet("B", false, true);) {
                operateSNDataUnHandle(serialNumberDataSet, "2");
            }
        }
        if (snServicesList.contains("3")) {
            // 处理老版本单据反拉序列号
            new SerialNumberOldOperator(billtype, entrytype, entrypath, handleBillIds, billentriesMap, materialmastercol,
                "3", opeAttrMap).handleOldmovetrack();
            // Without balance info, the balance type is a single space and getInvaccMap returns an
            // empty map, so each track row gets balance id 0.
            Map<String, Object> balanceinfo = SNBillConfigHelper.getBalanceInfo(cfg);
            String balancetype = " ";
            if (balanceinfo != null) {
                balancetype = (String)balanceinfo.get("balancetype");
            }
            Map<Long, Long> invaccMap = getInvaccMap(balanceinfo);
            // Track rows in status B, with neither maxrelid nor trackercounter, since the audit
            // path needs neither.
            try (DataSet serialNumberDataSet = getSNTrackAndMainfDataSet("B", false, false);) {
                operateSNDataAudit(serialNumberDataSet, invaccMap, balancetype);
            }
        }
        if (snServicesList.contains("4")) {
            // 处理老版本单据反拉序列号
            new SerialNumberOldOperator(billtype, entrytype, entrypath, handleBillIds, billentriesMap, materialmastercol,
                "4", opeAttrMap).handleOldmovetrack();
            // Track rows in status C, with maxrelid for restoring master file fields and
            // trackercounter for deletion.
            try (DataSet serialNumberDataSet = getSNTrackAndMainfDataSet("C", true, true);) {
                operateSNDataUnHandle(serialNumberDataSet, "4");
            }
        }
    }

    /**
     * Sets the handle status of the bill's serial relation entries to B when service 1 is listed,
     * and to A when 2 or 4 is listed. If 1 and 2 are both listed, A is written last and is the
     * status that remains.
     */
    public void updateBillSnRelStatus() {
        if (billentriesMap.isEmpty()) {
            return;
        }
        List<String> snServicesList = (List<String>)opeAttrMap.get("snservices");

        if (snServicesList.contains("1")) {
            updBillSnRelTo("B");
        }
        if (snServicesList.contains("2") || snServicesList.contains("4")) {
            updBillSnRelTo("A");
        }
    }

    /**
     * 检查是否可以新增占用
     * 
     * @param dataSet
     */
    private void checkOccupy(DataSet dataSet) {
        // Collects a message for each serial row whose master file is occupied by a different bill
        // and for which SNMainFileStatusValidateHelper.checkOccupyMove reports a conflict. It then
        // throws one KDBizException with all the messages, so every line appears in a single
        // error. Rows with no occupier, or with an occupier id of 0, pass.
        StringBuilder msgBuilder = new StringBuilder();
        for (Row row : dataSet) {
            Long billId = row.getLong("billid"), entryId = row.getLong("entryid"),
                occupyBillId = row.getLong("occupybillid"), occupyBillEntryId = row.getLong("occupybillentryid");
            if (occupyBillId != null && !occupyBillId.equals(0L) && occupyBillEntryId != null
                && !occupyBillEntryId.equals(0L) && !billId.equals(occupyBillId)) {
                if (SNMainFileStatusValidateHelper.checkOccupyMove(billId, billtype, entryId, entrytype, occupyBillId,
                    occupyBillEntryId)) {
                    String billNo = row.getString("billno");
                    Integer seq = row.getInteger("entrylineseq");
                    String snNumber = row.getString("snnumber");
                    msgBuilder.append(getOccupyMsg(billNo, seq, snNumber));
                }
            }
        }
        if (msgBuilder.length() > 0) {
            throw new KDBizException(msgBuilder.toString());
        }
    }

    /**
     * 校验同一序列号是否被多次新增或引用
     *
     * @param serialNumberDataSet
     * @return
     */
    private Set<Long> checkMutex(DataSet serialNumberDataSet) {
        // Deletes mutex rows older than ten minutes first, so records left by an operation that
        // never reached removeMutex stop blocking after that time.
        removeTimeOutMutex();
        List<DynamicObject> mutexList = new ArrayList<>();
        Set<String> keyMap = new HashSet<>();
        Set<String> snNumbers = new HashSet<>();
        Set<Long> invOrgIds = new HashSet<>();
        Set<Long> materialIds = new HashSet<>();
        Set<String> curBillNos = new HashSet<>();
        // 这里把每个序列号生成一条记录
        ORM orm = ORM.create();
        for (Row row : serialNumberDataSet) {
            Long invorgid = row.getLong("mfinvorg");
            // 序列号档案不存在，取序列号的库存组织
            if (isEmpty(invorgid)) {
                invorgid = row.getLong("sninvorg");
            }
            // 序列号的库存组织为空，取单据行的库存组织
            if (isEmpty(invorgid)) {
                invorgid = row.getLong("invorgid");
            }
            // The inventory org used in the key falls back from the master file to the serial and
            // then to the bill line, so a serial with no master file is still keyed by an org.
            String snNumber = row.getString("snnumber");
            Long materialMasterId = row.getLong("materialmasterid");
            String billno = row.getString("billno");
            curBillNos.add(billno);
            // The key is the plain concatenation of org id, serial and master id; org 100, serial
            // SN01 and material 200 give 100SN01200. Only the first row per key creates a mutex
            // record, so repeats within this batch do not conflict with each other.
            boolean notExist = keyMap.add(invorgid + snNumber + materialMasterId);
            if (notExist) {
                // 创建互斥数据对象
                DynamicObject mutexInfo = orm.newDynamicObject("bd_snmutex");
                mutexInfo.set("invorg", invorgid);
                mutexInfo.set("snnumber", snNumber);
                mutexInfo.set("material", materialMasterId);
                mutexInfo.set("billno", billno);
                mutexInfo.set("entryseq", row.getInteger("entrylineseq"));
                mutexList.add(mutexInfo);
            }
            // 合计序列号、库存组织、物料id
            snNumbers.add(snNumber);
            invOrgIds.add(invorgid);
            materialIds.add(materialMasterId);
        }
        // The save below runs in a requiresNew transaction that commits when its block closes.
        // Other operations therefore see these mutex rows before the caller's transaction ends.
        Object[] savedMutexes;
        // 在新事务中保存互斥数据，使其立即提交
        try (TXHandle txHandle = TX.requiresNew()) {
            // 保存互斥数据
            savedMutexes = SaveServiceHelper.save(mutexList.toArray(new DynamicObject[0]));
        }
        // 记录此次操作的所有互斥数据的id，若分配的序列号重复，需要清空这些数据后抛出异常
        Set<Long> addedMutexIds = new HashSet<>(savedMutexes.length);
        for (Object savedMutex : savedMutexes) {
            long mutexId = ((DynamicObject)savedMutex).getLong("id");
            addedMutexIds.add(mutexId);
        }

        // 查询本次序列号对应的所有互斥数据记录，包括其他操作尚未释放的
        QFilter filter =
            new QFilter("invorg", "in", invOrgIds).and("material", "in", materialIds).and("snnumber", "in", snNumbers);
        // The read of all mutex rows for these serials runs under the bd_snmutex distributed lock,
        // which is closed right after the query.
        DLock lock = DLock.create("bd_snmutex");// 加锁
        DynamicObjectCollection mutexInfos;
        try {
            lock.lock();
            mutexInfos = QueryServiceHelper.query(getClass().getName(), "bd_snmutex",
                "billno,entryseq,invorg,snnumber,material", filter.toArray(), "");
        } finally {
            if (lock != null) {
                lock.close();// 释放锁
            }
        }
        StringBuilder msgBuilder = new StringBuilder();
        Map<String, Set<DynamicObject>> mutexMap = new HashMap<>();
        for (DynamicObject mutexInfo : mutexInfos) {
            String snNumber = mutexInfo.getString("snnumber");
            Long invOrgId = mutexInfo.getLong("invorg");
            Long materialId = mutexInfo.getLong("material");
            String key = invOrgId + snNumber + materialId;// 组合key
            // Each column was filtered with IN separately, so the query can return org, serial and
            // material combinations that were never claimed here. The combined key check drops
            // those.
            if (!keyMap.contains(key)) {
                continue;
            }
            mutexMap.computeIfAbsent(key, k -> new HashSet<>()).add(mutexInfo);
        }
        // A key with two or more mutex rows is contested. Only rows whose bill number belongs to
        // this batch are reported, so the message names this operation's own lines.
        for (Set<DynamicObject> mutexs : mutexMap.values()) {
            if (mutexs.size() > 1) {
                for (DynamicObject mutex : mutexs) {
                    String billno = mutex.getString("billno");
                    if (curBillNos.contains(billno)) {
                        int entrySeq = mutex.getInt("entryseq");
                        String snNumber = mutex.getString("snnumber");
                        msgBuilder.append(getOccupyMsg(billno, entrySeq, snNumber));
                    }
                }
            }
        }
        // 存在重复序列号，清除本次新增的互斥数据
        if (msgBuilder.length() > 0) {
            // This operation's mutex rows are deleted before the exception, so a failed check
            // leaves no claim behind.
            removeMutex(addedMutexIds);
            throw new KDBizException(msgBuilder.toString());
        }
        return addedMutexIds;
    }

    /**
     * Builds one message line: the bill number, a colon, the localized line text and the localized
     * duplicate-serial text. The hyphen in the resource text is removed and the second placeholder
     * gets an empty string, so only the serial number shows. Each message ends with a newline, so
     * several can be joined.
     */
    private String getOccupyMsg(String billno, int entrySeq, String snNumber) {
        StringBuilder msgBuilder = new StringBuilder();
        // 第1行
        msgBuilder.append(billno).append(":");
        msgBuilder.append(String.format(ResManager.loadKDString("第%1$s行", "SupplyRelationSaveValidator_3",
            "scmc-sbs-form", new Object[0]), entrySeq));
        String msg = ResManager.loadKDString("引用了已被其他单据引用的序列号：%1$s-%2$s。",
            "SNMainFileStatusValidateHelper_5", "scmc-sbs-form", new Object[0]);
        msg = msg.replace("-", "");
        msg = String.format(msg, snNumber, "");
        msgBuilder.append(msg).append("\n");
        return msgBuilder.toString();
    }

    /**
     * 清除序列号互斥数据
     *
     * @param mutexIds
     */
    private void removeMutex(Set<Long> mutexIds) {
        // Null or empty input does nothing. The delete runs in its own new transaction, so it
        // commits even when the surrounding transaction rolls back after an error.
        if (mutexIds == null || mutexIds.isEmpty()) {
            return;
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("bd_snmutex");
        // 重新开启一个事务，删除本次新增的互斥数据
        try (TXHandle tx = TX.requiresNew()) {
            DeleteServiceHelper.delete(entityType, mutexIds.toArray());
        }
    }

    private void removeTimeOutMutex() {
        // The cutoff is ten minutes before now. Any mutex row created at or before it is deleted
        // in a transaction of its own.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, -10);
        Date time = calendar.getTime();
        QFilter qFilter = new QFilter("createtime", "<=", time);
        try (TXHandle txHandle = TX.requiresNew()) {
            DeleteServiceHelper.delete("bd_snmutex", qFilter.toArray());
        }
    }

    /**
     * 更新序列号追踪，返回单据行id与追踪id的映射
     * 
     * @return
     */
    private Map<Long, Long> refreshSnmoveTrack() {
        // Ensures that each line has one track row with snmainfile 0, and returns a map from line
        // id to track id. Lines that already have such a row get its mapped fields updated and
        // status B. Lines without one get a new row with status B. Requirement bills write no
        // tracks and get an empty map.
        if (isreqbill) {
            return Collections.emptyMap();
        }
        // 列：billid billentryid
        RowMeta billentryRowMeta = new RowMeta(
            new Field[] {new Field("billid", DataType.LongType), new Field("billentryid", DataType.LongType)});
        // In-memory data set of bill id and line id, one row per line in billentriesMap.
        DataSetBuilder billentryDsBuilder = Algo.create(getClass().getName()).createDataSetBuilder(billentryRowMeta);
        for (DynamicObject billentry : billentriesMap.values()) {
            Long billid = billentry.getLong("id");
            Long billentryid = billentry.getLong(entrypathId);
            billentryDsBuilder.append(new Object[] {billid, billentryid});
        }
        DataSet billentryDataSet = billentryDsBuilder.build();
        // 查询各个单据在追踪表中的记录，列：trackid pub_billid pub_billentryid
        DataSet snmoveTrackPubDataSet =
            QueryServiceHelper.queryDataSet(getClass().getName(), "bd_snmovetrack",
                "id as trackid,billid as pub_billid,billentryid as pub_billentryid",
                new QFilter("billid", "in", handleBillIds).and("billentryid", "in", billentriesMap.keySet())
                    .and("snmainfile", "=", 0).toArray(),
                "");
        DataSet billRelationDataSet = null;
        if (trackUpdate.size() > 0) {
            // 构造单据关联关系源数据集
            StringBuilder relSelectCol = new StringBuilder();
            relSelectCol.append("billid as r_billid, entryid as r_entryid");
            // When track fields are configured, the lines are inner-joined to the bill's relation
            // rows, so lines with no relation row are dropped and get no track. If the relation
            // query is empty, the join is skipped and every line stays.
            billRelationDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), layoutType,
                relSelectCol.toString(), new QFilter[] {
                    new QFilter("billid", "in", handleBillIds).and("entryid", "in", billentriesMap.keySet())},
                "");
            if (billRelationDataSet.hasNext()) {
                billentryDataSet = billentryDataSet.join(billRelationDataSet).on("billid", "r_billid")
                    .on("billentryid", "r_entryid")
                    .select(billentryDataSet.getRowMeta().getFieldNames(),
                        billRelationDataSet.getRowMeta().getFieldNames())
                    .finish();
            }
        }
        // 输出entryTrackMap
        Map<Long, Long> entryTrackMap = new HashMap<>(billentriesMap.size());
        // The left join keeps lines without a track row. Their trackid is null, and they get an
        // insert below.
        DataSet resultDataSet = billentryDataSet.leftJoin(snmoveTrackPubDataSet).on("billid", "pub_billid")
            .on("billentryid", "pub_billentryid")
            .select(billentryDataSet.getRowMeta().getFieldNames(), new String[] {"trackid"}).finish();
        // The relation rows feed the join read in this loop, so they are closed after it.
        try (DataSet relCloseable = billRelationDataSet; DataSet closeable = resultDataSet;) {
            // 新增、更新序列号追踪的sql
            String sntrackInsertSql = buildSNTrackInsertSql();
            List<Object[]> sntrackInsertParams = new ArrayList<>(1000);
            String sntrackUpdateSql = buildSNTrackUpdateSql();
            List<Object[]> sntrackUpdateParams = new ArrayList<>(1000);
            long[] trackIds = null;
            int trackIndex = 0;
            for (Row row : resultDataSet) {
                Long billid = row.getLong("billid"), entryid = row.getLong("billentryid"),
                    trackid = row.getLong("trackid");
                // The first missing track fetches a batch of allbaseqty ids, and any need beyond
                // the batch uses genId one id at a time. For example, with allbaseqty 2 and three
                // new lines, two lines use batch ids and the third uses genId.
                if (isEmpty(trackid)) {
                    // 批量预取id，不够时再单个生成
                    if (trackIds == null) {
                        trackIds = SNBillConfigHelper.batchGenId("t_bd_snmovetrack", allbaseqty);
                    }
                    if (trackIndex < trackIds.length) {
                        trackid = trackIds[trackIndex++];
                    } else {
                        trackid = SNBillConfigHelper.genId("t_bd_snmovetrack");
                    }
                    Object[] sntrackInsertParam = genSNTrackInsertParam(billid, entryid, trackid, row);
                    // Reads back the id stored as the first insert parameter, which is the id just
                    // chosen.
                    trackid = (Long)sntrackInsertParam[0];
                    sntrackInsertParams.add(sntrackInsertParam);
                    // Flushes every 1000 rows. executeBatchSql clears the list, so the size check
                    // fires again at the next 1000.
                    if (sntrackInsertParams.size() == 1000) {
                        executeBatchSql(sntrackInsertParams, sntrackInsertSql);
                    }
                } else {
                    Object[] sntrackUpdateParam = genSNTrackUpdateParam(trackid, entryid, row);
                    sntrackUpdateParams.add(sntrackUpdateParam);
                    if (sntrackUpdateParams.size() == 1000) {
                        executeBatchSql(sntrackUpdateParams, sntrackUpdateSql);
                    }
                }
                // Both inserted and existing tracks are recorded, so operateSNDataSubmit can link
                // each new relation to its line's track.
                entryTrackMap.put(entryid, trackid);
            }
            // Flushes the partial batches left after the loop.
            if (sntrackInsertParams.size() > 0) {
                executeBatchSql(sntrackInsertParams, sntrackInsertSql);
            }
            if (sntrackUpdateParams.size() > 0) {
                executeBatchSql(sntrackUpdateParams, sntrackUpdateSql);
            }
        }
        return entryTrackMap;
    }

    /**
     * 获取单据的序列号记录：单据序列号关联关系、单据行物料及库存组织、序列号档案信息、维度值dim1~N，
     * 非源单反写时再关联已有的追踪关联记录id
     * 
     * @return
     */
    private DataSet getBillSNDataSet() {
        // billentryDataSet列：billentryid, materialmasterid, materialid, invorgid, lotnum, entrylineseq, billno
        RowMeta billentryRowMeta = new RowMeta(
            new Field[] {new Field("billentryid", DataType.LongType), new Field("materialmasterid", DataType.LongType),
                new Field("materialid", DataType.LongType), new Field("invorgid", DataType.LongType),
                new Field("lotnum", DataType.StringType), new Field("entrylineseq", DataType.IntegerType),
                new Field("billno", DataType.StringType)});
        // Builds an in-memory row per line with material, org, lot, line number and bill number.
        // These rows are inner-joined to the relation entries and then left-joined to the master
        // files and existing relations.
        DataSetBuilder billentryDsBuilder = Algo.create(getClass().getName()).createDataSetBuilder(billentryRowMeta);
        Set<Long> materialmasterids = new HashSet<>(billentriesMap.size());
        // Each line resolves both ids. With a master column, the inventory id comes from the
        // material column or from a lookup by master id and org. With only a material column, the
        // master id is looked up from that column.
        for (DynamicObject billentry : billentriesMap.values()) {
            Long billentryid = billentry.getLong(entrypathId);
            Long invorgid = billentry.getLong(invorgcol);
            Long materialmasterid = null, materialid = null;
            if (StringUtils.isNotEmpty(materialmastercol)) {
                materialmasterid = billentry.getLong(materialmastercol);
                if (StringUtils.isEmpty(materialcol)) {
                    materialid = SNBillConfigHelper.getMaterialInvInfoId(materialmasterid, invorgid);
                } else {
                    materialid = billentry.getLong(materialcol);
                }
            } else {
                materialid = billentry.getLong(materialcol);
                materialmasterid = SNBillConfigHelper.getMaterialMasterId(materialid);
            }
            Integer entrylineseq = billentry.getInt(seqcol);
            String lotnum = null;
            if (!lotnumcol.isEmpty()) {
                lotnum = billentry.getString(lotnumcol);
            } else {
                lotnum = null;
            }
            // A missing or empty lot becomes a single space. genSNmainfInsertParam writes the same
            // value, so lot-unique joins match master files created here.
            if (lotnum == null || lotnum.isEmpty()) {
                lotnum = " ";
            }
            materialmasterids.add(materialmasterid);
            String billno = billentry.getString("billno");
            billentryDsBuilder.append(
                new Object[] {billentryid, materialmasterid, materialid, invorgid, lotnum, entrylineseq, billno});
        }
        DataSet billentryDataSet = billentryDsBuilder.build();
        // 单据序列号关联关系源数据集
        List<String> billSnRelationFixCols = Arrays.asList("billtype", "billid", "entrykey", "entryid", "srcbilltype",
            "srcbillid", "srcentrykey", "srcentryid", "srcisreq", "snnumber", "handlestatus");
        StringBuilder selectsBuilder = new StringBuilder(
            "billtype, billid, entrykey, entryid, srcbilltype, srcbillid, srcentrykey, srcentryid, srcisreq, entryentity.snnumber as snnumber, entryentity.invorg as sninvorg,entryentity.handlestatus as handlestatus");
        // 序列号档案数据列：mainfileid mfsnnumber mfmaterialid mfinvorg mflotnumber occupybillid occupybilltype occupybillentryid occupybillentrytype
        StringBuilder mainFileCols = new StringBuilder(
            "id as mainfileid,number as mfsnnumber, material as mfmaterialid,invorg as mfinvorg,lotnumber as mflotnumber,occupybillid,occupybilltype,occupybillentryid,occupybillentrytype");
        // 序列号档案与序列号追踪的扩展关联字段去重
        Set<String> billSnRelationExtCols = new HashSet<>(snmainfExtRelMaps.size() + trackExtRelMaps.size());
        // The extension fields for master files and for track relations are merged into one set,
        // so a field used by both is selected once.
        for (String billsncol : snmainfExtRelMaps.values()) {
            billSnRelationExtCols.add(billsncol);
        }
        for (String billsncol : trackExtRelMaps.values()) {
            billSnRelationExtCols.add(billsncol);
        }
        List<String> billSnRelationCols = new ArrayList<>(
            billSnRelationFixCols.size() + billSnRelationExtCols.size() + mainFileUpdate.size() + dims.size());
        // Each configured track column is selected once from the relation entity under its track
        // column name. A later mapping with the same track column is skipped.
        if (snEnterLists.size() > 0) {
            for (DynamicObject object : snEnterLists) {
                String relationCol = object.getString("billsnrelationcol");
                String moveTrackCol = object.getString("snmovetrackrelcol");
                // 同一追踪字段只取一次
                if (billSnRelationCols.contains(moveTrackCol)) {
                    continue;
                }
                // 构造selects
                billSnRelationCols.add(moveTrackCol);
                selectsBuilder.append(",").append(relationCol).append(" as ").append(moveTrackCol);
            }
        }
        // Extension fields are selected from the relation's entryentity under their own names,
        // which genSNmainfInsertParam and genSNTrackrelInsertParam then read from the row.
        for (String billsncol : billSnRelationExtCols) {
            selectsBuilder.append(",entryentity.").append(billsncol).append(" as ").append(billsncol);
        }
        // billSnRelationCols names every relation column kept through the join. Order does not
        // matter, since columns are later read by name.
        billSnRelationCols.addAll(billSnRelationFixCols);
        billSnRelationCols.addAll(billSnRelationExtCols);
        // Each dimension's relation column is selected as dim plus its sequence, for example dim1.
        // operateSNDataSubmit reads it back when it creates dimension entries for a new master
        // file.
        if (!dims.isEmpty()) {
            for (Map.Entry<Integer, Map<String, Object>> dim : dims.entrySet()) {
                Integer dimseq = dim.getKey();
                String dimkey = DIM_PRE + dimseq;
                Map<String, Object> dimval = dim.getValue();
                String relcolumn = (String)dimval.get("relcolumn");
                billSnRelationCols.add(dimkey);
                selectsBuilder.append(",entryentity.").append(relcolumn).append(" as ").append(dimkey);
            }
        }
        // Relation rows for these bills, this bill type and this entry key. The inner join on
        // entry id drops rows whose line was filtered out in buildOperator. The serial's org falls
        // back to the line's org when it is null or 0.
        DataSet billSnRelationDataSet =
            QueryServiceHelper.queryDataSet(getClass().getName(), layoutType, selectsBuilder.toString(),
                new QFilter("billid", "in", handleBillIds).and("billtype", "=", billtype)
                    .and("entrykey", "=", entrytype).toArray(),
                "");
        // 关联关系列 + materialmasterid materialid invorgid lotnum entrylineseq sninvorg billno
        DataSet billSnRelWithMatDataSet = billSnRelationDataSet.join(billentryDataSet).on("entryid", "billentryid")
            .select(billSnRelationCols.toArray(new String[billSnRelationCols.size()]),
                new String[] {"materialmasterid", "materialid", "invorgid", "lotnum", "entrylineseq",
                    "case when sninvorg is null or sninvorg = 0 then invorgid else sninvorg end sninvorg", "billno"})
            .finish().filter("entrylineseq is not null");
        // Only master files of the lines' materials and of the configured master file type are
        // considered.
        DataSet snMainFileDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_snmainfile",
            mainFileCols.toString(), new QFilter("material", "in", materialmasterids)
                .and("masterfiletype", "=", masterfiletypeid).toArray(),
            "");
        // 按序列号、物料及唯一性控制关联序列号档案
        JoinDataSet tempDataSet = billSnRelWithMatDataSet.leftJoin(snMainFileDataSet).on("snnumber", "mfsnnumber")
            .on("materialmasterid", "mfmaterialid");
        // Master files always match on serial number and material, and also on inventory org when
        // uniqueness control contains 1 and on lot when it contains 3. A serial without a match
        // keeps null master file columns, and operateSNDataSubmit treats that as a new master
        // file.
        for (String unqctrl : snUnqctrl) {
            if (unqctrl.equals("1")) {
                // 库存组织唯一
                tempDataSet = tempDataSet.on("sninvorg", "mfinvorg");
            }
            if (unqctrl.equals("3")) {
                // 批号唯一
                tempDataSet = tempDataSet.on("lotnum", "mflotnumber");
            }
        }
        billSnRelWithMatDataSet = tempDataSet.select(billSnRelWithMatDataSet.getRowMeta().getFieldNames(),
            snMainFileDataSet.getRowMeta().getFieldNames()).finish().filter("snnumber is not null");
        // For normal bills, the existing relations of this bill's track rows are left-joined by
        // master file, bill and line. An empty relid then means the relation still has to be
        // inserted.
        if (!isreqbill) {
            // 关联本次单据已有的序列号追踪关联记录
            SqlBuilder snmoveTrackSqlBuilder = new SqlBuilder();
            snmoveTrackSqlBuilder
                .append(
                    "select r.fid as relid,r.fsnmainfileid as his_snmainfile,t.fbillid as his_billid,t.fbillentryid as his_billentryid")
                .append(" from t_bd_snmovetrack t join t_bd_snmovetrack_rel r on t.fid = r.ftrackid where ")
                .appendIn("t.fbillid", handleBillIdsArray).append(" and t.fsnmainfileid = 0");
            DataSet snmoveTrackDataSet =
                DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), snmoveTrackSqlBuilder);

            billSnRelWithMatDataSet =
                billSnRelWithMatDataSet.leftJoin(snmoveTrackDataSet).on("mainfileid", "his_snmainfile")
                    .on("billid", "his_billid").on("entryid", "his_billentryid")
                    .select(billSnRelWithMatDataSet.getRowMeta().getFieldNames(), new String[] {"relid"}).finish();

        }
        return billSnRelWithMatDataSet;
    }

    /**
     * Returns one row per master file touched by these bills, with status inputs, counters and
     * origin. For requirement bills, it reads master files occupied by these bills and this entry
     * type, and relid is null. Otherwise, it joins track rows in the given status to their
     * relations and master files. isunaudit adds maxrelid and needtrackercounter adds
     * trackercounter.
     */
    private DataSet getSNTrackAndMainfDataSet(String billstatus, Boolean isunaudit, Boolean needtrackercounter) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        if (isreqbill) {
            sqlBuilder.append(
                "select ts.fid as mainfileid,ts.fnumber as snnumber, ts.fmaterialid as materialmasterid,ts.finvorgid as invorgid,ts.flotnumber as lotnum");
            sqlBuilder.append(
                ",null as relid,ts.foccupybillid as billid,ts.foccupybilltype as billtype,ts.foccupybillentryid as entryid,ts.ffinalaudittrailid as finalaudittrailid");
            sqlBuilder.append(
                ",ts.fsbillinvfluctuation as sbillinvfluctuation,ts.fbillid as sourcebillid,ts.fsourcebillentryid as sourcebillentryid");
            sqlBuilder.append(
                ",ts.fsourcebilltype as sourcebilltype,ts.fsourcebillentrytype as sourcebillentrytype,ts.fisimport as isimport");
            // 库存计数器
            sqlBuilder.append(
                ",ts.fincreaseinvcounter as increaseinvcounter,ts.fsubstractinvcounter as substractinvcounter,ts.ftraincreaseinvcounter as traincreaseinvcounter,ts.ftrasubstractinvcounter as trasubstractinvcounter");
            if (snEnterLists.size() > 0) {
                Map<String, IDataEntityProperty> mainFileFieldTypes = MetadataServiceHelper
                    .getDataEntityType("bd_snmainfile").getAllFields();
                for (DynamicObject obj : snEnterLists) {
                    String mainFileCol = obj.getString("snmainfilecol");
                    if (obj.getBoolean("updatemainfile")) {
                        sqlBuilder.append(", ").append("ts.")
                            .append(mainFileFieldTypes.get(mainFileCol).getAlias())
                            .append(" as " + MAINFILE_TAG + mainFileCol);

                    }
                }
            }
            // For requirement bills, maxrelid is simply the master file's own final audit relation
            // id.
            if (isunaudit) {
                sqlBuilder.append(",ts.ffinalaudittrailid as maxrelid");
            }
            // trackercounter counts every track relation that points at the master file, across
            // all bills. operateSNDataUnHandle compares it with this bill's own share.
            if (needtrackercounter) {
                sqlBuilder.append(
                    ",(select count(1) from t_bd_snmovetrack_rel tsr1 where tsr1.fsnmainfileid = ts.fid) as trackercounter");
            }
            sqlBuilder.append(" from t_bd_snmainfile ts where ").appendIn("ts.foccupybillid", handleBillIdsArray)
                .append(" and ts.foccupybilltype = ? and ts.foccupybillentrytype = ?", billtype, entrytype);
        } else {
            sqlBuilder.append(
                "select ts.fid as mainfileid,ts.fnumber as snnumber, ts.fmaterialid as materialmasterid,ts.finvorgid as invorgid,ts.flotnumber as lotnum");
            sqlBuilder.append(
                ",tsr.fid as relid,tsm.fbillid as billid,tsm.fbillentryid as entryid,ts.ffinalaudittrailid as finalaudittrailid");
            sqlBuilder.append(
                ",ts.fsbillinvfluctuation as sbillinvfluctuation,ts.fbillid as sourcebillid,ts.fsourcebillentryid as sourcebillentryid");
            sqlBuilder.append(
                ",ts.fsourcebilltype as sourcebilltype,ts.fsourcebillentrytype as sourcebillentrytype,ts.fisimport as isimport");

            // 库存计数器
            sqlBuilder.append(
                ",ts.fincreaseinvcounter as increaseinvcounter,ts.fsubstractinvcounter as substractinvcounter,ts.ftraincreaseinvcounter as traincreaseinvcounter,ts.ftrasubstractinvcounter as trasubstractinvcounter");
            // mainfileold is the JSON that operateSNDataAudit stored on the relation, holding
            // field values from before the audit.
            sqlBuilder.append(",tsr.fmainfile_old as mainfileold");
            if (snEnterLists.size() > 0) {
                Map<String, IDataEntityProperty> moveTrackFieldTypes = MetadataServiceHelper
                    .getDataEntityType("bd_snmovetrack_rel").getAllFields();
                Map<String, IDataEntityProperty> mainFileFieldTypes = MetadataServiceHelper
                    .getDataEntityType("bd_snmainfile").getAllFields();
                Set<String> moveTrackCols = new HashSet<>(snEnterLists.size());
                for (DynamicObject obj : snEnterLists) {
                    String moveTrackCol = obj.getString("snmovetrackrelcol");
                    // A track column shared by several mappings is selected once, so the t_ alias
                    // is not repeated.
                    if (!moveTrackCols.contains(moveTrackCol)) {
                        sqlBuilder.append(", ").append("tsr.")
                            .append(moveTrackFieldTypes.get(moveTrackCol).getAlias())
                            .append(" as " + TRACK_TAG + moveTrackCol);
                    }
                    moveTrackCols.add(moveTrackCol);
                    if (obj.getBoolean("updatemainfile")) {
                        String mainFileCol = obj.getString("snmainfilecol");
                        sqlBuilder.append(", ").append("ts.")
                            .append(mainFileFieldTypes.get(mainFileCol).getAlias())
                            .append(" as " + MAINFILE_TAG + mainFileCol);
                    }
                }

            }
            // No-condition fields are also selected with the m_ prefix. operateSNDataAudit saves
            // their current values on the relation before overwriting them.
            if (!snMainFileNoConditionMap.isEmpty()) {
                Map<String, IDataEntityProperty> mainFileFieldTypes = MetadataServiceHelper
                    .getDataEntityType("bd_snmainfile").getAllFields();
                for (String mainFileCol : snMainFileNoConditionMap.keySet()) {
                    sqlBuilder.append(", ").append("ts.")
                        .append(mainFileFieldTypes.get(mainFileCol).getAlias())
                        .append(" as " + MAINFILE_TAG + mainFileCol);
                }
            }
            if (isunaudit) {
                // 取该序列号在其他已审核追踪中最新的关联记录id
                sqlBuilder.append(
                    ",(select max(tsr0.fid) from t_bd_snmovetrack_rel tsr0 join t_bd_snmovetrack tsm0 on tsr0.ftrackid = tsm0.fid where tsr0.fsnmainfileid = ts.fid and tsr0.ftrackid <> tsm.fid and tsm0.fbillstatus = 'C' and tsm0.fsnmainfileid = 0) as maxrelid");
            }
            if (needtrackercounter) {
                sqlBuilder.append(
                    ",(select count(1) from t_bd_snmovetrack_rel tsr1 where tsr1.fsnmainfileid = ts.fid) as trackercounter");
            }
            // Restricted to these bills, this bill type and entry key, and the given track status;
            // each result row is one relation.
            sqlBuilder.append(" from t_bd_snmovetrack tsm join t_bd_snmovetrack_rel tsr on tsm.fid = tsr.ftrackid")
                .append(" join t_bd_snmainfile ts on tsr.fsnmainfileid = ts.fid where ")
                .appendIn("tsm.fbillid", handleBillIdsArray)
                .append(" and tsm.fbllentityid = ? and tsm.fbillentrytype = ? and tsm.fbillstatus = ?", billtype,
                    entrytype, billstatus);
        }
        return DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), sqlBuilder);
    }

    /**
     * 获取序列号档案与单据行转换配置
     */
    private void getSnMainfAndTrackMaps() {
        // Must run after snEnterLists is loaded, or mainFileUpdate and trackUpdate stay empty.
        // Mappings flagged updatemainfile go to mainFileUpdate unless their field is in the
        // no-condition map. Mappings whose track column exists on bd_snmovetrack go to
        // trackUpdate.
        snmainfMaps = SNBillConfigHelper.getSNMainfMaps(cfg);
        trackMaps = SNBillConfigHelper.getSNTrackMaps(cfg);
        snMainFileNoConditionMap = SNBillConfigHelper.getSNMainFileNoConditionMaps(cfg);
        if (snEnterLists.size() > 0) {
            Map<String, IDataEntityProperty> snTrackFieldTypes =
                MetadataServiceHelper.getDataEntityType("bd_snmovetrack").getAllFields();
            for (DynamicObject mapping : snEnterLists) {
                if (mapping.getBoolean("updatemainfile")) {
                    String snMainFileCol = mapping.getString("snmainfilecol");
                    // 不受删除影响的字段不计入主档更新列
                    if (snMainFileNoConditionMap == null || !snMainFileNoConditionMap.containsKey(snMainFileCol)) {
                        mainFileUpdate.add(mapping);
                    }
                }
                if (snTrackFieldTypes.containsKey(mapping.getString("snmovetrackrelcol"))) {
                    trackUpdate.add(mapping);
                }
            }
        }
        // 获取序列号关联关系扩展配置
        Collection<DynamicObject> relextCfgs = SNBillConfigHelper.getSNRelExtConfigs(cfg);
        // Each extension config lands in snmainfExtRelMaps or trackExtRelMaps by its target table;
        // other tables are ignored.
        for (DynamicObject relextCfg : relextCfgs) {
            // Only the first entryentity. prefix is removed, so entryentity.qty becomes qty,
            // because getBillSNDataSet adds that prefix itself when it selects these fields.
            String desttable = relextCfg.getString("desttable"), destcol = relextCfg.getString("destcol"),
                billsncol = relextCfg.getString("billsncol").replaceFirst("entryentity.", "");
            if ("bd_snmainfile".equals(desttable)) {
                snmainfExtRelMaps.put(destcol, billsncol);
                // 扩展关联配置优先于序列号档案转换配置
                snmainfMaps.remove(destcol);
            } else if ("bd_snmovetrack_rel".equals(desttable)) {
                trackExtRelMaps.put(destcol, billsncol);
            }
        }
    }

    /**
     * 获取单据行对应的库存余额id
     * 
     * @param balanceinfo
     * @return
     */
    private Map<Long, Long> getInvaccMap(Map<String, Object> balanceinfo) {
        // Maps each handled line to a balance record id from the balance update query for these
        // bills, keeping rows with baseqty above zero. When several rows share a line, the last
        // one read wins. Lines with no row default to 0 in operateSNDataAudit.
        if (balanceinfo == null) {
            return Collections.emptyMap();
        }
        String balancetype = (String)balanceinfo.get("balancetype");
        Map<Long, Long> invaccMap = new HashMap<>(billentriesMap.size());
        try (DataSet balDataSet = BalQuery.getBalUpdatedInfo4SerialNo(balancetype, billtype,
            Arrays.asList(handleBillIdsArray), balCols).filter("baseqty > 0");) {
            for (Row row : balDataSet) {
                Long entryid = row.getLong("entryid");
                if (billentriesMap.containsKey(entryid)) {
                    invaccMap.put(entryid, row.getLong("id"));
                }
            }
        }
        return invaccMap;
    }

    /**
     * 获取单据行的上游需求单据信息
     * 
     * @return
     */
    private Map<Long, Map<String, Object>> getReqbillMap() {
        // Single-level lookup of each line's requirement source, keyed by line id. It returns an
        // empty map when no relation row is marked srcisreq.
        DynamicObjectCollection reqbillrels = QueryServiceHelper.query(layoutType,
            "entryid, srcbilltype, srcbillid, srcentrykey, srcentryid",
            new QFilter("entryid", "in", billentriesMap.keySet()).and("srcisreq", "=", Boolean.TRUE).toArray());
        if (reqbillrels != null && reqbillrels.size() > 0) {
            Map<Long, Map<String, Object>> reqbillmap = new HashMap<>(reqbillrels.size());
            Map<String, Object> reqbill = null;
            for (DynamicObject reqbillrel : reqbillrels) {
                reqbill = new HashMap<>(4);
                reqbill.put("srcbilltype", reqbillrel.get("srcbilltype"));
                reqbill.put("srcbillid", reqbillrel.get("srcbillid"));
                reqbill.put("srcentrykey", reqbillrel.get("srcentrykey"));
                reqbill.put("srcentryid", reqbillrel.get("srcentryid"));
                reqbillmap.put(reqbillrel.getLong("entryid"), reqbill);
            }
            return reqbillmap;
        }
        return Collections.emptyMap();
    }

    /**
     * 递归构造单据上游需求map
     * 
     * @param ids
     * @param reqbillMap
     */
    private void getReqBillMap(Set<Long> ids, Map<Long, Map<String, Object>> reqbillMap) {
        // Walks the requirement chain upward. For the given entry ids it loads the relation rows
        // marked srcisreq and records each line's source, then repeats with the source entry ids
        // until a level finds nothing. All levels share one map keyed by entry id, so
        // getRollBackReqBillMap can follow srcentryid from line to line.
        Map<String, Object> reqbill = null;
        DynamicObjectCollection reqbillrels = QueryServiceHelper.query(layoutType,
            "entryid, srcbilltype, srcbillid, srcentrykey, srcentryid,srcisoccupymove,srcinvflu",
            new QFilter("entryid", "in", ids).and("srcisreq", "=", Boolean.TRUE).toArray());
        if (reqbillrels != null && !reqbillrels.isEmpty()) {
            Set<Long> srcEntryIds = new HashSet<>();
            for (DynamicObject reqbillrel : reqbillrels) {
                reqbill = new HashMap<>(6);
                reqbill.put("srcbilltype", reqbillrel.get("srcbilltype"));
                reqbill.put("srcbillid", reqbillrel.get("srcbillid"));
                reqbill.put("srcentrykey", reqbillrel.get("srcentrykey"));
                reqbill.put("srcentryid", reqbillrel.get("srcentryid"));
                reqbill.put("srcisoccupymove", reqbillrel.get("srcisoccupymove"));
                reqbill.put("srcinvflu", reqbillrel.get("srcinvflu"));
                // Requires srcentryid to be stored as a Long; the cast fails for other types.
                srcEntryIds.add((Long)reqbillrel.get("srcentryid"));
                reqbillMap.put((Long)reqbillrel.get("entryid"), reqbill);
            }
            if (!srcEntryIds.isEmpty()) {
                getReqBillMap(srcEntryIds, reqbillMap);
            }
        }
    }

    /**
     * 序列号占用处理
     * 
     * @param serialNumberDataSet
     * @param entryTrackMap
     */
    private void operateSNDataSubmit(DataSet serialNumberDataSet, Map<Long, Long> entryTrackMap) {
        // One pass over the serial rows. A row without a master file gets a new master file, with
        // this line as source and occupier, plus its dimension entries. A row with a master file
        // has its status, occupier and org updated. For normal bills, a row without relid gets a
        // new relation to its line's track, and a row with relid has its relation fields updated.
        String snstatus = SNBillConfigHelper.getSnStatusBySubmit(opeAttrMap);
        // occupymove decides in genSNmainfUpdateParamSubmit whether an existing occupier is
        // replaced by this line.
        Boolean occupymove = (Boolean)opeAttrMap.get("occupymove");
        // 新增序列号档案sql
        String snmainfInsertSql = buildSNmainfInsertSql();
        List<Object[]> snmainfInsertParams = new ArrayList<>(1000);
        // 新增序列号维度sql
        String dimInsertSql = buildDimInsertSql();
        List<Object[]> dimInsertParams = new ArrayList<>(1000);
        // 更新序列号档案sql
        String snmainfUpdateSql = buildSNmainfUpdateSqlSubmit();
        List<Object[]> snmainfUpdateParams = new ArrayList<>(1000);
        // 新增序列号追踪关联sql
        String sntrackrelInsertSql = getSNTrackrelInsertSql();
        List<Object[]> sntrackrelInsertParams = new ArrayList<>(1000);
        // 更新序列号追踪关联sql
        String sntrackrelUpdateSql = getSNTrackrelUpdateSql();
        List<Object[]> sntrackrelUpdateParams = new ArrayList<>(1000);
        long[] snmainfids = null;
        int snmainfidsIdx = 0;
        long[] sntrackrelids = null;
        int sntrackrelidsIdx = 0;
        for (Row row : serialNumberDataSet) {
            Long mainfileid = row.getLong("mainfileid");
            String handlestatus = row.getString("handlestatus");
            if (allowsplit && "B".equals(handlestatus)) {
                // 允许拆分时跳过处理状态为B的序列号
                continue;
            }
            // Master file ids come from one batch of allbaseqty ids on first need, and extra ids
            // from genId. The index advances on both paths.
            if (isEmpty(mainfileid)) {
                // 批量预取id，不够时再单个生成
                if (snmainfids == null) {
                    snmainfids = SNBillConfigHelper.batchGenId("t_bd_snmainfile", allbaseqty);
                }
                if (snmainfidsIdx < snmainfids.length) {
                    mainfileid = snmainfids[snmainfidsIdx];
                } else {
                    mainfileid = SNBillConfigHelper.genId("t_bd_snmainfile");
                }
                snmainfidsIdx++;
                // 序列号档案不存在则插入序列号档案数据
                Object[] snmainfInsertParam = genSNmainfInsertParam(row, snstatus, mainfileid);
                snmainfInsertParams.add(snmainfInsertParam);
                if (snmainfInsertParams.size() == 1000) {
                    executeBatchSql(snmainfInsertParams, snmainfInsertSql);
                }
                if (!dims.isEmpty()) {
                    // 新增的序列号档案，按需新增序列号维度
                    Integer index = 0;
                    // Dimension seq numbers count only dimensions that have a value. With dims 1
                    // to 3 and dim2 empty, dim1 gets seq 1 and dim3 gets seq 2.
                    for (Map.Entry<Integer, Map<String, Object>> dim : dims.entrySet()) {
                        Integer seq = dim.getKey();
                        String dimkey = DIM_PRE + seq;
                        String dimnum = row.getString(dimkey);
                        if (dimnum != null && !dimnum.isEmpty()) {
                            index++;
                            Map<String, Object> dimval = dim.getValue();
                            Long dimid = (Long)dimval.get("id");
                            Long dimentryid = SNBillConfigHelper.genId("t_bd_sndimensionentry");
                            // 序列号维度参数
                            Object[] dimInsertParam = genDimInsertParam(mainfileid, dimentryid, index, dimid, dimnum);
                            dimInsertParams.add(dimInsertParam);
                            if (dimInsertParams.size() == 1000) {
                                executeBatchSql(dimInsertParams, dimInsertSql);
                            }
                        }
                    }
                }
            } else {
                // 序列号档案存在则更新序列号档案信息
                Object[] snmainfUpdateParam = genSNmainfUpdateParamSubmit(mainfileid, row, snstatus, occupymove);
                snmainfUpdateParams.add(snmainfUpdateParam);

                if (snmainfUpdateParams.size() == 1000) {
                    executeBatchSql(snmainfUpdateParams, snmainfUpdateSql);
                }
            }
            if (!isreqbill) {
                Long entryid = row.getLong("entryid");

                // relid comes from the left join of existing relations in getBillSNDataSet; only
                // normal bills have it.
                Long relid = row.getLong("relid");
                if (isEmpty(relid)) {
                    // 批量预取id，不够时再单个生成
                    if (sntrackrelids == null) {
                        sntrackrelids = SNBillConfigHelper.batchGenId("t_bd_snmovetrack_rel", allbaseqty);
                    }
                    if (sntrackrelidsIdx < sntrackrelids.length) {
                        relid = sntrackrelids[sntrackrelidsIdx];
                    } else {
                        relid = SNBillConfigHelper.genId("t_bd_snmovetrack_rel");
                    }
                    sntrackrelidsIdx++;
                    // The track id comes from refreshSnmoveTrack. A line dropped there by the
                    // relation join has no entry here, so its new relation gets a null track id.
                    Long trackid = entryTrackMap.get(entryid);
                    Object[] sntrackrelInsertParam = genSNTrackrelInsertParam(mainfileid, trackid, relid, row);
                    // 新增序列号追踪关联
                    sntrackrelInsertParams.add(sntrackrelInsertParam);
                    if (sntrackrelInsertParams.size() == 1000) {
                        executeBatchSql(sntrackrelInsertParams, sntrackrelInsertSql);
                    }
                } else if (!trackExtRelMaps.isEmpty() || !snEnterLists.isEmpty()) {
                    // 更新序列号追踪关联
                    if (sntrackrelUpdateSql != null) {
                        // Runs only when extension or entry mappings exist; otherwise an existing
                        // relation has nothing to update, and getSNTrackrelUpdateSql returns null.
                        Object[] sntrackrelUpdateParam = genSNTrackrelUpdateParam(relid, row);
                        sntrackrelUpdateParams.add(sntrackrelUpdateParam);
                        if (sntrackrelUpdateParams.size() == 1000) {
                            executeBatchSql(sntrackrelUpdateParams, sntrackrelUpdateSql);
                        }
                    }
                }
            }
        }
        // The final flushes write master files and dimensions before the relations that point at
        // them.
        if (snmainfInsertParams.size() > 0) {
            executeBatchSql(snmainfInsertParams, snmainfInsertSql);
        }
        if (dimInsertParams.size() > 0) {
            executeBatchSql(dimInsertParams, dimInsertSql);
        }
        if (snmainfUpdateParams.size() > 0) {
            executeBatchSql(snmainfUpdateParams, snmainfUpdateSql);
        }
        if (sntrackrelInsertParams.size() > 0) {
            executeBatchSql(sntrackrelInsertParams, sntrackrelInsertSql);
        }
        if (sntrackrelUpdateParams.size() > 0 && sntrackrelUpdateSql != null) {
            executeBatchSql(sntrackrelUpdateParams, sntrackrelUpdateSql);
        }
    }

    /**
     * 反提交/反审核处理
     * 
     * @param serialNumberDataSet
     * @param seqoperate 2-反提交 4-反审核；本单发起且非导入的序列号档案在无其他追踪引用时删除，否则只更新序列号档案
     */
    private void operateSNDataUnHandle(DataSet serialNumberDataSet, String seqoperate) {
        // getNegInvCounterEntity supplies the counter deltas that genSNmainfUpdateParamAudit adds
        // in the unaudit case.
        InvCounterEntity invCounter = SNBillConfigHelper.getNegInvCounterEntity(opeAttrMap);
        SNMainFileStatusCalHelper statusCalHelper = new SNMainFileStatusCalHelper();
        List<Long> snmainfDeleteIds = new ArrayList<>(1024);
        String snmainfUpdateSql = null;
        List<Object[]> snmainfUpdateParams = new ArrayList<>(1000);
        Map<Long, DynamicObject> mainFileMoveTrackExtColInfo = null;
        // Any seqoperate other than 2 or 4 returns without any change.
        switch (seqoperate) {
            case "2":
                snmainfUpdateSql = buildSNmainfUpdateSqlUnsubmit();
                break;
            case "4":
                snmainfUpdateSql = buildSNMainFileUpdateSqlUnAudit();
                // For normal bills with mainFileUpdate fields, the latest other audited relation
                // of each master file is loaded so those fields can be restored from it. A copy is
                // read because reading a DataSet consumes it.
                if (!isreqbill) {
                    // 获取主档更新列对应的最新一条追踪关联记录
                    if (mainFileUpdate.size() > 0) {
                        try (DataSet copy = serialNumberDataSet.copy()) {
                            mainFileMoveTrackExtColInfo = getMainFileMoveTrackExtCol(copy);
                        }
                    }
                }
                break;
            default:
                return;
        }
        // 待删除的序列号追踪关联
        List<Long> sntrackrelDeleteIds = new ArrayList<>(1000);
        Map<String, List<Object[]>> updateParamMap = new HashMap<>(16);
        Map<String, IDataEntityProperty> allFields =
            MetadataServiceHelper.getDataEntityType("bd_snmainfile").getAllFields();
        for (Row row : serialNumberDataSet) {
            Long billid = row.getLong("billid"), entryid = row.getLong("entryid"),
                mainfileid = row.getLong("mainfileid"), relid = row.getLong("relid"),
                finalaudittrailid = row.getLong("finalaudittrailid");
            Integer counter = row.getInteger("trackercounter");
            Boolean isimport = row.getBoolean("isimport");
            Long sourcebillid = row.getLong("sourcebillid");
            Long sourcebillentryid = row.getLong("sourcebillentryid");
            boolean delMainfFlag = false;
            boolean delTrackrelFlag = false;
            // Rows with no master file are skipped entirely, including their relation.
            if (isEmpty(mainfileid)) {
                continue;
            }
            if (isimport) {
                // 导入进来的序列号不删除
            } else {
                // 本单据行发起的序列号，追踪引用不超过本单时删除序列号档案和追踪关联
                if (billid.equals(sourcebillid) && entryid.equals(sourcebillentryid)) {
                    int delCtrlVal = 0;
                    // 非源单反写时本单自身有一条追踪关联
                    if (!isreqbill) {
                        delCtrlVal++;
                    }
                    // Deletion also needs the relation count to be no more than this bill's own
                    // share: 1 for normal bills, 0 for requirement bills. A normal bill's serial
                    // with trackercounter 2 is still used elsewhere, so it is only updated. A null
                    // counter also allows deletion.
                    if (counter == null || counter <= delCtrlVal) {
                        delMainfFlag = true;
                        delTrackrelFlag = true;
                    }
                }
            }
            if (delMainfFlag) {
                snmainfDeleteIds.add(mainfileid);
            } else {
                // The occupier to roll back to is the nearest upstream line marked
                // srcisoccupymove. An empty result clears the occupier to 0 and single spaces.
                Map<String, Object> rollbackInfo = getRollBackReqBillMap(entryid, new HashMap<>());
                Object[] snmainfUpdateParam = null;
                switch (seqoperate) {
                    case "2":
                        snmainfUpdateParam = genSNmainfUpdateParamUnSubmit(mainfileid, row, statusCalHelper,
                            rollbackInfo);
                        break;
                    case "4":
                        // 更新序列号档案信息，计数器信息
                        DynamicObject snMaxMoveTrackInfo =
                            mainFileMoveTrackExtColInfo == null ? null : mainFileMoveTrackExtColInfo.get(mainfileid);
                        // No other audited relation means a final audit relation id of 0.
                        Long maxrelid = row.getLong("maxrelid");
                        if (isEmpty(maxrelid)) {
                            maxrelid = 0L;
                        }
                        snmainfUpdateParam =
                            genSNmainfUpdateParamAudit(mainfileid, row, statusCalHelper, invCounter, maxrelid,
                                rollbackInfo, snMaxMoveTrackInfo, false);
                        if (!isreqbill) {
                            try {
                                // The JSON saved at audit is parsed, each value is converted to
                                // its field's property type (localized strings are passed through
                                // as they are), and the master file id is added last. Rows are
                                // grouped by their exact field list, so each group shares one
                                // update statement and flushes at 1000.
                                String mainFileOld = row.getString("mainfileold");
                                if (StringUtils.isNotEmpty(mainFileOld)) {
                                    Map<String, Object> oldValueMap =
                                        SerializationUtils.fromJsonString(mainFileOld, Map.class);
                                    List<Object> param = new ArrayList<>(oldValueMap.size());
                                    StringBuilder updateFieldsBuilder = new StringBuilder();
                                    for (Map.Entry<String, Object> oldValueEntry : oldValueMap.entrySet()) {
                                        String updateField = oldValueEntry.getKey();
                                        Object value = oldValueEntry.getValue();
                                        if (updateFieldsBuilder.length() > 0) {
                                            updateFieldsBuilder.append(",");
                                        }
                                        updateFieldsBuilder.append(updateField);
                                        if (allFields.containsKey(updateField)) {
                                            IDataEntityProperty dp = allFields.get(updateField);
                                            Class<?> propertyType = dp.getPropertyType();
                                            if (propertyType == ILocaleString.class) {
                                                param.add(value);
                                            } else {
                                                param.add(
                                                    ObjectConverter.convert(value, propertyType, dp.isEnableNull()));
                                            }
                                        }
                                    }
                                    param.add(mainfileid);
                                    List<Object[]> paramList = updateParamMap
                                        .computeIfAbsent(updateFieldsBuilder.toString(), k -> new ArrayList<>());
                                    paramList.add(param.toArray());
                                    if (paramList.size() == 1000) {
                                        updateMainFileNoConditionFields(updateFieldsBuilder.toString(), paramList);
                                        paramList.clear();
                                    }
                                }
                            } catch (Exception e) {
                                // A failure while restoring these fields is only logged, and the
                                // unaudit continues.
                                logger.error("批号主档反写有误", e);
                            }
                        }
                        break;
                }
                snmainfUpdateParams.add(snmainfUpdateParam);
                if (snmainfUpdateParams.size() == 1000) {
                    executeBatchSql(snmainfUpdateParams, snmainfUpdateSql);
                }
            }
            // A relation of this bill is deleted with its master file, or when the master file's
            // final audit relation id is empty or not above relid. For example, final 50 with
            // relid 60 deletes the relation, while final 70 keeps it.
            if (!isreqbill && !isEmpty(relid)) {
                if (!delTrackrelFlag && (isEmpty(finalaudittrailid) || finalaudittrailid.compareTo(relid) <= 0)) {
                    delTrackrelFlag = true;
                }
                if (delTrackrelFlag) {
                    sntrackrelDeleteIds.add(relid);
                }
            }
        }
        // Master files are deleted through DeleteServiceHelper and not through batch SQL.
        if (snmainfDeleteIds.size() > 0) {
            DeleteServiceHelper.delete("bd_snmainfile", new QFilter("id", "in", snmainfDeleteIds).toArray());
        }
        if (snmainfUpdateParams.size() > 0) {
            executeBatchSql(snmainfUpdateParams, snmainfUpdateSql);
        }
        try {
            for (Map.Entry<String, List<Object[]>> updateParamEntry : updateParamMap.entrySet()) {
                updateMainFileNoConditionFields(updateParamEntry.getKey(), updateParamEntry.getValue());
            }
        } catch (Exception e) {
            logger.error("批号主档反写有误", e);
        }
        if (!isreqbill) {
            // The track rows of these bills and lines return to status A and lose their audit
            // date.
            SqlBuilder sntrackUpdateSqlBuilder = new SqlBuilder();
            sntrackUpdateSqlBuilder.append("update t_bd_snmovetrack set fbillstatus = ?,fauditdate = null where ", "A")
                .appendIn("fbillid", handleBillIdsArray).append(" and ")
                .appendIn("fbillentryid", billentriesMap.keySet().toArray());
            DB.execute(DBRoute.basedata, sntrackUpdateSqlBuilder);
            if (seqoperate.equals("4")) {
                // 查询其他单据在序列号最后审核追踪之后新增的未审核追踪关联，一并删除
                SqlBuilder sqlBuilder = new SqlBuilder();
                // Starts from this bill's track rows with snmainfile 0, which were just reset to
                // A. It finds relations of other bills in status A whose id is above the master
                // file's final audit relation id.
                sqlBuilder
                    .append("select r2.fid as relid from t_bd_snmovetrack t",
                        new Object[0])
                    .append(" join t_bd_snmovetrack_rel r on t.fid = r.ftrackid", new Object[0])
                    .append(" join t_bd_snmainfile m on m.fid = r.fsnmainfileid", new Object[0])
                    .append(" join t_bd_snmovetrack_rel r2 on m.fid = r2.fsnmainfileid and m.ffinalaudittrailid < r2.fid",
                        new Object[0])
                    .append(" join t_bd_snmovetrack t2 on r2.ftrackid = t2.fid and t2.fbillid <> t.fbillid and t2.fbillstatus = ?","A")
                    .append(" where ", new Object[0]).appendIn("t.fbillid", handleBillIdsArray)
                    .append(" and t.fbillentrytype = ?", entrytype)
                    .append(" and t.fsnmainfileid = 0 and t.fbillstatus = ?", "A");
                DataSet otherrels = DB.queryDataSet(getClass().getName(), DBRoute.of("sys"), sqlBuilder);
                try (DataSet ds = otherrels;) {
                    otherrels.forEach(row -> sntrackrelDeleteIds.add(row.getLong("relid")));
                }
            }
        }
        // Collected relation ids from both sources are deleted in one call.
        if (sntrackrelDeleteIds.size() > 0) {
            DeleteServiceHelper.delete("bd_snmovetrack_rel",
                new QFilter("id", "in", sntrackrelDeleteIds).toArray());
        }
    }

    /**
     * 更新序列号档案中不受追踪记录删除影响的字段
     * 
     * @param updateFields 更新字段
     * @param paramList 参数
     */
    private void updateMainFileNoConditionFields(String updateFields, List<Object[]> paramList) {
        // Does nothing when the field list or the params are empty. Each field name becomes its
        // column alias set to a placeholder, and fid is last, matching the param rows built in
        // operateSNDataUnHandle. executeBatchSql clears paramList.
        if (paramList == null || paramList.isEmpty() || StringUtils.isEmpty(updateFields)) {
            return;
        }
        Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType("bd_snmainfile").getAllFields();
        StringBuilder sql = new StringBuilder("update t_bd_snmainfile set ");
        String[] updateFieldArr = updateFields.split(",");
        for (int i = 0; i < updateFieldArr.length; i++) {
            String updateField = updateFieldArr[i];
            if (i > 0) {
                sql.append(",");
            }
            if (allFields.containsKey(updateField)) {
                sql.append(allFields.get(updateField).getAlias()).append(" = ? ");
            }
        }
        sql.append(" where fid = ? ");
        executeBatchSql(paramList, sql.toString());
    }

    /**
     * @param snDataSet
     * @return 序列号档案id与其最新追踪关联记录的映射，无记录时返回null
     */
    private Map<Long, DynamicObject> getMainFileMoveTrackExtCol(DataSet snDataSet) {
        // Loads the maxrelid relation of each row with the distinct mainFileUpdate track columns,
        // keyed by master file id. It returns null, not an empty map, when no row has a maxrelid
        // or no record is found. Callers then pass null to getUnAuditExtColValue.
        List<Long> maxTrackFids = new ArrayList<>();
        for (Row row : snDataSet) {
            Long maxTrackId = row.getLong("maxrelid");
            if (!isEmpty(maxTrackId)) {
                maxTrackFids.add(maxTrackId);
            }
        }
        if (maxTrackFids.size() > 0) {
            StringBuilder queryCols = new StringBuilder();
            Set<String> moveTrackCols = new HashSet<>(mainFileUpdate.size());
            for (DynamicObject object : mainFileUpdate) {
                String moveTrackCol = object.getString("snmovetrackrelcol");
                if (moveTrackCols.contains(moveTrackCol)) {
                    continue;
                }
                moveTrackCols.add(moveTrackCol);
                queryCols.append(moveTrackCol).append(",");
            }
            queryCols.append("snmainfileid,id,trackid");
            DynamicObjectCollection moveTracks = QueryServiceHelper.query("bd_snmovetrack_rel", queryCols.toString(),
                new QFilter[] {new QFilter("id", "in", maxTrackFids)});
            Map<Long, DynamicObject> result = new HashMap<>();
            if (moveTracks != null && moveTracks.size() > 0) {
                moveTracks.forEach(i -> result.put(i.getLong("snmainfileid"), i));
                return result;
            }

        }
        return null;
    }

    /**
     * 沿上游需求关系查找用于回滚占用信息的来源单据
     * 
     * @param entryId
     * @param reqAttr
     * @return 来源单据类型、单据id、分录类型、分录id等信息
     */
    private Map<String, Object> getRollBackReqBillMap(Long entryId, Map<String, Object> reqAttr) {
        // Needs reqbillMap, which operateExec builds for services 2 and 4. Returns the first level
        // whose srcisoccupymove is true, and otherwise follows srcentryid. When the chain ends,
        // the last level visited is returned. For example, if L1's source L2 is not an occupy move
        // and L2 has no source, the result is L1's entry, naming L2.
        Map<String, Object> map = reqbillMap.get(entryId);
        if (map == null || map.isEmpty()) {
            return reqAttr;
        }
        Boolean srcIsOccupyMove = (Boolean)map.get("srcisoccupymove");
        if (srcIsOccupyMove) {
            return map;
        }
        Long srcEntryId = (Long)map.get("srcentryid");
        if (srcEntryId == null) {
            return reqAttr;
        }
        return getRollBackReqBillMap(srcEntryId, map);
    }

    /**
     * Both blocks run only for normal bills. First each master file is updated from its row,
     * saving the no-condition fields on the relation. Then each line's track row moves from status
     * B to C with counters, balance id, balance type and the current date.
     */
    private void operateSNDataAudit(DataSet serialNumberDataSet, Map<Long, Long> invaccMap, String balancetype) {
        InvCounterEntity invCounter = SNBillConfigHelper.getInvCounterEntity(opeAttrMap);
        SNMainFileStatusCalHelper statusCalHelper = new SNMainFileStatusCalHelper();
        List<Object[]> snmainfUpdateParams = new ArrayList<>(1000);
        if (!isreqbill) {
            String snmainfUpdateSql = buildSNmainfUpdateSqlAudit();
            // 备份序列号档案原值
            String updateSNTrackRelSql = "update t_bd_snmovetrack_rel set fmainfile_old = ? where fid = ?";
            List<Object[]> updateSNTrackRelParams = new ArrayList<>(1000);
            for (Row row : serialNumberDataSet) {
                Long mainfileid = row.getLong("mainfileid");
                Long relid = row.getLong("relid");
                Long finalaudittrailid = row.getLong("finalaudittrailid");
                // The final audit relation id only grows: final 40 with relid 55 becomes 55, while
                // final 70 stays 70.
                if (isEmpty(finalaudittrailid) || finalaudittrailid.compareTo(relid) < 0) {
                    // 将当前追踪记录id设置为最后一次审核的追踪记录id
                    finalaudittrailid = relid;
                }
                // 更新序列号档案信息
                Object[] snmainfUpdateParam =
                    genSNmainfUpdateParamAudit(mainfileid, row, statusCalHelper, invCounter, finalaudittrailid, null,
                        null, true);
                snmainfUpdateParams.add(snmainfUpdateParam);
                if (snmainfUpdateParams.size() == 1000) {
                    executeBatchSql(snmainfUpdateParams, snmainfUpdateSql);
                }
                // 记录不受删除影响字段的原值，供反审核时恢复
                if (!snMainFileNoConditionMap.isEmpty()) {
                    Map<String, Object> mainFileMap = new HashMap<>(snMainFileNoConditionMap.size());
                    for (String mainFileCol : snMainFileNoConditionMap.keySet()) {
                        // The values come from the m_ columns, that is, the master file as it was
                        // before this audit's update, and are stored as JSON on this relation for
                        // unaudit to restore.
                        mainFileMap.put(mainFileCol, row.get(MAINFILE_TAG + mainFileCol));
                    }
                    updateSNTrackRelParams.add(
                        new Object[] {SerializationUtils.toJsonString(mainFileMap), relid});
                     if (updateSNTrackRelParams.size() == 1000) {
                         executeBatchSql(updateSNTrackRelParams,updateSNTrackRelSql);
                     }
                }
            }
            if (snmainfUpdateParams.size() > 0) {
                executeBatchSql(snmainfUpdateParams, snmainfUpdateSql);
            }
            if (updateSNTrackRelParams.size() > 0) {
                executeBatchSql(updateSNTrackRelParams,updateSNTrackRelSql);
            }
        }
        if (!isreqbill) {
            // 更新序列号追踪sql
            String sntrackUpdateSql = getSNTrackUpdateSqlAudit();
            List<Object[]> sntrackUpdateParams = new ArrayList<>(1000);
            // One track update per handled line, including lines without serial rows; each is
            // matched by bill, line and status B.
            for (Map.Entry<Long, DynamicObject> billentries : billentriesMap.entrySet()) {
                Long entryid = billentries.getKey(), billid = billentries.getValue().getLong("id"),
                    invaccid = invaccMap.getOrDefault(entryid, 0L);
                Object[] sntrackUpdateParam =
                    getSNTrackUpdateParamAudit(invCounter, billid, entryid, balancetype, invaccid, new Date());
                sntrackUpdateParams.add(sntrackUpdateParam);
                if (sntrackUpdateParams.size() == 1000) {
                    executeBatchSql(sntrackUpdateParams, sntrackUpdateSql);
                }
            }
            if (sntrackUpdateParams.size() > 0) {
                executeBatchSql(sntrackUpdateParams, sntrackUpdateSql);
            }
        }
    }

    private String buildSNmainfUpdateFinalAuditTrailIdSqlAudit() {
        // Statement that sets only the final audit relation id of one master file.
        return "update t_bd_snmainfile set ffinalaudittrailid = ? where fid = ?";
    }

    /**
     * 更新单据和序列号关联关系表
     * 
     * @param targetStatus
     */
    private void updBillSnRelTo(String targetStatus) {
        // Reads, through the scm route, the relation entry ids of these bills and this entry type
        // whose status differs from the target. It then sets them all to the target in one update,
        // and writes nothing when every entry already matches.
        DBRoute route = DBRoute.of("scm");
        List<Long> updEntryids = new ArrayList<>(1000);
        SqlBuilder selectBuilder = new SqlBuilder();
        selectBuilder
            .append("select e.fentryid as entryid")
            .append(" from t_sbs_billsqnrelation b join t_sbs_billsqnrelation_e e on b.fid = e.fid")
            .append(" where ").appendIn("b.fbillid", handleBillIdsArray).append(" and b.fbilltype = ?", billtype)
            .append(" and b.fentrykey = ?", entrytype).append(" and e.fhandlestatus <> ?", targetStatus);
        DataSet rels = DB.queryDataSet(getClass().getName(), route, selectBuilder);
        try (rels) {
            rels.forEach(row -> updEntryids.add(row.getLong("entryid")));
        }
        if (!updEntryids.isEmpty()) {
            SqlBuilder updateBuilder = new SqlBuilder();
            updateBuilder.append("update t_sbs_billsqnrelation_e set fhandlestatus = ? where ", targetStatus)
                .appendIn("fentryid", updEntryids.toArray());
            DB.execute(route, updateBuilder);
        }
    }

    /**
     * 新增序列号档案sql
     * 
     * @return
     */
    private String buildSNmainfInsertSql() {
        // The column list is 20 fixed columns, then extension columns, then mapped bill columns,
        // in the key order of the two LinkedHashMaps. genSNmainfInsertParam fills values in the
        // same order from their values(). For example, 2 extension and 3 mapped columns give 25
        // placeholders.
        StringBuilder builder = new StringBuilder();
        builder.append("insert into t_bd_snmainfile(")
            .append("fid,fnumber,fmaterialid,finvorgid,flotnumber,fsnstatus,fisimport,fsbillinvfluctuation,")
            .append(
                "fbillid,fsourcebillentryid,fsourcebilltype,fsourcebillentrytype,foccupybillid,foccupybillentryid,foccupybilltype,foccupybillentrytype,fenable,fstatus,fmasterfiletypeid,fmasterid");
        Map<String, IDataEntityProperty> mainFileFieldTypes =
            MetadataServiceHelper.getDataEntityType("bd_snmainfile").getAllFields();
        if (snmainfExtRelMaps.size() > 0) {
            for (String tarcol : snmainfExtRelMaps.keySet()) {
                builder.append(',').append(mainFileFieldTypes.get(tarcol).getAlias());
            }
        }
        if (snmainfMaps.size() > 0) {
            for (String tarcol : snmainfMaps.keySet()) {
                builder.append(',').append(mainFileFieldTypes.get(tarcol).getAlias());
            }
        }
        builder.append(") values(").append(String.join(",",
            Collections.nCopies(20 + snmainfExtRelMaps.size() + snmainfMaps.size(), "?"))).append(')');
        return builder.toString();
    }

    /**
     * 新增序列号档案参数
     * 
     * @param row
     * @param snstatus
     * @param mainfileid
     * @return
     */
    private Object[] genSNmainfInsertParam(Row row, String snstatus, Long mainfileid) {
        // Source and occupier are both this bill line. fisimport is false, fenable is "1", fstatus
        // is "C", and fmasterid equals the new id. Extension values come from the serial row and
        // mapped values from the queried bill line.
        Long billid = row.getLong("billid");
        Long entryid = row.getLong("entryid");
        Long invorgid = row.getLong("sninvorg");
        if (isEmpty(invorgid)) {
            invorgid = row.getLong("invorgid");
        }
        DynamicObject billentry = billentriesMap.get(entryid);
        Object[] snmainfInsertParam = new Object[20 + snmainfExtRelMaps.size() + snmainfMaps.size()];
        snmainfInsertParam[0] = mainfileid;
        snmainfInsertParam[1] = row.getString("snnumber");
        snmainfInsertParam[2] = row.getLong("materialmasterid");
        snmainfInsertParam[3] = invorgid;
        snmainfInsertParam[4] = row.getString("lotnum");
        snmainfInsertParam[5] = snstatus;
        snmainfInsertParam[6] = Boolean.FALSE;
        snmainfInsertParam[7] = opeAttrMap.get("invflu");
        snmainfInsertParam[8] = billid;
        snmainfInsertParam[9] = entryid;
        snmainfInsertParam[10] = billtype;
        snmainfInsertParam[11] = entrytype;
        snmainfInsertParam[12] = billid;
        snmainfInsertParam[13] = entryid;
        snmainfInsertParam[14] = billtype;
        snmainfInsertParam[15] = entrytype;
        snmainfInsertParam[16] = "1";
        snmainfInsertParam[17] = "C";
        snmainfInsertParam[18] = masterfiletypeid;
        snmainfInsertParam[19] = mainfileid;
        int i = 20;
        for (String billsncol : snmainfExtRelMaps.values()) {
            snmainfInsertParam[i] = row.get(billsncol);
            i++;
        }
        for (String srccol : snmainfMaps.values()) {
            snmainfInsertParam[i] = billentry.get(srccol);
            i++;
        }
        return snmainfInsertParam;
    }

    /**
     * 更新序列号档案,单据提交sql
     * 
     * @return
     */
    private String buildSNmainfUpdateSqlSubmit() {
        // Seven placeholders in the order that genSNmainfUpdateParamSubmit fills.
        return "update t_bd_snmainfile set fsnstatus = ?,foccupybillid = ?,foccupybillentryid = ?,foccupybilltype = ?,foccupybillentrytype = ?,finvorgid = ? where fid = ?";
    }

    /**
     * 更新序列号档案,单据反提交sql
     * 
     * @return
     */
    private String buildSNmainfUpdateSqlUnsubmit() {
        // Six placeholders in the order that genSNmainfUpdateParamUnSubmit fills.
        return "update t_bd_snmainfile set fsnstatus = ?,foccupybillid = ?,foccupybillentryid = ?,foccupybilltype = ?,foccupybillentrytype = ? where fid = ?";
    }

    /**
     * 反审核单据sql
     * 
     * @return
     */
    private String buildSNMainFileUpdateSqlUnAudit() {
        // Ten fixed placeholders, plus one per mainFileUpdate mapping for normal bills, then fid.
        // genSNmainfUpdateParamAudit with isAudit false supplies the same count. No-condition
        // fields are left out, and updateMainFileNoConditionFields restores them separately.
        StringBuilder builder = new StringBuilder();
        builder.append(
            "update t_bd_snmainfile set fsnstatus = ?,foccupybillid = ?,foccupybillentryid = ?,foccupybilltype = ?,foccupybillentrytype = ?, fincreaseinvcounter = ?, fsubstractinvcounter = ?, ftraincreaseinvcounter = ?, ftrasubstractinvcounter = ?,ffinalaudittrailid = ?");
        if (!isreqbill) {
            if (mainFileUpdate != null && mainFileUpdate.size() > 0) {
                Map<String, IDataEntityProperty> mainFileFieldTypes =
                    MetadataServiceHelper.getDataEntityType("bd_snmainfile").getAllFields();
                for (DynamicObject object : mainFileUpdate) {
                    builder.append(", ").append(mainFileFieldTypes.get(object.getString("snmainfilecol")).getAlias())
                        .append(" = ? ");
                }
            }
        }
        builder.append(" where fid = ?");
        return builder.toString();
    }

    /**
     * 更新序列号档案，审核
     * 
     * @return
     */
    private String buildSNmainfUpdateSqlAudit() {
        // Ten fixed placeholders, then mainFileUpdate fields, then no-condition fields, then fid.
        // genSNmainfUpdateParamAudit with isAudit true appends its values in this order.
        StringBuilder sql = new StringBuilder();
        sql.append(
            "update t_bd_snmainfile set fsnstatus = ?,foccupybillid = ?,foccupybillentryid = ?,foccupybilltype = ?,foccupybillentrytype = ?,fincreaseinvcounter = ?, fsubstractinvcounter = ?, ftraincreaseinvcounter = ?, ftrasubstractinvcounter = ?,ffinalaudittrailid = ? ");
        if (mainFileUpdate.size() > 0) {
            Map<String, IDataEntityProperty> mainFileFieldTypes =
                MetadataServiceHelper.getDataEntityType("bd_snmainfile").getAllFields();
            for (DynamicObject object : mainFileUpdate) {
                String mainFileCol = object.getString("snmainfilecol");
                sql.append(", ").append(mainFileFieldTypes.get(mainFileCol).getAlias()).append(" = ?");
            }
        }
        if (!snMainFileNoConditionMap.isEmpty()){
            Map<String, IDataEntityProperty> mainFileFieldTypes =
                    MetadataServiceHelper.getDataEntityType("bd_snmainfile").getAllFields();
            for (String mainFileCol : snMainFileNoConditionMap.keySet()) {
                sql.append(", ").append(mainFileFieldTypes.get(mainFileCol).getAlias()).append(" = ?");
            }
        }
        sql.append(" where fid = ?");
        return sql.toString();
    }

    /**
     * 更新序列号档案参数
     * 
     * @param mainfileid
     * @param row
     * @return
     */
    private Object[] genSNmainfUpdateParamSubmit(Long mainfileid, Row row, String snstatus, Boolean occupymove) {
        // Keeps the existing occupier when the master file is occupied and occupymove is false;
        // otherwise this line becomes the occupier. occupymove is read only for an occupied master
        // file. The org is the master file's own org, or the serial's org when that is empty.
        Long billid = row.getLong("billid");
        Long entryid = row.getLong("entryid");
        Long invorg = row.getLong("mfinvorg");
        Long occupyBillId = row.getLong("occupybillid");
        Long occupyBillEntryId = row.getLong("occupybillentryid");
        String occupyBillType = row.getString("occupybilltype");
        String occupyBillEntryType = row.getString("occupybillentrytype");
        if (isEmpty(invorg)) {
            invorg = row.getLong("sninvorg");
        }
        Object[] snmainfUpdateParam = null;
        if (!isEmpty(occupyBillId) && !isEmpty(occupyBillEntryId) && !occupymove) {
            snmainfUpdateParam = new Object[7];
            snmainfUpdateParam[0] = snstatus;
            snmainfUpdateParam[1] = occupyBillId;
            snmainfUpdateParam[2] = occupyBillEntryId;
            snmainfUpdateParam[3] = occupyBillType;
            snmainfUpdateParam[4] = occupyBillEntryType;
            snmainfUpdateParam[5] = invorg;
            snmainfUpdateParam[6] = mainfileid;
        } else {
            snmainfUpdateParam = new Object[7];
            snmainfUpdateParam[0] = snstatus;
            snmainfUpdateParam[1] = billid;
            snmainfUpdateParam[2] = entryid;
            snmainfUpdateParam[3] = billtype;
            snmainfUpdateParam[4] = entrytype;
            snmainfUpdateParam[5] = invorg;
            snmainfUpdateParam[6] = mainfileid;
        }
        return snmainfUpdateParam;
    }

    /**
     * 更新序列号档案参数,反提交
     * 
     * @param mainfileid
     * @param row
     * @return
     */
    private Object[] genSNmainfUpdateParamUnSubmit(Long mainfileid, Row row, SNMainFileStatusCalHelper statusCalHelper,
        Map<String, Object> reqattr) {
        // Recomputes the status from sbillinvfluctuation and the four stored counters, unchanged.
        // When a rollback source exists, it becomes the occupier and resetStatus of its srcinvflu
        // sets the status. Without one, the occupier is cleared to 0 and single spaces.
        String sbInvFlu = row.getString("sbillinvfluctuation");
        Integer incInvCounter = row.getInteger("increaseinvcounter");
        Integer subInvCounter = row.getInteger("substractinvcounter");
        Integer incTransCounter = row.getInteger("traincreaseinvcounter");
        Integer subTransCounter = row.getInteger("trasubstractinvcounter");
        String snstatus =
            statusCalHelper.calMainFileStatusWithCache(sbInvFlu, incInvCounter, subInvCounter, incTransCounter,
                subTransCounter);
        Long occupybillid = 0L;
        Long occupybillentryid = 0L;
        String occupybilltype = " ";
        String occupybillentrytype = " ";
        if (reqattr != null && !reqattr.isEmpty()) {
            occupybillid = (Long)reqattr.get("srcbillid");
            occupybillentryid = (Long)reqattr.get("srcentryid");
            occupybilltype = (String)reqattr.get("srcbilltype");
            occupybillentrytype = (String)reqattr.get("srcentrykey");
            String srcInvFlu = (String)reqattr.get("srcinvflu");
            String reStatus = resetStatus(srcInvFlu);
            if (reStatus != null) {
                snstatus = reStatus;
            }
        }
        Object[] snmainfUpdateParam = new Object[6];
        snmainfUpdateParam[0] = snstatus;
        snmainfUpdateParam[1] = occupybillid;
        snmainfUpdateParam[2] = occupybillentryid;
        snmainfUpdateParam[3] = occupybilltype;
        snmainfUpdateParam[4] = occupybillentrytype;
        snmainfUpdateParam[5] = mainfileid;
        return snmainfUpdateParam;
    }

    /**
     * 更新序列号档案参数,审核/反审核
     * 
     * @param mainfileid
     * @param row
     * @return
     */
    private Object[] genSNmainfUpdateParamAudit(Long mainfileid, Row row, SNMainFileStatusCalHelper statusCalHelper,
        InvCounterEntity invCounter, Long finalaudittrailid, Map<String, Object> reqattr, DynamicObject snMoveTrackInfo,
        boolean isAudit) {
        // Adds the counter deltas to the stored counters and computes the status from the new
        // totals; a stored increase of 1 plus a delta of 1 gives 2. It applies the rollback source
        // as the unsubmit case does. Values follow the audit or unaudit SQL column order, ending
        // with the id.
        String sbInvFlu = row.getString("sbillinvfluctuation");
        Integer incInvCounter = row.getInteger("increaseinvcounter");
        Integer subInvCounter = row.getInteger("substractinvcounter");
        Integer incTransCounter = row.getInteger("traincreaseinvcounter");
        Integer subTransCounter = row.getInteger("trasubstractinvcounter");
        incInvCounter = incInvCounter + invCounter.getInvIncrease();
        subInvCounter = subInvCounter + invCounter.getInvSubstract();
        incTransCounter = incTransCounter + invCounter.getTransInvIncrease();
        subTransCounter = subTransCounter + invCounter.getTransInvSubstract();
        String snstatus =
            statusCalHelper.calMainFileStatusWithCache(sbInvFlu, incInvCounter, subInvCounter, incTransCounter,
                subTransCounter);
        Long occupybillid = 0L;
        Long occupybillentryid = 0L;
        String occupybilltype = " ";
        String occupybillentrytype = " ";
        if (reqattr != null && !reqattr.isEmpty()) {
            occupybillid = (Long)reqattr.get("srcbillid");
            occupybillentryid = (Long)reqattr.get("srcentryid");
            occupybilltype = (String)reqattr.get("srcbilltype");
            occupybillentrytype = (String)reqattr.get("srcentrykey");
            String srcInvFlu = (String)reqattr.get("srcinvflu");
            String reStatus = resetStatus(srcInvFlu);
            if (reStatus != null) {
                snstatus = reStatus;
            }
        }
        List<Object> snmainfUpdateParam = new ArrayList<>();
        snmainfUpdateParam.add(snstatus);
        snmainfUpdateParam.add(occupybillid);
        snmainfUpdateParam.add(occupybillentryid);
        snmainfUpdateParam.add(occupybilltype);
        snmainfUpdateParam.add(occupybillentrytype);
        snmainfUpdateParam.add(incInvCounter);
        snmainfUpdateParam.add(subInvCounter);
        snmainfUpdateParam.add(incTransCounter);
        snmainfUpdateParam.add(subTransCounter);
        snmainfUpdateParam.add(finalaudittrailid);
        if (!isreqbill) {
            if (mainFileUpdate.size() > 0) {
                for (DynamicObject object : mainFileUpdate) {
                    if (isAudit) {
                        snmainfUpdateParam.add(getAuditExtColValue(object, row));
                    } else {
                        snmainfUpdateParam.add(getUnAuditExtColValue(object, row, snMoveTrackInfo));
                    }
                }
            }
        }
        if (isAudit) {
            // 将不受删除影响的字段从单据行赋值到序列号档案
            if (!snMainFileNoConditionMap.isEmpty()) {
                Long entryid = row.getLong("entryid");
                DynamicObject billEntry = billentriesMap.get(entryid);
                for (String billCol : snMainFileNoConditionMap.values()) {
                    snmainfUpdateParam.add(billEntry.get(billCol));
                }
            }
        }
        snmainfUpdateParam.add(mainfileid);
        return snmainfUpdateParam.toArray();
    }

    /**
     * For update ways other than 1, subtracts this relation's track value from the master file
     * value at the relation column's scale; 10 minus 3 gives 7. For way 1, it copies the value
     * from the latest other audited relation. With no such relation, it returns a single space for
     * text fields and null otherwise.
     */
    private Object getUnAuditExtColValue(DynamicObject object, Row row, DynamicObject snMoveTrackInfo) {
        String updateWay = object.getString("updateway");
        String moveTrackCol = object.getString("snmovetrackrelcol");
        String mainFileCol = object.getString("snmainfilecol");
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType("bd_snmainfile");
        DynamicProperty prop = mainType.getProperty(mainFileCol);
        boolean isText = false;
        if (prop instanceof TextProp || prop instanceof MuliLangTextProp) {
            isText = true;
        }
        if (!StringUtils.isEmpty(updateWay) && !"1".equals(updateWay)) {
            // 更新方式不为赋值，按关联字段精度计算
            int scale = getColScale(object.getString("billsnrelationcol"));
            BigDecimal trackValue = row.getBigDecimal(TRACK_TAG + moveTrackCol) == null ? BigDecimal.ZERO
                : row.getBigDecimal(TRACK_TAG + moveTrackCol);
            BigDecimal mainFileValue = row.getBigDecimal(MAINFILE_TAG + mainFileCol) == null ? BigDecimal.ZERO
                : row.getBigDecimal(MAINFILE_TAG + mainFileCol);
            return mainFileValue.subtract(trackValue).setScale(scale, RoundingMode.HALF_UP);
        }
        if (snMoveTrackInfo == null) {
            if (isText) {
                return " ";
            }
            return null;
        }
        // 获取对应的追踪字段的值
        Object oldTextVal = snMoveTrackInfo.get(moveTrackCol);
        if (isText) {
            if (oldTextVal == null) {
                return " ";
            }
        }
        return oldTextVal;
    }

    /**
     * Mirror of the unaudit case. Ways other than 1 add the track value to the master file value,
     * so 7 plus 3 gives 10, and a null counts as zero. Way 1 copies the track value from the row.
     */
    private Object getAuditExtColValue(DynamicObject object, Row row) {
        String updateWay = object.getString("updateway");
        String moveTrackCol = TRACK_TAG + object.getString("snmovetrackrelcol");
        String mainFileCol = object.getString("snmainfilecol");
        if (!StringUtils.isEmpty(updateWay) && !"1".equals(updateWay)) {
            // 更新方式不为赋值，按关联字段精度计算
            int scale = getColScale(object.getString("billsnrelationcol"));
            BigDecimal trackValue =
                row.getBigDecimal(moveTrackCol) == null ? BigDecimal.ZERO : row.getBigDecimal(moveTrackCol);
            BigDecimal mainFileValue = row.getBigDecimal(MAINFILE_TAG + mainFileCol) == null ? BigDecimal.ZERO
                : row.getBigDecimal(MAINFILE_TAG + mainFileCol);
            return mainFileValue.add(trackValue).setScale(scale, RoundingMode.HALF_UP);
        }
        return row.get(moveTrackCol);
    }

    private int getColScale(String relationCol) {
        // Reads the last segment of a dotted path and returns that property's scale, which
        // requires a DecimalProp; entryentity.qty reads qty. A path without a dot gives scale 10.
        String[] split = relationCol.split("\\.");
        if (split.length > 1) {
            DecimalProp iDataEntityProperty =
                (DecimalProp)billRelationProperties.get(split[split.length - 1]);
            return iDataEntityProperty.getScale();
        }
        return 10;
    }

    /**
     * 根据来源单据的库存异动方向重置序列号状态
     * 
     * @param invFlu
     * @return
     */
    private String resetStatus(String invFlu) {
        // invFlu must be non-null. A value of 1 gives A, and any other value gives C.
        if (invFlu.equals("1")) {
            return "A";
        } else if (invFlu.equals("2")) {
            return "C";
        }
        return "C";
    }

    /**
     * 新增序列号追踪sql
     * 
     * @return
     */
    private String buildSNTrackInsertSql() {
        // Seven fixed columns, then one per trackMaps key; genSNTrackInsertParam fills the same
        // count in the same order.
        StringBuilder builder = new StringBuilder();
        builder.append(
            "insert into t_bd_snmovetrack(fid,fsnmainfileid,fbillstatus,fbillid,fbillentryid,fbllentityid,fbillentrytype");
        if (trackMaps.size() > 0) {
            Map<String, IDataEntityProperty> fieldTypes =
                MetadataServiceHelper.getDataEntityType("bd_snmovetrack").getAllFields();
            for (String tarcol : trackMaps.keySet()) {
                builder.append(',').append(fieldTypes.get(tarcol).getAlias());
            }
        }
        builder.append(") values(").append(String.join(",", Collections.nCopies(7 + trackMaps.size(), "?")))
            .append(')');
        return builder.toString();
    }

    /**
     * 新增序列号追踪参数
     * 
     * @param billid
     * @param entryid
     * @param trackId
     * @param row
     * @return
     */
    private Object[] genSNTrackInsertParam(Long billid, Long entryid, Long trackId, Row row) {
        // New track rows get snmainfile 0 and status B. Mapped values come from the queried bill
        // line.
        DynamicObject billentry = billentriesMap.get(entryid);
        Object[] sntrackInsertParam = new Object[7 + trackMaps.size()];
        sntrackInsertParam[0] = trackId;
        sntrackInsertParam[1] = 0;
        sntrackInsertParam[2] = "B";
        sntrackInsertParam[3] = billid;
        sntrackInsertParam[4] = entryid;
        sntrackInsertParam[5] = billtype;
        sntrackInsertParam[6] = entrytype;
        int i = 7;
        for (String srccol : trackMaps.values()) {
            sntrackInsertParam[i] = billentry.get(srccol);
            i++;
        }
        return sntrackInsertParam;
    }

    /**
     * 更新序列号追踪sql，只更新字段信息，不更新库存信息
     * 
     * @return
     */
    private String buildSNTrackUpdateSql() {
        // Sets status and the mapped fields by fid. Inventory counters are not touched here.
        StringBuilder builder = new StringBuilder();
        builder.append("update t_bd_snmovetrack set fbillstatus = ?");
        if (trackMaps.size() > 0) {
            Map<String, IDataEntityProperty> fieldTypes =
                MetadataServiceHelper.getDataEntityType("bd_snmovetrack").getAllFields();
            for (String tarcol : trackMaps.keySet()) {
                builder.append(',').append(fieldTypes.get(tarcol).getAlias()).append(" = ?");
            }
        }
        builder.append(" where fid = ?");
        return builder.toString();
    }

    /**
     * 更新序列号追踪参数，只更新字段信息，不更新库存信息
     * 
     * @param trackid
     * @param entryid
     * @param row
     * @return
     */
    private Object[] genSNTrackUpdateParam(Long trackid, Long entryid, Row row) {
        // The layout is the status, one value per trackMaps entry, then the id; with two mappings
        // it is B, v1, v2, trackid.
        DynamicObject billentry = billentriesMap.get(entryid);
        Object[] sntrackUpdateParam = new Object[2 + trackMaps.size()];
        sntrackUpdateParam[0] = "B";
        int i = 1;
        for (String srccol : trackMaps.values()) {
            sntrackUpdateParam[i] = billentry.get(srccol);
            i++;
        }
        sntrackUpdateParam[i] = trackid;
        return sntrackUpdateParam;
    }

    /**
     * 更新序列号追踪sql
     * 
     * @return
     */
    private String getSNTrackUpdateSqlAudit() {
        return "update t_bd_snmovetrack set fbillstatus = ?,fincreaseinvcounter = ?,fsubstractinvcounter = ?,ftraincreaseinvcounter = ?,ftrasubstractinvcounter = ?,fnowinvaccid = ?,fbalancetype = ?,fauditdate = ? where fbillid = ? and fbillentryid = ? and fbillstatus = ?";
    }

    /**
     * 更新序列号追踪参数
     * 
     * @param invCounter
     * @param billid
     * @param entryid
     * @param balancetype
     * @param invaccid
     * @param auditDate
     * @return
     */
    private Object[] getSNTrackUpdateParamAudit(InvCounterEntity invCounter, Long billid, Long entryid,
        String balancetype, Long invaccid, Date auditDate) {
        // The track row stores the counter deltas themselves, not running totals. Status C is
        // written only where the current status is B, so a track row already at C is left
        // unchanged.
        Object[] sntrackUpdateParam = new Object[11];
        sntrackUpdateParam[0] = "C";
        sntrackUpdateParam[1] = invCounter.getInvIncrease();
        sntrackUpdateParam[2] = invCounter.getInvSubstract();
        sntrackUpdateParam[3] = invCounter.getTransInvIncrease();
        sntrackUpdateParam[4] = invCounter.getTransInvSubstract();
        sntrackUpdateParam[5] = invaccid;
        sntrackUpdateParam[6] = balancetype;
        sntrackUpdateParam[7] = auditDate;
        sntrackUpdateParam[8] = billid;
        sntrackUpdateParam[9] = entryid;
        sntrackUpdateParam[10] = "B";
        return sntrackUpdateParam;
    }

    /**
     * 获取新增序列号追踪关联sql
     * 
     * @return
     */
    private String getSNTrackrelInsertSql() {
        // Three fixed columns, then extension columns, then each distinct mapping track column
        // that exists on bd_snmovetrack_rel. The placeholder count is 3, plus the extensions, plus
        // getUpdateCount.
        StringBuilder builder = new StringBuilder();
        builder.append("insert into t_bd_snmovetrack_rel(fid,fsnmainfileid,ftrackid");
        Map<String, IDataEntityProperty> moveTrackFieldTypes =
            MetadataServiceHelper.getDataEntityType("bd_snmovetrack_rel").getAllFields();
        if (trackExtRelMaps.size() > 0) {
            for (String tarcol : trackExtRelMaps.keySet()) {
                builder.append(',').append(moveTrackFieldTypes.get(tarcol).getAlias());
            }
        }
        if (snEnterLists.size() > 0) {
            Set<String> moveTrackCols = new HashSet<>(snEnterLists.size());
            for (DynamicObject obj : snEnterLists) {
                String moveTrackCol = obj.getString("snmovetrackrelcol");
                if (moveTrackCols.contains(moveTrackCol)) {
                    continue;
                }
                moveTrackCols.add(moveTrackCol);
                if (moveTrackFieldTypes.containsKey(moveTrackCol)) {
                    builder.append(",").append(moveTrackFieldTypes.get(moveTrackCol).getAlias());
                }
            }
        }
        builder.append(") values(")
            .append(String.join(",", Collections.nCopies(3 + trackExtRelMaps.size() + getUpdateCount(), "?")))
            .append(')');
        return builder.toString();
    }

    /**
     * 去重后的追踪关联更新字段数
     * 
     * @return
     */
    private int getUpdateCount() {
        // Counts the distinct snmovetrackrelcol values; mappings on qty, qty and amount give 2.
        Set<String> moveTrackCols = new HashSet<>(snEnterLists.size());
        int count = 0;
        for (DynamicObject obj : snEnterLists) {
            String moveTrackCol = obj.getString("snmovetrackrelcol");
            if (moveTrackCols.contains(moveTrackCol)) {
                continue;
            }
            moveTrackCols.add(moveTrackCol);
            count++;
        }
        return count;
    }

    /**
     * 获取新增序列号追踪关联参数
     * 
     * @param mainfileid
     * @param trackid
     * @param relid
     * @param row
     * @return
     */
    private Object[] genSNTrackrelInsertParam(Long mainfileid, Long trackid, Long relid, Row row) {
        // Fills the values in the same column order as getSNTrackrelInsertSql: id, master file,
        // track, extension values from the row, then the mapped track values.
        Object[] sntrackrelInsertParam = new Object[3 + trackExtRelMaps.size() + getUpdateCount()];
        sntrackrelInsertParam[0] = relid;
        sntrackrelInsertParam[1] = mainfileid;
        sntrackrelInsertParam[2] = trackid;
        int i = 3;
        for (String billsncol : trackExtRelMaps.values()) {
            sntrackrelInsertParam[i] = row.get(billsncol);
            i++;
        }
        Map<String, IDataEntityProperty> moveTrackFieldTypes =
            MetadataServiceHelper.getDataEntityType("bd_snmovetrack_rel").getAllFields();
        Set<String> moveTrackCols = new HashSet<>(snEnterLists.size());
        for (DynamicObject object : snEnterLists) {
            String moveTrackCol = object.getString("snmovetrackrelcol");
            if (moveTrackCols.contains(moveTrackCol)) {
                continue;
            }
            moveTrackCols.add(moveTrackCol);
            if (moveTrackFieldTypes.containsKey(moveTrackCol)) {
                sntrackrelInsertParam[i] = getMoveTrackColValue(object, row);
                i++;
            }
        }
        return sntrackrelInsertParam;
    }

    /**
     * For ways other than 1, takes the row value at the relation column's scale with HALF_UP,
     * treating null as zero, and negates it for way 3. So 2.345 at scale 2 gives 2.35, or -2.35
     * for way 3. Way 1 returns the raw value.
     */
    private Object getMoveTrackColValue(DynamicObject object, Row row) {
        String moveTrackCol = object.getString("snmovetrackrelcol");
        String updateWay = object.getString("updateway");
        String billRelationCol = object.getString("billsnrelationcol");
        if (!StringUtils.isEmpty(updateWay) && !"1".equals(updateWay)) {
            // 更新方式不为赋值，按关联字段精度计算，方式3取负数
            int scale = getColScale(billRelationCol);
            BigDecimal qty = row.getBigDecimal(moveTrackCol);
            BigDecimal value = qty == null ? BigDecimal.ZERO : qty.setScale(scale, RoundingMode.HALF_UP);
            if ("3".equals(updateWay)) {
                value = value.negate();
            }
            return value;
        }
        return row.get(moveTrackCol);
    }

    /**
     * 获取更新序列号追踪关联sql
     * 
     * @return
     */
    private String getSNTrackrelUpdateSql() {
        // Returns null when there is nothing to set, and callers check for null first. A counter
        // places the commas, so a skipped column leaves no gap.
        if (trackExtRelMaps.isEmpty() && snEnterLists.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("update t_bd_snmovetrack_rel set ");
        Map<String, IDataEntityProperty> moveTrackFieldTypes =
            MetadataServiceHelper.getDataEntityType("bd_snmovetrack_rel").getAllFields();
        int i = 0;
        for (String tarcol : trackExtRelMaps.keySet()) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(moveTrackFieldTypes.get(tarcol).getAlias()).append(" = ?");
            i++;
        }
        if (snEnterLists.size() > 0) {
            Set<String> moveTrackCols = new HashSet<>(snEnterLists.size());
            for (DynamicObject entry : snEnterLists) {
                String moveTrackCol = entry.getString("snmovetrackrelcol");
                if (moveTrackCols.contains(moveTrackCol)) {
                    continue;
                }
                moveTrackCols.add(moveTrackCol);
                if (moveTrackFieldTypes.containsKey(moveTrackCol)) {
                    if (i > 0) {
                        builder.append(',');
                    }
                    builder.append(moveTrackFieldTypes.get(moveTrackCol).getAlias()).append(" = ?");
                    i++;
                }
            }
        }
        builder.append(" where fid = ?");
        return builder.toString();
    }

    /**
     * 获取更新序列号追踪关联参数
     * 
     * @param relid
     * @param row
     * @return
     */
    private Object[] genSNTrackrelUpdateParam(Long relid, Row row) {
        // Order matches getSNTrackrelUpdateSql: extension values, distinct mapped track values,
        // then relid as the last parameter.
        Object[] sntrackrelUpdateParam = new Object[1 + trackExtRelMaps.size() + getUpdateCount()];
        int i = 0;
        for (String billsncol : trackExtRelMaps.values()) {
            sntrackrelUpdateParam[i] = row.get(billsncol);
            i++;
        }
        if (snEnterLists.size() > 0) {
            Map<String, IDataEntityProperty> moveTrackFieldTypes =
                MetadataServiceHelper.getDataEntityType("bd_snmovetrack_rel").getAllFields();
            Set<String> moveTrackCols = new HashSet<>(snEnterLists.size());
            for (DynamicObject entry : snEnterLists) {
                String moveTrackCol = entry.getString("snmovetrackrelcol");
                if (moveTrackCols.contains(moveTrackCol)) {
                    continue;
                }
                moveTrackCols.add(moveTrackCol);
                if (moveTrackFieldTypes.containsKey(moveTrackCol)) {
                    sntrackrelUpdateParam[i] = getMoveTrackColValue(entry, row);
                    i++;
                }
            }
        }
        sntrackrelUpdateParam[i] = relid;
        return sntrackrelUpdateParam;
    }

    /**
     * 新增序列号维度信息sql
     * 
     * @return
     */
    private String buildDimInsertSql() {
        // Five placeholders: the master file id as fid, a generated entry id, seq, the dimension
        // id and the value.
        return "insert into t_bd_sndimensionentry(fid,fentryid,fseq,fsndimitem,fsndimnumber) values(?,?,?,?,?)";
    }

    /**
     * 获取新增序列号维度信息参数
     * 
     * @param id
     * @param entryid
     * @param seq
     * @param sndimitem
     * @param sndimnumber
     * @return
     */
    private Object[] genDimInsertParam(Long id, Long entryid, Integer seq, Long sndimitem, String sndimnumber) {
        Object[] dimInsertParam = new Object[5];
        dimInsertParam[0] = id;
        dimInsertParam[1] = entryid;
        dimInsertParam[2] = seq;
        dimInsertParam[3] = sndimitem;
        dimInsertParam[4] = sndimnumber;
        return dimInsertParam;
    }

    /**
     * 执行批量sql，执行完自动清空list参数
     * 
     * @param params
     * @param sql
     */
    private static void executeBatchSql(List<Object[]> params, String sql) {
        // Runs on the basedata route and then clears the list. Callers rely on the clearing so
        // their size checks restart from zero and no row is sent twice.
        DB.executeBatch(DBRoute.basedata, sql, params);
        params.clear();
    }

    /**
     * 判断id是否为空
     * 
     * @param id
     * @return
     */
    private static boolean isEmpty(Long id) {
        // Null and 0 both count as no id; a master file id of 0 is treated like a missing one.
        return id == null || id.equals(0L);
    }

}
