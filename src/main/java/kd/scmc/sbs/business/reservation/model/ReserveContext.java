/*
 * Holds the shared state of one reservation run: the scheme, its field mapping and the request
 * arguments go in, and each step reads and writes the match map, the demand bills, the reserved
 * quantities, the stock balances and the link or release rows. All steps report through one result
 * object.
 */
package kd.scmc.sbs.business.reservation.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.paramentity.bizrule.reserve.pojo.ReserveOrBillInfo;

/**
 * 预留处理上下文：各步骤（singleaction）的输入、共享数据与共用结果
 */
@SuppressWarnings("rawtypes")
public class ReserveContext {

    /**
     * Created once with the context and never replaced, so every step reads and flags the same
     * result. It starts out as success.
     */
    private final ReserveOperateResult result = new ReserveOperateResult();

    /** 预留字段 -> 单据字段的映射，及释放方向等参数 */
    private Map paramSetting;

    private ReserveArgs<ReserveOrBillInfo> reserveArgs;

    private ReserveSchemeInfo schemeInfo;

    /** 需求分录ID -> 匹配的库存余额ID（按匹配顺序） */
    private Map<Object, List<Object>> matchInvacc;

    /**
     * The demand bill objects. getReserceCreateInfos exposes them under the key orbilldymicobjs.
     */
    private List<DynamicObject> lstOrBillObjs;

    /** "分录ID,预留数量字段" -> 已预留数量 */
    private Map mapHaveReserve;

    /** 库存余额ID -> 余额（带可用量 avb*） */
    private Map<Object, DynamicObject> invStockInos;

    /**
     * Null until a step sets it.
     */
    private List<ReserveLinkSelectRow> linkSelectRows;

    /**
     * This option is kept apart from the option held by each ReserveLogicaUnit.
     */
    private String option;

    /**
     * Starts empty and has no setter, so steps add rows to the list that the getter returns.
     */
    private final List<ReserveSrcRealseRow> reserveSrcRealseRows = new ArrayList<>();

    public ReserveOperateResult getResult() {
        return result;
    }

    public Map getParamSetting() {
        return paramSetting;
    }

    public void setParamSetting(Map paramSetting) {
        this.paramSetting = paramSetting;
    }

    public ReserveArgs<ReserveOrBillInfo> getReserveArgs() {
        return reserveArgs;
    }

    public void setReserveArgs(ReserveArgs<ReserveOrBillInfo> reserveArgs) {
        this.reserveArgs = reserveArgs;
    }

    public ReserveSchemeInfo getSchemeInfo() {
        return schemeInfo;
    }

    public void setSchemeInfo(ReserveSchemeInfo schemeInfo) {
        this.schemeInfo = schemeInfo;
    }

    public Map<Object, List<Object>> getMatchInvacc() {
        // Returns the stored map itself, so changes are seen by every step that holds this
        // context.
        return matchInvacc;
    }

    public void setMatchInvacc(Map<Object, List<Object>> matchInvacc) {
        this.matchInvacc = matchInvacc;
    }

    public List<DynamicObject> getLstOrBillObjs() {
        return lstOrBillObjs;
    }

    public void setLstOrBillObjs(List<DynamicObject> lstOrBillObjs) {
        this.lstOrBillObjs = lstOrBillObjs;
    }

    public Map getMapHaveReserve() {
        return mapHaveReserve;
    }

    public void setMapHaveReserve(Map mapHaveReserve) {
        this.mapHaveReserve = mapHaveReserve;
    }

    public Map<Object, DynamicObject> getInvStockInos() {
        return invStockInos;
    }

    public void setInvStockInos(Map<Object, DynamicObject> invStockInos) {
        this.invStockInos = invStockInos;
    }

    public List<ReserveLinkSelectRow> getLinkSelectRows() {
        return linkSelectRows;
    }

    public void setLinkSelectRows(List<ReserveLinkSelectRow> linkSelectRows) {
        this.linkSelectRows = linkSelectRows;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public List<ReserveSrcRealseRow> getReserveSrcRealseRows() {
        // Returns the live list, not a copy.
        return reserveSrcRealseRows;
    }
}
