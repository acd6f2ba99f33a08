/*
 * Reads serial-number bill configurations and related system data, and turns their entry rows into
 * plain maps, lists and counter objects for the serial-number operations. For a bill type,
 * configurations are loaded from cache, only enabled ones are kept, and they are sorted by id.
 * getSNBillConfigByBillId then picks the first configuration whose bill filter matches a given
 * bill. getCfgOpeAttrMap flattens one operation's settings into a map that getSnStatusBySubmit,
 * getInvCounterEntity and getNegInvCounterEntity later read back by the same keys, so those keys
 * must stay in step. The other methods query material inventory info, serial-number dimensions and
 * parameters, or generate ids.
 */
package kd.scmc.sbs.business.sn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.sbs.common.model.sn.InvCounterEntity;

/**
 * 序列号单据配置（sbs_snbillconfig）与序列号系统参数的读取
 */
public class SNBillConfigHelper {
    private static final String CONFIG = "sbs_snbillconfig";
    /**
     * Default relation entity that getLayoutType returns when the configuration has no entry
     * layout or its layout number is empty.
     */
    private static final String RELATION = "sbs_billsnrelation";
    private static final String INVINFO = "bd_materialinventoryinfo";
    /** 序列号唯一性控制参数：1-库存组织 2-物料 3-批号 */
    private static final String PARAM_SNUNQCTRL = "snunqctrl";

    /**
     * 从单据根到分录的路径：一级分录为"entry"，子分录为"parentEntry.entry"
     */
    public static String getEntryPath(String billtype, String entrytype) {
        // Looks the entry up among all entities of the bill; an unknown entry type gives null, and
        // the method then returns entrytype unchanged.
        EntityType entry = EntityMetadataCache.getDataEntityType(billtype).getAllEntities().get(entrytype);
        // Only a parent that is an entity but not the main bill type marks a sub-entry, so
        // first-level entries keep their plain key; an entry whose parent entity is named E yields
        // "E." followed by the entry key.
        if (entry != null && entry.getParent() instanceof EntityType && !(entry.getParent() instanceof MainEntityType)) {
            return ((EntityType) entry.getParent()).getName() + "." + entrytype;
        }
        return entrytype;
    }

    /**
     * 配置在某操作上的属性：表头的需求单据、占用转移、库存方向、允许为空，以及操作分录上的服务、计数和允许状态
     */
    public static Map<String, Object> getCfgOpeAttrMap(DynamicObject cfg, String operate) {
        // Header values are copied for every operation, even when no operation row matches.
        Map<String, Object> map = new HashMap<>(16);
        map.put("snreqbill", cfg.getBoolean("snreqbill"));
        map.put("occupymove", cfg.getBoolean("occupymove"));
        map.put("invflu", cfg.getString("invflu"));
        map.put("allowempty", cfg.getBoolean("allowempty"));
        // These are the defaults kept when operate is null or no row matches: no services, no
        // statuses and all four counters 0.
        List<String> services = new ArrayList<>(4);
        Set<String> snstatus = new HashSet<>(8);
        int[] counters = new int[4];
        for (DynamicObject row : cfg.getDynamicObjectCollection("operateentry")) {
            // Only the first row whose operate equals the argument is used; the break means later
            // rows for the same operation are ignored.
            if (operate != null && operate.equals(row.getString("operate"))) {
                services.addAll(split(row.getString("snservices")));
                snstatus.addAll(split(row.getString("snstatus")));
                // Counter order is increase, subtract, transfer increase, transfer subtract; the
                // indexes read below and the argument order of InvCounterEntity in
                // getInvCounterEntity rely on it.
                counters = new int[] {row.getInt("increaseinvcounter"), row.getInt("substractinvcounter"),
                    row.getInt("traincreaseinvcounter"), row.getInt("trasubstractinvcounter")};
                break;
            }
        }
        map.put("snservices", services);
        // Stored as a Set because validateSNStatusBySubmit casts the "snstatus" value of its map
        // to Set<String>.
        map.put("snstatus", snstatus);
        // Counters are boxed as Integer; counter() reads them back through Number, and a missing
        // key there gives 0.
        map.put("increaseinvcounter", counters[0]);
        map.put("substractinvcounter", counters[1]);
        map.put("traincreaseinvcounter", counters[2]);
        map.put("trasubstractinvcounter", counters[3]);
        return map;
    }

