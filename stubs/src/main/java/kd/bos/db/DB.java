// Stand-in of the platform's DB: runs SQL on the one H2 database; result labels are lower-case.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.host.AlgoSql;
import kd.bos.host.Store;

public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder builder) {
        return queryDataSet(algoKey, route, builder.getSql(), builder.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = Store.get().connection().prepareStatement(sql)) {
            Store.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return AlgoSql.read(rs, Collections.emptyMap());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Store.get().update(sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder builder) {
        return execute(route, builder.getSql(), builder.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Store.get().update(sql, params.get(i));
        }
        return counts;
    }

    public static long genLongId(String table) {
        return Store.get().nextId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().nextId();
        }
        return ids;
    }
}
