/*
 * Turns the demand bills held in the reservation context into reservation link rows, one per
 * demand entry that still has unreserved quantity and matched inventory availability. For each
 * entry the code subtracts quantities already reserved, then fills the remainder greedily from the
 * matched inventory records in base, transaction and second units. It reduces those inventory
 * objects' available quantities in place, so entries handled earlier take stock first. Entries
 * without a match, and shortages, add messages to the shared operation result according to the
 * scheme's "autoreservemsg" code. Error messages stop the whole run with an exception after every
 * bill is processed.
 */
package kd.scmc.sbs.business.reservation.singleaction;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.paramentity.bizrule.reserve.pojo.ReserveOrBillInfo;
import kd.scmc.sbs.business.reservation.ReserveHelper;
import kd.scmc.sbs.business.reservation.model.ReserveContext;
import kd.scmc.sbs.business.reservation.model.ReserveLinkDeamndRow;
import kd.scmc.sbs.business.reservation.model.ReserveLinkSelectRow;
import kd.scmc.sbs.business.reservation.model.ReserveLinkSupplyRow;
import kd.scmc.sbs.business.reservation.model.ReserveSchemeInfo;
import kd.scmc.sbs.common.consts.ReservePrcType;
import kd.scmc.sbs.common.consts.ReserveType;

/**
 * <p>
 * 将业务信息转成，预留行
 * </p>
 */

public class ConvertBillToLinkAction extends ReserveLogicaUnit {

    /**
     * Field-key mapping taken from the context at the start of doAction; every helper that
     * resolves bill fields reads it, so they only work once doAction has run that assignment.
     */
    private Map<String, String> paramSetting;
    /**
     * Entry field holding the line sequence number, shown in messages and copied to the demand
     * row.
     */
    private static final String KEY_OEBILLINFO_SEQ = "seq";

    /**
     * Unit labels passed to the shortage messages so the text names which unit (base, transaction
     * or second) is short.
     */
    private static String getChkBaseUit() {
        return ResManager.loadKDString("基本单位", "ConvertBillToLinkAction_0", "scmc-sbs-form");
    }

    private static String getChkUit() {
        return ResManager.loadKDString("计量单位", "ConvertBillToLinkAction_1", "scmc-sbs-form");
    }

    private static String getChk2ndUit() {
        return ResManager.loadKDString("辅助单位", "ConvertBillToLinkAction_2", "scmc-sbs-form");
    }

    /**
     * construction
     *
     * @param reserveContext 上下文信息
     */
    public ConvertBillToLinkAction(ReserveContext reserveContext) {
        // The result object is shared with the context, so success flags and messages set here
        // reach later steps and callers.
        this.context = reserveContext;
        reserveOperateResult = reserveContext.getResult();
    }

    /**
     * 生成业务的预留分录信息
     */
    @Override
    public void doAction() {
        // 成功状态，才做后续处理
        if (reserveOperateResult.isSuceese()) {
            // 预留参数设置信息 该参数是根据预留的需求情况，从参数设置表获得的。
            paramSetting = context.getParamSetting();
            // 需求单据信息列表
            List<DynamicObject> lstOrBillObjs = context.getLstOrBillObjs();
            // Rows from all bills are gathered first and stored on the context only once the loop
            // ends.
            List<ReserveLinkSelectRow> selectReserveRows = new ArrayList<>();
            for (DynamicObject orbillObj : lstOrBillObjs) {
                // 为单据分录分配库存信息
                List<ReserveLinkSelectRow> selectRow = createReserveLinkSelectRow(orbillObj);
                if (!selectRow.isEmpty()) {
                    selectReserveRows.addAll(selectRow);
                }
            }
            // Only the "D" handling code writes the error message, so a bill that cannot be
            // reserved aborts the step after all bills have added their text; the link rows are
            // then never stored.
            if (StringUtils.isNotEmpty(reserveOperateResult.getErrorMessage())) {
                throw new KDBizException(reserveOperateResult.getErrorMessage());
            }
            context.setLinkSelectRows(selectReserveRows);
        }
    }

