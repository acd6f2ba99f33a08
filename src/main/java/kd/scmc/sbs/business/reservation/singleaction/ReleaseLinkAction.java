/*
 * Applies a reservation release, or its reversal, to the reservation records listed by the
 * context's release rows, then saves them. doAction first fills each release row's target base
 * quantity from the operated bill's entry. It then loads the reservation records by the ids each
 * row lists and reads the direction from the "realsedic" parameter, where "A" means forward. A
 * forward release moves quantity from reservebaseqty into reservereleaseqty, record by record; a
 * reverse release moves it back. Under the "closerelasereserve" option a reverse release first
 * checks stock availability, and when stock is short the action fails before any record is changed
 * or saved.
 */
package kd.scmc.sbs.business.reservation.singleaction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.scmc.paramentity.bizrule.reserve.consts.ReservationEnum;
import kd.bos.ext.scmc.paramentity.bizrule.reserve.pojo.ReserveOrBillInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sbs.business.reservation.ReserveHelper;
import kd.scmc.sbs.business.reservation.model.ReserveArgs;
import kd.scmc.sbs.business.reservation.model.ReserveContext;
import kd.scmc.sbs.business.reservation.model.ReserveSrcRealseRow;

public class ReleaseLinkAction extends ReserveLogicaUnit {

    /**
     * Set in doAction before either update method reads it; it is null until then, and unboxing
     * null would throw.
     */
    protected Boolean isPositiveRelease;

    public ReleaseLinkAction(ReserveContext reserveContext) {
        this.context = reserveContext;
        this.reserveOperateResult = reserveContext.getResult();
        this.setOption(reserveContext.getOption());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void doAction() {
        if (reserveOperateResult.isSuceese()) {
            List<ReserveSrcRealseRow> reserveSrcRealseRows = context.getReserveSrcRealseRows();
            if (reserveSrcRealseRows.isEmpty() || reserveSrcRealseRows.size() == 0) {
                return;
            }
            // Target base quantities drive the updates, so they must be filled before the records
            // are changed.
            updateRealseQty(reserveSrcRealseRows);
            DynamicObject[] reserveRescords = getReserveRescords(reserveSrcRealseRows);

            // The "realsedic" parameter must be present, since equals is called on its value.
            isPositiveRelease = context.getParamSetting().get("realsedic").equals("A");
            // 逆向释放且为关闭释放预留时，检查可用量
            if (!isPositiveRelease && getOption().equals("closerelasereserve")) {
                // 若可用量小于预留未释放量，则返回可用量不足，报错
                if (!checkReleaseByBillClose(reserveRescords)) {
                    reserveOperateResult.setSuceese(false);
                    reserveOperateResult.setMessage(getMsgReleaseLinkActionRecord());
                    return;
                }
            }

            // Reached only when the availability check passed or was not required; all changes are
            // saved in one call at the end.
            updateAndSaveReserveQty(reserveRescords, reserveSrcRealseRows);
        }
    }

    private String getMsgReleaseLinkActionRecord() {
        return ResManager.loadKDString("库存不足，无法还原预留记录。", "ReleaseLinkAction_0", "scmc-sbs-form",
            new Object[0]);
    }

    /**
     * 获得当前操作的单据信息
     * 
     * @return 单据列表
     */
    private List<DynamicObject> getOperateBillInfos() {
        // The form and entry key come from the first selected row, so all rows must share them.
        // Long.valueOf requires the bill and entry ids to be numeric strings.
        ReserveArgs<ReserveOrBillInfo> reserveArgs = context.getReserveArgs();
        List<ReserveOrBillInfo> lstOperateBillInfos = reserveArgs.getSelectRows();
        String formId = lstOperateBillInfos.get(0).getFormId();
        String entryKey = lstOperateBillInfos.get(0).getEntryKey();
        List<Long> billIds = new ArrayList<>(lstOperateBillInfos.size());
        List<Long> entryIds = new ArrayList<>(lstOperateBillInfos.size());
        lstOperateBillInfos.forEach(p -> {
            billIds.add(Long.valueOf(p.getInterID()));
            entryIds.add(Long.valueOf(p.getEntryID()));
        });

        QFilter billIdFilter = new QFilter("id", "in", billIds);
        // Both filters apply, so only bills that are among the selected ids and contain a selected
        // entry are loaded.
        QFilter entryIdFilter = new QFilter(entryKey + ".id", "in", entryIds);
        Map<Object, DynamicObject> billInfos = BusinessDataServiceHelper.loadFromCache(formId,
            new QFilter[] {billIdFilter, entryIdFilter});
        return new ArrayList<>(billInfos.values());
    }

    private void updateRealseQty(List<ReserveSrcRealseRow> reserveSrcRealseRows) {
        // Scans every entry of every loaded bill for each release row. A row whose target bill and
        // entry are not found keeps its previous target quantity.
        List<DynamicObject> operateBillInfos = getOperateBillInfos();
        Map<String, Object> paramMap = context.getParamSetting();
        for (ReserveSrcRealseRow srcRealseRow : reserveSrcRealseRows) {
            operateBillInfos.forEach(p -> {
                String billId = String.valueOf(p.getPkValue());
                String entryKey = (String)paramMap.get(ReservationEnum.KEY_ENTRYFILED.getFiled());
                DynamicObjectCollection entryObjs = p.getDynamicObjectCollection(entryKey);

                for (DynamicObject entryObj : entryObjs) {
                    String baseQtyKey = (String)paramMap.get(ReservationEnum.KEY_BASEQTY.getFiled());
                    String entryId = String.valueOf(entryObj.getPkValue());
                    if (srcRealseRow.getTargetBillId().equals(billId)
                        && srcRealseRow.getTargetEntryId().equals(entryId)) {
                        srcRealseRow.setTargetBaseQty(entryObj.getBigDecimal(baseQtyKey));
                    }
                }
            });
        }
    }

    private DynamicObject[] getReserveRescords(List<ReserveSrcRealseRow> srcBillInfos) {
        List<String> ids = new ArrayList<>();
        // Reserve ids from all rows are gathered into one list so the records are loaded in a
        // single call.
        srcBillInfos.forEach(p -> ids.addAll(p.getReserveId()));

        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("sbs_reservation"));
    }

