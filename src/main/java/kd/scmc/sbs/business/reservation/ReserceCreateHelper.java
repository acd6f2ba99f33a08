/*
 * Prepares the data for creating reservations on selected demand bill rows under a reservation
 * scheme. initReserveContext fills a ReserveContext with the scheme, its field mapping and the
 * selected rows. It then matches stock balances once for each distinct bill through
 * ReserveSchemeHander and runs InitVariableAction on the same context. getReserceCreateInfos turns
 * that context into a map for the form, or into a failure message alone.
 */
package kd.scmc.sbs.business.reservation;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ext.scmc.paramentity.bizrule.reserve.pojo.ReserveOrBillInfo;
import kd.scmc.sbs.business.reservation.model.ReserveArgs;
import kd.scmc.sbs.business.reservation.model.ReserveContext;
import kd.scmc.sbs.business.reservation.model.ReserveSchemeInfo;
import kd.scmc.sbs.business.reservation.singleaction.InitVariableAction;

/**
 * 预留建立：按预留方案为需求单据行匹配即时库存，并准备需求单据、已预留量和库存可用量
 */
public class ReserceCreateHelper {

    /**
     * 预留建立界面的数据：reserveresult（失败信息）、orbilldymicobjs（需求单据）、havingreserveentry（已预留量）、
     * billmatchinvacc（需求分录ID -> 库存余额ID）、invaccinfos（库存余额ID -> 余额及可用量）
     */
    public static Map<String, Object> getReserceCreateInfos(List<ReserveOrBillInfo> orBillInfos,
        ReserveSchemeInfo schemeInfo) {
        ReserveContext context = initReserveContext(orBillInfos, schemeInfo);
        Map<String, Object> infos = new HashMap<>(8);
        // The context's shared result decides the branch. On failure only reserveresult is put,
        // and the other four keys are absent.
        if (!context.getResult().isSuceese()) {
            infos.put("reserveresult", context.getResult().getMessage());
            return infos;
        }
        infos.put("orbilldymicobjs", context.getLstOrBillObjs());
        infos.put("havingreserveentry", context.getMapHaveReserve());
        infos.put("billmatchinvacc", context.getMatchInvacc());
        infos.put("invaccinfos", context.getInvStockInos());
        return infos;
    }

    /**
     * 构建预留上下文：逐张需求单据按方案匹配即时库存，再初始化需求单据、已预留量和库存可用量
     */
    public static ReserveContext initReserveContext(List<ReserveOrBillInfo> orBillInfos, ReserveSchemeInfo schemeInfo) {
        ReserveContext context = new ReserveContext();
        context.setSchemeInfo(schemeInfo);
        context.setParamSetting(schemeInfo.getColsMap());
        // No request bill is passed, so none is given to later steps.
        context.setReserveArgs(new ReserveArgs<>(orBillInfos, null));
        // The LinkedHashSet drops repeated ids from rows of the same bill and keeps first-seen
        // order, so each bill is matched only once.
        Set<String> billIds = new LinkedHashSet<>();
        orBillInfos.forEach(p -> billIds.add(p.getInterID()));
        Map<Object, List<Object>> matchInvacc = new HashMap<>(16);
        for (String billId : billIds) {
            // Bill ids are parsed with Long.valueOf, so a non-numeric id throws
            // NumberFormatException. The results of all bills are merged into one map, and an
            // equal key from a later bill replaces the earlier one.
            matchInvacc.putAll(new ReserveSchemeHander(schemeInfo, Long.valueOf(billId)).matchInvStock());
        }
        context.setMatchInvacc(matchInvacc);
        // Runs on this same context object, which is then returned to the caller.
        new InitVariableAction(context).doAction();
        return context;
    }
}