    /**
     * 生成预留数据
     *
     * @param orbillObj 单据元数据
     * @return List<ReserveLinkSelectRow>reserveLinkSelectRows  预留数据
     */
    private List<ReserveLinkSelectRow> createReserveLinkSelectRow(DynamicObject orbillObj) {
        List<ReserveLinkSelectRow> reserveLinkSelectRows = new ArrayList<>();
        // Keyed by demand entry id; the value lists the inventory-availability ids assigned to
        // that entry.
        Map<Object, List<Object>> matchInvaccs = context.getMatchInvacc();
        // 不满足要求的需求分录供应分录
        List<DynamicObject> notMatchAccs = new ArrayList<>(16);
        // The entry collection's name comes from the parameter mapping, not a fixed key.
        DynamicObjectCollection entrys = orbillObj.getDynamicObjectCollection(paramSetting.get("billentry"));
        for (DynamicObject item : entrys) {
            // 获取需求分录id 一对一关系
            Long demandEntryId = (Long) item.getPkValue();
            // 已匹配到的库存可用量信息日志
            List<Object> invaccIds = matchInvaccs.get(demandEntryId);
            // No key means the entry took no part in matching, so it is skipped without any
            // message.
            if (invaccIds == null) {
                continue;
            }
            // 遍历未匹配库存可用量的需求分录单据分录
            if (invaccIds.isEmpty()) {
                // An empty list means matching ran but found no stock; these entries get one
                // combined message per bill.
                notMatchAccs.add(item);
                continue;
            }
            ReserveLinkSelectRow selectRow = new ReserveLinkSelectRow();
            ReserveLinkDeamndRow demnadRow = selectRow.getDemand();
            // 设置需求单据信息
            setReserveLinkDeamndRow(orbillObj, item, demnadRow);
            // Already-reserved quantities are stored under keys like "<entryId>,reservebaseqty";
            // computeIfAbsent also writes a zero into the shared map for entries with none.
            BigDecimal reservedBaseQty = (BigDecimal) context.getMapHaveReserve()
                    .computeIfAbsent(demandEntryId + "," + "reservebaseqty", k -> BigDecimal.ZERO);
            BigDecimal reservedUnitQty = (BigDecimal) context.getMapHaveReserve()
                    .computeIfAbsent(demandEntryId + "," + "reserveqty", k -> BigDecimal.ZERO);
            BigDecimal reserved2ndQty = (BigDecimal) context.getMapHaveReserve()
                    .computeIfAbsent(demandEntryId + "," + "reserveunit2ndqty", k -> BigDecimal.ZERO);
            // Example: demand 10 base units with 4 already reserved leaves 6 to reserve.
            BigDecimal realDemBaseQty = demnadRow.getBaseDemandQty().subtract(reservedBaseQty);
            BigDecimal realDemQty = demnadRow.getDemandQty().subtract(reservedUnitQty);
            BigDecimal realDem2ndQty = demnadRow.getDemand2ndQty().subtract(reserved2ndQty);
            boolean isBaseZero = realDemBaseQty.compareTo(BigDecimal.ZERO) == 0;
            boolean isZero = realDemQty.compareTo(BigDecimal.ZERO) == 0;
            boolean is2ndZero = realDem2ndQty.compareTo(BigDecimal.ZERO) == 0;
            // The entry is skipped only when all three units are fully reserved; a remainder in
            // any one unit keeps it.
            if (isBaseZero && isZero && is2ndZero) {
                continue;
            }
            // The demand row now holds only the unreserved remainder, which the allocation below
            // consumes.
            demnadRow.setBaseDemandQty(demnadRow.getBaseDemandQty().subtract(reservedBaseQty));
            demnadRow.setDemandQty(demnadRow.getDemandQty().subtract(reservedUnitQty));
            demnadRow.setDemand2ndQty(demnadRow.getDemand2ndQty().subtract(reserved2ndQty));

            // 设置供应单据信息
            List<ReserveLinkSupplyRow> supplyRows = getReserveLinkSupplyRow(demnadRow, invaccIds, item);
            selectRow.getSupplyRows().addAll(supplyRows);
            BigDecimal supplyBaseQty = supplyRows.stream().map(ReserveLinkSupplyRow::getBaseSupplyQty)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal supplyQty = supplyRows.stream().map(ReserveLinkSupplyRow::getSupplyQty).reduce(BigDecimal.ZERO,
                    BigDecimal::add);
            BigDecimal supply2ndQty = supplyRows.stream().map(ReserveLinkSupplyRow::getSupply2ndQty)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // After allocation the demand quantities are overwritten with the totals actually
            // supplied. Example: remainder 6 filled by rows of 4 and 1 gives 5. If no id resolves
            // to an inventory object the totals are zero.
            demnadRow.setBaseDemandQty(supplyBaseQty);
            demnadRow.setDemandQty(supplyQty);
            demnadRow.setDemand2ndQty(supply2ndQty);
            reserveLinkSelectRows.add(selectRow);
        }

        // 设置未设置库存可用量的需求分录提示消息
        if (!notMatchAccs.isEmpty()) {
            // Raised once per bill after all its entries, listing every unmatched entry together.
            setChkMessage(orbillObj, notMatchAccs);
        }
        return reserveLinkSelectRows;
    }

