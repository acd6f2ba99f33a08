/*
 * Finds on-hand inventory records (the ImInvacc balance table) that can be reserved for each entry
 * of one requirement bill, following a reserve scheme, and returns a map from entry id to the
 * matching inventory ids in sort order. There are two paths. matchInvStock reads the saved bill by
 * id and left-joins it with inventory in the data engine. matchInvStockForNoSave takes an
 * in-memory bill and matches it row by row in Java. Both paths keep only entries whose material
 * has reserve enabled, match the org column and the paired match columns, and share the cached
 * column lists and the L/R alias helpers that name columns on each side.
 */
package kd.scmc.sbs.business.reservation;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.MaterielProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.FilterParser;
import kd.scmc.sbs.business.reservation.model.ReserveSchemeInfo;
import kd.scmc.sbs.common.pagemodel.ImInvacc;
import kd.scmc.sbs.common.util.F7Utils;

import org.apache.commons.lang3.StringUtils;

public class ReserveSchemeHander {

    private ReserveSchemeInfo schemeInfo;

    /**
     * Turned into a long through toString in getBillFilter, so it must print as a whole number.
     */
    private Object requireBillId;

    /**
     * Built lazily on first use and kept for the life of the instance, so the query and the join
     * select see the same columns in the same order.
     */
    private List<String> billCols, stockCols;

    /**
     * 获取单据设置方案的单据分录表映射
     */
    private String getBillEntryIdFlag() {
        Map<String, String> colsMap = schemeInfo.getColsMap();
        String billentry = colsMap.get("billentry");
        if (StringUtils.isBlank(billentry)) {
            throw new KDBizException(ResManager.loadKDString("请在预留方案配置的单据设置方案中配置分录标识映射。",
                    "ReserveSchemeHander_2", "scmc-sbs-form"));
        }
        // For example, an entry key of "billentry" gives "billentry.id", which becomes the left
        // alias "Lbillentryid" in handerReSult.
        return billentry + ".id";
    }

    /**
     * 方案参数初始化
     */
    public ReserveSchemeHander(DynamicObject scheme, Object requireBillId) {
        this(new ReserveSchemeInfo(scheme), requireBillId);
    }

    /**
     * 方案参数初始化
     */
    public ReserveSchemeHander(ReserveSchemeInfo schemeInfo, Object requireBillId) {
        this.schemeInfo = schemeInfo;
        this.requireBillId = requireBillId;
    }

    /**
     * 预留、取消预留匹配即时库存
     */
    public Map<Object, List<Object>> matchInvStock() {

        try {
            // Any failure from the queries or joins, including a missing scheme mapping, is
            // rethrown as a KDBizException whose message is the localized scheme-error text
            // followed by the original message.
            return matchIdMap();
        } catch (Exception e) {
            throw new KDBizException(StringUtils.join(getMsgReserveSchemeHanderError(), e.getMessage()));
        }

    }

    /**
     * 保存前预留匹配即时库存
     */
    public Map<Object, List<Object>> matchInvStockForNoSave(DynamicObject requireBill) {

        // Held outside the try block so the finally clause can close it even when matching throws.
        DataSet invStockData = null;
        Map<Object, List<Object>> idMaps = new HashMap<>(8);
        try {

            // 方案表达式过滤
            if (!FilterParser.execExcelFormula(schemeInfo.getScheme().getString("reservefilter"),
                    requireBill)) {
                // When the scheme's filter formula rejects the bill, no entry is matched and the
                // caller gets an empty map.
                return idMaps;
            }

            // 即时库存排序
            invStockData = queryInvStockData();
            String[] orderBy = getInvStockOrderBy();
            if (orderBy != null) {
                // orderBy returns a new DataSet, which replaces the variable so that the finally
                // clause closes the sorted set in use.
                invStockData = invStockData.orderBy(orderBy);
            }

            Map<String,String> colsMap = schemeInfo.getColsMap();
            // The raw entry key (for example "billentry") is used here, because the in-memory bill
            // exposes its entries by that key and not through the ".id" form.
            String billEntryFlag = colsMap.get("billentry");

            List<DynamicObject> requestEntryList = getValidateRequestEntry(requireBill,billEntryFlag);

            return matchEntryAndInvStock(requireBill, invStockData, billEntryFlag, requestEntryList);
        } catch (Exception e) {
            throw new KDBizException(StringUtils.join(getMsgReserveSchemeHanderError(), e.getMessage()));
        } finally {
            if (invStockData != null) {
                invStockData.close();
            }
        }
    }