    /**
     * Splits comma-separated text into trimmed, non-blank items, and null gives an empty list; for
     * example " A, ,B" splits into " A", " " and "B" and returns [A, B].
     */
    private static List<String> split(String text) {
        List<String> list = new ArrayList<>();
        for (String item : text == null ? new String[0] : text.split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }

    private static String col(DynamicObject cfg, String key) {
        String col = cfg.getString(key);
        // Null column settings become an empty string, so the column getters below never return
        // null.
        return col == null ? "" : col;
    }

    public static String getMaterialCol(DynamicObject cfg) {
        return col(cfg, "materialcol");
    }

    public static String getMaterialMasterCol(DynamicObject cfg) {
        return col(cfg, "materialmastercol");
    }

    public static String getInvOrgSrcCol(DynamicObject cfg) {
        return col(cfg, "invorgcol");
    }

    public static String getLotNumSrcCol(DynamicObject cfg) {
        return col(cfg, "lotnumcol");
    }

    public static String getSnBaseqtyCol(DynamicObject cfg) {
        return col(cfg, "snbaseqtycol");
    }

    /**
     * 序列号唯一性控制（系统参数）
     */
    public static Set<String> getSnUnqctrl() {
        // Reads the system parameter row keyed snunqctrl; a missing row passes null to split and
        // yields an empty set.
        DynamicObject param = QueryServiceHelper.queryOne("bos_sysparameter", "value",
            new QFilter("key", "=", PARAM_SNUNQCTRL).toArray());
        return new HashSet<>(split(param == null ? null : param.getString("value")));
    }

    /**
     * 序列号维度：启用的维度按顺序编号1..N，值为维度id、名称、关联列和唯一性校验范围
     */
    public static Map<Integer, Map<String, Object>> getSndims() {
        // The LinkedHashMap keeps dimensions in query order, so iterating it follows the
        // numbering.
        Map<Integer, Map<String, Object>> dims = new LinkedHashMap<>();
        // Numbers are assigned after filtering on enable, so they have no gaps: three enabled
        // dimensions get keys 1, 2 and 3 whatever their ids.
        int seq = 1;
        for (DynamicObject dim : QueryServiceHelper.query("bd_sndimension", "id,name,relcolumn,sncheckrange",
            new QFilter("enable", "=", Boolean.TRUE).toArray(), "seq asc,id asc")) {
            Map<String, Object> value = new HashMap<>(4);
            value.put("id", dim.getLong("id"));
            value.put("name", dim.getString("name"));
            value.put("relcolumn", dim.getString("relcolumn"));
            // The check range becomes a set of split items, so repeated items collapse.
            value.put("sncheckrange", new HashSet<>(split(dim.getString("sncheckrange"))));
            dims.put(seq++, value);
        }
        return dims;
    }

    /**
     * 配置允许选择的序列号状态：各操作分录允许状态的合集
     */
    public static Set<String> getSnstatus(DynamicObject cfg) {
        Set<String> snstatus = new HashSet<>(8);
        // Unlike getCfgOpeAttrMap, this merges the status lists of every operation row instead of
        // one operation.
        for (DynamicObject row : cfg.getDynamicObjectCollection("operateentry")) {
            snstatus.addAll(split(row.getString("snstatus")));
        }
        return snstatus;
    }

    public static List<DynamicObject> getSnEnterMaps(DynamicObject cfg) {
        // A new list is returned, so adding or removing items leaves the configuration's
        // collection unchanged, though the row objects are shared.
        return new ArrayList<>(cfg.getDynamicObjectCollection("inputsnentity"));
    }

    public static Map<String, IDataEntityProperty> getBillRelationProperties(DynamicObject cfg) {
        // Fields come from the entity chosen by getLayoutType, so a configuration without a layout
        // reports the fields of sbs_billsnrelation.
        return EntityMetadataCache.getDataEntityType(getLayoutType(cfg)).getAllFields();
    }

    public static String getLayoutType(DynamicObject cfg) {
        DynamicObject layout = cfg.getDynamicObject("enterlayout");
        return layout == null || StringUtils.isEmpty(layout.getString("number")) ? RELATION : layout.getString("number");
    }

    public static QFilter parseBillFilter(String json, String billtype) {
        return SNCarryingConfigHelper.parseBillFilter(json, billtype);
    }

    public static DynamicObject getMaterialInvInfo(Long materialMasterId, long invOrgId) {
        // Loads a business object with only id, masterid and enableserial, for the material master
        // used by the given inventory organization.
        return BusinessDataServiceHelper.loadSingle(INVINFO, "id,masterid,enableserial",
            new QFilter("masterid", "=", materialMasterId).and("useorg", "=", invOrgId).toArray());
    }

    public static Long getMaterialInvInfoId(Long materialMasterId, Long invOrgId) {
        DynamicObject info = QueryServiceHelper.queryOne(INVINFO, "id",
            new QFilter("masterid", "=", materialMasterId).and("useorg", "=", invOrgId).toArray());
        // 0 stands for not found, so callers test for 0 rather than null; getMaterialMasterId
        // below follows the same rule.
        return info == null ? 0L : info.getLong("id");
    }

    public static Long getMaterialMasterId(Long materialInvInfoId) {
        DynamicObject info = QueryServiceHelper.queryOne(INVINFO, "masterid",
            new QFilter("id", "=", materialInvInfoId).toArray());
        return info == null ? 0L : info.getLong("masterid");
    }

    /**
     * Maps one column to another across an entry's rows in row order. Rows with an empty key are
     * skipped, and when flag is given only rows with that boolean set are kept. A key repeated in
     * a later row overwrites the value but keeps its first position.
     */
    private static LinkedHashMap<String, String> entryMap(DynamicObject cfg, String entry, String keyCol,
        String valueCol, String flag) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (DynamicObject row : cfg.getDynamicObjectCollection(entry)) {
            if (StringUtils.isNotEmpty(row.getString(keyCol)) && (flag == null || row.getBoolean(flag))) {
                map.put(row.getString(keyCol), row.getString(valueCol));
            }
        }
        return map;
    }