    /**
     * 获取指定需求分录已预留数量
     *
     * @param orbillObj    需求单
     * @param entryBillObj 需求单分录
     * @return BigDecimal 已预留的数量 未预留返回0
     */
    private BigDecimal getHasReserveQtyByEntryId(DynamicObject orbillObj, DynamicObject entryBillObj) {
        BigDecimal reserveQty = BigDecimal.ZERO;
        Map<Long, BigDecimal> mapHaveRserve = context.getMapHaveReserve();
        Long demandId = (Long) orbillObj.getPkValue();
        Long demandEntryId = (Long) entryBillObj.getPkValue();
        // 已预留 需求分录数量信息
        List<Map<Long, BigDecimal>> lstEntrydReserveQty = (List) mapHaveRserve.get(demandId);
        for (Map<Long, BigDecimal> entrydReserveQty : lstEntrydReserveQty) {
            if (entrydReserveQty.containsKey(demandEntryId)) {
                reserveQty = reserveQty.add(mapHaveRserve.get(demandEntryId));
            }
        }
        return reserveQty;
    }

    /**
     * 获取库存信息
     *
     * @param invaccIds 库存可用量id
     * @return 找到的库存可用量信息
     */
    private List<DynamicObject> getInvStockInfos(List<Object> invaccIds) {
        // Ids with no loaded inventory object are dropped; the order of the ids is kept and sets
        // which stock is used first.
        List<DynamicObject> infos = new ArrayList<>(invaccIds.size());
        Map<Object, DynamicObject> invStockInfos = context.getInvStockInos();

        DynamicObject data = null;
        for (Object invaccId : invaccIds) {
            if ((data = invStockInfos.get(invaccId)) != null) {
                infos.add(data);
            }
        }
        return infos;
    }

