/*
 * Checks serial numbers against their main-file status and occupation. checkOccupyMove walks the
 * upstream link nodes of one bill row recursively, collects every source bill and entry id, then
 * tests whether the occupying bill or entry lies outside that set. validateSNStatusBySubmit checks
 * one prepared row map against an operation attribute map such as the one getCfgOpeAttrMap builds.
 * It logs each failure and keeps going, so one row can log several messages.
 */
package kd.scmc.sbs.business.sn.mainfile;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.sbs.business.sn.ValidateInfoLogger;

/**
 * 序列号档案状态与占用校验
 */
public class SNMainFileStatusValidateHelper {

    /**
     * 占用是否不可转移：序列号被既非本单据行、也非其上游单据（行）的单据占用时返回true
     */
    public static boolean checkOccupyMove(Long billId, String billtype, Long entryId, String entrytype,
        Long occupyBillId, Long occupyBillEntryId) {
        // The row itself is put into both sets, so occupation by the same bill or entry never
        // counts as foreign.
        Set<Long> billIds = new HashSet<>();
        Set<Long> entryIds = new HashSet<>();
        billIds.add(billId);
        entryIds.add(entryId);
        List<BFRowLinkUpNode> upNodes =
            BFTrackerServiceHelper.loadLinkUpNodes(billtype, entrytype, new Long[] {billId}, new Long[] {entryId}, null);
        for (BFRowLinkUpNode node : upNodes) {
            collectSources(node.getSNodes(), billIds, entryIds);
        }
        // A null or 0 id means no occupation and is skipped; a foreign bill or a foreign entry is
        // each enough to return true.
        if (!isEmpty(occupyBillId) && !billIds.contains(occupyBillId)) {
            return true;
        }
        return !isEmpty(occupyBillEntryId) && !entryIds.contains(occupyBillEntryId);
    }

    private static void collectSources(Map<BFRowId, BFRowLinkUpNode> nodes, Set<Long> billIds, Set<Long> entryIds) {
        for (Map.Entry<BFRowId, BFRowLinkUpNode> node : nodes.entrySet()) {
            billIds.add(node.getKey().getBillId());
            entryIds.add(node.getKey().getEntryId());
            // Recurses into each node's own sources, so sources of sources are collected at any
            // depth.
            collectSources(node.getValue().getSNodes(), billIds, entryIds);
        }
    }

    /**
     * 提交时校验序列号：新序列号须可在本方向生成（出库方向仅出库时点生成的物料），已有序列号的状态须为操作允许的状态，
     * 且不得被本单据及其来源单据以外的单据占用
     */
    public static void validateSNStatusBySubmit(Map<String, Object> row, Map<String, Object> opeAttrMap,
        ValidateInfoLogger logger) {
        Long billid = (Long)row.get("billid");
        String entrykey = (String)row.get("entrykey");
        Integer lineseq = (Integer)row.get("lineseq");
        String snnumber = (String)row.get("snnumber");
        // A row without a main file is a new serial number; only the existence rule applies, and
        // the method returns before the status and occupation checks.
        if (isEmpty((Long)row.get("mainfileid"))) {
            boolean inflow = "1".equals(opeAttrMap.get("invflu"));
            // The number is reported missing only when the direction is not inflow, the
            // configuration is not a requirement bill, and the generation time point is not "2".
            if (!inflow && !Boolean.TRUE.equals(opeAttrMap.get("snreqbill")) && !"2".equals(row.get("sngentimepoint"))) {
                logger.putBillEntryInfo(billid, entrykey, lineseq, String.format(ResManager.loadKDString(
                    "序列号“%s”不存在。", "SNMainFileStatusValidateHelper_1", "scmc-sbs-form"), snnumber));
            }
            return;
        }
        Set<String> allowStatus = (Set<String>)opeAttrMap.get("snstatus");
        String snstatus = (String)row.get("snstatus");
        // A null or empty allowed set accepts any status.
        if (allowStatus != null && !allowStatus.isEmpty() && !allowStatus.contains(snstatus)) {
            logger.putBillEntryInfo(billid, entrykey, lineseq, String.format(ResManager.loadKDString(
                "序列号“%1$s”的状态“%2$s”不允许执行该操作。", "SNMainFileStatusValidateHelper_2", "scmc-sbs-form"), snnumber,
                snstatus));
        }
        Long occupybillid = (Long)row.get("occupybillid");
        // Occupation by the bill itself or by the row's srcbillid is accepted; unlike
        // checkOccupyMove, only this direct source is compared, not the whole upstream chain.
        if (!isEmpty(occupybillid) && !occupybillid.equals(billid) && !occupybillid.equals(row.get("srcbillid"))) {
            logger.putBillEntryInfo(billid, entrykey, lineseq, String.format(ResManager.loadKDString(
                "引用了已被其他单据引用的序列号：%1$s-%2$s。", "SNMainFileStatusValidateHelper_5", "scmc-sbs-form"), snnumber,
                occupybillid));
        }
    }

    /**
     * 0 counts as "no id", the same as null.
     */
    private static boolean isEmpty(Long id) {
        return id == null || id == 0L;
    }
}