    /**
     * Unlike entryMap, every row is kept, keyed by its keyCol value, with an inner map of the
     * named columns; a repeated key keeps only the last row's names.
     */
    private static Map<String, Map<String, String>> entryNames(DynamicObject cfg, String entry, String keyCol,
        String... nameCols) {
        Map<String, Map<String, String>> map = new HashMap<>();
        for (DynamicObject row : cfg.getDynamicObjectCollection(entry)) {
            Map<String, String> names = new HashMap<>(4);
            for (String nameCol : nameCols) {
                names.put(nameCol, row.getString(nameCol));
            }
            map.put(row.getString(keyCol), names);
        }
        return map;
    }

    /** 序列号档案字段 → 单据列 */
    public static LinkedHashMap<String, String> getSNMainfMaps(DynamicObject cfg) {
        return entryMap(cfg, "snmainfentry", "snmainfcol", "snmainfsrcbillcol", null);
    }

    /** 不受删除影响的序列号档案字段 → 单据列 */
    public static LinkedHashMap<String, String> getSNMainFileNoConditionMaps(DynamicObject cfg) {
        // Same entry as getSNMainfMaps, limited to rows whose nocondition flag is true.
        return entryMap(cfg, "snmainfentry", "snmainfcol", "snmainfsrcbillcol", "nocondition");
    }

    /** 序列号追踪字段 → 单据列 */
    public static LinkedHashMap<String, String> getSNTrackMaps(DynamicObject cfg) {
        return entryMap(cfg, "sntrackentry", "sntrackcol", "sntracksrcbillcol", null);
    }

    public static Map<String, Map<String, String>> getSNTrackColNames(DynamicObject cfg) {
        return entryNames(cfg, "sntrackentry", "sntrackcol", "sntrackcolno", "sntracksrcbillcolno");
    }

    /** 序列号追踪结果字段 → 单据列 */
    public static LinkedHashMap<String, String> getSNTrackValMaps(DynamicObject cfg) {
        return entryMap(cfg, "sntrkvalentry", "sntrkvalcol", "sntrkvalsrcbillcol", null);
    }

    public static Map<String, Map<String, String>> getSNTrackValColNames(DynamicObject cfg) {
        return entryNames(cfg, "sntrkvalentry", "sntrkvalcol", "sntrkvalcolno", "sntrkvalsrcbillcolno");
    }

    public static Collection<DynamicObject> getSNRelExtConfigs(DynamicObject cfg) {
        return new ArrayList<>(cfg.getDynamicObjectCollection("relextentity"));
    }

