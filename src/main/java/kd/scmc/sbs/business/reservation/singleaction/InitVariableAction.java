/*
 * Prepares the shared reservation context for the later reservation steps: the demand bills, the
 * quantities already reserved against their entries, and the available stock balance rows.
 * doAction runs only while the operation result is still successful. It first resolves the demand
 * bills: either the supplied request bill, or bills looked up from the entry ids in the match map.
 * If none are found, it fails with a message. Reservation records for the selected entries are
 * then summed per entry and unit. Each matched balance row gets available quantities equal to
 * on-hand minus locked, and rows with nothing available in any unit are dropped.
 */
package kd.scmc.sbs.business.reservation.singleaction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.ext.scmc.paramentity.bizrule.reserve.pojo.ReserveOrBillInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.sbs.business.reservation.model.BalReserveQtyArgs;
import kd.scmc.sbs.business.reservation.model.ReserveArgs;
import kd.scmc.sbs.business.reservation.model.ReserveContext;
import kd.scmc.sbs.common.pagemodel.ImInvacc;

public class InitVariableAction extends ReserveLogicaUnit {

    public InitVariableAction(ReserveContext reserveContext) {
        this.context = reserveContext;
        this.reserveOperateResult = reserveContext.getResult();
    }

    /**
     * Failure text used when no demand bill can be loaded for the matched entries; it points the
     * user to the scheme's reservation condition and on-hand settings.
     */
    private String getMsgCheckInitVariableAction() {
        return ResManager.loadKDString("请检查预留方案中的“预留条件”和“即时库存”。", "InitVariableAction_0", "scmc-sbs-form",
            new Object[0]);
    }

