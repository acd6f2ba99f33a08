/*
 * Creates, auto-creates and releases reservation records (sbs_reservation). Selected supply rows
 * become reservations plus demand-entry links after a stock check on real-time balances. Auto
 * reservation builds demand rows from a bill's entries and lets ConvertBillToLinkAction match
 * supplies under the scheme. It then feeds the matched rows into the same creation path. Release
 * maps target entries to their upstream demand entries, gathers the reservations on them and hands
 * them to ReleaseLinkAction. Both auto and release return the result object held in their
 * ReserveContext.
 */
package kd.scmc.sbs.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.scmc.paramentity.bizrule.reserve.pojo.ReserveOrBillInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sbs.business.reservation.ReserceCreateHelper;
import kd.scmc.sbs.business.reservation.ReserveHelper;
import kd.scmc.sbs.business.reservation.model.ReserveArgs;
import kd.scmc.sbs.business.reservation.model.ReserveContext;
import kd.scmc.sbs.business.reservation.model.ReserveLinkSelectRow;
import kd.scmc.sbs.business.reservation.model.ReserveLinkSupplyRow;
import kd.scmc.sbs.business.reservation.model.ReserveOperateResult;
import kd.scmc.sbs.business.reservation.model.ReserveSchemeInfo;
import kd.scmc.sbs.business.reservation.model.ReserveSrcRealseRow;
import kd.scmc.sbs.business.reservation.singleaction.ConvertBillToLinkAction;
import kd.scmc.sbs.business.reservation.singleaction.ReleaseLinkAction;
import kd.scmc.sbs.common.pagemodel.ImInvacc;

/**
 * 预留服务（scmc/sbs ReserveService）：保存预留建立行、按自动预留方案预留单据、按目标单据释放或还原预留
 */
public class ReserveServiceImpl {

    /**
     * Field keys of the base, business and second-unit reserve quantities. Index i pairs with
     * qtys[i] in onReserveViewCreating, so both orders must match.
     */
    private static final String[] QTY_KEYS = {"reservebaseqty", "reserveqty", "reserveunit2ndqty"};

    /**
     * 保存预留建立行：校验库存余额可预留量后，每个供应行生成一条预留记录（sbs_reservation）及需求分录关系（sbs_entry_reserve）
     */
    public void onReserveViewCreating(List<ReserveLinkSelectRow> selectRows) {
        // Needed quantity per balance and field, keyed "balanceId,field". Example: two supply rows
        // on balance 81 with base 3 and 2 sum to 5 under "81,reservebaseqty".
        Map<String, BigDecimal> invaccNeedQty = new HashMap<>(16);
        List<DynamicObject> reserves = new ArrayList<>();
        for (ReserveLinkSelectRow selectRow : selectRows) {
            ReserveOrBillInfo demand = selectRow.getDemand().getDemandInfo();
            for (ReserveLinkSupplyRow supplyRow : selectRow.getSupplyRows()) {
                BigDecimal[] qtys = {supplyRow.getBaseSupplyQty(), supplyRow.getSupplyQty(), supplyRow.getSupply2ndQty()};
                // 三个数量都不大于0的供应行不预留
                if (qtys[0].signum() <= 0 && qtys[1].signum() <= 0 && qtys[2].signum() <= 0) {
                    continue;
                }
                ReserveOrBillInfo supply = supplyRow.getSupplyBillInfo();
                DynamicObject reserve = BusinessDataServiceHelper.newDynamicObject("sbs_reservation");
                reserve.set("demandformid", demand.getFormId());
                reserve.set("demandid", demand.getInterID());
                reserve.set("demandentryid", demand.getEntryID());
                reserve.set("demandnumber", demand.getBillNo());
                reserve.set("demandseq", selectRow.getDemand().getDemandSeq());
                reserve.set("supplyformid", supply.getFormId());
                reserve.set("supplybillid", supply.getInterID());
                reserve.set("reserveprctype", supplyRow.getReservePcType());
                for (int i = 0; i < QTY_KEYS.length; i++) {
                    reserve.set(QTY_KEYS[i], qtys[i]);
                    // Only supplies from the real-time balance table enter the availability check;
                    // other supply forms are saved without it.
                    if (ImInvacc.getBalTb().equals(supply.getFormId())) {
                        invaccNeedQty.merge(supply.getInterID() + "," + QTY_KEYS[i], qtys[i], BigDecimal::add);
                    }
                }
                reserves.add(reserve);
            }
        }
        if (!invaccNeedQty.isEmpty()) {
            // The check runs before anything is saved, so when it throws, no reservation or link
            // is written.
            ReserveHelper.checkAvailadQtyByAccId(invaccNeedQty);
        }
        // Reservations are saved first because each link needs the reservation's primary key from
        // getPkValue.
        SaveServiceHelper.save(reserves.toArray(new DynamicObject[0]));
        List<DynamicObject> links = new ArrayList<>(reserves.size());
        for (DynamicObject reserve : reserves) {
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject("sbs_entry_reserve");
            // Demand ids are parsed back to Long here, so they must be numeric strings or
            // NumberFormatException is thrown.
            link.set("entryid", Long.valueOf(reserve.getString("demandentryid")));
            link.set("billid", Long.valueOf(reserve.getString("demandid")));
            link.set("reserveid", reserve.getPkValue());
            // 1：需求单据自身的预留关系
            link.set("type", "1");
            links.add(link);
        }
        SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
    }

