/*
 * Resets the current balance id (fnowinvaccid) of every audited serial number track from balance
 * update records. Tracks are grouped by balance type and bill entity, and the balance rows each
 * group's bills posted are read. Each track gets the balance its bill entry posted with a positive
 * base quantity, all written in one batch update.
 */
package kd.scmc.sbs.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.util.BalQuery;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

/**
 * 序列号与库存余额关系修复：按余额更新记录重新得出已审核单据追踪所在的库存余额（fnowinvaccid），补录追踪直接挂在余额上不处理
 */
public class SnInvaccRelRestoreServiceImpl {
    private static final DBRoute ROUTE = DBRoute.of("sys");

    public void beforeExecuteSqlWithResult(String appId, String dbKey, String sqlFileName, String sql) {
        // key=余额表#单据类型，value=已审核追踪（fid, fbillid, fbillentryid）
        Map<String, List<Long[]>> tracks = new LinkedHashMap<>();
        // Supplement tracks are excluded, and tracks with a blank balance type are skipped below,
        // so their fnowinvaccid is not touched.
        try (DataSet rows = DB.queryDataSet(getClass().getName(), ROUTE, "select fid, fbillid, fbillentryid, fbllentityid,"
            + " fbalancetype from t_bd_snmovetrack where fbillstatus = 'C' and fbllentityid <> ?", new Object[] {"sbs_snsupplement"})) {
            for (Row row : rows) {
                if (!StringUtils.isBlank(row.getString("fbalancetype"))) {
                    // The key joins balance type and bill entity with '#' and is split back below.
                    // LinkedHashMap keeps groups in first-seen order.
                    tracks.computeIfAbsent(row.getString("fbalancetype") + "#" + row.getString("fbllentityid"), k -> new ArrayList<>())
                        .add(new Long[] {row.getLong("fid"), row.getLong("fbillid"), row.getLong("fbillentryid")});
                }
            }
        }
        List<Object[]> params = new ArrayList<>();
        for (Map.Entry<String, List<Long[]>> group : tracks.entrySet()) {
            String[] types = group.getKey().split("#");
            List<Object> billIds = new ArrayList<>();
            group.getValue().forEach(track -> billIds.add(track[1]));
            Map<Long, Long> invaccMap = new HashMap<>();
            try (DataSet bal = BalQuery.getBalUpdatedInfo4SerialNo(types[0], types[1], billIds, Arrays.asList("id", "baseqty"))
                .filter("baseqty > 0")) {
                for (Row row : bal) {
                    invaccMap.put(row.getLong("entryid"), row.getLong("id"));
                }
            }
            for (Long[] track : group.getValue()) {
                // Example: track fid 5 on entry 8 gets 81 when a balance row has entryid 8 and id
                // 81. With no such row it is set to 0.
                params.add(new Object[] {invaccMap.getOrDefault(track[2], 0L), track[0]});
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(ROUTE, "update t_bd_snmovetrack set fnowinvaccid = ? where fid = ?", params);
        }
    }
}
