// Stand-in of the platform's QueryServiceHelper: entity queries, one row per header or per entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return Query.run(entity, fields, filters, orderBy, -1).toCollection(entity);
    }

    /**
     * The algoKey is dropped in this stub, so it has no effect on the query.
     */
    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.run(entity, fields, filters, null, 1).toCollection(entity);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.run(entity, "id", filters, null, 1).rows.isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Query q = Query.run(entity, fields, filters, orderBy, top);
        Field[] meta = new Field[q.names.size()];
        for (int i = 0; i < meta.length; i++) {
            meta[i] = new Field(q.names.get(i), DataType.of(q.types.get(i)));
        }
        return new DataSet(new RowMeta(meta), q.rows);
    }

    /**
     * The limit counts result rows, one per entry row, before repeated ids are dropped, so a
     * header with several entry rows can leave fewer ids than the limit.
     */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
        List<Object> ids = new ArrayList<>();
        for (Object[] row : Query.run(entity, "id", filters, orderBy, limit).rows) {
            if (!ids.contains(row[0])) {
                ids.add(row[0]);
            }
        }
        return ids;
    }
}