    private void updateAndSaveReserveQty1(DynamicObject[] reserveRescords,
        List<ReserveSrcRealseRow> reserveSrcRealseRows) {

        // Selects records by their demand bill, entry and form instead of by the row's reserve
        // ids.
        for (ReserveSrcRealseRow realseRow : reserveSrcRealseRows) {
            // 更新预留释放量
            List<DynamicObject> reservesObj = Arrays.asList(reserveRescords);
            List<DynamicObject> mapHasReserved = reservesObj.stream()
                .filter(records -> records.getString("demandid").equals(realseRow.getSrcBillId())
                    && records.getString("demandentryid").equals(realseRow.getSrcBillEntryId())
                    && String.valueOf(records.getDynamicObject("demandformid").getPkValue())
                        .equals(realseRow.getSrcBillFomId()))
                .collect(Collectors.toList());

            context.getParamSetting();
            if (isPositiveRelease) {
                // 处理正向释放
                positiveUpdateReserveQty(mapHasReserved, realseRow);

            } else {
                // 处理逆向时的数据
                negativeUpdateReserveQty(mapHasReserved, realseRow);
            }
        }
        SaveServiceHelper.save(reserveRescords);

    }

    private void updateAndSaveReserveQty(DynamicObject[] reserveRescords,
        List<ReserveSrcRealseRow> reserveSrcRealseRows) {

        for (ReserveSrcRealseRow realseRow : reserveSrcRealseRows) {
            // 更新预留释放量
            List<DynamicObject> reservesObj = Arrays.asList(reserveRescords);
            // Each row touches only the records whose primary key is in its own reserve id list. A
            // record listed by several rows receives each row's change in turn before the single
            // save.
            List<DynamicObject> mapHasReserved =
                reservesObj.stream().filter(records -> realseRow.getReserveId().contains(String.valueOf(records.getPkValue()))).collect(Collectors.toList());
            
            if (isPositiveRelease) {
                // 处理正向释放
                positiveUpdateReserveQty(mapHasReserved, realseRow);

            } else {
                // 处理逆向时的数据
                negativeUpdateReserveQty(mapHasReserved, realseRow);
            }
        }
        SaveServiceHelper.save(reserveRescords);

    }

