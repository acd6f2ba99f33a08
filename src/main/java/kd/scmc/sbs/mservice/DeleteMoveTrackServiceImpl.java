/*
 * Reads the bill type, bill ids and mode from the transaction parameter and passes them to
 * SerialNumberDeletor.
 */
package kd.scmc.sbs.mservice;

import java.util.Set;

import kd.bos.kdtx.common.CommonParam;
import kd.scmc.sbs.business.sn.biz.SerialNumberDeletor;

/**
 * 删除序列号追踪服务（scmc/sbs DeleteMoveTrackService）：单据删除事务结束后清除单据（flag 1）或单据多余分录（flag 2）的序列号数据
 */
public class DeleteMoveTrackServiceImpl {

    @SuppressWarnings("unchecked")
    public void handleDeleteSnMoveTrack(CommonParam param) {
        String billType = (String) param.get("billtype");
        Set<Long> billIds = (Set<Long>) param.get("newbillIds");
        // Only the string "2" selects entry mode, which keeps the entries in newkeepEntryIds. Any
        // other flag value, or none, deletes by whole bills.
        if ("2".equals(param.get("flag"))) {
            SerialNumberDeletor.execDeleteBySurplusEntries(billType, billIds, (Set<Long>) param.get("newkeepEntryIds"));
        } else {
            SerialNumberDeletor.execDeleteByBills(billType, billIds);
        }
    }
}