    /**
     * 自动预留：按自动预留方案为单据各分录匹配即时库存，按匹配顺序从可用量中预留未预留的数量，库存不足按方案的不足处理方式处理
     */
    public ReserveOperateResult autoReserve(Object schemeId, Object billId) {
        // The scheme names the demand bill form and, through its column map, the entry collection
        // to read.
        ReserveSchemeInfo schemeInfo = new ReserveSchemeInfo(BusinessDataServiceHelper.loadSingle(schemeId, "sbs_reserve_st"));
        String formId = schemeInfo.getRequireBillName();
        String entryKey = schemeInfo.getColsMap().get("billentry");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, formId);
        List<ReserveOrBillInfo> rows = new ArrayList<>();
        // One demand row per entry, all with the same bill id. A bill without entries gives an
        // empty row list.
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
            ReserveOrBillInfo row = new ReserveOrBillInfo();
            row.setFormId(formId);
            row.setEntryKey(entryKey);
            row.setInterID(String.valueOf(bill.getPkValue()));
            row.setEntryID(String.valueOf(entry.getPkValue()));
            rows.add(row);
        }
        ReserveContext context = ReserceCreateHelper.initReserveContext(rows, schemeInfo);
        // Links are saved only when the action reports success; the result is returned either way.
        new ConvertBillToLinkAction(context).doAction();
        if (context.getResult().isSuceese()) {
            onReserveViewCreating(context.getLinkSelectRows());
        }
        return context.getResult();
    }

    /**
     * 按目标单据（由需求单据下推的单据）分录的基本数量释放（realsedic = A）或还原其来源需求分录的预留。
     * paramSetting：billentry（目标单据分录标识）、demandbaseunitqty（分录基本数量字段）、realsedic；option：触发的操作
     */
    public ReserveOperateResult releaseReserve(List<ReserveOrBillInfo> targetRows, Map<String, Object> paramSetting,
        String option) {
        ReserveContext context = new ReserveContext();
        context.setParamSetting(paramSetting);
        context.setReserveArgs(new ReserveArgs<>(targetRows, null));
        context.setOption(option);
        Long[] entryIds = targetRows.stream().map(p -> Long.valueOf(p.getEntryID())).toArray(Long[]::new);
        // Form and entry key come from the first row, so the list must not be empty and all rows
        // must share them. The map goes from each target entry id, as Long, to the upstream entry
        // ids it was pushed from.
        Map<Object, List<Object>> srcEntryIds = ReserveHelper.getBotpUpPath4EntryId(targetRows.get(0).getFormId(),
            targetRows.get(0).getEntryKey(), entryIds);
        List<String> allSrcEntryIds = new ArrayList<>();
        srcEntryIds.values().forEach(ids -> ids.forEach(id -> allSrcEntryIds.add(String.valueOf(id))));
        // All reservations on any of those upstream entries come back in one query, ordered by id,
        // and are matched to targets in memory.
        DynamicObjectCollection reserves = QueryServiceHelper.query("sbs_reservation",
            "id,demandformid,demandid,demandentryid", new QFilter("demandentryid", "in", allSrcEntryIds).toArray(), "id");
        for (ReserveOrBillInfo target : targetRows) {
            List<Object> srcIds = srcEntryIds.get(Long.valueOf(target.getEntryID()));
            ReserveSrcRealseRow row = new ReserveSrcRealseRow();
            row.setTargetBillId(target.getInterID());
            row.setTargetEntryId(target.getEntryID());
            for (DynamicObject reserve : reserves) {
                // A target can match several reservations: all their ids collect, while the source
                // bill fields end up from the last match in id order.
                if (srcIds != null && srcIds.contains(Long.valueOf(reserve.getString("demandentryid")))) {
                    row.setSrcBillFomId(reserve.getString("demandformid"));
                    row.setSrcBillId(reserve.getString("demandid"));
                    row.setSrcBillEntryId(reserve.getString("demandentryid"));
                    row.getReserveId().add(reserve.getString("id"));
                }
            }
            // Targets with no reservation upstream are left out, so the action only sees rows it
            // can release or restore.
            if (!row.getReserveId().isEmpty()) {
                context.getReserveSrcRealseRows().add(row);
            }
        }
        new ReleaseLinkAction(context).doAction();
        return context.getResult();
    }
}