    /**
     * 设置库存可用量信息
     *
     * @param demnadRow 需求行
     * @param invaccIds 匹配到的库存可用量id
     * @param demand    需求单分录
     */
    private List<ReserveLinkSupplyRow> getReserveLinkSupplyRow(ReserveLinkDeamndRow demnadRow, List<Object> invaccIds,
            DynamicObject demand) {

        // 根据规则分配好的 可用量信息
        List<DynamicObject> invStockInos = getInvStockInfos(invaccIds);

        List<ReserveLinkSupplyRow> supplyRows = new ArrayList<>(invStockInos.size());
        // 预留需求基本单位数量
        // 预留需求数量
        // 预留需求辅助单位数量
        // 依次使用在库存激励中分配到的库存可用量，预留需求数量。如果可用量大于需求量，则使用是部份的需求量，如果可用量小于需求量，则使用全部的可用量，剩余需求量累加；
        BigDecimal realDemandQty = demnadRow.getBaseDemandQty();
        // These three values are the running remainders, reduced record by record.
        BigDecimal realDemandUnitQty = demnadRow.getDemandQty();
        BigDecimal realDemand2ndQty = demnadRow.getDemand2ndQty();
        // Each unit is allocated on its own as min(remaining, available). Example: remaining 6
        // against availabilities 4 then 5 takes 4, leaving stock 0 and remainder 2, then takes 2,
        // leaving stock 3 and remainder 0.
        for (DynamicObject invObj : invStockInos) {
            BigDecimal supplyBaseQty = invObj.getBigDecimal("avbbaseqty");
            BigDecimal supplyQty = invObj.getBigDecimal("avbqty");
            BigDecimal supply2ndQty = invObj.getBigDecimal("avbqty2nd");
            ReserveLinkSupplyRow supplyRow = new ReserveLinkSupplyRow();
            // 供货信息与库存可用量相同
            setReserveLinkSupplyRow(invObj, supplyRow);
            // 依次使用在库存激励中分配到的库存可用量，预留需求数量。
            // 如果可用量大于需求量，则使用是部份的需求量，如果可用量小于需求量，则使用全部的可用量，剩余需求量累加；
            BigDecimal reserveBaseQty = realDemandQty.compareTo(supplyBaseQty) > 0 ? supplyBaseQty : realDemandQty;
            BigDecimal reserveQty = realDemandUnitQty.compareTo(supplyQty) > 0 ? supplyQty : realDemandUnitQty;
            BigDecimal reserve2ndQty = realDemand2ndQty.compareTo(supply2ndQty) > 0 ? supply2ndQty : realDemand2ndQty;
            supplyRow.setBaseSupplyQty(reserveBaseQty);
            supplyRow.setSupplyQty(reserveQty);
            supplyRow.setSupply2ndQty(reserve2ndQty);
            supplyRows.add(supplyRow);

            // 扣减库存可用量信息
            invObj.set("avbbaseqty", supplyBaseQty.subtract(reserveBaseQty));
            // The inventory object's available quantities (base one just above) are reduced in
            // place, so later entries in the same run see only what is left.
            invObj.set("avbqty", supplyQty.subtract(reserveQty));
            invObj.set("avbqty2nd", supply2ndQty.subtract(reserve2ndQty));

            // 累加剩余需求量
            realDemandQty = realDemandQty.subtract(reserveBaseQty);
            realDemandUnitQty = realDemandUnitQty.subtract(reserveQty);
            realDemand2ndQty = realDemand2ndQty.subtract(reserve2ndQty);
            // The demand row keeps the unmet remainder so the shortage check below can read it.
            demnadRow.setBaseDemandQty(realDemandQty);
            demnadRow.setDemandQty(realDemandUnitQty);
            demnadRow.setDemand2ndQty(realDemand2ndQty);
            // Stops only when all three units are met; otherwise later records still produce
            // supply rows.
            if (realDemandQty.compareTo(BigDecimal.ZERO) == 0 && realDemandUnitQty.compareTo(BigDecimal.ZERO) == 0
                    && realDemand2ndQty.compareTo(BigDecimal.ZERO) == 0) {
                break;
            }
        }
        // 需求量不满足提醒
        checkQtyBySchemeInfos(demnadRow, demand);
        return supplyRows;
    }

    /**
     * 根据需求及预留方案设置提示消息
     *
     * @param demnadRow 需求行
     * @param demand    需求单分录
     * @return void
     */
    private void checkQtyBySchemeInfos(ReserveLinkDeamndRow demnadRow, DynamicObject demand) {
        // The full entry demand is read again with no header object, so only entry-level mapped
        // fields resolve; header-only fields give zero through getDecimalAbs.
        ReserveSchemeInfo schemeInfo = context.getSchemeInfo();

        // 不足处理方式
        String autoReserveMsg = schemeInfo.getScheme().getString("autoreservemsg");
        // 检查基本单位
        BigDecimal demandBaseQty = getDecimalAbs((BigDecimal) getValuesByKey(null, demand, "demandbaseunitqty"));
        BigDecimal demandQty = getDecimalAbs((BigDecimal) getValuesByKey(null, demand, "demandqty"));
        BigDecimal demand2ndQty = getDecimalAbs((BigDecimal) getValuesByKey(null, demand, "demandunit2ndqty"));
        // Each unit is checked on its own, so one entry can add up to three shortage messages.
        // Example: demand 10 with shortage 3 reports 10 (7) and a shortage of 3.
        setChkMessage(demnadRow, autoReserveMsg, demandBaseQty, demnadRow.getBaseDemandQty(), getChkBaseUit());
        setChkMessage(demnadRow, autoReserveMsg, demandQty, demnadRow.getDemandQty(), getChkUit());
        setChkMessage(demnadRow, autoReserveMsg, demand2ndQty, demnadRow.getDemand2ndQty(), getChk2ndUit());
    }

    /**
     * 获取未匹配到库存可用量信息的提示文本
     *
     * @param orbillObj    需求单
     * @param notMatchAccs 未匹配的需求单分录
     * @param msgType      处理方式提示
     * @return 提示文本
     */
    private String getNotMatchMsg(DynamicObject orbillObj, List<DynamicObject> notMatchAccs, String msgType) {
        // Each unmatched entry adds the bill number and entry sequence, then the handling text and
        // a comma, all joined into one string.
        StringBuilder sb = new StringBuilder();
        String msg = ResManager.loadKDString("单据“{0}”分录{1}没有匹配的库存记录。", "ConvertBillToLinkAction_6", "scmc-sbs-form");
        for (DynamicObject item : notMatchAccs) {
            sb.append(MessageFormat.format(msg, getValuesByKey(orbillObj, item, "demandnumber"), item.get(KEY_OEBILLINFO_SEQ)))
                    .append(msgType).append(",");
        }
        return sb.toString();
    }