    /**
     * Keeps only the entries whose material has a reserve-enabled inventory info row. The entry
     * order is kept, and entries with other materials are dropped before any stock matching.
     */
    private List<DynamicObject> getValidateRequestEntry(DynamicObject requireBill,String billEntryFlag) {
        DynamicObjectCollection entryCol = requireBill.getDynamicObjectCollection(billEntryFlag);
        Set<Long> materialIdSet = new HashSet<>(entryCol.size());
        // For example, the mapping "billentry.material" with entry key "billentry" gives the entry
        // field "material_id"; a material based on another entity gives "material.masterid".
        String materialCol = getRequireBillMaterielCol().replace(billEntryFlag + ".", "");
        String materialFieldName = materialCol.contains(".") ? materialCol : materialCol + "_id";
        entryCol.forEach(entry -> materialIdSet.add(entry.getLong(materialFieldName)));
        QFilter qFilter = new QFilter("isreserve", "=", "1");
        qFilter.and("masterid","in", materialIdSet);
        DataSet materialData = QueryServiceHelper.queryDataSet("", "bd_materialinventoryinfo", "id,masterid",
                qFilter.toArray(), null);
        // Grouping by masterid leaves one row per material, so a material with several info rows
        // is counted once.
        materialData = materialData.groupBy(new String[]{"masterid"}).finish();
        List<DynamicObject> requestEntryList = new ArrayList<>(8);


        for ( DynamicObject entry : entryCol) {
            // Each entry iterates a copy, which leaves materialData readable for the next entry in
            // the outer loop.
            for (Row row : materialData.copy()) {
                if(row.getLong("masterid").equals(entry.getLong(materialFieldName))) {
                    requestEntryList.add(entry);
                    break;
                }
            }
        }
        materialData.close();

        return requestEntryList;
    }

