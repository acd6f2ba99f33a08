/*
 * Moves old-model serial-number tracks, those with a nonzero main file id, through unsubmit, audit
 * and unaudit, and keeps each main file's counters, status and final audit trail in step.
 * handleOldmovetrack reads the tracks of the handled bills and entries that are in the expected
 * start status, joined with their main files. It adds the operation's counter deltas to the file's
 * stored counters, recomputes the status with SNMainFileStatusCalHelper, and writes both tables in
 * two batches. clearOldmovetrack runs on its own and deletes all old-model tracks of the given
 * bills.
 */
package kd.scmc.sbs.business.sn.biz;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.scmc.sbs.business.sn.SNBillConfigHelper;
import kd.scmc.sbs.business.sn.mainfile.SNMainFileStatusCalHelper;
import kd.scmc.sbs.common.model.sn.InvCounterEntity;

/**
 * 老版本单据的序列号追踪处理：老模型中每个序列号一条追踪（fsnmainfileid为序列号档案），没有追踪关联
 */
class SerialNumberOldOperator {
    private static final DBRoute ROUTE = DBRoute.of("sys");
    private final String billtype;
    private final Set<Long> handleBillIds;
    private final Map<Long, DynamicObject> billentriesMap;
    private final String service;
    private final Map<String, Object> opeAttrMap;

    SerialNumberOldOperator(String billtype, String entrytype, String entrypath, Set<Long> handleBillIds,
        Map<Long, DynamicObject> billentriesMap, String materialmastercol, String service, Map<String, Object> opeAttrMap) {
        this.billtype = billtype;
        this.handleBillIds = handleBillIds;
        this.billentriesMap = billentriesMap;
        this.service = service;
        this.opeAttrMap = opeAttrMap;
    }

    /**
     * 重新提交前清除单据的老版本追踪
     */
    static void clearOldmovetrack(Set<Long> handleBillIds) {
        // Null or empty ids do nothing.
        if (handleBillIds == null || handleBillIds.isEmpty()) {
            return;
        }
        // Only tracks with a nonzero main file id, the old model, are deleted.
        SqlBuilder sql = new SqlBuilder().append("delete from t_bd_snmovetrack where fsnmainfileid <> 0 and");
        sql.appendIn("fbillid", handleBillIds.toArray());
        DB.execute(ROUTE, sql);
    }

    /**
     * 老版本追踪的反提交（2）、审核（3）、反审核（4）：追踪状态B→A、B→C、C→A，序列号档案按计数重算状态
     */
    void handleOldmovetrack() {
        // With no entries to handle, the method returns without querying.
        if (billentriesMap.isEmpty()) {
            return;
        }
        // Unaudit ("4") starts from audited tracks (C); unsubmit and audit start from submitted
        // tracks (B).
        String fromStatus = "4".equals(service) ? "C" : "B";
        // 最终审核轨迹：审核为本追踪；反审核为该档案其他已审核的老版本追踪中最新的一条，没有时为0；其余不变
        String finalTrail = "3".equals(service) ? "t.fid" : "4".equals(service) ? "coalesce((select max(o.fid) from t_bd_snmovetrack o"
            + " where o.fsnmainfileid = t.fsnmainfileid and o.fbillstatus = 'C' and o.fid <> t.fid), 0)" : "m.ffinalaudittrailid";
        SqlBuilder query = new SqlBuilder().append(
            "select t.fid trackid, t.fsnmainfileid mainfileid, m.fsbillinvfluctuation flu, m.fincreaseinvcounter inc,"
                + " m.fsubstractinvcounter sub, m.ftraincreaseinvcounter trainc, m.ftrasubstractinvcounter trasub, " + finalTrail + " finaltrail"
                + " from t_bd_snmovetrack t inner join t_bd_snmainfile m on m.fid = t.fsnmainfileid"
                + " where t.fsnmainfileid <> 0 and t.fbllentityid = ? and t.fbillstatus = ? and",
            billtype, fromStatus);
        // Both the bill id and the entry id must be listed, so a track is handled only for listed
        // entries of listed bills.
        query.appendIn("t.fbillid", handleBillIds.toArray());
        query.append(" and");
        query.appendIn("t.fbillentryid", billentriesMap.keySet().toArray());
        // Audit adds the operation's counters, unaudit subtracts them through the negated entity,
        // and unsubmit adds zero. For example, a stored inc of 0 with an operation increase of 1
        // becomes 1 on audit and returns to 0 on unaudit.
        InvCounterEntity counter = "3".equals(service) ? SNBillConfigHelper.getInvCounterEntity(opeAttrMap)
            : "4".equals(service) ? SNBillConfigHelper.getNegInvCounterEntity(opeAttrMap) : new InvCounterEntity(0, 0, 0, 0);
        List<Object[]> trackParams = new ArrayList<>();
        List<Object[]> mainfParams = new ArrayList<>();
        try (DataSet tracks = DB.queryDataSet(getClass().getName(), ROUTE, query)) {
            for (Row row : tracks) {
                Long trackid = row.getLong("trackid");
                Long mainfileid = row.getLong("mainfileid");
                // Each new counter is the stored main-file counter plus the delta, and the status
                // is derived from these sums: inc 1 and sub 0 with no transfers give B.
                int inc = row.getInteger("inc") + counter.getInvIncrease();
                int sub = row.getInteger("sub") + counter.getInvSubstract();
                int trainc = row.getInteger("trainc") + counter.getTransInvIncrease();
                int trasub = row.getInteger("trasub") + counter.getTransInvSubstract();
                String status = SNMainFileStatusCalHelper.calMainFileStatus(row.getString("flu"), inc, sub, trainc, trasub);
                // The order must match the placeholders of the main-file update below: status,
                // four counters, final trail, id.
                mainfParams.add(new Object[] {status, inc, sub, trainc, trasub, row.getLong("finaltrail"), mainfileid});
                // On audit the track records its own deltas and the audit time; otherwise it
                // returns to A with zero counters and no audit date.
                if ("3".equals(service)) {
                    trackParams.add(new Object[] {"C", counter.getInvIncrease(), counter.getInvSubstract(),
                        counter.getTransInvIncrease(), counter.getTransInvSubstract(), new Date(), trackid});
                } else {
                    trackParams.add(new Object[] {"A", 0, 0, 0, 0, null, trackid});
                }
            }
        }
        // Both lists are filled from the same rows, so checking one covers both batches.
        if (!mainfParams.isEmpty()) {
            // Every handled main file also loses its occupation, whatever the operation.
            DB.executeBatch(ROUTE, "update t_bd_snmainfile set fsnstatus = ?, foccupybillid = 0, foccupybillentryid = 0,"
                + " foccupybilltype = ' ', foccupybillentrytype = ' ', fincreaseinvcounter = ?, fsubstractinvcounter = ?,"
                + " ftraincreaseinvcounter = ?, ftrasubstractinvcounter = ?,"
                + " ffinalaudittrailid = ? where fid = ?", mainfParams);
            DB.executeBatch(ROUTE, "update t_bd_snmovetrack set fbillstatus = ?, fincreaseinvcounter = ?,"
                + " fsubstractinvcounter = ?, ftraincreaseinvcounter = ?, ftrasubstractinvcounter = ?, fauditdate = ?"
                + " where fid = ?", trackParams);
        }
    }
}