    /**
     * Handling codes: "A" marks failure and adds a notice, "D" marks failure and adds to the error
     * text that doAction throws, "C" sets success back to true and adds a notice, and "B" or any
     * other code adds nothing.
     */
    private void setChkMessage(DynamicObject orbillObj, List<DynamicObject> notMatchAccs) {
        // 预留方案信息
        ReserveSchemeInfo schemeInfo = context.getSchemeInfo();
        // 不足处理方式
        String autoReserveMsg = schemeInfo.getScheme().getString("autoreservemsg");
        String msg = null;
        switch (autoReserveMsg) {
            case "A":
                msg = getNotMatchMsg(orbillObj, notMatchAccs,
                        ResManager.loadKDString("不做预留处理；", "ConvertBillToLinkAction_7", "scmc-sbs-form"));
                reserveOperateResult.setSuceese(false);
                reserveOperateResult.setMessage(reserveOperateResult.getMessage() + msg);
                break;
            case "D":
                msg = getNotMatchMsg(orbillObj, notMatchAccs,
                        ResManager.loadKDString("无法预留；", "ConvertBillToLinkAction_8", "scmc-sbs-form"));
                reserveOperateResult.setSuceese(false);
                reserveOperateResult.setErrorMessage(reserveOperateResult.getErrorMessage() + msg);
                break;
            case "C":
                reserveOperateResult.setSuceese(true);
                msg = getNotMatchMsg(orbillObj, notMatchAccs,
                        ResManager.loadKDString("不做预留处理；", "ConvertBillToLinkAction_7", "scmc-sbs-form"));
                reserveOperateResult.setMessage(reserveOperateResult.getMessage() + msg);
                break;
            case "B":
            default:
                break;
        }
    }

    /**
     * 预留配置信息进行比较，如果需求量 - 预留量 > 0，则进行相应的逻辑处理
     *
     * @param demnadRow       需求行
     * @param autoreservemsg  不足处理方式
     * @param demandQty       计较量
     * @param demandDiffQty   比较量差异
     * @param unitName        单位名称
     */
    private void setChkMessage(ReserveLinkDeamndRow demnadRow, String autoreservemsg, BigDecimal demandQty,
                               BigDecimal demandDiffQty, String unitName) {
        // Only a positive shortage produces a message; zero or a surplus is silent.
        if (demandDiffQty.compareTo(BigDecimal.ZERO) > 0) {
            String msg = "";
            // stripTrailingZeros with toPlainString prints 3.000 as "3" and 1E+1 as "10".
            String demandQtyStr = demandQty.stripTrailingZeros().toPlainString();
            // The bracketed figure is demand minus shortage, the quantity that could be reserved.
            String avbQtyStr = demandQty.subtract(demandDiffQty).stripTrailingZeros().toPlainString();
            String demandDiffQtyStr = demandDiffQty.stripTrailingZeros().toPlainString();
            switch (autoreservemsg) {
                case "A":
                    msg = String.format(getMsgConvertBillToLinkActionDone(), demnadRow.getDemandInfo().getBillNo(),
                            demnadRow.getDemandSeq(), demandQtyStr, avbQtyStr, demandDiffQtyStr);
                    reserveOperateResult.setSuceese(false);
                    // Any "$$" in the formatted text is replaced with the unit label before it is
                    // appended.
                    reserveOperateResult.setMessage(reserveOperateResult.getMessage().concat(msg.replace("$$", unitName)));
                    break;
                case "D":
                    msg = String.format(getMsgConvertBillToLinkActionNoQty(), demnadRow.getDemandInfo().getBillNo(),
                            demnadRow.getDemandSeq(), demandQtyStr, avbQtyStr, demandDiffQtyStr);
                    reserveOperateResult.setSuceese(false);
                    reserveOperateResult.setErrorMessage(reserveOperateResult.getErrorMessage() + msg.replace("$$", unitName));
                    break;
                case "C":
                    // Partial reservation counts as success even if an earlier entry set the flag
                    // to false.
                    reserveOperateResult.setSuceese(true);
                    msg = String.format(getMsgConvertBillToLinkActionPartQty(), demnadRow.getDemandInfo().getBillNo(),
                            demnadRow.getDemandSeq(), demandQtyStr, avbQtyStr, demandDiffQtyStr);
                    reserveOperateResult.setMessage(reserveOperateResult.getMessage().concat(msg.replace("$$", unitName)));
                    break;
                case "B":
                default:
                    break;
            }
        }
    }