    /**
     * For each entry, scans every inventory row in the sort order already applied. A row is kept
     * when the org matches and every paired match column is equal. Every entry gets a list in the
     * map, even when it stays empty.
     */
    private Map<Object, List<Object>> matchEntryAndInvStock(DynamicObject requireBill, DataSet invStockData,
                                                              String billEntryFlag, List<DynamicObject> requestEntryList) {
        Map<Object, List<Object>> idMaps = new HashMap<>();
        String invStockIdFlag = getAlias4Right("id");
        JSONArray billMatchCols = schemeInfo.getBillMatchCols();
        JSONArray stockMatchCols = schemeInfo.getStockMatchCols();
        for (DynamicObject entry :requestEntryList) {
            Object entryId = entry.get("id");
            List<Object> invStockIds = idMaps.get(entryId);
            if (invStockIds == null) {
                invStockIds = new ArrayList<>();
                idMaps.put(entryId, invStockIds);
            }
            for (Row row : invStockData.copy()) {
                // 比较货主和库存组织
                String[] orgFlagArray = schemeInfo.getOrgMatchCol().split("\\.");
                DynamicObject org = orgFlagArray.length == 2 ? entry.getDynamicObject(orgFlagArray[1])
                        : requireBill.getDynamicObject(schemeInfo.getOrgMatchCol());
                // Rows whose org differs, or entries with no org set, add nothing for this row.
                if (org != null && org.get("id").equals(row.get(getAlias4Right("org")))) {
                    boolean isFind = true;
                    if (billMatchCols != null && stockMatchCols != null) {
                        // Bill and stock match columns are paired by index, so the stock array
                        // must hold at least as many columns as the bill array.
                        for (int i = 0; i < billMatchCols.size(); i++) {
                            String billFieldName = billMatchCols.getString(i);
                            if (billFieldName.startsWith(billEntryFlag)) {
                                billFieldName = billFieldName.replace(billEntryFlag + ".", "");
                                // Reference fields hold a DynamicObject, so the "_id" form is
                                // compared instead. For example, "billentry.warehouse" becomes
                                // "warehouse_id" and is compared with the row's "Rwarehouse".
                                if (entry.get(billFieldName) instanceof  DynamicObject) {
                                    billFieldName = billFieldName + "_id";
                                }
                                // A null bill value throws a NullPointerException here, which the
                                // public caller wraps in a KDBizException.
                                if (!entry.get(billFieldName).equals(row.get(getAlias4Right(stockMatchCols.getString(i))))) {
                                    isFind = false;
                                    break;
                                }
                            } else {
                                if (requireBill.get(billFieldName) instanceof  DynamicObject) {
                                    billFieldName = billFieldName + "_id";
                                }
                                // Columns outside the entry are read from the bill header with the
                                // same "_id" rule.
                                if (!requireBill.get(billFieldName).equals(row.get(getAlias4Right(stockMatchCols.getString(i))))) {
                                    isFind = false;
                                    break;
                                }
                            }
                        }
                    }
                    if (isFind) {
                        // Ids are appended in the inventory sort order, so the first id in each
                        // list is the preferred stock.
                        invStockIds.add(row.get(invStockIdFlag));
                    }
                }
            }
        }
        return idMaps;
    }
    private String getMsgReserveSchemeHanderError() {
        return ResManager.loadKDString("预留方案匹配即时库存错误，请检查方案配置。", "ReserveSchemeHander_0", "scmc-sbs-form");
    }

    /**
     * 左右连接匹配预留和取消预留
     */
    private Map<Object, List<Object>> matchIdMap() {

        DataSet billData = null;
        DataSet invStockData = null;
        DataSet finish = null;
        try {
            // 左右连接
            billData = queryBillData();
            invStockData = queryInvStockData();

            // The LEFT join keeps bill entries that find no stock, so they still reach
            // handerReSult and get an empty list.
            JoinDataSet join = billData.join(invStockData, JoinType.LEFT);
            // 货主=组织
            join = join.on(getAlias4Left(schemeInfo.getOrgMatchCol()), getAlias4Right("org"));
            // 匹配其他字段
            JSONArray billMatchCols = schemeInfo.getBillMatchCols();
            JSONArray stockMatchCols = schemeInfo.getStockMatchCols();
            if (billMatchCols != null && stockMatchCols != null) {
                int size = billMatchCols.size();
                for (int i = 0; i < size; i++) {
                    join = join.on(getAlias4Left(billMatchCols.getString(i)), getAlias4Right(stockMatchCols.getString(i)));
                }
            }

            // 选择字段
            List<String> leftCols = getLeftAlias(getBillCols4Select());
            List<String> rightCols = getRightAlias(getStockCols4Select());
            // The bill data already carries left aliases from queryBillData, so only the alias
            // names are selected here. The right side is named the same way as in
            // queryInvStockData.
            join.select(leftCols.toArray(new String[leftCols.size()]), rightCols.toArray(new String[rightCols.size()]));

            finish = join.finish();

            // 库存排序
            String[] orderBy = getInvStockOrderBy();
            if (orderBy != null) {
                // Sorting after the join orders the inventory ids inside each entry's list by the
                // scheme's order columns, which use right aliases.
                finish = finish.orderBy(orderBy);
            }

            // 拼接
            return handerReSult(finish);

        } finally {
            // Closes the furthest-downstream dataset that was created.
            if (finish != null) {
                finish.close();
            } else if (invStockData != null) {
                invStockData.close();
            } else if (billData != null) {
                billData.close();
            }
        }

    }