    /**
     * 初始化 预留需求单据、已预留信息、现存量信息
     * 
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void doAction() {
        if (reserveOperateResult.isSuceese()) {
            Map<String, Object> paramMap = context.getParamSetting();
            ReserveArgs<ReserveOrBillInfo> reserveArgs = context.getReserveArgs();
            List<ReserveOrBillInfo> orBillInfos = reserveArgs.getSelectRows();
            //预留需求单据ID-预留可用现存量id 集合
            Map<Object, List<Object>> lstMatchInvacc = context.getMatchInvacc();

            // Form id and entry key come from the first selected row only, so the selection must
            // be non-empty and all rows are taken to share that form and entry key.
            String formId = orBillInfos.get(0).getFormId();
            String entryKey = orBillInfos.get(0).getEntryKey();
            //预留需求单据：可能为空
            List<DynamicObject> lstOrBillObjs = Collections.singletonList(reserveArgs.getRequestBill());
            // Without a request bill, the demand bills are loaded from the database instead, using
            // the match map's keys as entry ids.
            if (reserveArgs.getRequestBill() == null) {
                lstOrBillObjs = getDemandBillInfos(formId, entryKey, lstMatchInvacc);
                // An empty lookup stops the action here, so the context is never given an empty
                // bill list and the later steps that read the first bill are not reached.
                if (lstOrBillObjs.size() == 0) {
                    reserveOperateResult.setSuceese(false);
                    reserveOperateResult.setMessage(getMsgCheckInitVariableAction());
                    return;
                }
            }
            context.setLstOrBillObjs(lstOrBillObjs);

            // Reservation records are matched to bills only by their demand fields, so this must
            // run after the demand bills are resolved and before the per-entry sums.
            List<DynamicObject> reserveRescords = getReserveRescords(orBillInfos);
            Map<Object, BigDecimal> mapHaveReserve = getHaveReserveAll(paramMap, lstOrBillObjs, reserveRescords);
            context.setMapHaveReserve(mapHaveReserve);

            // Balance rows with no available quantity in any unit are absent from this map, not
            // present with zeros.
            Map<Object, DynamicObject> invStockInos = getRealInvStockInfos(lstMatchInvacc);
            context.setInvStockInos(invStockInos);
        }

    }

    /**
     * Builds keys of the form "entryId,field" for the three reserved units by scanning every
     * reservation record for every bill entry. For example, two records on entry 100 with
     * reservebaseqty 3 and 2 give "100,reservebaseqty" -> 5.
     */
    private Map<Object, BigDecimal> getHaveReserveAll(Map<String, Object> paramMap,
        List<DynamicObject> lstOrBillObjs, List<DynamicObject> reserveRescords) {
        //已经预留的数量
        Map<Object, BigDecimal> mapEntrydHasReserveQty = new HashMap<>();
        // 取预留池单据的内码
        String formId = lstOrBillObjs.get(0).getDataEntityType().getName();
        lstOrBillObjs.forEach(p -> {
            String billId = String.valueOf(p.getPkValue());
            // The entry collection name comes from the "billentry" parameter rather than from the
            // selected rows' entry key.
            DynamicObjectCollection entryObjs = p.getDynamicObjectCollection(String.valueOf(paramMap.get("billentry")));
            // 获取单据分录ID
            entryObjs.forEach(m -> {
                String entryId = String.valueOf(m.getPkValue());
                BigDecimal hasReservedQty = BigDecimal.ZERO;
                BigDecimal hasReservedUnitQty = BigDecimal.ZERO;
                BigDecimal hasReserved2ndQty = BigDecimal.ZERO;
                for (DynamicObject reserve : reserveRescords) {
                    String demandId = reserve.getString("demandid");
                    String demandEntryId = reserve.getString("demandentryid");
                    String demandFormId = (String)reserve.getDynamicObject("demandformid").getPkValue();
                    // All three ids are checked here because the query filtered entry ids and form
                    // ids independently, so a record could match an entry id from one form and a
                    // form id from another.
                    if (formId.equals(demandFormId) && billId.equals(demandId) && entryId.equals(demandEntryId)) {
                        hasReservedQty = hasReservedQty.add(reserve.getBigDecimal("reservebaseqty"));
                        hasReservedUnitQty = hasReservedUnitQty.add(reserve.getBigDecimal("reserveqty"));
                        hasReserved2ndQty = hasReserved2ndQty.add(reserve.getBigDecimal("reserveunit2ndqty"));

                    }
                }
                // 计算总的分录已经预留的数量
                if (hasReservedQty.compareTo(BigDecimal.ZERO) > 0) {
                    mapEntrydHasReserveQty.put(entryId + "," + "reservebaseqty", hasReservedQty);
                }
                if (hasReservedUnitQty.compareTo(BigDecimal.ZERO) > 0) {
                    mapEntrydHasReserveQty.put(entryId + "," + "reserveqty", hasReservedUnitQty);
                }
                if (hasReserved2ndQty.compareTo(BigDecimal.ZERO) > 0) {
                    mapEntrydHasReserveQty.put(entryId + "," + "reserveunit2ndqty", hasReserved2ndQty);
                }

            });
        });

        return mapEntrydHasReserveQty;
    }



    /**
     * 获得现存量可用量信息
     * Map<id,现存量可用量>
     */
    @SuppressWarnings("unchecked")
    private Map<Object, DynamicObject> getRealInvStockInfos(Map<Object, List<Object>> lstMatchInvacc) {
        // 现存量可用量 ==》可用量=现存量 -预留量
        List<DynamicObject> invStockInos = getInvStockInos(lstMatchInvacc);
        List<Object> invaccIds = new ArrayList<>(invStockInos.size());
        for (DynamicObject dyn : invStockInos) {
            invaccIds.add(dyn.getPkValue());
        }
        // Lock quantities for all balance ids are fetched in one query and then looked up per row
        // below.
        List<Map<String, Object>> lstReserveInvQty = getHasResserveInvaccsByIds(invaccIds);

        Iterator<DynamicObject> it = invStockInos.iterator();

        while (it.hasNext()) {
            DynamicObject item = it.next();
            String invccId = String.valueOf(item.getPkValue());// 即时库存的key
            //计算可用量 avb
            //对于基本 base  大单位  小单位
            BigDecimal reserveInvQty = getReserveQtyByInvaccId(invccId, lstReserveInvQty, "reservebaseqty");
            calAvbQty(item, reserveInvQty, "baseqty", "avbbaseqty");

            BigDecimal reserveInvUnitQty = getReserveQtyByInvaccId(invccId, lstReserveInvQty, "reserveqty");
            calAvbQty(item, reserveInvUnitQty, "qty", "avbqty");

            BigDecimal reserveInv2ndQty = getReserveQtyByInvaccId(invccId, lstReserveInvQty, "reserveunit2ndqty");
            calAvbQty(item, reserveInv2ndQty, "qty2nd", "avbqty2nd");
        }
        //过滤掉可用量为0的件
        Map<Object, DynamicObject> infosMap = new HashMap<>(invStockInos.size());

        // A row stays if any one of its three available quantities is non-zero.
        for (DynamicObject info : invStockInos) {
            if (!isAllZero(info)) {
                infosMap.put(info.getPkValue(), info);
            }
        }

        return infosMap;
    }