    /**
     * Template arguments in order: bill number, entry sequence, demand quantity, reservable
     * quantity, shortage.
     */
    private String getMsgConvertBillToLinkActionDone() {
        return ResManager.loadKDString("%1$s:分录%2$s，%3$s (%4$s)，预留短缺%5$s个，不做预留处理；", "ConvertBillToLinkAction_3",
                "scmc-sbs-form");
    }

    private String getMsgConvertBillToLinkActionNoQty() {
        return ResManager.loadKDString("%1$s:分录%2$s，%3$s (%4$s)，预留短缺%5$s个，无法预留；", "ConvertBillToLinkAction_9",
                "scmc-sbs-form");
    }

    private String getMsgConvertBillToLinkActionPartQty() {
        return ResManager.loadKDString("%1$s:分录%2$s，%3$s (%4$s)，预留短缺%5$s个，进行部分预留；","ConvertBillToLinkAction_5",
                "scmc-sbs-form");
    }

    /**
     * 将需求单分录信息进行单行记录封装
     *
     * @param orbillObj 需求单
     * @param demand    需求单分录
     * @param demnadRow 需求单行记录
     */
    private void setReserveLinkDeamndRow(DynamicObject orbillObj, DynamicObject demand, ReserveLinkDeamndRow demnadRow) {
        // 需求单单据id
        Long demandId = (Long) orbillObj.getPkValue();
        // 需求单gridkey
        String formId = orbillObj.getDataEntityType().getName();
        // 单据号码
        String billNo = (String) getValuesByKey(orbillObj, demand, "demandnumber");
        // Ids are stored as strings on the shared bill-info object that the demand row already
        // holds.
        ReserveOrBillInfo demandOrBillInfo = demnadRow.getDemandInfo();
        demandOrBillInfo.setInterID(demandId.toString());
        demandOrBillInfo.setBillNo(billNo);
        demandOrBillInfo.setFormId(formId);
        demandOrBillInfo.setEntryID(demand.getPkValue().toString());
        // Reference fields that are unmapped, empty or not objects give 0L.
        demnadRow.setDemandOrgID(getDynamicPk(getValuesByKey(orbillObj, demand, "demandorg"), 0L));
        demnadRow.setDemandDate((Date) getValuesByKey(orbillObj, demand, "demanddate"));
        demnadRow.setDemandMaterialID(getDynamicPk(getValuesByKey(orbillObj, demand, "materiel"), 0L));
        demnadRow.setBaseUnitId(getDynamicPk(getValuesByKey(orbillObj, demand, "demanbasedunit"), 0L));
        demnadRow.setUnitId(getDynamicPk(getValuesByKey(orbillObj, demand, "demandunit"), 0L));
        demnadRow.setUnit2ndId(getDynamicPk(getValuesByKey(orbillObj, demand, "demandunit2nd"), 0L));
        // Read straight from the entry, not through the field mapping.
        demnadRow.setDemandSeq(demand.getLong(KEY_OEBILLINFO_SEQ));
        // Absolute values turn a negative demand quantity positive, and a missing one becomes
        // zero.
        demnadRow.setBaseDemandQty(getDecimalAbs((BigDecimal) getValuesByKey(orbillObj, demand, "demandbaseunitqty")));
        demnadRow.setDemandQty(getDecimalAbs((BigDecimal) getValuesByKey(orbillObj, demand, "demandqty")));
        demnadRow.setDemand2ndQty(getDecimalAbs((BigDecimal) getValuesByKey(orbillObj, demand, "demandunit2ndqty")));
        // 预留类型
        demnadRow.setReserveType(ReserveType.BILLRESERVE.getNumber());
        // 使用人
        demnadRow.setReservecust(getDynamicPk(getValuesByKey(orbillObj, demand, "reservecust"), 0L));
        // 使用部门
        demnadRow.setReveredept(getDynamicPk(getValuesByKey(orbillObj, demand, "reveredept"), 0L));
        demnadRow.setReserveoperate(getDynamicPk(getValuesByKey(orbillObj, demand, "reserveoperate"), 0L));
    }