    /**
     * Groups the joined rows by entry id. For example, rows (101, 5), (101, 7) and (102, null)
     * give {101: [5, 7], 102: []}; the null comes from the left join when an entry has no stock.
     */
    private Map<Object, List<Object>> handerReSult(DataSet finish) {
        String entryIdFlag = getAlias4Left(getBillEntryIdFlag());
        String invStockIdFlag = getAlias4Right("id");
        Map<Object, List<Object>> idMaps = new HashMap<>();
        for (Row row : finish) {
            Object entryId = row.get(entryIdFlag);
            List<Object> invStockIds = idMaps.get(entryId);
            if (invStockIds == null) {
                invStockIds = new ArrayList<>();
                idMaps.put(entryId, invStockIds);
            }
            if (row.get(invStockIdFlag) != null) {
                invStockIds.add(row.get(invStockIdFlag));
            }
        }
        return idMaps;
    }

    /**
     * Builds "column alias" select clauses, for example "billentry.material Lbillentrymaterial".
     */
    private List<String> appendLeftAlias(List<String> cols) {
        List<String> alias = new ArrayList<>(cols.size());
        for (String col : cols) {
            alias.add(addAlias4Left(col));
        }
        return alias;
    }

    /**
     * Same as appendLeftAlias with the R prefix, for the inventory query.
     */
    private List<String> appendRightAlias(List<String> cols) {
        List<String> alias = new ArrayList<>(cols.size());
        for (String col : cols) {
            alias.add(addAlias4Right(col));
        }
        return alias;
    }

    /**
     * Returns only the alias names, for use after the columns have already been renamed by a
     * query.
     */
    private List<String> getLeftAlias(List<String> cols) {
        List<String> alias = new ArrayList<>(cols.size());
        for (String col : cols) {
            alias.add(getAlias4Left(col));
        }
        return alias;
    }

    private List<String> getRightAlias(List<String> cols) {
        List<String> alias = new ArrayList<>(cols.size());
        for (String col : cols) {
            alias.add(getAlias4Right(col));
        }
        return alias;
    }

    private String addAlias4Left(String col) {
        return col + " " + getAlias4Left(col);
    }

    private String addAlias4Right(String col) {
        return col + " " + getAlias4Right(col);
    }

    /**
     * Dots are removed, so "billentry.material" becomes "Lbillentrymaterial". Columns that differ
     * only by dot placement get the same alias.
     */
    private String getAlias4Left(String col) {
        return "L" + col.replace(".", "");
    }

    /**
     * Inventory-side counterpart, for example "org" becomes "Rorg". The R prefix keeps these names
     * apart from bill-side names in the joined set.
     */
    private String getAlias4Right(String col) {
        return "R" + col.replace(".", "");
    }

    /**
     * 即时库存排序字段
     */
    private String[] getInvStockOrderBy() {
        // Order columns and order types are paired by index. A type of "A" sorts ascending and any
        // other value sorts descending; for example ["qty"], ["A"] gives ["Rqty asc"].
        JSONArray orderByCols = schemeInfo.getOrderByCols();
        JSONArray orderByType = schemeInfo.getOrderByType();
        // Returns null when either array is missing or the scheme has no order columns, and
        // callers then skip sorting.
        if (orderByCols == null || orderByType == null) {
            return null;
        }
        int size = orderByCols.size();
        if (size == 0) {
            return null;
        }
        String[] orderBys = new String[size];
        for(int i = 0; i < size; i++) {
            orderBys[i] = getAlias4Right(orderByCols.getString(i)) + " " + ("A".equals(orderByType.getString(i)) ? "asc" : "desc");
        }
        return orderBys;
    }