    private boolean isAllZero(DynamicObject info) {
        return info.getBigDecimal("avbbaseqty").compareTo(BigDecimal.ZERO) == 0
            && info.getBigDecimal("avbqty").compareTo(BigDecimal.ZERO) == 0
            && info.getBigDecimal("avbqty2nd").compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * Writes on-hand minus reserved into the target field, clamped at zero. Equal quantities also
     * give zero.
     */
    private void calAvbQty(DynamicObject item, BigDecimal reserveInvQty, String invAccQtyf, String invAccAvbQtyf) {
        if (item.getBigDecimal(invAccQtyf).compareTo(reserveInvQty) > 0) {
            BigDecimal avbBaseQty = item.getBigDecimal(invAccQtyf).subtract(reserveInvQty);
            item.set(invAccAvbQtyf, avbBaseQty);
        } else {
            item.set(invAccAvbQtyf, BigDecimal.ZERO);
        }
    }

    private List<DynamicObject> getInvStockInos(Map<Object, List<Object>> lstMatchInvacc) {

        // The set merges ids shared by several demand entries so each balance row is loaded once.
        Set<Object> invaccIds = new HashSet<>();
        for (Map.Entry<Object, List<Object>> entry : lstMatchInvacc.entrySet()) {
            invaccIds.addAll(entry.getValue());
        }
        // The load type is taken from a fresh object of the balance table, so the loaded rows
        // carry that table's fields, including the avb* fields set later.
        DynamicObjectType reservationType =
            BusinessDataServiceHelper.newDynamicObject(ImInvacc.getBalTb()).getDynamicObjectType();
        DynamicObject[] invaccObj = BusinessDataServiceHelper.load(invaccIds.toArray(), reservationType);
        return Arrays.asList(invaccObj);
    }
    //所有可能的预留记录
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<DynamicObject> getReserveRescords(List<ReserveOrBillInfo> orBillInfos) {
        Set<String> demnadEntryIds = new HashSet<>();
        Set<String> formIds = new HashSet<>();
        orBillInfos.forEach(p -> {
            demnadEntryIds.add(p.getEntryID());
            formIds.add(p.getFormId());
        });
        // Only records still holding a positive reserved base quantity are returned; fully
        // released records are left out.
        QFilter demandIdFilter = new QFilter("demandentryid", "in", demnadEntryIds);
        QFilter demandBillTypeFilter = new QFilter("demandformid", "in", formIds);
        QFilter reserveQtyFilter = new QFilter("reservebaseqty", ">", 0);
        Map<Object, DynamicObject> reserveRescords = BusinessDataServiceHelper.loadFromCache("sbs_reservation",
            new QFilter[] {demandIdFilter, demandBillTypeFilter, reserveQtyFilter});

        return new ArrayList<>(reserveRescords.values());
    }

    //预留池单据
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<DynamicObject> getDemandBillInfos(String formId, String entryKey,
        Map<Object, List<Object>> lstMatchInvacc) {
        // Keys of the match map are treated as entry ids of the demand form, and whole bills
        // containing any of those entries are returned.
        Set<Object> entryIds = new HashSet<>();
        entryIds.addAll(lstMatchInvacc.keySet());
        Map<Object, DynamicObject> reserveBillinfos = BusinessDataServiceHelper.loadFromCache(formId, new QFilter[] {
            new QFilter(entryKey + ".id", "in", entryIds)});
        return new ArrayList<>(reserveBillinfos.values());
    }

    @SuppressWarnings("unused")
    private List<QFilter> getFilter(MainEntityType entityType, FilterCondition filterCondition) {
        // A null condition gives null, not an empty list.
        if (filterCondition == null) {
            return null;
        }
        FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
        filterBuilder.buildFilter();
        return filterBuilder.getQFilters();
    }

    private static final String[] SELECT_FIELD = new String[] {"supplybillid", "supplyformid", "demanbasedunit",
        "reservebaseqty", "demandunit", "reserveqty", "demandunit2nd", "reserveunit2ndqty"};

    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Map<String, Object>> getHasResserveInvaccsByIds(List<Object> invaccIds) {

        // Each map uses reservation field names as keys, with "supplybillid" holding the balance
        // id. This lets getReserveQtyByInvaccId read lock quantities under those names.
        Map<Object, BalReserveQtyArgs> lockQtyMap = getInvLockQty(invaccIds);

        List<Map<String, Object>> list = new ArrayList<>(lockQtyMap.size());

        for (Map.Entry<Object, BalReserveQtyArgs> args : lockQtyMap.entrySet()) {
            Map<String, Object> map = new HashMap<>();
            BalReserveQtyArgs reserveQtyArgs = args.getValue();
            map.put("supplybillid", args.getKey());
            map.put("reservebaseqty", reserveQtyArgs.getBaseQty());
            map.put("demanbasedunit", reserveQtyArgs.getBaseQtyUnit());
            map.put("reserveqty", reserveQtyArgs.getQty());
            map.put("demandunit", reserveQtyArgs.getQtyUnit());
            map.put("reserveunit2ndqty", reserveQtyArgs.getQty2nd());
            map.put("demandunit2nd", reserveQtyArgs.getQty2ndUnit());
            list.add(map);
        }
        return list;
    }

    private Map<Object, BalReserveQtyArgs> getInvLockQty(List<Object> invaccIds) {
        // Reads the lock quantities and units straight from the balance table, keyed by the
        // balance row id.
        DataSet real = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getInvLockQty",
            ImInvacc.getBalTb(), "id,lockbaseqty , lockqty , lockqty2nd,baseunit,unit,unit2nd",
            new QFilter("id", "in", invaccIds).toArray(), null);

        Map<Object, BalReserveQtyArgs> lockQtyMap = new HashMap<>(16);
        while (real.hasNext()) {
            Row row = real.next();
            BalReserveQtyArgs qtyArgs = new BalReserveQtyArgs(row.getBigDecimal("lockbaseqty"),
                row.getBigDecimal("lockqty"), row.getBigDecimal("lockqty2nd"));
            qtyArgs.setBaseQtyUnit(row.get("baseunit"));
            qtyArgs.setQtyUnit(row.get("unit"));
            qtyArgs.setQty2ndUnit(row.get("unit2nd"));
            lockQtyMap.put(row.get("id"), qtyArgs);
        }
        // The data set is closed only after every row has been copied into the map.
        real.close();

        return lockQtyMap;
    }

    /**
     * Compares ids as strings and sums the named field over every matching map. A missing value
     * counts as zero, and an id with no match gives zero.
     */
    private BigDecimal getReserveQtyByInvaccId(String invaccId, List<Map<String, Object>> lstReserveInvQty,
        String supplyQtyf) {
        BigDecimal reserveInvQty = BigDecimal.ZERO;
        for (Map<String, Object> p : lstReserveInvQty) {
            if (p.get("supplybillid").toString().equals(invaccId)) {
                BigDecimal add = (BigDecimal)p.get(supplyQtyf);
                if (add == null) {
                    add = BigDecimal.ZERO;
                }
                reserveInvQty = reserveInvQty.add(add);
            }
        }
        return reserveInvQty;
    }
}