    /**
     * 正向释放处理
     * 
     * @param mapHasReserved 已预留
     * @param realseRow 释放参数 （pojo) ReserveSrcRealseRow
     */
    private void positiveUpdateReserveQty(List<DynamicObject> mapHasReserved, ReserveSrcRealseRow realseRow) {
        // Consumes the target quantity across records in order. Example: target 7 against records
        // holding 5 and 4. The first record is emptied (released +5) and the target drops to 2.
        // The second keeps 2 and releases 2, and the loop stops.
        for (DynamicObject reserve : mapHasReserved) {
            BigDecimal reserveSupplyQty = reserve.getBigDecimal("reservebaseqty");
            BigDecimal diffQty = realseRow.getTargetBaseQty().subtract(reserveSupplyQty);

            if(diffQty.compareTo(BigDecimal.ZERO) <= 0) {
                reserve.set("reservebaseqty", reserveSupplyQty.subtract(realseRow.getTargetBaseQty()));
                reserve.set("reservereleaseqty", reserve.getBigDecimal("reservereleaseqty").add(realseRow.getTargetBaseQty()));
                break;
            }
            
            // The record cannot cover the rest, so all of it is released and the remainder carries
            // on to the next record.
            reserve.set("reservebaseqty", BigDecimal.ZERO);
            reserve.set("reservereleaseqty", reserve.getBigDecimal("reservereleaseqty").add(reserveSupplyQty));
            //方便上游数据处理
            realseRow.setTargetBaseQty(diffQty);
        }
    }

    /**
     * 逆向操作
     * 
     * @param mapHasReserved 已预留
     * @param realseRow 释放参数 （pojo) ReserveSrcRealseRow
     */
    private void negativeUpdateReserveQty(List<DynamicObject> mapHasReserved, ReserveSrcRealseRow realseRow) {

        // Mirrors the forward release using reservereleaseqty. Example: target 6 against records
        // with 4 and 5 released. The first record gets its 4 back and the target drops to 2. The
        // second gets 2 back and keeps 3 released.
        for (DynamicObject reserve : mapHasReserved) {
            BigDecimal reserveSupplyQty = reserve.getBigDecimal("reservebaseqty");

            BigDecimal reserveReleaseQty = reserve.getBigDecimal("reservereleaseqty");

            BigDecimal diffQty = realseRow.getTargetBaseQty().subtract(reserveReleaseQty);

            if(diffQty.compareTo(BigDecimal.ZERO) <= 0) {
                reserve.set("reservebaseqty", reserveSupplyQty.add(realseRow.getTargetBaseQty()));
                reserve.set("reservereleaseqty", reserveReleaseQty.subtract(realseRow.getTargetBaseQty()));
                
                break;
            }
            reserve.set("reservebaseqty", reserveSupplyQty.add(reserveReleaseQty));
            reserve.set("reservereleaseqty", BigDecimal.ZERO);
            realseRow.setTargetBaseQty(diffQty);

        }

    }

    /**
     * Sums release quantities per supply balance id (supplybillid) under the "<id>,reservebaseqty"
     * key ReserveHelper reads, and asks it whether that much stock is available to re-reserve. Only
     * the base quantity is restored, so the other two units need nothing.
     */
    private boolean checkReleaseByBillClose(DynamicObject[] reserveRescords) {

        // Runs before any record is changed, so each sum is the full released quantity of the
        // records, not just this operation's target.
        Map<String, BigDecimal> releaseQtyMap = new HashMap<>(reserveRescords.length);
        for (DynamicObject p : reserveRescords) {
            String invaccId = p.getString("supplybillid");
            // Records sharing a balance id add up. For example, released 3 and 2 on balance 9 give
            // "9,reservebaseqty" -> 5.
            releaseQtyMap.merge(invaccId + ",reservebaseqty", p.getBigDecimal("reservereleaseqty"), BigDecimal::add);
            releaseQtyMap.putIfAbsent(invaccId + ",reserveqty", BigDecimal.ZERO);
            releaseQtyMap.putIfAbsent(invaccId + ",reserveunit2ndqty", BigDecimal.ZERO);
        }

        return ReserveHelper.isAvailableInvaccQty(releaseQtyMap);
    }

}