    /**
     * 获取单据表选中的字段
     */
    private List<String> getBillCols4Select() {
        // The list is built once and cached. Its order is entry id, header id, org column, then
        // the match columns (none when the scheme has no match rows).
        if (billCols == null) {
            JSONArray billMatchCols = schemeInfo.getBillMatchCols();
            int len = billMatchCols == null ? 0 : billMatchCols.size();
            billCols = new ArrayList<>(len + 3);
            // getBillEntryIdFlag throws when the entry mapping is blank, so a scheme without it
            // fails here, before any query runs.
            billCols.add(getBillEntryIdFlag());
            billCols.add("id");
            billCols.add(schemeInfo.getOrgMatchCol());
            for (int i = 0; i < len; i++) {
                billCols.add(billMatchCols.getString(i));
            }
        }
        return billCols;
    }

    /**
     * 获取即时库存表选择的字段
     */
    private List<String> getStockCols4Select() {
        // Cached in this order: id, org, the stock match columns, then the order columns, so every
        // column used for joining or sorting is fetched.
        if (stockCols == null) {
            stockCols = new ArrayList<>();
            stockCols.add("id");
            stockCols.add("org");
            JSONArray stockMatchCols = schemeInfo.getStockMatchCols();
            if (stockMatchCols != null) {
                int len = stockMatchCols.size();
                for (int i = 0; i < len; i++) {
                    stockCols.add(stockMatchCols.getString(i));
                }
            }
            JSONArray orderByCols = schemeInfo.getOrderByCols();
            if (orderByCols != null) {
                int len = orderByCols.size();
                for (int i = 0; i < len; i++) {
                    stockCols.add(orderByCols.getString(i));
                }
            }
        }
        return stockCols;
    }

    /**
     * 查询即时库存数据
     */
    private DataSet queryInvStockData() {
        QFilter fs = schemeInfo.getStockFilter();
        if (fs == null) {
            // Without a scheme stock filter, the always-true condition "1 = 1" lets every
            // inventory row through.
            fs = new QFilter("1", "=", 1);
        }
        List<String> colList = appendRightAlias(getStockCols4Select());
        String cols = F7Utils.getSelectCols(colList);
        // Each column is queried under its right alias, so later joins, selects and sorts refer to
        // names such as "Rorg".
        return QueryServiceHelper.queryDataSet(ReserveSchemeHander.class.getName(), ImInvacc.getBalTb(), cols, fs.toArray(), null);
    }

    /**
     * 查询单据数据
     */
    private DataSet queryBillData() {

        // Uses the same cached bill columns and aliases as the join select in matchIdMap.
        List<String> colList = appendLeftAlias(getBillCols4Select());
        String cols = F7Utils.getSelectCols(colList);

        String orgCol = schemeInfo.getOrgMatchCol();
        String masterid = getRequireBillMaterielCol();

        // The org and material columns are added again under their raw names, because the material
        // join below refers to the unaliased material column.
        String leftCols = cols + "," + orgCol + "," + masterid;

        // Limits the query to the one bill being reserved, plus the scheme's own bill filter when
        // it has one.
        QFilter billFilter = getBillFilter();
        DataSet leftData = QueryServiceHelper.queryDataSet(ReserveSchemeHander.class.getName(),
                schemeInfo.getRequireBillName(), leftCols, billFilter.toArray(), null);
        // 只保留启用预留的物料
        QFilter leftFs = new QFilter("isreserve", "=", "1");
        // Only materials with reserve enabled are kept. Unlike filterRequireBillEntry, there is no
        // use-org condition here, so the rows are grouped by master id (as getValidateRequestEntry
        // does) to keep one per material.
        DataSet reghtData = QueryServiceHelper.queryDataSet("", "bd_materialinventoryinfo", "id,masterid as r_masterid",
                leftFs.toArray(), null).groupBy(new String[]{"r_masterid"}).finish();
        // The INNER join drops entries whose material has no reserve-enabled info row.
        JoinDataSet joinData = leftData.join(reghtData, JoinType.INNER);
        joinData = joinData.on(masterid, "r_masterid");

        // 设置前缀
        List<String> selectCols = getBillCols4Select();
        String[] colArr = new String[selectCols.size()];
        for (int i = 0; i < selectCols.size(); i++) {
            colArr[i] =  getAlias4Left(selectCols.get(i));
        }
        // Projects back to the aliased bill columns, so the raw org and material columns used only
        // for the join are left out.
        joinData.select(colArr);
        return joinData.finish();
    }