    public static Map<String, Object> getBalanceInfo(DynamicObject cfg) {
        String balancetype = cfg.getString("balancetype");
        // Returns null rather than an empty map when no balance type is set, so callers must check
        // for null.
        if (StringUtils.isEmpty(balancetype)) {
            return null;
        }
        Map<String, Object> map = new HashMap<>(2);
        map.put("balancetype", balancetype);
        return map;
    }

    /**
     * 提交时序列号状态：入库方向为待入库，其余为待出库
     */
    public static String getSnStatusBySubmit(Map<String, Object> opeAttrMap) {
        // Only "1" counts as inflow; a missing or other direction gives C, the same rule
        // calMainFileStatus applies when no counter has moved.
        return "1".equals(opeAttrMap.get("invflu")) ? "A" : "C";
    }

    public static InvCounterEntity getInvCounterEntity(Map<String, Object> opeAttrMap) {
        // A key missing from the map becomes 0 through counter(), so a map from getCfgOpeAttrMap
        // with no matching operation row gives all zeros.
        return new InvCounterEntity(counter(opeAttrMap, "increaseinvcounter"), counter(opeAttrMap, "substractinvcounter"),
            counter(opeAttrMap, "traincreaseinvcounter"), counter(opeAttrMap, "trasubstractinvcounter"));
    }

    public static InvCounterEntity getNegInvCounterEntity(Map<String, Object> opeAttrMap) {
        // Negates all four counters so that adding the result cancels getInvCounterEntity;
        // SerialNumberOldOperator uses it on unaudit. For example, (1,0,0,0) becomes (-1,0,0,0).
        InvCounterEntity counter = getInvCounterEntity(opeAttrMap);
        return new InvCounterEntity(-counter.getInvIncrease(), -counter.getInvSubstract(),
            -counter.getTransInvIncrease(), -counter.getTransInvSubstract());
    }

    private static int counter(Map<String, Object> opeAttrMap, String key) {
        Object value = opeAttrMap.get(key);
        // Any Number is accepted; a non-numeric value fails the cast with ClassCastException.
        return value == null ? 0 : ((Number) value).intValue();
    }

    public static long[] batchGenId(String table, int count) {
        return DB.genLongIds(table, count);
    }

    public static long genId(String table) {
        return DB.genLongId(table);
    }

    /**
     * 单据类型的启用配置，按id排序；单据类型为空时返回空集合
     */
    public static Collection<DynamicObject> getSNBillConfig(String billtype) {
        // Passing null as entrytype adds no entry filter, so configurations for every entry of the
        // bill are returned.
        return getSNBillConfig(billtype, null);
    }

    private static List<DynamicObject> getSNBillConfig(String billtype, String entrytype) {
        // An empty bill type returns an empty list without querying.
        if (StringUtils.isEmpty(billtype)) {
            return new ArrayList<>();
        }
        QFilter filter = new QFilter("srcbillobj.number", "=", billtype).and("enable", "=", Boolean.TRUE);
        if (entrytype != null) {
            filter.and("srcbillentry", "=", entrytype);
        }
        // loadFromCache returns a map; its values are copied into a list so they can be sorted.
        List<DynamicObject> cfgs = new ArrayList<>(BusinessDataServiceHelper.loadFromCache(CONFIG, filter.toArray()).values());
        // Sorting by id fixes the order in which getSNBillConfigByBillId tests the configurations.
        cfgs.sort(Comparator.comparingLong(c -> c.getLong("id")));
        return cfgs;
    }

    /**
     * 单据适用的第一个启用配置（单据过滤条件满足），没有时返回null
     */
    public static DynamicObject getSNBillConfigByBillId(String billtype, String entrytype, Long billId) {
        for (DynamicObject cfg : getSNBillConfig(billtype, entrytype)) {
            // A null parse result means no filter, and the configuration applies to every bill;
            // otherwise the bill must exist under id = billId combined with the filter.
            QFilter filter = parseBillFilter(cfg.getString("billfilter"), billtype);
            // Returns on the first match, so among several enabled configurations the lowest
            // matching id wins.
            if (filter == null || QueryServiceHelper.exists(billtype, new QFilter("id", "=", billId).and(filter).toArray())) {
                return cfg;
            }
        }
        // Reached when no enabled configuration exists or none of their filters matches the bill.
        return null;
    }
}
