/*
 * Removes the serial-number data a bill leaves behind when whole bills, or some of their entries,
 * are deleted. It first collects the tracks of the given bills of one bill type, skipping entries
 * listed to keep, then deletes their track relations and the tracks themselves. Main files those
 * entries created, that were not imported and that no track relation still references, are deleted
 * together with their dimension rows. Other main files occupied by those entries are released.
 * Relations are deleted before the main-file query, because that query's not-exists test would
 * otherwise still find them.
 */
package kd.scmc.sbs.business.sn.biz;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * 删除单据（或单据多余分录）后清除其序列号数据：追踪、追踪关联、本单生成且无其他引用的序列号档案，其余档案释放占用
 */
public class SerialNumberDeletor {
    private static final DBRoute ROUTE = DBRoute.of("sys");

    public static void execDeleteByBills(String billType, Set<Long> billIds) {
        execDelete(billType, billIds, null);
    }

    /**
     * keepEntryIds lists entries that stay; only tracks of the bills' other entries are cleared.
     */
    public static void execDeleteBySurplusEntries(String billType, Set<Long> billIds, Set<Long> keepEntryIds) {
        execDelete(billType, billIds, keepEntryIds);
    }

    private static void execDelete(String billType, Set<Long> billIds, Set<Long> keepEntryIds) {
        // Null or empty bill ids do nothing.
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        SqlBuilder tracks = new SqlBuilder().append("select fid, fbillentryid from t_bd_snmovetrack where fbllentityid = ? and",
            billType);
        tracks.appendIn("fbillid", billIds.toArray());
        List<Object> trackIds = new ArrayList<>();
        List<Object> entryIds = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet(SerialNumberDeletor.class.getName(), ROUTE, tracks)) {
            for (Row row : rows) {
                // A null keepEntryIds means every track of the bills is removed.
                if (keepEntryIds == null || !keepEntryIds.contains(row.getLong("fbillentryid"))) {
                    trackIds.add(row.getLong("fid"));
                    entryIds.add(row.getLong("fbillentryid"));
                }
            }
        }
        // Without tracks nothing else is touched, so main files of these bills are neither deleted
        // nor released.
        if (trackIds.isEmpty()) {
            return;
        }
        DB.execute(ROUTE, new SqlBuilder().append("delete from t_bd_snmovetrack_rel where").appendIn("ftrackid", trackIds.toArray()));
        DB.execute(ROUTE, new SqlBuilder().append("delete from t_bd_snmovetrack where").appendIn("fid", trackIds.toArray()));
        // fisimport = '0' limits deletion to main files that were not imported.
        SqlBuilder created = new SqlBuilder().append("select fid from t_bd_snmainfile m where fisimport = '0' and"
            + " not exists (select 1 from t_bd_snmovetrack_rel r where r.fsnmainfileid = m.fid) and");
        created.appendIn("fsourcebillentryid", entryIds.toArray());
        List<Object> mainfileIds = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet(SerialNumberDeletor.class.getName(), ROUTE, created)) {
            for (Row row : rows) {
                mainfileIds.add(row.getLong("fid"));
            }
        }
        if (!mainfileIds.isEmpty()) {
            DB.execute(ROUTE, new SqlBuilder().append("delete from t_bd_sndimensionentry where").appendIn("fid", mainfileIds.toArray()));
            DB.execute(ROUTE, new SqlBuilder().append("delete from t_bd_snmainfile where").appendIn("fid", mainfileIds.toArray()));
        }
        // Runs for all collected entries; main files deleted above are no longer there to match.
        DB.execute(ROUTE, new SqlBuilder().append("update t_bd_snmainfile set foccupybillid = 0, foccupybillentryid = 0,"
            + " foccupybilltype = ' ', foccupybillentrytype = ' ' where").appendIn("foccupybillentryid", entryIds.toArray()));
    }
}