    /**
     * 获取单据字段key对应的值
     *
     * @param demandinfo       单据表头
     * @param demandEntryinfo  单据分录
     * @param setValueKey      单据字段key
     */
    private Object getValuesByKey(DynamicObject demandinfo, DynamicObject demandEntryinfo, String setValueKey) {
        // Returns null when the key has no mapping, or when it maps to a header field and no
        // header is given.
        Object obj = null;
        String entryKey = paramSetting.get("billentry");
        String mapKey = paramSetting.get(setValueKey);
        if (mapKey != null) {
            // A mapped path containing the entry name counts as an entry field. Example: entry
            // "billentry" and path "billentry.qty" read "qty" from the entry.
            if (mapKey.contains(entryKey)) {
                String[] key = mapKey.split("\\.");
                String field = key[key.length - 1];
                // 物料主档字段id需从物料基本信息中获取
                if (setValueKey.equals("materiel")) {
                    // For the material only the "entry." prefix is removed, keeping any deeper
                    // path, and the result is turned into the master material record.
                    obj = demandEntryinfo.get(mapKey.replace(entryKey + ".", ""));
                    // 获取物料基本信息信息中的物料主档数据
                    obj = ReserveHelper.getMasterMaterial((DynamicObject) obj);
                } else {
                    obj = demandEntryinfo.get(field);
                }
            } else if (demandinfo != null) {
                // Header fields are read with the full mapped path.
                obj = demandinfo.get(mapKey);
            }
        }
        return obj;
    }

    /**
     * 填充库存多单据来源信息
     *
     * @param supply    库存对象
     * @param supplyRow 独缺预留供应信息
     */
    private void setReserveLinkSupplyRow(DynamicObject supply, ReserveLinkSupplyRow supplyRow) {
        // Missing reference fields on the inventory record become 0L.
        supplyRow.setSupplyOrgID(getDynamicPk(supply, "org", 0L));
        // Rows built here are always tagged with the automatic reservation process type.
        supplyRow.setReservePcType(ReservePrcType.AUTORESREVE.getNumber());
        supplyRow.setBaseSupplyUnitID(getDynamicPk(supply, "baseunit", 0L));
        supplyRow.setSupplyUnitID(getDynamicPk(supply, "unit", 0L));
        supplyRow.setSupplyUnit2ndID(getDynamicPk(supply, "unit2nd", 0L));
        supplyRow.setSupplyLotNumber(supply.getString("lotnum"));
        supplyRow.setSupplyStockID(getDynamicPk(supply, "warehouse", 0L));
        supplyRow.setSupplyStockLocID(getDynamicPk(supply, "location", 0L));
        //来源单据信息
        ReserveOrBillInfo supplyOrBillInfo = supplyRow.getSupplyBillInfo();
        supplyOrBillInfo.setFormId(supply.getDataEntityType().getName());
        // Both the inter id and the entry id are set to the inventory record's own primary key.
        supplyOrBillInfo.setInterID(String.valueOf(supply.getPkValue()));
        supplyOrBillInfo.setEntryID(String.valueOf(supply.getPkValue()));
        supplyRow.setSupplyAuxpropID(getDynamicPk(supply, "auxpty", 0L));
    }

    /**
     * Falls back to the given default when the value is not a DynamicObject or ObjectUtils reports
     * it empty; the result type follows the default, Long for 0L.
     */
    private <T> T getDynamicPk(Object obj, T t) {
        if (obj instanceof DynamicObject) {
            return ObjectUtils.isEmpty(obj) ? t : ((T) ((DynamicObject)obj).getPkValue());
        } else {
            return t;
        }
    }

    /**
     * Same fallback for a reference field named by key; obj itself must not be null.
     */
    private <T> T getDynamicPk(DynamicObject obj, String key, T t) {
        return ObjectUtils.isEmpty(obj.getDynamicObject(key)) ? t : ((T) obj.getDynamicObject(key).getPkValue());
    }

    /**
     * Null becomes zero and negatives become positive, so -5 gives 5.
     */
    private BigDecimal getDecimalAbs(BigDecimal value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value.abs();
    }
}