    /**
     * 过滤对应的需求单的数据
     */
    public DataSet filterRequireBillEntry() {
        QFilter billFilter = getBillFilter();

        String orgCol = schemeInfo.getOrgMatchCol();
        String masterid = getRequireBillMaterielCol();

        String selectCols = getBillEntryIdFlag() + "," + orgCol + "," + masterid;

        DataSet leftData = QueryServiceHelper.queryDataSet("", schemeInfo.getRequireBillName(), selectCols,
                billFilter.toArray(), null);

        QFilter fs = new QFilter("isreserve", "=", "1");
        DataSet reghtData = QueryServiceHelper.queryDataSet("", "bd_materialinventoryinfo", "masterid as r_masterid,useorg as r_useorg",
                fs.toArray(), null);
        JoinDataSet joinData = leftData.join(reghtData, JoinType.INNER);
        // 按组织和物料连接
        joinData = joinData.on(orgCol, "r_useorg").on(masterid, "r_masterid");

        joinData = joinData.select(new String[]{getBillEntryIdFlag()});
        return joinData.finish();
    }

    /**
     * 获取单据的查询条件
     */
    private QFilter getBillFilter() {
        // For example, an id of 123L or "123" both give id = 123, while a non-numeric value throws
        // NumberFormatException.
        QFilter fs = new QFilter("id", "=", Long.parseLong(requireBillId.toString()));
        QFilter billFilter = schemeInfo.getBillFilter();
        if (billFilter != null) {
            fs.and(billFilter);
        }
        return fs;
    }

    public ReserveSchemeInfo getSchemeInfo() {
        return schemeInfo;
    }

    /**
     * 获取需求单据上面的物料
     * @return 需求单据上面的物料
     */
    private String getRequireBillMaterielCol() {
        Map<String,String> colsMap = schemeInfo.getColsMap();
        String materiel = colsMap.get("materiel");
        if (StringUtils.isBlank(materiel)) {
            throw new KDBizException(getMsgReserveMaterielError());
        }

        // Removes the entry prefix so that the field can be looked up in the bill's metadata. For
        // example, "billentry.material" is looked up as "material".
        String materielKey = materiel.replace(colsMap.get("billentry") + ".", "");
        IDataEntityProperty dataEntityProperty = MetadataServiceHelper.getDataEntityType(schemeInfo.getRequireBillName())
                .getAllFields().get(materielKey);


        if (dataEntityProperty instanceof MaterielProp) {
            // A material field based on another entity is followed to its masterid, so it compares
            // with the masterid in bd_materialinventoryinfo. For example, "billentry.material"
            // becomes "billentry.material.masterid".
            if(!((MaterielProp)dataEntityProperty).getBaseEntityId().equals("bd_material")) {
                materiel += ".masterid";
            }
        }

        // Returned unchanged when the field is based on bd_material, is not a material property,
        // or is not found in the metadata.
        return materiel;
    }

    /**
     * 单据设置没有配置物料字段
     * @return 单据设置没有配置物料字段
     */
    private String getMsgReserveMaterielError() {
        return ResManager.loadKDString("单据设置没有配置“物料字段”，请检查。", "ReserveSchemeHander_1", "scmc-sbs-form");
    }
}
